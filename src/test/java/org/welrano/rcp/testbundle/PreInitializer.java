package org.welrano.rcp.testbundle;

import org.welrano.rcp.ISWTPreInitializer;

/**
 * Contributed to swtPreInitializer: records the call.
 */
public class PreInitializer implements ISWTPreInitializer {

	@Override
	public void initialize() {
		// This only records the call, so tests can check its order and thread through Calls.
		Calls.add("swtPreInitializer");
	}
}
