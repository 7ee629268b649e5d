/*
 * Ties a position to a file, which may be null. Equality and hashing combine the file with the
 * inherited start, line and length checks.
 */
package org.welrano.util;

import java.util.Objects;

import org.welrano.io.XFile;

public class PositionXFile extends Position implements IRegionXFile {

	private final XFile file;

	public PositionXFile(XFile file, int pos, int line) {
		super(pos, line);
		this.file = file;
	}

	@Override
	public final XFile getFile() {
		return file;
	}

	@Override
	public String toString() {
		return getFile() + ":" + super.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IRegionXFile)) {
			return false;
		}
		IRegionXFile r = (IRegionXFile) obj;
		// Objects.equals lets a null file match only another null file before the inherited check
		// runs.
		if (!Objects.equals(getFile(), r.getFile())) {
			return false;
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(file) ^ super.hashCode();
	}

}
