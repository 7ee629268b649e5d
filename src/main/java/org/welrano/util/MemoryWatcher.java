/*
 * Per-class memory probes: start records free JVM heap and free physical memory, snapshot prints
 * how much each has dropped since then, and stop prints a final line and discards the probe.
 * Probes live in a shared map keyed by class and guarded by its own lock, so a second start
 * replaces the first, and calls for an unstarted class print nothing.
 */
package org.welrano.util;

import java.util.HashMap;
import java.util.Map;

public class MemoryWatcher {

	private static final Map<Class<?>, MemoryWatcher> watchers = new HashMap<>();
	private final String label;
	private final long startVMmem;
	private final long startPhysmem;

	private MemoryWatcher(final String label) {
		this.label = label;
		startVMmem = Runtime.getRuntime().freeMemory();
		startPhysmem = SystemInfo.getFreePhysicalMemory();
	}

	@Override
	public String toString() {
		return toString("");
	}

	/**
	 * Positive figures mean memory was consumed since start; for example, free heap falling from
	 * 500 MB to 300 MB shows a 200 MB VM difference, and freed memory gives a negative one.
	 */
	public String toString(final String snapshot) {
		return new StringBuilder().append(label).append(' ').append('[').append(snapshot).append(']')
				.append(' ').append("VM:").append(TextUtilities.formatSize(
						startVMmem - Runtime.getRuntime().freeMemory(), "[B]", "[KB]", "[MB]", "[GB]"))
				.append(", ").append("PHYS:").append(TextUtilities.formatSize(
						startPhysmem - SystemInfo.getFreePhysicalMemory(), "[B]", "[KB]", "[MB]", "[GB]"))
				.toString();
	}

	public static void start(final Class<?> clazz) {
		synchronized (watchers) {
			watchers.put(clazz, new MemoryWatcher(clazz.getName()));
		}
	}

	public static void snapshot(final Class<?> clazz, final String snapshot) {
		synchronized (watchers) {
			final MemoryWatcher watcher = watchers.get(clazz);
			if (watcher != null) {
				System.out.println(watcher.toString(snapshot));
			}
		}
	}

	public static void stop(final Class<?> clazz) {
		synchronized (watchers) {
			final MemoryWatcher watcher = watchers.remove(clazz);
			if (watcher != null) {
				System.out.println(watcher.toString("STOP"));
			}
		}
	}
}
