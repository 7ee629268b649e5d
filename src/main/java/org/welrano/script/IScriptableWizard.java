/*
 * Declares a workbench wizard that exposes its selection, its selected file and a result
 * collection to scripts.
 */
package org.welrano.script;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWizard;

public interface IScriptableWizard extends IWorkbenchWizard {

	ISelection getSelection();

	IFile getSelectedFile();
	
	Collection<?> getResult();

}
