/*
 * Reports another memory-tracked object under a fixed name, and passes info and size queries
 * straight through to that object.
 */
package org.welrano.util;

public class StaticObject extends MemoryTrackerObject {
	private final IMemoryTrackerObject object;
	private final String name;

	public StaticObject(String name, IMemoryTrackerObject object) {
		this.object = object;
		this.name = name;
	}

	@Override
	public String getMemoryTrackerName() {
		return name;
	}

	@Override
	public String getMemoryTrackerInfo() {
		return object.getMemoryTrackerInfo();
	}

	@Override
	public long getMemoryTrackerSize() {
		return object.getMemoryTrackerSize();
	}
}
