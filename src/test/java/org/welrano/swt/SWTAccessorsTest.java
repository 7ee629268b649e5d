/*
 * Checks that SWTAccessors reads and writes text and selection across Text, Combo, Label and
 * CCombo through one set of static calls. Each test gets a fresh Shell, and the widgets built on
 * it are disposed with it. Widgets with no such property, or with a selection that is not a Point,
 * give null or false rather than an exception.
 */
package org.welrano.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 40: text and selection of unrelated widget classes.
 */
class SWTAccessorsTest {

	private Shell shell;

	@BeforeEach
	void open() {
		// A new shell for each test keeps widgets and their text from leaking between tests.
		shell = new Shell(Display.getDefault());
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	@Test
	void job40_textAndSelection() {
		final Text text = new Text(shell, SWT.BORDER);
		final Combo combo = new Combo(shell, SWT.DROP_DOWN);
		final Label label = new Label(shell, SWT.NONE);
		// The CCombo is built inline, so only the text calls are checked for it. c.toString()
		// names the widget in the failure message.
		for (Control c : new Control[] { text, combo, label, new CCombo(shell, SWT.NONE) }) {
			// setText returns true only when the text actually changed.
			assertTrue(SWTAccessors.setText(c, "hello"), c.toString());
			assertEquals("hello", SWTAccessors.getText(c));
			// An equal text is not set again.
			assertFalse(SWTAccessors.setText(c, "hello"));
		}
		// The Point holds the start and end offsets of the selection.
		SWTAccessors.setSelection(text, new Point(1, 3));
		assertEquals(new Point(1, 3), SWTAccessors.getSelection(text));
		SWTAccessors.setSelection(combo, new Point(2, 4));
		assertEquals(new Point(2, 4), SWTAccessors.getSelection(combo));
		assertTrue(SWTAccessors.isCombo(combo));
		assertFalse(SWTAccessors.isCombo(text));
		// A Text has no drop-down list, so getListVisible reports false.
		assertFalse(SWTAccessors.getListVisible(text));
	}

	@Test
	void failuresAreLoggedNotThrown() {
		final Button check = new Button(shell, SWT.CHECK);
		// A Button's selection is a boolean, not a Point.
		assertNull(SWTAccessors.getSelection(check));
		final Composite composite = new Composite(shell, SWT.NONE);
		// A Composite has no text: getText gives null and setText reports no change.
		assertNull(SWTAccessors.getText(composite));
		assertFalse(SWTAccessors.setText(composite, "x"));
	}
}
