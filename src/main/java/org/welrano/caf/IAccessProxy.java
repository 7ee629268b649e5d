/*
 * Reads and writes values by path string and lists the values in a group.
 */
package org.welrano.caf;

import java.util.Collection;

public interface IAccessProxy
{
	public Object getValue(String path);

	public void setValue(String path, Object value);

	public Collection<String> getValues(String group);
}
