package org.welrano.caf;

/**
 * Writes setVal into in.
 */
public interface IAdapterSetter<IT,AT>
{
	public void set(IT in, AT setVal);
}
