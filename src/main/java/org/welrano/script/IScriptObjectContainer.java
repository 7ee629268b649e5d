package org.welrano.script;

import java.util.Iterator;

/**
 * Objects that can return a collections of its "sub" objects can implement this 
 * interface for handling the iteration through this collection easily.  
 *
 * @param <T> Type of the contained objects.
 */
public interface IScriptObjectContainer<T> {

	/**
	 * This returns an iterator over the contained sub objects.
	 */
	Iterator<T> scriptObjectIterator();

}
