package org.welrano.rcp;

import org.eclipse.swt.widgets.Display;

/**
 * Raw input handler interface.
 */
public interface IRawInputHandler {
	/**
	 * Called with the display on which raw input arrived.
	 */
	void wmInput(Display display);
}
