/*
 * A named node of the system info tree: its label and toString are the name, it has no children or
 * image, and both getParent forms return the parent that setParent last stored, null until then.
 */
package org.welrano.util;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Node of the system info tree that its providers name as their parent, labelled by its name.
 */
public class SystemInfoNode implements ISystemInfoProvider {

	private final String name;
	/**
	 * Copied from SystemInfo.generation when the node is constructed and never changed afterwards;
	 * getCreationTime returns this copy.
	 */
	private final int creation = SystemInfo.generation;
	private static final Object[] NO_CHILDREN = new Object[0];
	private SystemInfoNode parent;

	public SystemInfoNode(String name) {
		this.name = name;
	}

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
		return name;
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
		return name;
	}
}
