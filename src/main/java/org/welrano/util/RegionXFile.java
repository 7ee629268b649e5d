package org.welrano.util;

import java.util.Objects;

import org.welrano.io.XFile;

/**
 * Region of text bound to a file; the file may be null.
 */
public class RegionXFile implements IRegionXFile {

	private final XFile file;
	private final int start, length, line;

	/**
	 * @param line zero-based line of start
	 */
	public RegionXFile(XFile file, int start, int length, int line) {
		this.file = file;
		this.start = start;
		this.length = length;
		this.line = line;
	}

	@Override
	public final XFile getFile() {
		return file;
	}

	@Override
	public final int getStart() {
		return start;
	}

	@Override
	public final int getLength() {
		return length;
	}

	@Override
	public final int getLineZeroBased() {
		return line;
	}

	@Override
	public String toString() {
		// The line is printed zero-based, as stored, and a null file prints as "null".
		return getFile() + ":" + getLineZeroBased() + "(" + getStart() + "+" + getLength() + ")";
	}

	@Override
	public boolean equals(Object obj) {
		// Any IRegionXFile with the same file, start, length and line is equal, whatever its
		// class.
		if (!(obj instanceof IRegionXFile)) {
			return false;
		}
		IRegionXFile r = (IRegionXFile) obj;
		return Objects.equals(getFile(), r.getFile()) && getStart() == r.getStart()
				&& getLength() == r.getLength() && getLineZeroBased() == r.getLineZeroBased();
	}

	/**
	 * Length and line are left out of the hash, and equal regions still hash alike.
	 */
	@Override
	public int hashCode() {
		// The same as PositionXFile, which equals a region of length 0.
		return Objects.hashCode(file) ^ getStart();
	}

}
