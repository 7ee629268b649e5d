/*
 * Describes a named field with a sort key, a Flags set and an adapter that holds the value. get,
 * trySet and update delegate to the adapter, and the flag methods delegate to Flags. Natural
 * order, equals and hashCode use sortKey, while FIELD_COMPARATOR orders by field name. The
 * constructor sets neither flags nor adapter.
 */
package org.welrano.caf;

import java.util.Comparator;

import org.welrano.util.TextUtilities;

public class FieldInfo implements Comparable<FieldInfo> {
	
	public static final Comparator<FieldInfo> FIELD_COMPARATOR = new Comparator<FieldInfo>() {
		@Override
		public int compare(FieldInfo o1, FieldInfo o2) {
			return o1.getField().compareTo(o2.getField());
		}
	};
	
	/** Name used internally */
	protected String field;
	/** Sort key. Defines the order of the fields */
	protected String sortKey;
	protected Flags flags;
	protected AbstractAdapter<?> adapter;
	
	public FieldInfo(String field) {
		this.field = TextUtilities.intern(field);
	}

	@Override
	public final int compareTo(FieldInfo o) {
		// An info with no sort key compares greater than any other, even one that also has no key,
		// because the left null check runs first.
		if (sortKey == null) {
			return 1;
		} else if (o.sortKey == null) {
			return -1;
		}
		return sortKey.compareTo(o.sortKey);
	}
	
	@Override
	public final String toString() {
		return field +
			"/" + sortKey + 
			"/" + flags;
	}
	
	@Override
	public final boolean equals(Object o) {
		try {
			// A non-FieldInfo argument fails the cast, and the catch turns that into false.
			return o != null && compareTo((FieldInfo)o) == 0;
		} catch (Throwable e) { 
			return false;
		}
	}
	
	@Override
	public final int hashCode() {
		// sortKey must be set before hashing, for example before use as a HashMap key.
		return sortKey.hashCode();
	}

	public final boolean contains(Flags.Flag flag) {
		return flags.contains(flag);
	}
	
	/**
	 * Scans from the last element and matches the field name exactly, ignoring the sort key.
	 */
	public final static boolean containsEquals(FieldInfo[] fis, String f) {
		for (int i=fis.length; --i >= 0; )
			if (fis[i].getField().equals(f))
				return true;
		return false;
	}

	public final Object get() {
		return adapter.get();
	}

	public final Object get(Flags.Flag flag) {
		return flags.get(flag);
	}

	public final AbstractAdapter<?> getAdapter() {
		return adapter;
	}

	public final String getField() {
		return field;
	}

	public final Flags getFlags() {
		return flags;
	}

	public final String getSortKey() {
		return sortKey;
	}

	/**
	 * Flag methods need setFlags to have been called first, because flags starts null.
	 */
	public final void set(Flags.Flag flag) {
		flags.set(flag);
	}

	public final void set(Flags.Flag flag, Object value) {
		flags.set(flag, value);
	}
	
	public final void setFlags(Flags fs) {
		this.flags = fs;
	}
	
	public final void trySet(Object value) {
		adapter.trySet(value);
	}
	
	public final void update() {
		adapter.update();
	}

	public final void update(String field) {
		adapter.update(field);
	}
}
