/*
 * Mutable box that holds one reference in its public field ref.
 */
package org.welrano.rcp;

public class Handle<T> {
	public T ref;
}
