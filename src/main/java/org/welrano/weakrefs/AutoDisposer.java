package org.welrano.weakrefs;

/**
 * Helpers around releasing objects held only by weak references.
 */
public final class AutoDisposer {

	private AutoDisposer() {
	}

	/**
	 * Runs the garbage collector and pending finalization, so that unreachable objects, such as
	 * released direct and mapped buffers, are collected and their weak references cleared.
	 */
	public static void runGC() {
		// Both calls are only requests, and objects may still be uncollected when this returns.
		System.gc();
		System.runFinalization();
	}

}
