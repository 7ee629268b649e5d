package org.welrano.caf;

import org.eclipse.swt.widgets.Control;

/**
 * Callback for BUTTON and list selections, stored in Flags under Flag.BUTTON.
 */
public interface ISelectionHandler
{
	/*
	 * Called when a button is pushed or a list item is selected, can be used to update any setting
	 * value is the String of the selected item
	 */
	void handleSelection(Control c, IAdaptableObject ao, String value);
	
}
