package org.welrano.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 41: keys typed elsewhere edit a Text or StyledText and move its caret. FakeTextSelection.main
 * runs until its shell is closed by hand, so it is not run here.
 */
class FakeTextSelectionTest {

	private Shell shell;

	@BeforeEach
	void open() {
		shell = new Shell(Display.getDefault());
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	@Test
	void job41_typingAndWordMoves() {
		final Text text = new Text(shell, SWT.BORDER);
		final Text keys = new Text(shell, SWT.BORDER);
		final FakeTextSelection fake = new FakeTextSelection(text);
		// Keys typed in the second Text reach the first one only through this listener.
		keys.addKeyListener(fake);
		fake.setText("hello world");
		fake.setSelection(new Point(0, 0));
		// Ctrl+Right from offset 0 stops at the end of "hello", offset 5.
		key(keys, SWT.ARROW_RIGHT, SWT.CTRL, '\0');
		assertEquals(new Point(5, 5), text.getSelection());
		// A typed character is inserted at the caret: "hello" + "!" + " world".
		key(keys, 0, 0, '!');
		assertEquals("hello! world", text.getText());
		// Ctrl+Shift+Left from offset 6 selects back to the word start, giving (0, 6).
		key(keys, SWT.ARROW_LEFT, SWT.CTRL | SWT.SHIFT, '\0');
		assertEquals(new Point(0, 6), text.getSelection());
		// Backspace deletes the whole selection, the six characters "hello!".
		key(keys, SWT.BS, 0, '\b');
		assertEquals(" world", text.getText());

		// setText keeps the Text's own caret: the next key lands there.
		text.setSelection(3);
		fake.setText(" world");
		key(keys, 0, 0, '_');
		assertEquals(" wo_rld", text.getText());

		final StyledText styled = new StyledText(shell, SWT.BORDER);
		final FakeTextSelectionStyled fakeStyled = new FakeTextSelectionStyled(styled);
		fakeStyled.setText("one two");
		fakeStyled.setSelection(new Point(0, 0));
		// In "one two", Ctrl+Right goes to 3 (end of "one"), then 7 (end of "two"). Ctrl+Left then
		// goes to 4 (start of "two").
		key(styled, fakeStyled, SWT.ARROW_RIGHT, SWT.CTRL, '\0');
		assertEquals(3, styled.getCaretOffset());
		key(styled, fakeStyled, SWT.ARROW_RIGHT, SWT.CTRL, '\0');
		assertEquals(7, styled.getCaretOffset());
		key(styled, fakeStyled, SWT.ARROW_LEFT, SWT.CTRL, '\0');
		assertEquals(4, styled.getCaretOffset());
		key(styled, fakeStyled, 0, 0, 'x');
		assertEquals("one xtwo", styled.getText());
		// Shift+Left twice from no selection selects the two letters left of the caret.
		key(styled, fakeStyled, SWT.ARROW_LEFT, SWT.SHIFT, '\0');
		key(styled, fakeStyled, SWT.ARROW_LEFT, SWT.SHIFT, '\0');
		// The caret was at 5 after "x". The selection runs 3..5 and the caret sits at its left
		// end.
		assertEquals(new Point(3, 5), styled.getSelection());
		assertEquals(3, styled.getCaretOffset());
	}

	/**
	 * Sends a synthetic KeyDown to the control's listeners; no real keyboard is needed.
	 */
	private static void key(Control target, int keyCode, int stateMask, char character) {
		final Event e = new Event();
		e.keyCode = keyCode;
		e.stateMask = stateMask;
		e.character = character;
		target.notifyListeners(SWT.KeyDown, e);
	}

	/** A StyledText handles its own key events, so the keys go to the listener directly. */
	private static void key(Control source, FakeTextSelectionStyled fake, int keyCode, int stateMask, char character) {
		final Event e = new Event();
		e.widget = source;
		e.keyCode = keyCode;
		e.stateMask = stateMask;
		e.character = character;
		fake.keyPressed(new KeyEvent(e));
	}
}
