/*
 * Marks a single point in text as a zero-length region with an offset and a zero-based line. It
 * equals any region with the same start, line and length, as long as both sides are file-bound or
 * neither is.
 */
package org.welrano.util;

public class Position implements IRegion {
	private final int pos, line;

	public Position(int pos, int line) {
		this.pos = pos;
		this.line = line;
	}

	@Override
	public int getLength() {
		return 0;
	}

	@Override
	public final int getStart() {
		return pos;
	}

	@Override
	public final int getLineZeroBased() {
		return line;
	}

	@Override
	public String toString() {
		return getLineZeroBased() + "(" + getStart() + ")";
	}

	@Override
	public boolean equals(Object obj) {
		// A file-bound region equals only a file-bound one, as PositionXFile and RegionXFile
		// require.
		if (!(obj instanceof IRegion) || (obj instanceof IRegionXFile) != (this instanceof IRegionXFile)) {
			return false;
		}
		IRegion r = (IRegion) obj;
		if (getStart() != r.getStart() || getLineZeroBased() != r.getLineZeroBased()) {
			return false;
		}
		if (getLength() != r.getLength()) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Hashing on the start alone fits equals, since equal regions always share a start.
		return getStart();
	}
}
