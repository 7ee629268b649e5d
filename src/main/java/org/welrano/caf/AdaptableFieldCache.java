/*
 * Caches each element of an AdaptableField, with one static map per element keyed by the
 * annotation instance. Each accessor looks up its map, and on a miss calls the annotation method
 * and stores the result. Annotation elements are never null, so a stored value is found on later
 * calls, and single-threaded use reads each element at most once per annotation. The maps are
 * static and package-visible, and no accessor synchronizes.
 */
package org.welrano.caf;

import java.util.Map;

import org.welrano.collections.IdentityHashMap;
import org.welrano.util.NumberUtilities;

public final class AdaptableFieldCache {
	static Map<AdaptableField, String> nameMap = new IdentityHashMap<>();
	static Map<AdaptableField, Flags.Flag[]> flagsMap = new IdentityHashMap<>();
	static Map<AdaptableField, String[]> listMap = new IdentityHashMap<>();
	static Map<AdaptableField, String> prefixMap = new IdentityHashMap<>();
	static Map<AdaptableField, String> postfixMap = new IdentityHashMap<>();
	static Map<AdaptableField, Double> minMap = new IdentityHashMap<>();
	static Map<AdaptableField, Double> maxMap = new IdentityHashMap<>();
	static Map<AdaptableField, Integer> digitsMap = new IdentityHashMap<>();
	static Map<AdaptableField, String[]> columnsMap = new IdentityHashMap<>();
	static Map<AdaptableField, Class<? extends IRowAdapter<?>>> rowadapterMap = new IdentityHashMap<>();
	static Map<AdaptableField, Class<? extends ISelectionHandler>> linkMap = new IdentityHashMap<>();
	static Map<AdaptableField, Class<? extends ISelectionHandler>> buttonMap = new IdentityHashMap<>();
	static Map<AdaptableField, String> tooltipMap = new IdentityHashMap<>();
	static Map<AdaptableField, String[]> fileextsMap = new IdentityHashMap<>();
	static Map<AdaptableField, String> prefKeyMap = new IdentityHashMap<>();

	/**
	 * A null lookup means "not cached yet"; the stored name is returned unchanged afterwards.
	 */
	public static String name(AdaptableField af) {
		String s = nameMap.get(af);
		if (s == null) {
			s = af.name();
			nameMap.put(af, s);
		}
		return s;
	}
	
	public static Flags.Flag[] flags(AdaptableField af) {
		Flags.Flag[] fs = flagsMap.get(af);
		if (fs == null) {
			fs = af.flags();
			flagsMap.put(af, fs);
		}
		return fs;
	}
	
	/**
	 * The cached array is the same instance on every later call, so changing its contents changes
	 * what all later callers see.
	 */
	public static String[] list(AdaptableField af) {
		String[] s = listMap.get(af);
		if (s == null) {
			s = af.list();
			listMap.put(af, s);
		}
		return s;
	}
	
	public static String prefix(AdaptableField af) {
		String s = prefixMap.get(af);
		if (s == null) {
			s = af.prefix();
			prefixMap.put(af, s);
		}
		return s;
	}
	
	public static String postfix(AdaptableField af) {
		String s = postfixMap.get(af);
		if (s == null) {
			s = af.postfix();
			postfixMap.put(af, s);
		}
		return s;
	}
	
	/**
	 * The primitive default is wrapped through NumberUtilities.valueOf before caching; the cache
	 * only skips the recomputation when that call returns non-null.
	 */
	public static Double min(AdaptableField af) {
		Double d = minMap.get(af);
		if (d == null) {
			d = NumberUtilities.valueOf(af.min());
			minMap.put(af, d);
		}
		return d;
	}

	public static Double max(AdaptableField af) {
		Double d = maxMap.get(af);
		if (d == null) {
			d = NumberUtilities.valueOf(af.max());
			maxMap.put(af, d);
		}
		return d;
	}

	/**
	 * Autoboxing stores the raw value, so the unset -1 is cached like any other digit count.
	 */
	public static Integer digits(AdaptableField af) {
		Integer i = digitsMap.get(af);
		if (i == null) {
			i = af.digits();
			digitsMap.put(af, i);
		}
		return i;
	}

	public static String[] columns(AdaptableField af) {
		String[] c = columnsMap.get(af);
		if (c == null) {
			c = af.columns();
			columnsMap.put(af, c);
		}
		return c;
	}

	/**
	 * The stored class may be the NO_ROW_ADAPTER marker, which callers compare against to detect
	 * that no row adapter is set.
	 */
	public static Class<? extends IRowAdapter<?>> rowadapter(AdaptableField af) {
		Class<? extends IRowAdapter<?>> c = rowadapterMap.get(af);
		if (c == null) {
			c = af.rowadapter();
			rowadapterMap.put(af, c);
		}
		return c;
	}

	public static Class<? extends ISelectionHandler> link(AdaptableField af) {
		Class<? extends ISelectionHandler> c = linkMap.get(af);
		if (c == null) {
			c = af.link();
			linkMap.put(af, c);
		}
		return c;
	}

	/**
	 * A button element left at its default caches the NO_BUTTON_HANDLER marker class.
	 */
	public static Class<? extends ISelectionHandler> button(AdaptableField af) {
		Class<? extends ISelectionHandler> c = buttonMap.get(af);
		if (c == null) {
			c = af.button();
			buttonMap.put(af, c);
		}
		return c;
	}

	public static String tooltip(AdaptableField af) {
		String s = tooltipMap.get(af);
		if (s == null) {
			s = af.tooltip();
			tooltipMap.put(af, s);
		}
		return s;
	}

	public static String[] fileexts(AdaptableField af) {
		String[] s = fileextsMap.get(af);
		if (s == null) {
			s = af.fileexts();
			fileextsMap.put(af, s);
		}
		return s;
	}
	
	/**
	 * Defaults are non-null, so an unset prefKey is still cached after the first read.
	 */
	public static String prefKey(AdaptableField af) {
		String s = prefKeyMap.get(af);
		if (s == null) {
			s = af.prefKey();
			prefKeyMap.put(af, s);
		}
		return s;
	}
}
