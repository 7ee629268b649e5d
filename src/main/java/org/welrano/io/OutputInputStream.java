/*
 * Buffers written bytes in memory and moves them to a temporary file once more than 1 MB has built
 * up, then replays them as an input stream. Each write calls checkStream. getInputStream needs
 * close to have been called first and returns the same stream on later calls. dispose deletes any
 * temporary file.
 */
package org.welrano.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.welrano.rcp.IDisposable;

public class OutputInputStream extends OutputStream implements IDisposable {

	protected File tmp;
	private OutputStream out = new ByteArrayOutputStream(64 * 1024);
	private InputStream in;
	private static final int LIMIT = 1024 * 1024; // 1MB

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		checkStream();
	}

	@Override
	public void write(byte[] b) throws IOException {
		out.write(b);
		checkStream();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		checkStream();
	}

	private void checkStream() throws IOException {
		if (out instanceof ByteArrayOutputStream) {
			ByteArrayOutputStream b = (ByteArrayOutputStream) out;
			// This check runs only while the bytes are still in memory, so the move to disk
			// happens at most once. For example, a write that brings the size to 1,048,577 bytes
			// triggers it.
			if (b.size() > LIMIT) {
				// write to disk
				tmp = File.createTempFile(getClass().getName(), "tmp");
				tmp.deleteOnExit();
				IOUtilities.copy(b.toByteArray(), tmp);
				// Append mode makes later writes follow the copied buffer in the file.
				out = new BufferedOutputStream(new FileOutputStream(tmp, true));
			}
		}
	}

	private boolean isClosed;

	@Override
	public void close() throws IOException {
		out.close();
		isClosed = true;
		super.close();
	}

	public InputStream getInputStream() throws IOException {
		if (!isClosed) {
			throw new IOException("Output stream not closed");
		}
		// The in-memory branch casts out, which holds only when no temporary file was made.
		if (in == null) {
			in = tmp == null ? new ByteArrayInputStream(
					((ByteArrayOutputStream) out).toByteArray())
					: new BufferedInputStream(new FileInputStream(tmp));
		}
		return in;

	}

	private boolean disposed;

	@Override
	public void dispose() {
		if (tmp != null) {
			tmp.delete();
		}
		disposed = true;
	}

	@Override
	public boolean isDisposed() {
		return disposed;
	}
}
