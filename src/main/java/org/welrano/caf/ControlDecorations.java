package org.welrano.caf;

import java.util.Map;

import org.welrano.collections.IdentityHashMap;
import org.welrano.rcp.Activator;
import org.welrano.rcp.I18N;
import org.welrano.swt.ImageRegistry;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class ControlDecorations {
	
	public static final String NOT_UNIQUE = I18N.VALUE_NOT_UNIQUE.value();
	public static final String BROWSE = I18N.BROWSE_.value();

	/**
	 * One decoration per control, keyed by identity; the dispose listener below removes the entry
	 * with the control.
	 */
	static final Map<Control, ControlDecoration> DECORATIONS = new IdentityHashMap<>();
	
	static Image undefImage;
	
	final static String UNDEF = "/icons/undefined.png";

	/** Returns an SWT control decoration for given control on a given position, using specified image and description
	 * 
	 * @param control
	 * @param position SWT position
	 * @param image
	 * @param desc
	 * @return control decoration
	 */
	public static ControlDecoration getControlDecoration(final Control control, int position, Image image, String desc) {
		ControlDecoration cd = DECORATIONS.get(control);
		if (cd == null) {
			cd = new ControlDecoration(control, position);
			DECORATIONS.put(control, cd);
			control.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					DECORATIONS.remove(control);
				}
			});
		}
		// Setters are only called on a change, so unchanged decorations are not updated again.
		if (cd.getImage() != image)
			cd.setImage(image);
		String text = cd.getDescriptionText();
		if (text == null) {
			if (desc != null)
				cd.setDescriptionText(desc);
		} else
			if (!text.equals(desc))
				cd.setDescriptionText(desc);
		// Applied on every call, including reuse of an existing decoration.
		cd.setMarginWidth(2);
		return cd;
	}

	/** Removes non-unique decoration from a control
	 * 
	 * @param control
	 */
	public static void removeNotUniqueDecoration(Control control) {
		removeControlDecoration(control, false);
	}

	/** Removes decoration from a control
	 * 
	 * @param control
	 * @param override
	 */
	public static void removeControlDecoration(Control control, boolean override) {
		ControlDecoration cd = DECORATIONS.get(control);
		// Without override, only the decoration whose text is NOT_UNIQUE is removed; one with a
		// null description text stays.
		if (cd != null && (NOT_UNIQUE.equals(cd.getDescriptionText()) || override)) {
			DECORATIONS.remove(control);
			cd.dispose();
			// The decoration is drawn on the parent, so the parent must repaint once it is gone.
			control.getParent().redraw();
		}
	}
	
	/** Sets warning decoration on a control
	 * 
	 * @param control desired
	 * @param descText warning text -
	 * the decoration is removed if null or if the control is read-only.
	 */
	public static void setWarningDecoration(Control control, String descText) {
		// Read-only controls other than buttons never carry a warning.
		if (descText == null || (!(control instanceof Button) && (control.getStyle() & SWT.READ_ONLY) != 0))
			removeControlDecoration(control, true);
		else
			getControlDecoration(control, SWT.LEFT | SWT.CENTER, getUndefImage(), descText);
	}
	
	/**
	 * Loaded on first use and shared by all warnings.
	 */
	private static Image getUndefImage() {
		if (undefImage == null)
			undefImage = ImageRegistry.getPluginImage(Activator.ID, UNDEF);
		return undefImage;
	}

}
