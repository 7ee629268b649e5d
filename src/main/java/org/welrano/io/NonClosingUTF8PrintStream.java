/*
 * Wraps an output stream in a PrintStream that encodes text as UTF-8, with auto-flush off unless
 * the second constructor turns it on.
 */
package org.welrano.io;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class NonClosingUTF8PrintStream extends PrintStream {

	private static final String UTF8 = StandardCharsets.UTF_8.name();
	
	public NonClosingUTF8PrintStream(OutputStream out) throws UnsupportedEncodingException {
		super(out, false, UTF8);
	}
	
	public NonClosingUTF8PrintStream(OutputStream out, boolean autoFlush) throws UnsupportedEncodingException {
		super(out, autoFlush, UTF8);
	}

	/**
	 * This also skips the flush that PrintStream.close would do, so callers must flush themselves.
	 */
	@Override
	public void close(){
		// the underlying stream is intentionally left open
	};
}
