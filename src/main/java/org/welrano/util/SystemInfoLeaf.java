package org.welrano.util;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Leaf of the system info tree: a named value. It is shown as "name: value".
 *
 * @param <T> type of the value
 */
public abstract class SystemInfoLeaf<T> implements ISystemInfoProvider {

	private static final Object[] NO_CHILDREN = new Object[0];

	private final String name;
	private final int creation = SystemInfo.generation;
	private SystemInfoNode parent;

	public SystemInfoLeaf(String name) {
		this.name = name;
	}

	/**
	 * @param opIndex index of the value asked for; the label shows index 0
	 * @return the value, may be null
	 */
	public abstract T getValue(int opIndex);

	@Override
	public Object[] getChildren(Object o) {
		return NO_CHILDREN;
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		return null;
	}

	@Override
	public String getLabel(Object o) {
		return name + ": " + TextUtilities.toString(getValue(0));
	}

	@Override
	public Object getParent(Object o) {
		return parent;
	}

	@Override
	public int getCreationTime() {
		return creation;
	}

	@Override
	public void setParent(SystemInfoNode parent) {
		this.parent = parent;
	}

	@Override
	public SystemInfoNode getParent() {
		return parent;
	}

	@Override
	public String toString() {
		return getLabel(this);
	}
}
