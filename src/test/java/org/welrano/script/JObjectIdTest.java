/*
 * Checks the text form of JObjectId: the UUID, then a colon and the sub-id in lowercase hex. An id
 * parsed without a suffix has sub-id -1 and prints as the bare UUID. fromString returns null for
 * input it cannot parse.
 */
package org.welrano.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Job 24: object ids written as "uuid[:hexSub]" and read back.
 */
@SuppressWarnings("nls")
class JObjectIdTest {

	private static final UUID UUID_1 = UUID.fromString("123e4567-e89b-12d3-a456-426614174000");

	@Test
	void job24_objectIds() {
		// A sub-id of 255 is written as the suffix ":ff".
		final JObjectId id = new JObjectId(UUID_1.getMostSignificantBits(), UUID_1.getLeastSignificantBits(), 255);
		assertEquals(UUID_1 + ":ff", id.toString());
		final JObjectId back = JObjectId.fromString(id.toString());
		assertEquals(id, back);
		assertEquals(id.hashCode(), back.hashCode());

		final JObjectId whole = JObjectId.fromString(UUID_1.toString());
		// The sub-id -1 means no suffix, so toString gives only the UUID, and the id is not equal
		// to the one with sub-id 255.
		assertEquals(-1, whole.subObjId);
		assertEquals(UUID_1.toString(), whole.toString());
		assertNotEquals(id, whole);
	}

	@Test
	void malformedIdsGiveNull() {
		// null, a non-hex suffix, an empty suffix, a UUID too short to parse, and plain text each
		// give null.
		assertNull(JObjectId.fromString(null));
		assertNull(JObjectId.fromString(UUID_1 + ":zz"));
		assertNull(JObjectId.fromString(UUID_1 + ":"));
		assertNull(JObjectId.fromString("123e4567:1"));
		assertNull(JObjectId.fromString("no uuid"));
	}
}
