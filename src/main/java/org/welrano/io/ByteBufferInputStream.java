package org.welrano.io;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the bytes of a buffer from its position to its limit, moving the position of the buffer.
 */
public class ByteBufferInputStream extends InputStream {
	private final ByteBuffer buffer;

	/**
	 * @param buffer
	 *            The buffer to read, from its position to its limit
	 */
	public ByteBufferInputStream(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public int read() {
		// The mask maps a byte to 0..255, so 0xFF reads as 255 rather than the end-of-stream -1.
		return buffer.hasRemaining() ? buffer.get() & 0xFF : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		// A zero-length read returns 0 even at the end of the buffer, as InputStream requires.
		if (len == 0) {
			return 0;
		}
		if (!buffer.hasRemaining()) {
			return -1;
		}
		len = Math.min(len, buffer.remaining());
		buffer.get(b, off, len);
		return len;
	}

	@Override
	public int available() {
		return buffer.remaining();
	}
}
