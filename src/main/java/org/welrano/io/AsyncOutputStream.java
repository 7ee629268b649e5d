/*
 * Writes go into the write end of a PipedInputOuputStream, and at construction the pipe's read end
 * is handed with the target to IOUtilities.copyThread. The caller's thread therefore only touches
 * the pipe.
 */
package org.welrano.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AsyncOutputStream extends OutputStream {
	private PipedInputOuputStream buffer;
	private InputStream in;
	private OutputStream out;
	private OutputStream target;

	public AsyncOutputStream(OutputStream target) {
		buffer=new PipedInputOuputStream(-1);

		in = buffer.getInputStream();
		out = buffer.getOutputStream();

		this.target = target;

		IOUtilities.copyThread(in, this.target);
	}

	@Override
	public synchronized void write(byte[] b) throws IOException {
		out.write(b);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public synchronized void write(int b) throws IOException {
		out.write(b);
	}

	@Override
	public synchronized void flush() throws IOException {
		out.flush();
	}

	@Override
	public synchronized void close() throws IOException {
		// Only the pipe's write end is closed here; the target is never closed directly by this
		// class.
		out.close();
		super.close();
	}
}
