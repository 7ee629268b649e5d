package org.welrano.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;

import org.junit.jupiter.api.Test;

/**
 * Job 33: copying bytes to a Writer decodes characters split across the 1 MiB chunks.
 */
class IOUtilitiesWorkspaceCopyTest {

	@Test
	void characterSplitAcrossChunks() throws Exception {
		// The copy decodes with the platform charset, in which the character must take several bytes.
		final Charset cs = Charset.defaultCharset();
		assumeTrue(cs.newEncoder().canEncode('\u20ac') && "\u20ac".getBytes(cs).length > 1, cs + " is single-byte");
		// With one-byte "a"s, the euro's first byte is the last byte of the first 1 MiB chunk and
		// its other bytes open the second chunk.
		final String text = "a".repeat(1024 * 1024 - 1) + "\u20ac end";
		final byte[] bytes = text.getBytes(cs);
		final StringWriter out = new StringWriter();
		// The returned count is of bytes read, not characters written.
		assertEquals(bytes.length, IOUtilitiesWorkspace.copy(new ByteArrayInputStream(bytes), out, null));
		final String copied = out.toString();
		assertEquals("\u20ac end", copied.substring(copied.lastIndexOf('a') + 1));
		// A split character decoded as replacement characters would change this length.
		assertEquals(text.length(), copied.length());
	}
}
