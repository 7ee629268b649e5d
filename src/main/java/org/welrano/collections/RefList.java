package org.welrano.collections;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A growable list of references, kept in an array of the element class given to the
 * constructor.
 *
 * @param <T> element type
 */
public class RefList<T> implements Iterable<T> {

	private T[] elements;
	private int size;

	/**
	 * @param cls class of the elements, the component type of the backing array
	 */
	@SuppressWarnings("unchecked")
	public RefList(Class<T> cls) {
		// The array carries the real element class, so Arrays.copyOf in add keeps it a T[] rather
		// than an Object[].
		elements = (T[]) Array.newInstance(cls, 8);
	}

	/**
	 * Appends an element.
	 *
	 * @param element element to append, may be null
	 */
	public void add(T element) {
		if (size == elements.length) {
			elements = Arrays.copyOf(elements, size * 2);
		}
		elements[size++] = element;
	}

	/**
	 * @return the first element
	 * @throws NoSuchElementException if the list is empty
	 */
	public T getFirst() {
		if (size == 0)
			throw new NoSuchElementException();
		return elements[0];
	}

	/**
	 * @return the last element
	 * @throws NoSuchElementException if the list is empty
	 */
	public T getLast() {
		if (size == 0)
			throw new NoSuchElementException();
		return elements[size - 1];
	}

	/**
	 * Iterates the elements in the order they were added. Adding while iterating fails with a
	 * {@link ConcurrentModificationException}.
	 */
	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			// Captures the size when iteration starts. Elements added later are never returned,
			// and next() then throws. hasNext still answers by the captured size.
			private final int expectedSize = size;
			private int next;

			@Override
			public boolean hasNext() {
				return next < expectedSize;
			}

			@Override
			public T next() {
				if (size != expectedSize)
					throw new ConcurrentModificationException();
				if (next >= expectedSize)
					throw new NoSuchElementException();
				return elements[next++];
			}
		};
	}

}
