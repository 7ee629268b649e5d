/*
 * Checks that regions of a file are found by offset, tested for containment and intersection, and
 * compared with positions, and that int pairs work as map keys. Region ends are exclusive
 * throughout, which decides each edge case below.
 */
package org.welrano.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.welrano.io.XFile;

/**
 * Job 49: regions of a file, positions in it, and int pairs.
 */
@SuppressWarnings("nls")
class RegionUtilitiesTest {

	private static final XFile FILE = XFile.get("/tmp/regions.txt");

	@Test
	void job49_regionsAndPositions() {
		final RegionXFile line0 = new RegionXFile(FILE, 0, 5, 0);
		final RegionXFile line1 = new RegionXFile(FILE, 5, 3, 1);
		final RegionXFile line3 = new RegionXFile(FILE, 10, 2, 3);
		final List<RegionXFile> lines = List.of(line0, line1, line3);
		// Offset 4 is the last one of the first region (0 + 5 - 1), and 5 already starts the
		// second.
		assertSame(line0, RegionUtilities.binarySearch(lines, 4));
		assertSame(line1, RegionUtilities.binarySearch(lines, 5));
		assertSame(line3, RegionUtilities.binarySearch(lines, 11));
		// 8 falls in the gap between the second region's end at 5+3 and the third's start at 10,
		// and 12 is the exclusive end of the last region.
		assertNull(RegionUtilities.binarySearch(lines, 8));
		assertNull(RegionUtilities.binarySearch(lines, 12));

		assertTrue(RegionUtilities.contains(line1, new RegionXFile(FILE, 6, 2, 1)));
		// A region ending exactly at line1's end counts as contained, even an empty one at 8. One
		// reaching 9 or starting at 4 does not.
		assertTrue(RegionUtilities.contains(line1, new RegionXFile(FILE, 8, 0, 1)));
		assertFalse(RegionUtilities.contains(line1, new RegionXFile(FILE, 6, 3, 1)));
		assertFalse(RegionUtilities.contains(line1, new RegionXFile(FILE, 4, 2, 1)));
		assertTrue(RegionUtilities.contains(line1, 7));
		assertFalse(RegionUtilities.contains(line1, 8));

		final PositionXFile caret = new PositionXFile(FILE, 5, 1);
		assertEquals(caret, new RegionXFile(FILE, 5, 0, 1));
		assertEquals(new RegionXFile(FILE, 5, 0, 1), caret);
		// Equality holds both ways between a position and an empty region of the same file, so
		// their hash codes must agree.
		assertEquals(caret.hashCode(), new RegionXFile(FILE, 5, 0, 1).hashCode());
		assertNotEquals(caret, line1);
		assertNotEquals(caret, new PositionXFile(XFile.get("/tmp/other.txt"), 5, 1));
		assertEquals(RegionUtilities.POS_0, new PositionXFile(null, 0, 0));
		// a plain position is not a file-bound one, whichever side is asked
		assertNotEquals(new Position(5, 1), caret);
	}

	@Test
	void insertionsIntersectingRegions() {
		final Position empty = new Position(5, 0);
		assertTrue(RegionUtilities.intersectsTextRange(empty, 5, 0));
		assertTrue(RegionUtilities.intersectsTextRange(empty, 4, 2));
		// An empty range touches the empty position only at that position's own offset, while the
		// range 4 to 5 covers it.
		assertFalse(RegionUtilities.intersectsTextRange(empty, 6, 0));
		final RegionXFile region = new RegionXFile(null, 5, 3, 0);
		assertTrue(RegionUtilities.intersectsTextRange(region, 7, 0));
		assertFalse(RegionUtilities.intersectsTextRange(region, 8, 1));
		assertFalse(RegionUtilities.intersectsTextRange(region, 3, 2));
		// A range touching the region only at its start (3 to 5, end exclusive) misses it, as does
		// one starting at its end, while 3 to 6 overlaps.
		assertTrue(RegionUtilities.intersectsTextRange(region, 3, 3));
	}

	@Test
	void intPairsAsKeys() {
		final Map<IntPair, String> map = new HashMap<>();
		map.put(new IntPair(1, 2), "a");
		// Reversed pairs stay distinct keys, so order counts in both equality and hashing.
		map.put(new IntPair(2, 1), "b");
		assertEquals("a", map.get(new IntPair(1, 2)));
		assertEquals("b", map.get(new IntPair(2, 1)));
		assertEquals(2, map.size());
	}
}
