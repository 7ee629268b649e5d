package org.welrano.collections;

import java.util.Arrays;

/**
 * A map from <code>int</code> keys to values, kept as a sorted key array searched binarily.
 * Not synchronized.
 *
 * @param <V> value type
 */
public class SortedIntMap<V> {

	private int[] keys = new int[8];
	private Object[] values = new Object[8];
	private int size;

	/**
	 * @param key key to look up
	 * @return the value mapped to <code>key</code>, or null if there is none
	 */
	@SuppressWarnings("unchecked")
	public V get(int key) {
		// Searches only the first size keys: the unused slots hold zeros that would break the sort
		// order.
		int i = Arrays.binarySearch(keys, 0, size, key);
		return i >= 0 ? (V) values[i] : null;
	}

	/**
	 * Maps <code>key</code> to <code>value</code>, replacing any previous mapping.
	 *
	 * @param key   key
	 * @param value value
	 * @return the previous value, or null if there was none
	 */
	@SuppressWarnings("unchecked")
	public V put(int key, V value) {
		int i = Arrays.binarySearch(keys, 0, size, key);
		if (i >= 0) {
			V old = (V) values[i];
			values[i] = value;
			return old;
		}
		// binarySearch returns -(insertion point) - 1 for a missing key. For example, -3 becomes
		// index 2.
		i = -(i + 1);
		if (size == keys.length) {
			keys = Arrays.copyOf(keys, size * 2);
			values = Arrays.copyOf(values, size * 2);
		}
		// Shifts the tail one slot right to keep the keys sorted. When the key goes at the end,
		// size - i is 0 and nothing moves.
		System.arraycopy(keys, i, keys, i + 1, size - i);
		System.arraycopy(values, i, values, i + 1, size - i);
		keys[i] = key;
		values[i] = value;
		size++;
		return null;
	}

}
