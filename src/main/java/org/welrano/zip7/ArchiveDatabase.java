package org.welrano.zip7;

import java.util.ArrayList;
import java.util.List;

import org.welrano.collections.LongList;
import org.welrano.collections.RefList;

/**
 * What the header of a 7z archive lists: the packed streams, the folders that unpack them and the
 * entries.
 */
public class ArchiveDatabase {

	/**
	 * How entry data is stored.
	 */
	public enum Compress {
		/** All entries stored one after another in one Copy folder. */
		NONE,
		/** Each entry compressed with LZMA in a folder of its own. */
		LZMA
	}

	/**
	 * Positions in the archive file.
	 */
	static class ArchiveInfo {
		/** The end of the 32-byte signature header, where the packed streams begin. */
		long startPositionAfterHeader = RWArchive.SIGNATURE_HEADER_SIZE;
		/** The size of the packed streams, i.e. the offset of the header after them. */
		long nextHeaderOffset;
	}

	final Compress mode;
	final RefList<Folder> folders = new RefList<Folder>(Folder.class);
	final LongList packSizes = new LongList();
	final List<Boolean> packCRCsDefined = new ArrayList<Boolean>();
	final List<Integer> packCRCs = new ArrayList<Integer>();
	/** The number of entries in each folder. */
	final LongList numUnPackStreamsVector = new LongList();
	final ArchiveInfo archiveInfo = new ArchiveInfo();
	/** The entries in the order of the header: those with data first, in folder order. */
	final List<Zip7Entry> files = new ArrayList<Zip7Entry>();

	ArchiveDatabase(Compress mode) {
		this.mode = mode;
	}

	/**
	 * Adds an entry; one with data gets its folder: the one shared Copy folder in mode NONE, a new
	 * LZMA folder otherwise.
	 */
	void add(Zip7Entry entry) {
		if (entry.hasStream) {
			if (mode == Compress.NONE) {
				// In mode NONE the first entry with data creates the single Copy folder, and later
				// entries reuse it.
				if (!folders.iterator().hasNext()) {
					folders.add(new Folder(MethodID.k_Copy));
				}
			} else {
				folders.add(new Folder(MethodID.k_LZMA));
			}
			// getLast is the folder just added, or in mode NONE the shared one.
			entry.folder = folders.getLast();
		}
		// Entries without data get no folder but are still listed.
		files.add(entry);
	}
}
