/*
 * Supplies the items of a fixed list with labels and change listeners.
 */
package org.welrano.caf;

public interface IFixedListProvider
{
	Object[] getItems();
	String[] getLabels();
	void addListener(IFixedListListener listener);
	void removeListener(IFixedListListener listener);
}
