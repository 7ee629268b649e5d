package org.welrano.collections;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A growable list of primitive <code>long</code> values.
 */
public class LongList {

	private long[] elements = new long[8];
	private int size;

	/**
	 * Appends a value.
	 *
	 * @param value value to append
	 */
	public void add(long value) {
		if (size == elements.length)
			elements = Arrays.copyOf(elements, size * 2);
		elements[size++] = value;
	}

	/**
	 * @param index position, 0 &lt;= index &lt; size()
	 * @return the value at <code>index</code>
	 * @throws IndexOutOfBoundsException if index is out of range
	 */
	public long get(int index) {
		checkIndex(index);
		return elements[index];
	}

	/**
	 * Replaces the value at <code>index</code>.
	 *
	 * @param index position, 0 &lt;= index &lt; size()
	 * @param value new value
	 * @return the previous value
	 * @throws IndexOutOfBoundsException if index is out of range
	 */
	public long set(int index, long value) {
		checkIndex(index);
		long old = elements[index];
		elements[index] = value;
		return old;
	}

	/**
	 * @return the first value
	 * @throws NoSuchElementException if the list is empty
	 */
	public long getFirst() {
		if (size == 0)
			throw new NoSuchElementException();
		return elements[0];
	}

	/**
	 * @return number of values
	 */
	public int size() {
		return size;
	}

	/**
	 * @return true if the list holds no values
	 */
	public boolean isEmpty() {
		return size == 0;
	}

	private void checkIndex(int index) {
		// Checks against size, not capacity, so the unused slots past the end (zeros) cannot be
		// read or set.
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
	}

}
