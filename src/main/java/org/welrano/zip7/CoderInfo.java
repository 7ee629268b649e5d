package org.welrano.zip7;

import org.welrano.collections.RefList;

/**
 * A simple coder of a folder (one input, one output stream); the first of altCoders is written.
 */
public class CoderInfo {

	final RefList<AltCoderInfo> altCoders = new RefList<AltCoderInfo>(AltCoderInfo.class);

	CoderInfo(MethodID methodID) {
		// RWArchive writes only the first alternative coder, so this one has to be the first
		// added.
		altCoders.add(new AltCoderInfo(methodID));
	}
}
