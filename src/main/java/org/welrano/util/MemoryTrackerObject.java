/*
 * Base class that registers each new instance with SystemInfoTree and records its creation
 * generation, a fresh object id and, unless running standalone, a creation stack trace for
 * printStackTrace.
 */
package org.welrano.util;

import java.io.PrintWriter;

import org.welrano.collections.IObjectID;

public abstract class MemoryTrackerObject implements IMemoryTrackerObject, IObjectID {

	private final Throwable trace;
	private final int creation = SystemInfo.generation;
	private final long oid = ClassUtilities.getNewObjectID();

	protected MemoryTrackerObject() {
		SystemInfoTree.addInfo(this);
		trace = Version.isStandalone() ? null : new Throwable();
	}

	@Override
	public String getMemoryTrackerName() {
		return toString();
	}

	/**
	 * Reports true even when no trace was captured; printStackTrace then prints a placeholder
	 * line.
	 */
	@Override
	public final boolean hasStackTrace() {
		return true;
	}

	@Override
	public final void printStackTrace(final PrintWriter pw) {
		if (trace == null) {
			pw.println("Trace unavailable");
		} else {
			trace.printStackTrace(pw);
		}
	}

	@Override
	public final int getCreationTime() {
		return creation;
	}

	@Override
	public final long getObjectID() {
		return oid;
	}

}
