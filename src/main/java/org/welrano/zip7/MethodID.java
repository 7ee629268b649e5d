package org.welrano.zip7;

import java.util.Arrays;

/**
 * The id of a 7z coder method, as the bytes stored in a folder's coder record.
 */
public final class MethodID {

	/** LZMA: 03 01 01. */
	public static final MethodID k_LZMA = new MethodID(new byte[] { 3, 1, 1 });
	/** Copy (stored): 00. */
	public static final MethodID k_Copy = new MethodID(new byte[] { 0 });

	/**
	 * Writers read this array directly; equals and hashCode depend on it, so it must not be
	 * changed.
	 */
	final byte[] id;

	private MethodID(byte[] id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MethodID && Arrays.equals(id, ((MethodID) obj).id);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(id);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (byte b : id) {
			// b & 0xFF turns a negative byte into 0..255, so each byte gives exactly two hex
			// digits.
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
