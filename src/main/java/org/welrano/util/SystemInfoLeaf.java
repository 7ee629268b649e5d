package org.welrano.util;

/**
 * Leaf of the system info tree: a named value. It is shown as "name: value".
 *
 * @param <T> type of the value
 */
public abstract class SystemInfoLeaf<T> extends SystemInfoNode {

	public SystemInfoLeaf(String name) {
		super(name);
	}

	/**
	 * @param opIndex index of the value asked for; the label shows index 0
	 * @return the value, may be null
	 */
	public abstract T getValue(int opIndex);

	@Override
	public String getLabel(Object o) {
		// TextUtilities.toString shows a null value as "null", e.g. "name: null", and formats
		// arrays element by element.
		return super.getLabel(o) + ": " + TextUtilities.toString(getValue(0));
	}

	@Override
	public String toString() {
		return getLabel(this);
	}
}
