package org.welrano.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes everything into two output streams, first into one, then into two.
 */
public class Tee extends OutputStream {
	private final OutputStream one;
	private final OutputStream two;

	/**
	 * @param one
	 *            The first stream written to
	 * @param two
	 *            The second stream written to
	 */
	public Tee(OutputStream one, OutputStream two) {
		this.one = one;
		this.two = two;
	}

	@Override
	public void write(int b) throws IOException {
		one.write(b);
		two.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// If the first stream throws, the second does not get the bytes.
		one.write(b, off, len);
		two.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		one.flush();
		two.flush();
	}
}
