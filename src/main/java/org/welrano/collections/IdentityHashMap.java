package org.welrano.collections;

/**
 * A map that compares keys by identity ({@code ==}) rather than by {@code equals}.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class IdentityHashMap<K, V> extends java.util.IdentityHashMap<K, V> {

	/**
	 * Declared because java.util.IdentityHashMap is Serializable.
	 */
	private static final long serialVersionUID = 1L;

}
