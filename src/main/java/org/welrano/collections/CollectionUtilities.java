package org.welrano.collections;

import java.util.Collection;

/**
 * Helpers for collections.
 */
public final class CollectionUtilities {

	private CollectionUtilities() {
	}

	/**
	 * Adds the element unless this very object (compared by identity) is already in the
	 * collection.
	 *
	 * @param c   collection to add to
	 * @param obj element to add
	 * @return true if the element was added
	 */
	public static <T> boolean addIfUnique(Collection<T> c, T obj) {
		// Compares by identity, so an equal but distinct object is still added. Each call scans
		// the whole collection.
		for (T t : c) {
			if (t == obj)
				return false;
		}
		return c.add(obj);
	}

	/**
	 * Adds every element of <code>src</code> to <code>dst</code>, one by one.
	 *
	 * @param dst collection to add to
	 * @param src elements to add
	 * @return true if <code>dst</code> changed
	 */
	public static <T> boolean addAll(Collection<T> dst, Collection<? extends T> src) {
		boolean changed = false;
		for (T t : src) {
			// Uses |= so that a later add returning false does not hide an earlier change.
			changed |= dst.add(t);
		}
		return changed;
	}

	/**
	 * Removes every occurrence of each element of <code>toRemove</code> from <code>c</code>. Unlike
	 * {@link java.util.AbstractSet#removeAll(Collection)} this never calls <code>contains</code> on
	 * <code>toRemove</code>, so on a hashed collection it costs one lookup per element of
	 * <code>toRemove</code>.
	 *
	 * @param c        collection to remove from
	 * @param toRemove elements to remove
	 * @return true if <code>c</code> changed
	 */
	public static boolean removeAll(Collection<?> c, Collection<?> toRemove) {
		boolean changed = false;
		for (Object o : toRemove) {
			// Repeats until remove fails, so a list loses every duplicate of the element, not only
			// the first.
			while (c.remove(o))
				changed = true;
		}
		return changed;
	}

}
