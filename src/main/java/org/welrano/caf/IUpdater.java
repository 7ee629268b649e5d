/*
 * Redraws whatever shows the given adapter.
 */
package org.welrano.caf;

public interface IUpdater
{
	public void redraw(AbstractAdapter<?> abstractAdapter);
}
