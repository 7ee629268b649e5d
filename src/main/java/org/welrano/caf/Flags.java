/*
 * Holds a set of boolean options from the Flag enum as bits of one long, plus optional per-flag
 * values kept in a flat array of alternating ordinal and value. Callers build it with a
 * constructor or the set methods, then query it with contains and get. Each write to the values
 * goes into a new array and never into the old one, so a copy made by the copy constructor or
 * clone can share that array with its source.
 */
package org.welrano.caf;

import java.util.Arrays;

import org.welrano.util.ClassUtilities;
import org.welrano.util.TextUtilities;
import org.eclipse.swt.graphics.Image;

public class Flags implements Cloneable
{
	@SuppressWarnings("hiding")
	public static enum Flag {GUI_READONLY, BUTTON, NO_HEADER, FIXED_LENGTH, FIXED_CHARSET, FIXED_MINIMUM, FIXED_MAXIMUM, FIXED_LIST, DIGITS, INTEGER, FLOAT, LABEL, REMOVE_PREFIX, ROW_ADAPTER, NO_ROW_EDIT, IMAGE, TOOLTIP, WS_FILE, WS_DIRECTORY, RECTANGLE, POINT2D, POINT3D, GROUP_STYLE, NULL_AS_QESTIONMARK, FS_FILE_SAVE, FS_FILE_OPEN, FS_DIRECTORY, PREF_KEY, NO_WHEEL, LINK, HIDDEN, NO_SCRIPTING, NO_PREVIEW, VISIBLE_OPTION, TIME, RESOLUTION;
		/**
		 * Cached result of values(). It avoids a new array on each call, and callers must not
		 * change it because every caller gets the same instance.
		 */
		static private Flag[] valuesro;
		public static final Flag[] valuesro()
		{
			if (valuesro == null)
				valuesro = values();
			return valuesro;
		}
	}
	/**
	 * A Style is stored as the value of GROUP_STYLE by the Style constructor.
	 */
	public static enum Style {GROUP, TAB, PSHELF, PSHELF_OPEN};

	/**
	 * There are 36 flags, which fit within a long's 64 bits. Bit i belongs to the flag with
	 * ordinal i.
	 */
	private static final int N_FLAGS = Flag.valuesro().length;
	private long flags;
	/**
	 * Entries come in pairs: the Integer ordinal at even index i and its value at i+1. For
	 * example, [1, sh, 15, img] holds BUTTON and IMAGE.
	 */
	private Object[] attributes;

	public Flags()
	{
	}
	public Flags(Flags flags)
	{
		this.attributes = flags.attributes;
		this.flags = flags.flags;
	}
	public Flags(IFixedListProvider fl, Flag... flags)
	{
		set(fl);
		for (Flag f : flags)
			set(f);
	}
	public Flags(Class<? extends ISelectionHandler> sh, Flag... flags)
	{
		set(sh);
		for (Flag f : flags)
			set(f);
	}
	public Flags(ISelectionHandler sh, Flag... flags)
	{
		set(sh);
		for (Flag f : flags)
			set(f);
	}
	public Flags(Image img, Flag... flags)
	{
		set(img);
		for (Flag f : flags)
			set(f);
	}
	public Flags(Flag... flags)
	{
		for (Flag f : flags)
			set(f);
	}
	public Flags(Style style)
	{
		set(Flag.GROUP_STYLE, style);
	}
	/**
	 * Scans the pairs and returns the first match. It returns null when no entry exists or when
	 * the stored value is null.
	 */
	public Object get(Flag flag)
	{
		if (attributes != null)
		{
			for (int i = 0; i < attributes.length; i += 2)
			{
				if (((Integer) attributes[i]) == flag.ordinal())
				{
					return attributes[i + 1];
				}
			}
		}
		return null;
	}
	/**
	 * Only the bits are checked, so a value left behind by remove does not count.
	 */
	public boolean isEmpty()
	{
		return flags == 0;
	}
	public void set(Class<? extends ISelectionHandler> sh)
	{
		set(Flag.BUTTON, sh);
	}
	public void set(ISelectionHandler sh)
	{
		set(Flag.BUTTON, sh);
	}
	public void set(Image img)
	{
		set(Flag.IMAGE, img);
	}
	public void set(IFixedListProvider fl)
	{
		set(Flag.FIXED_LIST, fl);
	}
	public void set(Flag flag)
	{
		// The shift uses 1L because an int shift would wrap at 32. TIME (ordinal 34) sets bit 34.
		flags |= 1L << flag.ordinal();
	}
	public void remove(Flag flag)
	{
		// Only the bit is cleared. Any stored value stays, so get can still return it while
		// contains is false.
		flags &= ~(1L << flag.ordinal());
	}
	public void set(Flag flag, Object value)
	{
		set(flag);
		// An identical value returns early. A null value with no entry also stops here, so only
		// the bit is set.
		if (get(flag) == value)
			return;
		// This replaces the array instead of writing into it, so copies that share the old array
		// keep their values.
		attributes = attributes == null ? ClassUtilities.EMPTY_ObjectA : attributes.clone();
		for (int i = 0; i < attributes.length; i += 2)
		{
			if (((Integer) attributes[i]) == flag.ordinal())
			{
				attributes[i + 1] = value;
				return;
			}
		}
		attributes = Arrays.copyOf(attributes, attributes.length + 2);
		attributes[attributes.length-2] = flag.ordinal();
		attributes[attributes.length-1] = value;
	}
	public void set(Flag... flags)
	{
		for (Flag f : flags)
			set(f);
	}
	public boolean contains(Flag flag)
	{
		return (flags & (1L << flag.ordinal())) != 0L;
	}
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Each set flag yields its name with its value text appended directly, then a space, for
		// example "BUTTON IMAGEx ".
		for (int i = 0; i < N_FLAGS; ++i)
		{
			if ((flags & (1L << i)) != 0)
			{
				sb.append(Flag.valuesro()[i].name());
				Object o = get(Flag.valuesro()[i]);
				if (o != null)
					sb.append( TextUtilities.toString(o));
				sb.append(" ");
			}
		}
		return sb.toString();
	}
	public void setFrom(Flags sourceFlags, Flag flag)
	{
		// The flag is copied only when the source has it set. A missing value then just sets the
		// bit.
		if (sourceFlags.contains(flag))
			set(flag, sourceFlags.get(flag));
	}
	public Flags clone()
	{
		try
		{
			// This is a shallow copy, so the clone shares the attributes array, which the
			// copy-on-write in set allows.
			return (Flags) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			return new Flags(this);
		}
	}
}
