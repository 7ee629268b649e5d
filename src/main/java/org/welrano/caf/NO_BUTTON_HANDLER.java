/*
 * Selection handler that does nothing when a selection is reported.
 */
package org.welrano.caf;

import org.eclipse.swt.widgets.Control;

class NO_BUTTON_HANDLER implements ISelectionHandler
{
	@Override
	public void handleSelection(Control control, IAdaptableObject element, String value)
	{
		// nothing
	}
}
