package org.welrano.rcp.testbundle;

import org.eclipse.swt.widgets.Display;
import org.welrano.rcp.IDisplayFactory;

/**
 * Contributed to displayFactory: records the call and creates the display on the calling thread,
 * or throws once after {@link #failNextCall()}.
 */
public class DisplayFactory implements IDisplayFactory {

	/**
	 * The flag is static, so failNextCall reaches whatever instance the platform creates.
	 */
	private static boolean fail;

	/**
	 * Makes the next call throw, as a factory that cannot make its display.
	 */
	public static void failNextCall() {
		fail = true;
	}

	@Override
	public Display createDisplay() {
		// The call is recorded before the failure check, so a failed call still shows in Calls.
		Calls.add("displayFactory");
		if (fail) {
			// The flag is cleared before throwing, so only the next call fails.
			fail = false;
			throw new IllegalStateException("no display");
		}
		return new Display();
	}

	@Override
	public String getDeviceCapabilities() {
		return "";
	}
}
