/*
 * Tests joining a string set into one NUL-separated string, splitting it back, and finding the
 * elements that only one of two such strings holds.
 */
package org.welrano.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Job 50: sets of strings in one string, and what changed between two of them.
 */
@SuppressWarnings("nls")
class StringSetSerializerTest {

	@Test
	void job50_stringSets() {
		final Set<String> set = new LinkedHashSet<>(List.of("a", "b c", "\u00e4/d"));
		final String serialized = StringSetSerializer.serialize(set);
		// A LinkedHashSet fixes the element order, and spaces, slashes and non-ASCII text pass
		// through unescaped.
		assertEquals("a\0b c\0\u00e4/d", serialized);
		assertEquals(set, StringSetSerializer.deserialize(serialized));

		final String[] difference = StringSetSerializer.getDifference("a\0b\0c", "b\0d\0c");
		// The difference holds a and d, one from each side. Sorting makes the check independent of
		// the returned order.
		Arrays.sort(difference);
		assertEquals(List.of("a", "d"), Arrays.asList(difference));
	}

	@Test
	void emptyAndMissingInput() {
		assertEquals("", StringSetSerializer.serialize(Set.of()));
		assertEquals(Set.of(), StringSetSerializer.deserialize(""));
		assertEquals(0, StringSetSerializer.getDifference("x", "x").length);
		assertThrows(IllegalArgumentException.class, () -> StringSetSerializer.deserialize(null));
	}
}
