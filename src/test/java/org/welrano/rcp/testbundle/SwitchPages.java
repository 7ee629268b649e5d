package org.welrano.rcp.testbundle;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.welrano.rcp.preferences.GlobalPreferencePage;

/**
 * Job 15 inside the framework: the debug page of the global switches in a JFace PreferenceDialog,
 * as Window > Preferences shows it.
 */
public final class SwitchPages {

	private SwitchPages() {
	}

	/**
	 * Opens the dialog on a GlobalPreferencePage, ticks the check box whose label starts with
	 * {@code label} and presses OK. Runs on the display thread.
	 */
	public static void tickAndPressOk(String label) {
		final PreferenceManager manager = new PreferenceManager();
		manager.addToRoot(new PreferenceNode("debug", new GlobalPreferencePage()));
		final PreferenceDialog dialog = new PreferenceDialog(null, manager);
		// The dialog does not block, so open returns and this same display thread can drive the
		// widgets.
		dialog.setBlockOnOpen(false);
		dialog.open();
		final List<Button> buttons = new ArrayList<>();
		// The check boxes and buttons sit in nested composites, so the whole shell tree is walked.
		collect(dialog.getShell(), buttons);
		Button ok = null;
		for (Button button : buttons) {
			// Every box whose label starts with the text is ticked, not only the first.
			if (button.getText().startsWith(label)) {
				// SWT sends no Selection event for setSelection; only the box's state changes.
				button.setSelection(true);
			}
			// JFace dialog buttons hold their id as Integer data.
			if (Integer.valueOf(IDialogConstants.OK_ID).equals(button.getData())) {
				ok = button;
			}
		}
		// This throws a NullPointerException if no OK button was found.
		ok.notifyListeners(SWT.Selection, new Event());
	}

	private static void collect(Control control, List<Button> buttons) {
		if (control instanceof Button) {
			buttons.add((Button) control);
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child, buttons);
			}
		}
	}
}
