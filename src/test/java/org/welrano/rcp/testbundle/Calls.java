package org.welrano.rcp.testbundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The calls made to the test bundle's contributions, in order, with the thread of each call.
 * Tests read them through {@code PlatformTestSupport.invoke}.
 */
public final class Calls {

	/**
	 * These are parallel lists, so a call's name and thread share an index; the synchronized
	 * methods keep them aligned across threads.
	 */
	private static final List<String> NAMES = new ArrayList<>();
	private static final List<Thread> THREADS = new ArrayList<>();

	private Calls() {
	}

	static synchronized void add(String name) {
		NAMES.add(name);
		THREADS.add(Thread.currentThread());
	}

	/**
	 * @return the names of the calls so far, in order
	 */
	public static synchronized List<String> names() {
		// This returns a copy, so later calls don't change what the caller holds.
		return new ArrayList<>(NAMES);
	}

	/**
	 * @return the thread of each call, in the order of {@link #names()}
	 */
	public static synchronized List<Thread> threads() {
		return new ArrayList<>(THREADS);
	}
}
