/*
 * Returns another object to use as a derivable source.
 */
package org.welrano.caf;

public interface IPromoteToDerivableSource
{
	public Object tryPromoteToDerivableSource();
}
