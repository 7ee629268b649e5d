/*
 * Marks a text control with a warning decoration while its text would not resolve to an existing
 * resource. verifyText rebuilds the text as it will be after the pending edit, because a verify
 * event fires before the change is applied. init checks the current text once. Combos and other
 * composites go to an empty overload, so they get no decoration.
 */
package org.welrano.caf;

import org.welrano.rcp.I18N;
import org.welrano.swt.SWTAccessors;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class FileExistsMarker implements VerifyListener {

	private IPathResolver resolver;
	
	public FileExistsMarker(IPathResolver resolver) {
		this.resolver = resolver;
	}

	@Override
	public void verifyText(VerifyEvent e) {
		String text = SWTAccessors.getText((Control)e.getSource());
		// Text "abc" with start 1, end 2 and e.text "XY" becomes "aXYc".
		String verifiedText = text.substring(0, e.start) + e.text + text.substring(e.end);
		if (e.getSource() instanceof Text)
			verify((Text)e.getSource(), verifiedText);
		else
			verify((Composite)e.getSource(), verifiedText);
	}
	
	private void verify(Text text, String verifiedText) {
		// Empty text clears any warning rather than reporting a missing file.
		if (verifiedText.length() == 0) {
			ControlDecorations.setWarningDecoration(text, null);
		} else {
			IResource r = resolver.resolve(verifiedText);
			if (r == null || !r.exists())
				ControlDecorations.setWarningDecoration(text, errorText("File", verifiedText));
			else
				ControlDecorations.setWarningDecoration(text, null);
		}
	}
	
	private void verify(Composite composite, String verifiedText) {}
	
	public void init(Text text) {
		verify(text, text.getText());
	}
	
	public void init(Combo combo) {
		verify(combo, combo.getText());
	}
	
	private static final String INVALID = "\\;:|<>";
	
	/**
	 * Scans INVALID from its end, so text containing both ';' and '|' reports '|'. Null text skips
	 * the scan and gives the does-not-exist message.
	 */
	public static String errorText(String file, String verifiedText) {
		if (verifiedText != null) {
			for (int i=INVALID.length(); --i >= 0; ) {
				if (verifiedText.indexOf(INVALID.charAt(i)) >= 0) {
					return I18N.ILLEGAL_PATH_CHARACTER_INVALID_charAt_i.value(INVALID.charAt(i));
				}
			}
		}
		return I18N.type_DOES_NOT_EXIST.value(file);
	}
}
