package org.welrano.caf;

/**
 * Writes value into item.
 */
public interface IAdapterSetter<IT,AT>
{
	public void set(IT item, AT value);
}
