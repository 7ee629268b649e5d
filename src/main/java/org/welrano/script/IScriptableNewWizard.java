/*
 * Declares a workbench new-wizard that can be driven from scripts and accepts only the templates
 * its canHandle method reports as supported.
 */
package org.welrano.script;

import org.eclipse.ui.INewWizard;

public interface IScriptableNewWizard extends IScriptableWizard, INewWizard {

	boolean canHandle(String template);
	
}
