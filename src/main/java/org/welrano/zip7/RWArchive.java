package org.welrano.zip7;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes the frame of a 7z archive into a file: the 32-byte signature header before the packed
 * streams, and the header (the {@link ArchiveDatabase}) after them.
 */
public class RWArchive implements Header {

	/** The size of the signature header, which the packed streams follow. */
	static final int SIGNATURE_HEADER_SIZE = 32;
	/** 7-Zip's FILETIME counts 100 ns from 1601-01-01; this is 1970-01-01 in milliseconds of it. */
	private static final long FILETIME_EPOCH_MILLIS = 11644473600000L;
	private static final byte[] SIGNATURE = { '7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C };

	private final RandomAccessFile raf;

	/**
	 * @param raf
	 *            the archive file, written at its file pointer
	 */
	public RWArchive(RandomAccessFile raf) {
		this.raf = raf;
	}

	/**
	 * Writes the signature and the format version (0.4).
	 */
	public void writeSignature() throws IOException {
		raf.write(SIGNATURE);
		raf.write(0);
		raf.write(4);
	}

	/**
	 * Leaves room (zeros) for the rest of the signature header, which writeDatabase fills in.
	 */
	public void skipPrefixArchiveHeader() throws IOException {
		// 32 - 6 - 2 = 24 zero bytes: room for the start header CRC (4) and the start header (20).
		raf.write(new byte[SIGNATURE_HEADER_SIZE - SIGNATURE.length - 2]);
	}

	/**
	 * Writes the header after the packed streams and then the start header that points to it.
	 */
	public void writeDatabase(ArchiveDatabase db) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(kHeader);
		// With no folders the streams section is left out entirely rather than written empty.
		if (db.folders.iterator().hasNext()) {
			out.write(kMainStreamsInfo);
			writePackInfo(out, db);
			writeUnPackInfo(out, db);
			writeSubStreamsInfo(out, db);
			out.write(kEnd);
		}
		if (!db.files.isEmpty()) {
			writeFilesInfo(out, db.files);
		}
		out.write(kEnd);
		byte[] header = out.toByteArray();
		CRC headerCRC = new CRC();
		headerCRC.update(header, 0, header.length);
		// The start header stores nextHeaderOffset alone; the file position adds
		// startPositionAfterHeader to it.
		raf.seek(db.archiveInfo.startPositionAfterHeader + db.archiveInfo.nextHeaderOffset);
		raf.write(header);

		// 20 bytes: next header offset (8), next header size (8) and next header CRC (4), all
		// little-endian.
		ByteBuffer startHeader = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
		startHeader.putLong(db.archiveInfo.nextHeaderOffset);
		startHeader.putLong(header.length);
		startHeader.putInt(headerCRC.getDigest());
		CRC startHeaderCRC = new CRC();
		// This CRC covers only the 20 start header bytes, so all three fields must be in before it
		// is taken.
		startHeaderCRC.update(startHeader.array(), 0, 20);
		// Byte 8, after signature and version: the CRC goes first, then the 20 bytes it covers,
		// filling the 24 zeros.
		raf.seek(SIGNATURE.length + 2);
		raf.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(startHeaderCRC.getDigest()).array());
		raf.write(startHeader.array());
	}

	private static void writePackInfo(ByteArrayOutputStream out, ArchiveDatabase db) {
		out.write(kPackInfo);
		// Pack position 0: the first packed stream starts right after the signature header.
		writeNumber(out, 0);
		writeNumber(out, db.packSizes.size());
		out.write(kSize);
		for (int i = 0; i < db.packSizes.size(); i++) {
			writeNumber(out, db.packSizes.get(i));
		}
		// The CRC record is left out when no packed stream has a defined CRC.
		if (db.packCRCsDefined.contains(Boolean.TRUE)) {
			out.write(kCRC);
			writeDigests(out, db.packCRCsDefined, db.packCRCs);
		}
		out.write(kEnd);
	}

	private static void writeUnPackInfo(ByteArrayOutputStream out, ArchiveDatabase db) {
		out.write(kUnPackInfo);
		out.write(kFolder);
		int numFolders = 0;
		for (@SuppressWarnings("unused") Folder folder : db.folders) {
			numFolders++;
		}
		writeNumber(out, numFolders);
		out.write(0); // not external
		for (Folder folder : db.folders) {
			writeNumber(out, 1); // one coder, one packed stream, no bind pairs
			AltCoderInfo coder = folder.coders.getFirst().altCoders.getFirst();
			byte[] id = coder.methodID.id;
			boolean hasProps = coder.props != null && coder.props.length > 0;
			// The low bits hold the id length and 0x20 marks that properties follow: LZMA with
			// properties gives 0x23, Copy gives 0x01.
			out.write(id.length | (hasProps ? 0x20 : 0));
			out.write(id, 0, id.length);
			if (hasProps) {
				writeNumber(out, coder.props.length);
				out.write(coder.props, 0, coder.props.length);
			}
		}
		out.write(kCodersUnPackSize);
		for (Folder folder : db.folders) {
			// One size per folder, since each folder has one coder with one output stream.
			writeNumber(out, folder.unPackSizes.get(0));
		}
		out.write(kEnd);
	}

	private static void writeSubStreamsInfo(ByteArrayOutputStream out, ArchiveDatabase db) {
		out.write(kSubStreamsInfo);
		out.write(kNumUnPackStream);
		for (int i = 0; i < db.numUnPackStreamsVector.size(); i++) {
			writeNumber(out, db.numUnPackStreamsVector.get(i));
		}
		// The size of each entry but the last of its folder; that one is the rest of the folder.
		ByteArrayOutputStream sizes = new ByteArrayOutputStream();
		Zip7Entry previous = null;
		for (Zip7Entry entry : db.files) {
			if (entry.hasStream) {
				// A size is written only when the next stream entry is in the same folder, so each
				// folder's last size is derived: for sizes 5, 7 and 9 only 5 and 7 are written.
				if (previous != null && previous.folder == entry.folder) {
					writeNumber(sizes, previous.unPackSize);
				}
				previous = entry;
			}
		}
		// When every folder holds one entry no sizes exist and kSize is left out.
		if (sizes.size() > 0) {
			out.write(kSize);
			out.write(sizes.toByteArray(), 0, sizes.size());
		}
		out.write(kCRC);
		// Every stream entry has a CRC here, so no bit vector follows.
		out.write(1); // all defined
		// CRCs follow the order of db.files, the same order the sizes above were taken in.
		for (Zip7Entry entry : db.files) {
			if (entry.hasStream) {
				writeInt(out, entry.fileCRC);
			}
		}
		out.write(kEnd);
	}

	private static void writeFilesInfo(ByteArrayOutputStream out, List<Zip7Entry> files) {
		int n = files.size();
		out.write(kFilesInfo);
		writeNumber(out, n);

		boolean[] emptyStream = new boolean[n];
		boolean[] emptyFile = new boolean[n];
		boolean[] attributesDefined = new boolean[n];
		int numEmptyStreams = 0;
		int numEmptyFiles = 0;
		int numAttributes = 0;
		for (int i = 0; i < n; i++) {
			Zip7Entry entry = files.get(i);
			if (!entry.hasStream) {
				emptyStream[i] = true;
				if (!entry.isDirectory) {
					// kEmptyFile is indexed among empty streams only: for A (stream), B (empty
					// directory), C (empty file), C sets bit 1.
					emptyFile[numEmptyStreams] = true;
					numEmptyFiles++;
				}
				numEmptyStreams++;
			}
			attributesDefined[i] = entry.areAttributesDefined;
			if (entry.areAttributesDefined) {
				numAttributes++;
			}
		}
		ByteArrayOutputStream prop = new ByteArrayOutputStream();
		if (numEmptyStreams > 0) {
			writeBits(prop, emptyStream, n);
			writeProperty(out, kEmptyStream, prop);
			if (numEmptyFiles > 0) {
				// writeProperty reset prop above, so the same buffer is refilled here.
				writeBits(prop, emptyFile, numEmptyStreams);
				writeProperty(out, kEmptyFile, prop);
			}
		}

		prop.write(0); // not external
		for (Zip7Entry entry : files) {
			// Each name is UTF-16LE, ended by a two-byte zero.
			byte[] name = entry.name.getBytes(StandardCharsets.UTF_16LE);
			prop.write(name, 0, name.length);
			prop.write(0);
			prop.write(0);
		}
		writeProperty(out, kName, prop);

		prop.write(1); // all defined
		prop.write(0); // not external
		for (Zip7Entry entry : files) {
			// Milliseconds since 1970 to 100 ns units since 1601: a time of 0 gives 11644473600000
			// * 10000 = 116444736000000000.
			writeLong(prop, (entry.lastWriteTime + FILETIME_EPOCH_MILLIS) * 10000);
		}
		writeProperty(out, kMTime, prop);

		if (numAttributes > 0) {
			// When every entry has attributes, a single 1 stands in for the bit vector.
			if (numAttributes == n) {
				prop.write(1);
			} else {
				prop.write(0);
				writeBits(prop, attributesDefined, n);
			}
			prop.write(0); // not external
			for (Zip7Entry entry : files) {
				if (entry.areAttributesDefined) {
					writeInt(prop, entry.attributes);
				}
			}
			writeProperty(out, kWinAttributes, prop);
		}
		out.write(kEnd);
	}

	/**
	 * Writes id, the size of prop and prop, and empties prop.
	 */
	private static void writeProperty(ByteArrayOutputStream out, int id, ByteArrayOutputStream prop) {
		out.write(id);
		writeNumber(out, prop.size());
		out.write(prop.toByteArray(), 0, prop.size());
		// The reset lets the caller reuse one buffer for the next property.
		prop.reset();
	}

	private static void writeDigests(ByteArrayOutputStream out, List<Boolean> defined, List<Integer> digests) {
		boolean[] bits = new boolean[defined.size()];
		for (int i = 0; i < bits.length; i++) {
			bits[i] = defined.get(i);
		}
		out.write(0);
		writeBits(out, bits, bits.length);
		for (int i = 0; i < bits.length; i++) {
			if (bits[i]) {
				writeInt(out, digests.get(i));
			}
		}
	}

	/**
	 * Writes the first n flags as bits, the first in the highest bit of the first byte.
	 */
	private static void writeBits(ByteArrayOutputStream out, boolean[] bits, int n) {
		int b = 0;
		for (int i = 0; i < n; i++) {
			if (bits[i]) {
				// Flag 0 sets 0x80, flag 7 sets 0x01, then the next byte starts.
				b |= 0x80 >> (i & 7);
			}
			if ((i & 7) == 7) {
				out.write(b);
				b = 0;
			}
		}
		// A partial last byte is written padded with zero bits; n = 10 gives two bytes, n = 8 only
		// one.
		if ((n & 7) != 0) {
			out.write(b);
		}
	}

	/**
	 * Writes a 7z number: the leading 1 bits of the first byte count the bytes that follow (low
	 * byte first), the rest of the first byte holds the highest bits.
	 */
	private static void writeNumber(ByteArrayOutputStream out, long value) {
		int first = 0;
		int mask = 0x80;
		int i;
		for (i = 0; i < 8; i++) {
			// Negative values never fit, so they get all 8 leading ones (0xFF) and 8 following
			// bytes.
			if (value >= 0 && value < (1L << (7 * (i + 1)))) {
				// These top bits fit below the i leading ones: 300 gives first byte 0x81, then
				// 0x2C.
				first |= (int) (value >>> (8 * i));
				break;
			}
			first |= mask;
			mask >>>= 1;
		}
		out.write(first);
		for (; i > 0; i--) {
			// write keeps only the low 8 bits, so this emits bytes lowest first.
			out.write((int) value);
			value >>>= 8;
		}
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		for (int i = 0; i < 4; i++) {
			out.write(value >>> (8 * i));
		}
	}

	private static void writeLong(ByteArrayOutputStream out, long value) {
		for (int i = 0; i < 8; i++) {
			out.write((int) (value >>> (8 * i)));
		}
	}
}
