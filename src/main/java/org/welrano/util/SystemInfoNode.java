package org.welrano.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Inner node of the system info tree, labelled by its name.
 */
public class SystemInfoNode implements ISystemInfoProvider {

	private final String name;
	private final int creation = SystemInfo.generation;
	private final List<ISystemInfoProvider> children = new ArrayList<>();
	private SystemInfoNode parent;

	public SystemInfoNode(String name) {
		this.name = name;
	}

	/**
	 * Adds child below this node and makes this node its parent.
	 */
	public synchronized void add(ISystemInfoProvider child) {
		children.add(child);
		child.setParent(this);
	}

	@Override
	public synchronized Object[] getChildren(Object o) {
		return children.toArray();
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
