/*
 * Row adapter with zero columns. Each lookup returns null or zero, except the column width key,
 * and set and setColumnNames ignore their input. createRow yields no row.
 */
package org.welrano.caf;

import java.util.List;

import org.eclipse.swt.graphics.Font;

class NO_ROW_ADAPTER implements IRowAdapter<Object>
{
	@Override
	public String getString(List<Object> fields, Object object, int column)
	{
		return null;
	}
	@Override
	public Object getValue(List<Object> fields, Object object, int column)
	{
		return null;
	}
	@Override
	public Object getLeadValue(List<Object> fields, Object object, int column)
	{
		return null;
	}
	@Override
	public void set(List<Object> fields, Object object, int column, Object value)
	{
	}
	@Override
	public Object createRow(Object object)
	{
		return null;
	}
	@Override
	public Flags getFlags(int column)
	{
		return null;
	}
	@Override
	public String getName(int column)
	{
		return null;
	}
	@Override
	public int getNumColumns()
	{
		return 0;
	}
	@Override
	public Class<?> getType(int column)
	{
		return null;
	}
	@Override
	public int getWidth(int column, boolean allow0)
	{
		return 0;
	}
	@Override
	public void setColumnNames(String[] names)
	{
	}
	@Override
	public Font getFont(Object element, int columnIndex)
	{
		return null;
	}
	@Override
	public String getColumnWidthKey(int column)
	{
		// Unlike the other lookups, this returns a fixed non-null key, the same for every column
		// index.
		return "_";
	}
	@Override
	public String getTooltipText(Object element, int columnIndex)
	{
		return null;
	}
	@Override
	public String getRefFile()
	{
		return null;
	}
}
