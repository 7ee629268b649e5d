/*
 * A FieldInfo whose field, sort key and adapter can be set after construction. The copying
 * constructor takes the source's field name and a clone of its flags, and setField also resets the
 * sort key.
 */
package org.welrano.caf;

import org.welrano.collections.RefList;

public final class MutableFieldInfo extends FieldInfo
{
	public MutableFieldInfo(String field)
	{
		super(field);
		setFlags(new Flags());
	}
	public MutableFieldInfo(RefList<FieldInfo> fields, FieldInfo field, AbstractAdapter<?> adapter)
	{
		super(field.getField());
		setFlags(field.flags.clone());
		setAdapter(adapter);
	}
	public void setAdapter(AbstractAdapter<?> adapter)
	{
		super.adapter = adapter;
	}
	public void setSortKey(String sortKey)
	{
		super.sortKey = sortKey;
	}
	public void setField(String field)
	{
		super.field = field;
		super.sortKey = field;
	}
}
