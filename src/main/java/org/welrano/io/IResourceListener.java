package org.welrano.io;

import java.util.Collection;

import org.eclipse.core.resources.IResource;

/**
 * A resource listener
 */
public interface IResourceListener {
	/**
	 * Register a new resource
	 * 
	 * @param resourceDeltas
	 *            All changed resources
	 */
	public void resourcesAdded(Collection<IResource> resourceDeltas);

	/**
	 * Un-Register a resource
	 * 
	 * @param resourceDeltas
	 *            All changed resources
	 */
	public void resourcesRemoved(Collection<IResource> resourceDeltas);

	/**
	 * Update a resource
	 * 
	 * @param resourceDeltas
	 *            The changed resources
	 */
	public void resourcesChanged(Collection<IResource> resourceDeltas);

	/**
	 * Update a resource
	 * 
	 * @param resourceDeltas
	 *            Resources whose content has been changed
	 */
	public void resourcesContentChanged(Collection<IResource> resourceDeltas);

	/**
	 * Informs the listener that a resource movement has been observed. This
	 * allows to fix caches.
	 * 
	 * @param oldResource
	 *            The old resource name.
	 * @param newResource
	 *            The new resource name.
	 */
	public void resourceMoved(IResource oldResource, IResource newResource);
}
