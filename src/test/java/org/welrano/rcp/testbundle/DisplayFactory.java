package org.welrano.rcp.testbundle;

import org.eclipse.swt.widgets.Display;
import org.welrano.rcp.IDisplayFactory;

/**
 * Contributed to displayFactory: records the call and creates the display on the calling thread.
 */
public class DisplayFactory implements IDisplayFactory {

	@Override
	public Display createDisplay() {
		Calls.add("displayFactory");
		return new Display();
	}

	@Override
	public String getDeviceCapabilities() {
		return "";
	}
}
