package org.welrano.rcp.testbundle;

import org.welrano.threads.ISWTInitializer;

/**
 * Contributed to swtThreadInitializer: records the call.
 */
public class ThreadInitializer implements ISWTInitializer {

	@Override
	public void runOnSWTThread() {
		// The calling thread is recorded too, and tests compare it through Calls.threads().
		Calls.add("swtThreadInitializer");
	}
}
