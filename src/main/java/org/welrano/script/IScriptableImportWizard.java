package org.welrano.script;

import org.eclipse.ui.IImportWizard;

public interface IScriptableImportWizard extends IScriptableWizard, IImportWizard {

	/**
	 * The argument is a file extension.
	 */
	boolean canHandle(final String ext);
	
	/**
	 * The more merit, the more preferred the wizard will be when a set of import
	 * wizards can handle the same extension
	 */
	default int getMerit() {
		// When the same extension is matched, a higher merit wins.
		return DEFAULT_MERIT;
	}
	
	int DEFAULT_MERIT = 1000;
	
}
