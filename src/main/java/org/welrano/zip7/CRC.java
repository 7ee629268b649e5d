package org.welrano.zip7;

import java.util.zip.CRC32;

/**
 * The CRC-32 checksum that 7z archives store for streams and headers.
 */
public class CRC {

	private final CRC32 crc = new CRC32();

	/**
	 * Adds one byte (the low 8 bits of b) to the checksum.
	 */
	public void updateByte(int b) {
		crc.update(b);
	}

	/**
	 * Adds len bytes of buf, starting at off, to the checksum.
	 */
	public void update(byte[] buf, int off, int len) {
		crc.update(buf, off, len);
	}

	/**
	 * Returns the checksum of all bytes added so far.
	 */
	public int getDigest() {
		// CRC32 keeps the checksum in the low 32 bits of a long; the cast keeps exactly those
		// bits, so the result may be negative.
		return (int) crc.getValue();
	}
}
