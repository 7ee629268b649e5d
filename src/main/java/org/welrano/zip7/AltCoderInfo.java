package org.welrano.zip7;

/**
 * The method of a coder and its properties (the 5 bytes of LZMA, none for Copy).
 */
public class AltCoderInfo {

	MethodID methodID;
	/**
	 * props is null until set, since the constructor assigns only the method.
	 */
	byte[] props;

	AltCoderInfo(MethodID methodID) {
		this.methodID = methodID;
	}
}
