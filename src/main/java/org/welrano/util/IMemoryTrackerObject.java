/*
 * Contract for memory-tracked objects: creation time, name, info, size and creation stack trace.
 */
package org.welrano.util;

import java.io.PrintWriter;

public interface IMemoryTrackerObject {

	int getCreationTime();

	boolean hasStackTrace();

	void printStackTrace(PrintWriter pw);

	String getMemoryTrackerName();

	String getMemoryTrackerInfo();

	long getMemoryTrackerSize();

}
