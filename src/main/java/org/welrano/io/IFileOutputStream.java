/*
 * Passes its OutputInputStream base's input stream into an Eclipse workspace IFile on close,
 * replacing the contents if the file exists or creating it otherwise.
 */
package org.welrano.io;

import java.io.IOException;

import org.welrano.util.TextUtilities;
import org.eclipse.core.resources.IFile;

public class IFileOutputStream extends OutputInputStream {
	private final IFile file;

	public IFileOutputStream(IFile file) {
		this.file = file;
	}

	@Override
	public void close() throws IOException {
		super.close();
		try {
			if (file.exists())
				file.setContents(getInputStream(), true, false, null);
			else
				file.create(getInputStream(), true, null);
		} catch (Throwable t) {
			// Any failure, checked or not, becomes an IOException carrying the cause, and dispose
			// still runs.
			throw new IOException(t);
		} finally {
			dispose();
		}
	}

	@Override
	public String toString() {
		return TextUtilities.getShortClassName(this) + ':' + file.getName();
	}
}
