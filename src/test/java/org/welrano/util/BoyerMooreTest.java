/*
 * Compares BoyerMooreString and BoyerMooreByteArray, each built from a pattern and a text, with
 * fixed cases and with String.indexOf on random input. match() returns the index of the first
 * occurrence, or -1 when there is none.
 */
package org.welrano.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * Job 45: substring search in strings and byte arrays.
 */
@SuppressWarnings("nls")
class BoyerMooreTest {

	@Test
	void job45_substringSearch() {
		final String text = "here is a simple example, an example \u20ac";
		// "here " covers 0-4, "is " 5-7, "a " 8-9 and "simple " 10-16, so the first "example"
		// starts at 17.
		assertEquals(17, new BoyerMooreString("example", text).match());
		assertEquals(text.length() - 1, new BoyerMooreString("\u20ac", text).match());
		assertEquals(-1, new BoyerMooreString("examples", text).match());
		// 0xff and 0x80 are negative as Java bytes, so the byte search must not rely on byte
		// values being non-negative.
		final byte[] bytes = { 1, (byte) 0xff, (byte) 0x80, 0, (byte) 0xff, (byte) 0x80, 7 };
		// At index 1 the match fails because index 3 holds 0, not 7; the match is at 4.
		assertEquals(4, new BoyerMooreByteArray(new byte[] { (byte) 0xff, (byte) 0x80, 7 }, bytes).match());
		assertEquals(-1, new BoyerMooreByteArray(new byte[] { 7, 1 }, bytes).match());
	}

	/** Every shift rule against String.indexOf, on a small alphabet that makes the pattern repeat itself. */
	@Test
	void findsTheFirstOccurrenceLikeIndexOf() {
		// A fixed seed makes any failing case repeat on every run.
		final Random random = new Random(45);
		for (int n = 0; n < 20000; n++) {
			// Text lengths of 0 to 29 include the empty text, where the expected result is -1.
			final String text = randomString(random, random.nextInt(30));
			final String pattern = randomString(random, 1 + random.nextInt(6));
			final String context = pattern + " in " + text;
			assertEquals(text.indexOf(pattern), new BoyerMooreString(pattern, text).match(), context);
			// ISO-8859-1 encodes each of a, b and é in one byte, so byte indices equal char
			// indices and indexOf still serves as the reference.
			assertEquals(text.indexOf(pattern), new BoyerMooreByteArray(pattern.getBytes(StandardCharsets.ISO_8859_1),
					text.getBytes(StandardCharsets.ISO_8859_1)).match(), context);
		}
	}

	private static String randomString(Random random, int length) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append("ab\u00e9".charAt(random.nextInt(3)));
		}
		return sb.toString();
	}
}
