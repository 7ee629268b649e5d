package org.welrano.zip7;

import org.welrano.collections.LongList;
import org.welrano.collections.RefList;

/**
 * A 7z folder: one coder turning one packed stream into the unpacked data of one or more entries.
 */
public class Folder {

	/** The unpacked size of the coder's output stream (one value, the sum of its entries). */
	final LongList unPackSizes = new LongList();
	final RefList<CoderInfo> coders = new RefList<CoderInfo>(CoderInfo.class);

	Folder(MethodID methodID) {
		// RWArchive reads only the first coder of each folder and writes a coder count of 1.
		coders.add(new CoderInfo(methodID));
	}
}
