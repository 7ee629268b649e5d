/*
 * Receives the new labels when a fixed list changes.
 */
package org.welrano.caf;

public interface IFixedListListener
{
	public void listUpdated(String[] list);
}
