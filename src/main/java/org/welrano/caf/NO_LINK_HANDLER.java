/*
 * Selection handler whose handleSelection ignores every call.
 */
package org.welrano.caf;

import org.eclipse.swt.widgets.Control;

class NO_LINK_HANDLER implements ISelectionHandler
{
	@Override
	public void handleSelection(Control control, IAdaptableObject element, String value)
	{
		// nothing
	}
}
