/*
 * Workbench-adaptable tree entry with a creation time and a settable SystemInfoNode parent.
 */
package org.welrano.util;

import org.eclipse.ui.model.IWorkbenchAdapter;

public interface ISystemInfoProvider extends IWorkbenchAdapter {

	int getCreationTime();

	void setParent(SystemInfoNode parent);

	SystemInfoNode getParent();

}
