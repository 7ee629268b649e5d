package org.welrano.collections;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * A set that compares its elements by identity ({@code ==}) rather than by {@code equals}.
 *
 * @param <E> element type
 */
public class IdentityHashSet<E> extends AbstractSet<E> {

	private final java.util.IdentityHashMap<E, Boolean> map = new java.util.IdentityHashMap<E, Boolean>();

	/**
	 * Adds the element unless this very object is already in the set.
	 *
	 * @return true if the set changed
	 */
	@Override
	public boolean add(E e) {
		// The stored value is always TRUE and never null, so a null return means the element was
		// absent.
		return map.put(e, Boolean.TRUE) == null;
	}

	/**
	 * @return true if this very object is in the set
	 */
	@Override
	public boolean contains(Object o) {
		return map.containsKey(o);
	}

	/**
	 * Removes this very object from the set.
	 *
	 * @return true if the set changed
	 */
	@Override
	public boolean remove(Object o) {
		// A present element maps to TRUE, so null from remove means nothing was removed.
		return map.remove(o) != null;
	}

	/**
	 * Removes all elements.
	 */
	@Override
	public void clear() {
		map.clear();
	}

	/**
	 * @return iterator over the elements, in no particular order
	 */
	@Override
	public Iterator<E> iterator() {
		// Removing through this iterator also removes from the map, so the set stays in step.
		return map.keySet().iterator();
	}

	/**
	 * @return number of elements
	 */
	@Override
	public int size() {
		return map.size();
	}

}
