/*
 * Maps rows of type RT to table columns by index. It reads, formats and writes cell values,
 * describes each column for display and sizing, and creates a new row from a template row.
 */
package org.welrano.caf;

import java.util.List;

import org.eclipse.swt.graphics.Font;

public interface IRowAdapter<RT>
{
	void setColumnNames(String[] names);
	Object getValue(List<RT> rows, RT row, int column);
	Object getLeadValue(List<RT> rows, RT row, int column);
	String getString(List<RT> rows, RT row, int column);
	void set(List<RT> rows, RT row, int column, Object value);
	int getNumColumns();
	int getWidth(int column, boolean wantOptimal);
	String getName(int column);
	Class<?> getType(int column);
	Flags getFlags(int column);
	Font getFont(RT row, int column);
	String getTooltipText(RT row, int column);
	RT createRow(RT template);
	String getColumnWidthKey(int column);
	String getRefFile();
}
