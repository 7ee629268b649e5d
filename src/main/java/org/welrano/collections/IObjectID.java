package org.welrano.collections;

/**
 * An object that carries a unique numeric id.
 */
public interface IObjectID {

	/**
	 * @return the id of this object, unique within the running program
	 */
	long getObjectID();

}
