package org.welrano.threads;

/**
 * Contributed to the extension point <code>swtThreadInitializer</code>: run once at start-up on
 * the SWT user interface thread, after the display exists.
 */
public interface ISWTInitializer {

	/**
	 * Called on the SWT user interface thread.
	 */
	void runOnSWTThread();

}
