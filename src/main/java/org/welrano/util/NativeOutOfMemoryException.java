package org.welrano.util;

/** This is thrown if the native/GPU memory gets drained.<br>
 */
public class NativeOutOfMemoryException extends Exception {

	/**
	 * Fixed serialization id for this exception type.
	 */
	private static final long serialVersionUID = -7651873597224075971L;

	/**
	 * @param msg the detail message
	 */
	public NativeOutOfMemoryException(String msg) {
		super(msg);
	}

}
