package org.welrano.util;

import java.text.DecimalFormat;
import java.util.Date;

public class StopWatch {

	/**
	 * DecimalFormat is not thread-safe and this instance is shared across all stop watches.
	 */
	private static final DecimalFormat FORMAT = TextUtilities.decimalFormat("00000000.00");

	private long start;
	private long lap;
	private String name;
	private int lapCount;

	/** Creates and starts a new StopWatch instance.
	 * @see #start()
	 * @see #getLapInNanos()
	 * @see #getLapInSeconds()
	 * @see #toString(String) */
	public StopWatch(String name) {
		super();
		this.name = name;
		start();
	}

	/** resets the time measurement and start again. */
	public void start() {
		this.start = System.nanoTime();
		this.lap = start;
		this.lapCount = 1;
	}

	@Override
	public String toString() {
		return toString(String.valueOf(lapCount));
	}

	public String toString(String comment) {
		long now = System.nanoTime();
		StringBuilder sb = new StringBuilder();
		sb.append(new Date()).append(':');
		sb.append(name);
		sb.append(':');
		// Example: a 1.5e6 ns lap prints as 00000001.50ms.
		sb.append(FORMAT.format((now - lap) / 1e6)).append("ms /");
		sb.append(FORMAT.format((now - start) / 1e6)).append("ms: lap ");
		sb.append(comment);

		// Each call to toString ends the current lap, so logging a watch resets its lap time.
		lap = now;
		++lapCount;
		return sb.toString();
	}

	/** @return nanoseconds since last lap */
	public long getLapInNanos() {
		return System.nanoTime() - lap;
	}

	/** @return seconds since last lap */
	public double getLapInSeconds() {
		return getLapInNanos() / 1e9;
	}

	/** @return nanoseconds since start */
	public long getTotalInNanos() {
		return System.nanoTime() - start;
	}

}
