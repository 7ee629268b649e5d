package org.welrano.ui.console;

import java.io.OutputStream;

/**
 * Test stand-in for the console of the plug-in org.welrano.ui, as Log finds it (Log.getOutStream, getErrStream):
 * installed by PlatformTestSupport as the bundle src/test/console, so that Log's per-name streams
 * go to their files. Its streams drop what they get.
 */
public final class Console {

	/**
	 * Never instantiated; only the static stream lookups are used.
	 */
	private Console() {
	}

	/**
	 * @return the console's output stream of that name
	 */
	public static OutputStream getOutStream(String name) {
		// nullOutputStream discards every byte, and the name is not used.
		return OutputStream.nullOutputStream();
	}

	/**
	 * @return the console's error stream of that name
	 */
	public static OutputStream getErrStream(String name) {
		return OutputStream.nullOutputStream();
	}
}
