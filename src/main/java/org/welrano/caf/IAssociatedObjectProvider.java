package org.welrano.caf;

import java.util.Collection;

/**
 * Supplies objects associated with this one.
 */
public interface IAssociatedObjectProvider
{
	/*
	 * Adds the objects associated with this one to the given collection.
	 */
	public void getAssociatedObjects(Collection<Object> objects);
}
