/*
 * Supplies the SWT Display and a string describing device capabilities.
 */
package org.welrano.rcp;

import org.eclipse.swt.widgets.Display;

public interface IDisplayFactory {

	Display createDisplay();

	String getDeviceCapabilities();
}
