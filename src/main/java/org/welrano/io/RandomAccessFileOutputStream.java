package org.welrano.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Writes into a random access file at its file pointer, without buffering, so writes made
 * directly on the file and through this stream can be mixed.
 */
public class RandomAccessFileOutputStream extends OutputStream {
	private final RandomAccessFile file;
	private final boolean keepOpen;
	/**
	 * Volatile so a close on one thread is seen by writes on another.
	 */
	private volatile boolean closed;

	/**
	 * @param file
	 *            The file to write into
	 * @param keepOpen
	 *            true to leave the file open when this stream is closed
	 */
	public RandomAccessFileOutputStream(RandomAccessFile file, boolean keepOpen) {
		this.file = file;
		this.keepOpen = keepOpen;
	}

	@Override
	public void write(int b) throws IOException {
		checkOpen();
		file.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		checkOpen();
		// Writes straight into the file, so there is nothing to flush.
		file.write(b, off, len);
	}

	private void checkOpen() throws IOException {
		if (closed) {
			throw new IOException("Stream closed");
		}
	}

	/**
	 * Closes this stream, and the file unless it is kept open. Later calls do nothing.
	 */
	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}
		// Marked closed before the file is closed, so a failing file.close still leaves the stream
		// closed.
		closed = true;
		if (!keepOpen) {
			file.close();
		}
	}
}
