/*
 * Paints a caret and a highlighted selection on a control that lacks focus, and edits that
 * control's text from key events that may come from another widget. SWT paint callbacks draw from
 * the current selection and caret, while a display timer driven by run() flips the blink phase
 * every 500 ms while enabled. keyPressed turns arrows, Home/End, Ctrl word jumps, Shift extension,
 * Backspace, Delete and typed characters into setText and setSelection calls, which store the
 * caret and request a repaint. For a Text the widget's own caret is read; other controls use the
 * stored caret field.
 */
package org.welrano.swt;

import java.lang.reflect.Field;

import org.welrano.util.ClassUtilities;
import org.welrano.util.TextUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FakeTextSelection implements PaintListener, Runnable, DisposeListener, KeyListener {
	/**
	 * Widget that is painted on and edited; for a CCombo this is its inner Text, read by
	 * reflection.
	 */
	final Control control;
	private boolean enabled;
	/**
	 * Blink phase, true when the caret line is shown; setSelection forces it on so the caret
	 * appears right after a move.
	 */
	private boolean draw;
	/**
	 * Caret offset, clamped by setCaretPosition to between 0 and the char count; it is the only
	 * caret source for controls that are not a Text.
	 */
	private int caret;

	public FakeTextSelection(Combo combo) {
		this((Control)combo);
	}

	public FakeTextSelection(CCombo combo) {
		// Reads CCombo's private "text" field, so the listeners go on the inner Text rather than
		// on the composite.
		this(getText(combo));
	}

	public FakeTextSelection(Control control) {
		control.addPaintListener(this);
		control.addDisposeListener(this);
		this.control = control;
	}

	private static Text getText(CCombo combo) {
		try {
			Field textf = ClassUtilities.getField(CCombo.class, "text");
			return (Text)textf.get(combo);
		} catch (Throwable e) {
			return null;
		}
	}

	@Override
	public void paintControl(PaintEvent event) {
		// A focused control draws its own caret, so only the stored caret is refreshed.
		if (control.isFocusControl())
			setCaretPosition(getCaretPosition());
		else {
			Point s = getSelection();
			Point loc = getCaretLocation();
			// The mark is 1.5 times the font's point height, starting one pixel below the caret,
			// e.g. height 10 gives a 15-pixel line.
			int height = control.getFont().getFontData()[0].getHeight();
			int x1 = loc.x;
			int y1 = loc.y + 1;
			int y2 = (int)(y1 + height * 1.5f);
			if (s.x == s.y) {
				if (draw)
					event.gc.drawLine(x1, y1, x1, y2);
			} else {
				int width = getWidth(s);
				// When the selection is wider than the control and the caret is at the end, the
				// box is shifted so it ends at the caret: width 300, loc.x 180 gives x1 -118 and
				// x2 181.
				if (width > control.getBounds().width && getRawCaretPosition() == getCharCount() && loc.x > 0)
					x1 -= (width - 2); // 1 for h and 1 for v
				int x2 = x1 + width - 1;
				event.gc.setBackground(event.display.getSystemColor(SWT.COLOR_LIST_SELECTION));
				event.gc.fillRectangle(x1, y1, x2 - x1, y2 - y1);
				event.gc.setForeground(event.display.getSystemColor(SWT.COLOR_WHITE));
				// White text over the highlight, one pixel up to undo the +1 in y1.
				event.gc.drawString(getText().substring(s.x, s.y), x1, y1-1, true);
			}
		}
	}

	private int getWidth(Point s) {
		return TextUtilities.getStringWidthInPixels(getText().substring(s.x, s.y), control) + control.getBorderWidth() + 2; // 1 for h and 1 for v
	}

	private Point getCaretLocation() {
		if (control instanceof Text) {
			Point loc = ((Text)control).getCaretLocation();
			Rectangle bounds = ((Text)control).getClientArea();
			// A caret within 6 px of the client area's right edge moves 2 px right: width 100 and
			// x 95 gives 97.
			if (loc.x + 6 >= bounds.x + bounds.width)
				loc.x += 2;
			return loc;
		} else if (SWTAccessors.isCombo(control))
			return new Point(0, 0);
		return null;
	}

	private String getText() {
		return SWTAccessors.getText(control);
	}

	public void setText(String text) {
		SWTAccessors.setText(control, text);
		// A Text keeps its caret; any other control places it after the new text.
		this.setCaretPosition(control instanceof Text ? getRawCaretPosition() : text.length());
	}

	/**
	 * Swaps the edges of the caller's Point in place so x <= y; a collapsed selection also moves
	 * the caret.
	 */
	public void setSelection(Point point) {
		if (point.x > point.y) {
			int x = point.x;
			point.x = point.y;
			point.y = x;
		}
		if (point.x == point.y)
			setCaretPosition(point.x);
		SWTAccessors.setSelection(control, point);
		draw = true;
		control.redraw();
	}

	private Point getSelection() {
		return SWTAccessors.getSelection(control);
	}

	private int getCaretPosition() {
		// A focused Text's native caret is copied into the field first.
		if (control.isFocusControl() && control instanceof Text)
			setCaretPosition(((Text)control).getCaretPosition());
		return caret;
	}
	private int getRawCaretPosition() {
		if (control instanceof Text)
			return ((Text)control).getCaretPosition();
		return caret;
	}

	private int getCharCount() {
		if (control instanceof Text)
			return ((Text)control).getCharCount();
		else {
			String text = SWTAccessors.getText(control);
			// A null text gives -1, and the clamp in setCaretPosition then also yields -1.
			return text == null ? -1 : text.length();
		}
	}

	private void setCaretPosition(int caret) {
		// With 5 chars, 8 becomes 5 and -2 becomes 0.
		this.caret = Math.min(Math.max(0, caret), getCharCount());
	}

	@Override
	public void widgetDisposed(DisposeEvent e) {
		control.removePaintListener(this);
	}

	@Override
	public void run() {
		// Once disabled or disposed the tick does not reschedule, which ends the timer chain.
		if (control.isDisposed() || !enabled)
			return;
		draw = !draw;
		control.redraw();
		control.getDisplay().timerExec(500, this);
	}

	public void setEnabled(boolean enabled) {
		// Only a change acts, so repeated enables don't start a second timer chain; disabling
		// clears draw and repaints once to erase the mark.
		if (enabled != this.enabled) {
			this.enabled = enabled;
			draw = enabled;
			if (enabled)
				this.run();
			else
				control.redraw();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
		try {
			// Turns off repainting while several edits run; the finally block turns it back on
			// even if one throws.
			control.setRedraw(false);
			boolean literal = true;
			int caret = getCaretPosition();
			// Characters to move: 1 normally, or a whole word with Ctrl.
			int delta = 1;
			if ((e.stateMask & SWT.CTRL) != 0) {
				String text = getText();
				switch (e.keyCode) {
					case SWT.ARROW_LEFT:
						// Text "ab cd", caret 5: i stops at the space at 2, so delta 2 lands the
						// caret at 3.
						int i = caret - 1;
						while (i >= 0 && Character.isWhitespace(text.charAt(i)))
							i--;// go to previous non-space character
						while (i >= 0 && !Character.isWhitespace(text.charAt(i)))
							i--;// go to previous space
						delta = caret - 1 - i;
						break;
					case SWT.ARROW_RIGHT:
						// Text "ab cd", caret 0: i stops at 2, so delta is 2.
						i = caret;
						while (i < getCharCount() && Character.isWhitespace(text.charAt(i)))
							i++;// go to next non-space character
						while (i < getCharCount() && !Character.isWhitespace(text.charAt(i)))
							i++;// go to next space
						delta = i - caret;
						break;
				}
			}
			if ((e.stateMask & SWT.SHIFT) != 0) {
				Point s = getSelection();
				switch (e.keyCode) {
					case SWT.ARROW_LEFT:
						// A caret at the selection start moves the start edge; otherwise the end
						// edge moves, and setSelection reorders crossed edges.
						if (caret > 0) {
							if (caret == s.x)
								s.x -= delta;
							else
								s.y -= delta;
							setCaretPosition(caret - delta);
							setSelection(s);
						}
						literal = false;
						break;
					case SWT.ARROW_RIGHT:
						if (caret < getCharCount()) {
							if (caret == s.x)
								s.x += delta;
							else
								s.y += delta;
							setCaretPosition(caret + delta);
							setSelection(s);
						}
						literal = false;
						break;
					case SWT.HOME:
						// Shift+Home and Shift+End stretch the selection to 0 or to the char
						// count, keeping the other edge.
						setCaretPosition(s.x = 0);
						setSelection(s);
						literal = false;
						break;
					case SWT.END:
						setCaretPosition(s.y = getCharCount());
						setSelection(s);
						literal = false;
						break;
				}
			} else
				switch (e.keyCode) {
					case SWT.ARROW_LEFT:
						setSelection(new Point(caret - delta, caret - delta));
						literal = false;
						break;
					case SWT.ARROW_RIGHT:
						setSelection(new Point(caret + delta, caret + delta));
						literal = false;
						break;
					case SWT.HOME:
						setSelection(new Point(0, 0));
						literal = false;
						break;
					case SWT.END:
						setSelection(new Point(getCharCount(), getCharCount()));
						literal = false;
						break;
				}
			// A key with character '\0' only navigates and never edits.
			if (literal && e.character != '\0') {
				Point s = getSelection();
				String text = getText();
				int pos = getCaretPosition();
				// A selection is cut first and the caret goes to its start, e.g. "hello" with
				// (1,3) gives "hlo", pos 1.
				if (s.x != s.y) {
					text = text.substring(0, s.x) + (s.y < text.length() ? text.substring(s.y) : "");
					pos = s.x;
				}
				switch (e.keyCode) {
					case SWT.BS:
						if (s.x == s.y) {
							// Deletes the char before pos: "abc" with pos 2 gives "ac" and pos 1.
							setText((pos > 0 ? text.substring(0, pos - 1) : "") + text.substring(pos));
							pos--;
						} else
							setText(text);
						break;
					case SWT.DEL:
						if (s.x == s.y)
							setText(text.substring(0, pos) + (pos + 1 < text.length() ? text.substring(pos + 1) : ""));
						else
							setText(text);
						break;
					default:
						// Inserts the typed char at pos and moves past it.
						setText(text.substring(0, pos) + e.character + text.substring(pos));
						pos++;
						break;
				}
				setSelection(new Point(pos, pos));
			}
		} finally {
			control.setRedraw(true);
		}
	}

	public static void main(String[] args) {
		// Wraps a CCombo and sends key events from a Text that keeps focus, so the combo shows the
		// painted caret and selection.
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("Shell");
		shell.setSize(200, 200);
		shell.open();
		shell.setLayout(new FillLayout(SWT.VERTICAL));

		final CCombo combo = new CCombo(shell, SWT.NONE);
		combo.setText("The quick brown fox jumps over the lazy dog. The quick brown fox jumps over the lazy dog. The quick brown fox jumps over the lazy dog.");
		final Text text = new Text(shell, SWT.BORDER);
		text.setText(combo.getText());

		FakeTextSelection f = new FakeTextSelection(combo);
		f.setEnabled(true);
		text.addKeyListener(f);
		text.forceFocus();

		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}
}
