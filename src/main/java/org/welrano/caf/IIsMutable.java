/*
 * Reports whether the implementing object may be changed.
 */
package org.welrano.caf;

public interface IIsMutable
{
	public boolean isMutable();
}
