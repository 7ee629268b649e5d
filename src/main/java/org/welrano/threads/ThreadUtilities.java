package org.welrano.threads;

/**
 * Helpers for threads.
 */
public final class ThreadUtilities {

	private ThreadUtilities() {
	}

	/**
	 * Sleeps for <code>millis</code> milliseconds. An interrupt only ends the sleep early: it is
	 * not thrown and the interrupt flag is left cleared, so polling loops around this call keep
	 * their pace.
	 *
	 * @param millis time to sleep in milliseconds
	 */
	public static void sleep(long millis) {
		try {
			// A negative millis makes Thread.sleep throw IllegalArgumentException, which is not
			// caught here.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// ends the sleep early, see above
		}
	}

}
