package org.welrano.util;

import java.util.List;

public class RegionUtilities {

	public static final PositionXFile POS_0 = new PositionXFile(null, 0, 0);

	public static int end(IRegion r) {
		return r.getStart() + r.getLength();
	}

	/** @param segmentList a by start pos sorted immutable list to search in.<br>
	 * @return the region containing pos, or null */
	public static <T extends IRegion> T binarySearch(List<T> segmentList, int pos) {
		int lowIndex = 0, highIndex = segmentList.size() - 1;

		while (lowIndex <= highIndex) {
			int midIndex = (lowIndex + highIndex) / 2;
			IRegion midVal = segmentList.get(midIndex);

			// end < pos + 1 means the region ends at or before pos, because end is exclusive, so
			// the search continues to the right.
			if (end(midVal) < pos + 1) {
				lowIndex = midIndex + 1;
			} else if (midVal.getStart() <= pos) {
				return segmentList.get(midIndex);
			} else {
				highIndex = midIndex - 1;
			}
		}
		return null;
	}

	public static boolean contains(IRegion r, int pos) {
		return pos >= r.getStart() && pos < end(r);
	}

	public static boolean contains(IRegion outer, RegionXFile inner) {
		// A region that ends exactly at the outer end is contained.
		return inner.getStart() >= outer.getStart() && end(inner) <= end(outer);
	}

	public static boolean intersectsTextRange(IRegion r, int caretPosInserted, int lengthInserted) {
		// Zero-length regions match an insertion at or before their start, while other regions
		// match one strictly before their end.
		if (r.getLength() == 0 ? caretPosInserted <= r.getStart() : caretPosInserted < end(r)) {
			if (lengthInserted == 0 ? caretPosInserted >= r.getStart() : caretPosInserted + lengthInserted > r.getStart()) {
				return true;
			}
		}
		return false;
	}

}
