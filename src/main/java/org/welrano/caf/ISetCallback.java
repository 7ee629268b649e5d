/*
 * Receives each value set through an adapter, together with its source.
 */
package org.welrano.caf;

public interface ISetCallback
{
	public void set(AbstractAdapter<?> adapter, Object source, Object value);

}
