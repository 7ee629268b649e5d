package org.welrano.collections;

import java.util.HashMap;

/**
 * A hash map with {@link String} keys.
 *
 * @param <V> value type
 */
public class StringHashMap<V> extends HashMap<String, V> {

	/**
	 * Declared because HashMap is Serializable.
	 */
	private static final long serialVersionUID = 1L;

}
