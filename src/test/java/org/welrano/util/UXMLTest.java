/*
 * Tests XML entity translation both ways, both directly and through UXML.main printing the two
 * results.
 */
package org.welrano.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Job 52: XML entities both ways, and UXML.main.
 */
@SuppressWarnings("nls")
class UXMLTest {

	@Test
	void job52_xmlEntities() {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final PrintStream out = System.out;
		System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		try {
			UXML.main(new String[] { "x<y & &lt;" });
		} finally {
			System.setOut(out);
		}
		// getNative escapes every ampersand, including the one in an existing &lt;, while
		// getUnicode decodes &lt; to <. %n matches the line separator.
		assertEquals(String.format("getNative(x<y & &lt;) = x&lt;y &amp; &amp;lt;%n"
				+ "getUnicode(x<y & &lt;) = x<y & <%n"), bytes.toString(StandardCharsets.UTF_8));
	}

	@Test
	void eachEntityOnceAndBack() {
		final String text = "\u00aba\u00bb <b> 'c' \"d\" &e;";
		final String xml = UXML.trans.getNative(text);
		// The guillemets stay as they are, and only the five markup characters are escaped.
		assertEquals("\u00aba\u00bb &lt;b&gt; &apos;c&apos; &quot;d&quot; &amp;e;", xml);
		assertEquals(text, UXML.trans.getUnicode(xml));
		// Decoding makes one pass, so &amp;lt; stops at &lt;.
		assertEquals("&lt;", UXML.trans.getUnicode("&amp;lt;"));
	}
}
