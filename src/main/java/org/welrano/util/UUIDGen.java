package org.welrano.util;

import java.util.UUID;

/**
 * Creation of UUIDs.
 */
public final class UUIDGen {

	private UUIDGen() {
	}

	/**
	 * @return the UUID made of the given most and least significant 64 bits
	 */
	public static UUID newUUID(long msb, long lsb) {
		// No version or variant bits are set, and the bits are kept exactly as given.
		return new UUID(msb, lsb);
	}
}
