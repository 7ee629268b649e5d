package org.welrano.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;

/**
 * Helpers for arrays that are replaced rather than changed: each method leaves its argument as
 * it is and returns a new array of the same component type.
 */
public final class ArrayUtilities {

	private ArrayUtilities() {
	}

	/**
	 * @return array itself if it already holds element (by identity), else array with element
	 *         appended
	 */
	public static <T> T[] addIfUnique(T[] array, T element) {
		for (T t : array) {
			// This compares by identity, not equals, so an equal but distinct element is still
			// appended.
			if (t == element) {
				return array;
			}
		}
		return append(array, element);
	}

	/**
	 * @return array itself if it already holds an element equal to element, else array with
	 *         element appended
	 */
	public static <T> T[] addIfUniqueEquals(T[] array, T element) {
		for (T t : array) {
			if (Objects.equals(t, element)) {
				return array;
			}
		}
		return append(array, element);
	}

	/**
	 * @return a copy of array one longer, with element at the end
	 */
	public static <T> T[] append(T[] array, T element) {
		// copyOf keeps the runtime component type of array, so the result accepts what array
		// accepts.
		T[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = element;
		return result;
	}

	/**
	 * @return the elements of a followed by those of b, with the component type of a
	 */
	public static <T> T[] cat(T[] a, T[] b) {
		T[] result = Arrays.copyOf(a, a.length + b.length);
		// Elements of b that are not instances of a's component type make arraycopy throw
		// ArrayStoreException.
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/**
	 * @param index 0 to array.length
	 * @return a copy of array one longer, with element at index and the later ones moved up
	 */
	public static <T> T[] insert(T[] array, T element, int index) {
		T[] result = Arrays.copyOf(array, array.length + 1);
		// An index outside 0..array.length makes arraycopy throw IndexOutOfBoundsException. At
		// array.length nothing moves.
		System.arraycopy(array, index, result, index + 1, array.length - index);
		result[index] = element;
		return result;
	}

	/**
	 * @return array without any occurrence of element (by identity); array itself if it holds
	 *         none
	 */
	public static <T> T[] remove(T[] array, T element) {
		int n = 0;
		for (T t : array) {
			if (t != element) {
				++n;
			}
		}
		// The first pass sizes the result exactly and lets an array that does not hold element be
		// returned as it is.
		if (n == array.length) {
			return array;
		}
		T[] result = Arrays.copyOf(array, n);
		int i = 0;
		for (T t : array) {
			if (t != element) {
				result[i++] = t;
			}
		}
		return result;
	}

	/**
	 * @return the element at index of any array, primitive values boxed
	 */
	public static Object get(Object array, int index) {
		return Array.get(array, index);
	}
}
