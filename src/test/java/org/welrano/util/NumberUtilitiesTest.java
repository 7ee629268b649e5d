/*
 * Tests small helpers in NumberUtilities, StringUtilities and ByteUtilities. They cover cached
 * boxing of doubles, sign-bit-aware comparison, parsing with defaults and Range snapping and
 * clamping. They also cover digit grouping with apostrophes, padding and trimming strings, and
 * splitting ints into bytes.
 */
package org.welrano.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.welrano.util.NumberUtilities.Range;

/**
 * Job 48: NumberUtilities, StringUtilities and ByteUtilities.
 */
@SuppressWarnings("nls")
class NumberUtilitiesTest {

	@Test
	void job48_numbersAndStrings() {
		// Negative zero keeps its sign bit instead of being swapped for the cached positive zero.
		assertEquals(Double.doubleToRawLongBits(-0d), Double.doubleToRawLongBits(NumberUtilities.valueOf(-0d)));
		// Positive zero returns the shared D0 instance.
		assertSame(NumberUtilities.D0, NumberUtilities.valueOf(0d));
		assertEquals(2.5, NumberUtilities.valueOf(2.5));
		assertEquals("1'234'567", StringUtilities.addApostrophes("1234567"));
		// Only the integer part is grouped, and the fraction stays as it is.
		assertEquals("123'456.25", StringUtilities.addApostrophes("123456.25"));
		// Fewer than four integer digits need no apostrophe.
		assertEquals("12.5", StringUtilities.addApostrophes("12.5"));
		// Bytes come out most significant first: -2 is 0xFFFFFFFE, giving -1, -1, -1, -2.
		assertArrayEquals(new byte[] { 1, 2, 3, 4, -1, -1, -1, -2 }, ByteUtilities.toByteArray(new int[] { 0x01020304, -2 }));
		// Bits 8-15 of 0x12345678 are 0x56.
		assertEquals((byte) 0x56, ByteUtilities.bits8_15(0x12345678));
		assertEquals((byte) 0x80, ByteUtilities.bits24_31(0x80000000));
	}

	@Test
	void comparisonsParsingAndRanges() {
		assertEquals(0, NumberUtilities.compareNoSignBit(-0d, 0d));
		// Per these two asserts, NaN sorts above positive infinity and compares as greater even
		// against itself.
		assertEquals(1, NumberUtilities.compareNoSignBit(Double.NaN, Double.NaN));
		assertEquals(-1, NumberUtilities.compareNoSignBit(Double.POSITIVE_INFINITY, Double.NaN));
		assertTrue(NumberUtilities.isNaNorInf(1, Double.NEGATIVE_INFINITY));
		// Unparsable text and null both return the default.
		assertEquals(7, NumberUtilities.parseWithDefault("x", 7));
		assertEquals(7L, NumberUtilities.parseWithDefault(null, 7L));
		assertEquals(0.5f, NumberUtilities.parseWithDefault("0.5", 7f));

		final Range range = new Range(10, 0, 0.25);
		assertEquals(0, range.snapAndClamp(-1));
		// 3.1 snaps to the nearest quarter, 3.0. 9.99 snaps to 10 and -1 clamps to 0.
		assertEquals(3, range.snapAndClamp(3.1));
		assertEquals(10, range.snapAndClamp(9.99));
		// With the flag set, the precision follows the range width: a width of 500 rounds to whole
		// numbers, a width of 5 to two decimals.
		assertEquals(123, new Range(0, 500).snapAndClamp(123.456, true));
		assertEquals(1.23, new Range(0, 5).snapAndClamp(1.2345, true), 1e-12);
		assertFalse(new Range(0, Double.NaN).isValid());
		// A default Range passes the value through unchanged.
		assertEquals(4.2, new Range().snapAndClamp(4.2));
		assertEquals(new Range(0, 10, 0.25), range);

		assertEquals("1.23", StringUtilities.toRoundedString(1.2345, 2));
		assertEquals("0042", StringUtilities.padStringFront("42", 4, '0'));
		// Everything from the first '.' on is dropped.
		assertEquals("a", StringUtilities.trimAfterFirst("a.b.c", '.'));
	}
}
