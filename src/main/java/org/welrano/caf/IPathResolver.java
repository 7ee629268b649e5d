/*
 * Converts between path strings and workspace resources and names the default container.
 */
package org.welrano.caf;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;

public interface IPathResolver
{
	public IResource resolve(String path);
	public IContainer defaultContainer();
	public String toString(IResource resource);
}
