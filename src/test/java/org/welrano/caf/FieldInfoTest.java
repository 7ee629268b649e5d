/*
 * Tests how AdaptableFieldCache reads an AdaptableField annotation and how its values reach Flags
 * and MutableFieldInfo. It also checks that Flags copies and clones keep their values apart from
 * the original, what remove and setFrom do with a flag's bit and value, and how field infos sort
 * and compare.
 */
package org.welrano.caf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.welrano.caf.Flags.Flag;

/**
 * Job 29: field metadata from {@link AdaptableField} annotations into Flags and field infos.
 */
@SuppressWarnings("nls")
class FieldInfoTest {

	/**
	 * min is given and max and digits are not; the test reads NaN for the missing max and -1 for
	 * the digits.
	 */
	@AdaptableField(name = "Width", flags = { Flag.INTEGER, Flag.FIXED_MINIMUM }, list = { "s", "m" }, min = 1)
	int width;

	@Test
	void job29_fieldMetadata() throws Exception {
		final AdaptableField af = FieldInfoTest.class.getDeclaredField("width").getAnnotation(AdaptableField.class);
		assertEquals("Width", AdaptableFieldCache.name(af));
		// Two calls for one annotation return the very same list instance.
		assertSame(AdaptableFieldCache.list(af), AdaptableFieldCache.list(af));
		assertEquals(1d, AdaptableFieldCache.min(af));
		assertTrue(AdaptableFieldCache.max(af).isNaN());
		assertEquals(-1, AdaptableFieldCache.digits(af));

		final MutableFieldInfo fi = new MutableFieldInfo("width");
		fi.getFlags().set(AdaptableFieldCache.flags(af));
		fi.set(Flag.FIXED_MINIMUM, AdaptableFieldCache.min(af));
		// The copy takes fi's flags, so INTEGER carries over, but its own FIXED_MINIMUM of 5 and
		// its HIDDEN flag must not reach fi.
		final MutableFieldInfo copy = new MutableFieldInfo(null, fi, null);
		copy.set(Flag.FIXED_MINIMUM, 5d);
		copy.set(Flag.HIDDEN);
		assertTrue(copy.contains(Flag.INTEGER));
		assertEquals(1d, fi.get(Flag.FIXED_MINIMUM));
		assertFalse(fi.contains(Flag.HIDDEN));
		assertEquals(5d, copy.get(Flag.FIXED_MINIMUM));
	}

	@Test
	void flagsKeepAttributesApart() {
		final Flags flags = new Flags(Flag.LABEL);
		flags.set(Flag.TOOLTIP, "a");
		// Both the copy constructor and clone keep TOOLTIP as "a" after the original changes, and
		// the clone never sees the PREF_KEY set later.
		final Flags copy = new Flags(flags);
		final Flags clone = flags.clone();
		flags.set(Flag.TOOLTIP, "b");
		flags.set(Flag.PREF_KEY, "k");
		assertEquals("a", copy.get(Flag.TOOLTIP));
		assertEquals("a", clone.get(Flag.TOOLTIP));
		assertNull(clone.get(Flag.PREF_KEY));
		assertEquals("b", flags.get(Flag.TOOLTIP));
		// remove clears the bit only; setFrom copies only set flags
		flags.remove(Flag.TOOLTIP);
		assertFalse(flags.contains(Flag.TOOLTIP));
		final Flags target = new Flags();
		target.setFrom(flags, Flag.TOOLTIP);
		// setFrom skips TOOLTIP, whose bit is cleared, but copies PREF_KEY with its value "k".
		target.setFrom(flags, Flag.PREF_KEY);
		assertFalse(target.contains(Flag.TOOLTIP));
		assertEquals("k", target.get(Flag.PREF_KEY));
		// Setting the flag again without a value brings back "b", so remove left the stored value
		// in place.
		flags.set(Flag.TOOLTIP);
		assertEquals("b", flags.get(Flag.TOOLTIP));
	}

	@Test
	void fieldInfosOrderBySortKey() {
		final MutableFieldInfo z = new MutableFieldInfo("z");
		final MutableFieldInfo m = new MutableFieldInfo("x");
		final MutableFieldInfo a = new MutableFieldInfo("a");
		z.setSortKey("1");
		// setField renames x to m, so sorting and lookups use m.
		m.setField("m");
		final List<FieldInfo> sorted = Arrays.asList(a, m, z);
		// Natural order puts z first, the only one with sort key "1", then m before a;
		// FIELD_COMPARATOR gives field-name order a m z.
		sorted.sort(null);
		assertEquals("z m a", sorted.stream().map(FieldInfo::getField).collect(Collectors.joining(" ")));
		sorted.sort(FieldInfo.FIELD_COMPARATOR);
		assertEquals("a m z", sorted.stream().map(FieldInfo::getField).collect(Collectors.joining(" ")));
		// Once a has the same sort key as z, the two are equal and share a hash code, although
		// their fields differ.
		a.setSortKey("1");
		assertEquals(z, a);
		assertEquals(z.hashCode(), a.hashCode());
		assertFalse(z.equals("1"));
		// containsEquals with a string finds the info whose field is m; z finds nothing, even
		// though a equals z.
		assertTrue(FieldInfo.containsEquals(new FieldInfo[] { a, m }, "m"));
		assertFalse(FieldInfo.containsEquals(new FieldInfo[] { a, m }, "z"));
	}
}
