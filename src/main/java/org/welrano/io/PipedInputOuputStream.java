package org.welrano.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Objects;

/**
 * A pipe: bytes written into {@link #getOutputStream()} are read from {@link #getInputStream()}.
 * The reader waits until data comes or the output is closed, which is the end of the stream. Any
 * number of threads may write; each write call is kept whole. Writers wait while the buffer is
 * full and fail with an IOException once the input is closed.
 */
public class PipedInputOuputStream {
	private static final int INITIAL_SIZE = 8 * 1024;

	/**
	 * The capacity of the buffer; zero or less lets it grow without bound.
	 */
	private final int size;
	private byte[] buffer;
	private int readPos;
	private int count;
	private boolean outputClosed;
	private boolean inputClosed;

	private final InputStream in = new PipeInputStream();
	private final OutputStream out = new PipeOutputStream();

	/**
	 * @param size
	 *            The number of bytes the pipe holds before writers wait; zero or less for a
	 *            buffer that grows as needed, so writers never wait
	 */
	public PipedInputOuputStream(int size) {
		this.size = size;
		// The bounded buffer never grows; an unbounded one starts at INITIAL_SIZE and doubles.
		buffer = new byte[size > 0 ? size : INITIAL_SIZE];
	}

	/**
	 * @return the end of the pipe to read from
	 */
	public InputStream getInputStream() {
		return in;
	}

	/**
	 * @return the end of the pipe to write into
	 */
	public OutputStream getOutputStream() {
		return out;
	}

	private void await() throws InterruptedIOException {
		try {
			// wait needs the monitor, so this is only called from synchronized methods.
			wait();
		} catch (InterruptedException e) {
			// Restores the interrupt flag, which catching InterruptedException clears.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException();
		}
	}

	private synchronized void put(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			if (inputClosed) {
				throw new IOException("Pipe closed by the reader");
			}
			if (outputClosed) {
				throw new IOException("Stream closed");
			}
			if (count == buffer.length) {
				if (size > 0) {
					await();
					continue;
				}
				// Unrolls the ring into a bigger array, oldest byte first. With length 8 and
				// readPos 5, bytes 5..7 go to 0..2 and bytes 0..4 to 3..7.
				final byte[] bigger = new byte[buffer.length * 2];
				final int first = buffer.length - readPos;
				System.arraycopy(buffer, readPos, bigger, 0, first);
				System.arraycopy(buffer, 0, bigger, first, readPos);
				buffer = bigger;
				readPos = 0;
			}
			final int writePos = (readPos + count) % buffer.length;
			// Limited by both the free space and the array end, so a write that wraps takes two
			// passes of the loop.
			final int n = Math.min(len, Math.min(buffer.length - count, buffer.length - writePos));
			System.arraycopy(b, off, buffer, writePos, n);
			count += n;
			off += n;
			len -= n;
			// Wakes waiting readers, and also writers, since all wait on the same monitor.
			notifyAll();
		}
	}

	private synchronized int take(byte[] b, int off, int len) throws IOException {
		if (inputClosed) {
			throw new IOException("Stream closed");
		}
		if (len == 0) {
			return 0;
		}
		// A loop, because notifyAll also wakes readers when another reader has already taken the
		// data.
		while (count == 0) {
			if (outputClosed) {
				return -1;
			}
			await();
			if (inputClosed) {
				throw new IOException("Stream closed");
			}
		}
		// Reads only up to the array end, so when the data wraps a call returns fewer than count
		// bytes.
		final int n = Math.min(len, Math.min(count, buffer.length - readPos));
		System.arraycopy(buffer, readPos, b, off, n);
		readPos = (readPos + n) % buffer.length;
		count -= n;
		notifyAll();
		return n;
	}

	private synchronized void closeOutput() {
		outputClosed = true;
		notifyAll();
	}

	private synchronized void closeInput() {
		inputClosed = true;
		// Drops unread data so available() reports 0 and waiting writers see the input closed.
		count = 0;
		notifyAll();
	}

	private synchronized int available() {
		return count;
	}

	private class PipeOutputStream extends OutputStream {
		@Override
		public synchronized void write(int b) throws IOException {
			put(new byte[] { (byte) b }, 0, 1);
		}

		/**
		 * Synchronized on this stream, so the bytes of one call are not mixed with those of
		 * other writers while it waits for room.
		 */
		@Override
		public synchronized void write(byte[] b, int off, int len) throws IOException {
			Objects.checkFromIndexSize(off, len, b.length);
			put(b, off, len);
		}

		@Override
		public void close() {
			closeOutput();
		}
	}

	private class PipeInputStream extends InputStream {
		@Override
		public int read() throws IOException {
			final byte[] b = new byte[1];
			return take(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			Objects.checkFromIndexSize(off, len, b.length);
			return take(b, off, len);
		}

		@Override
		public int available() {
			return PipedInputOuputStream.this.available();
		}

		@Override
		public void close() {
			closeInput();
		}
	}
}
