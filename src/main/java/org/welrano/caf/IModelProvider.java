/*
 * Workbench adapter that also gives access to its model of type M.
 */
package org.welrano.caf;

import org.eclipse.ui.model.IWorkbenchAdapter;

public interface IModelProvider<M> extends IWorkbenchAdapter
{
	M getModel();
}
