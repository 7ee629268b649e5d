/*
 * Tests NamePreparator.makeUniqueByNumber. Each preparator remembers every name it has returned. A
 * repeated name gets a number appended, or its trailing number raised, optionally after a
 * delimiter, and is cut to a length limit.
 */
package org.welrano.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.welrano.util.NamePreparator.DigitsSuffixMode;

/**
 * Job 46: unique names by appended numbers.
 */
@SuppressWarnings("nls")
class NamePreparatorTest {

	private static String names(NamePreparator preparator, String... names) {
		return Stream.of(names).map(preparator::makeUniqueByNumber).collect(Collectors.joining(" "));
	}

	@Test
	void job46_uniqueNames() {
		// Case-insensitive: Item clashes with item and becomes Item1, so the next item skips 1 and
		// becomes item2. item2 then clashes and its trailing number rises to item3.
		assertEquals("item Item1 item2 item7 item12 item3",
				names(new NamePreparator(true), "item", "Item", "item", "item7", "item12", "item2"));
		// Case-sensitive: Item and item are distinct.
		assertEquals("Item item item1", names(new NamePreparator(false), "Item", "item", "item"));
	}

	@Test
	void delimitersDigitModesAndLengthLimits() {
		// A_1 is taken, so a_1 becomes a_2. A name already ending in the delimiter, b_, gets just
		// the digit: b_1.
		assertEquals("a a_1 a_2 a_x a_x_1 b_ b_1",
				names(new NamePreparator(false, '_'), "a", "a", "a_1", "a_x", "a_x", "b_", "b_"));
		// With IGNORE, a trailing number is not raised, so a_1 gets its own suffix: a_1_1.
		assertEquals("a a_1 a_1_1 b_ b_1",
				names(new NamePreparator(false, '_', DigitsSuffixMode.IGNORE), "a", "a", "a_1", "b_", "b_"));
		assertEquals("v2 v21 v22", names(new NamePreparator(false, DigitsSuffixMode.IGNORE), "v2", "v2", "v2"));
		final NamePreparator limited = new NamePreparator(false, 4);
		// With a limit of 4, abcdef is cut to abcd, and the second abcd loses a character to fit
		// its digit: abc1.
		assertEquals("abcd abc1", names(limited, "abcdef", "abcd"));
		// These calls use up abc2 to abc9.
		for (int i = 2; i < 10; i++) {
			limited.makeUniqueByNumber("abcd");
		}
		// Two digits need two characters, so the base shrinks to ab.
		assertEquals("ab10", limited.makeUniqueByNumber("abcd"));
		final NamePreparator tiny = new NamePreparator(false, 1);
		// With a limit of 1, the digit takes the whole name: x, then 1 to 9.
		for (int i = 0; i < 10; i++) {
			tiny.makeUniqueByNumber("x");
		}
		// The eleventh name would need two digits, more than the limit.
		assertThrows(IllegalArgumentException.class, () -> tiny.makeUniqueByNumber("x"));
	}
}
