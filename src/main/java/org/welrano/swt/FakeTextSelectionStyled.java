/*
 * Gives a StyledText a blinking caret line and keyboard editing driven by key events from another
 * widget, reusing the StyledText's own caret offset and selection instead of stored state. Paint
 * draws only the caret line; a display timer via run() flips the blink phase every 500 ms while
 * enabled. keyPressed maps navigation, Shift extension, Ctrl word jumps and edits onto
 * setSelection and setText.
 */
package org.welrano.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;

public class FakeTextSelectionStyled implements PaintListener, Runnable, DisposeListener, KeyListener {
	/**
	 * The StyledText whose caret and selection are read and changed directly.
	 */
	final StyledText control;
	private boolean enabled;
	private boolean draw;

	public FakeTextSelectionStyled(StyledText control) {
		control.addPaintListener(this);
		control.addDisposeListener(this);
		this.control = control;
	}

	@Override
	public void paintControl(PaintEvent event) {
			// Uses the widget's Caret location; the line is 1.5 times the font height, starting
			// one pixel lower.
			Point loc = getCaretLocation();
			int height = control.getFont().getFontData()[0].getHeight();
			int x1 = loc.x;
			int y1 = loc.y + 1;
			int y2 = (int)(y1 + height * 1.5f);
			// Drawn whenever enabled and in the shown blink phase, with or without focus.
			if (draw && enabled)
				event.gc.drawLine(x1, y1, x1, y2);
	}

	private Point getCaretLocation() {
		return control.getCaret().getLocation();
	}

	private String getText() {
		return control.getText();
	}

	public void setText(String text) {
		control.setText(text);
	}

	public void setSelection(Point point) {
		if (point.x > point.y) {
			int x = point.x;
			point.x = point.y;
			point.y = x;
		}
		// The caret offset is moved before the selection is set, which the following check relies
		// on.
		if (point.x == point.y)
			setCaretPosition(point.x);
		// A caret at the start stays there: the selection is set from its end back to the caret.
		if (getCaretPosition() == point.x)
			control.setSelection(point.y, point.x);
		else
			control.setSelection(point);
		draw = true;
		control.redraw();
	}

	private Point getSelection() {
		return control.getSelection();
	}

	private int getCaretPosition() {
		// Always read from the widget; no caret is cached.
		return control.getCaretOffset();
	}

	private int getCharCount() {
		return getText().length();
	}

	private void setCaretPosition(int caret) {
		control.setCaretOffset(caret);
	}

	@Override
	public void widgetDisposed(DisposeEvent e) {
		control.removePaintListener(this);
	}

	@Override
	public void run() {
		// A disabled or disposed state stops the 500 ms rescheduling.
		if (control.isDisposed() || !enabled)
			return;
		draw = !draw;
		control.redraw();
		control.getDisplay().timerExec(500, this);
	}

	public void setEnabled(boolean enabled) {
		// Acts only on a change; disabling repaints once to erase the line.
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
			// Repainting stays off during the edits and is restored in finally.
			control.setRedraw(false);
			boolean literal = true;
			int caret = getCaretPosition();
			int delta = 1;
			if ((e.stateMask & SWT.CTRL) != 0) {
				String text = getText();
				switch (e.keyCode) {
					case SWT.ARROW_LEFT:
						// Ctrl+Left from 5 in "ab cd" stops at the space at 2, so delta is 2.
						int i = caret - 1;
						while (i >= 0 && Character.isWhitespace(text.charAt(i)))
							i--;// go to previous non-space character
						while (i >= 0 && !Character.isWhitespace(text.charAt(i)))
							i--;// go to previous space
						delta = caret - 1 - i;
						break;
					case SWT.ARROW_RIGHT:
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
						// The edge at the caret moves by delta; setSelection reorders crossed
						// edges.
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
			// Only keys with a non-'\0' character edit; navigation keys set literal false.
			if (literal && e.character != '\0') {
				Point s = getSelection();
				String text = getText();
				int pos = getCaretPosition();
				if (s.x != s.y) {
					// Removes a selection, e.g. "hello" with (1,3) becomes "hlo" and pos 1.
					text = text.substring(0, s.x) + (s.y < text.length() ? text.substring(s.y) : "");
					pos = s.x;
				}
				switch (e.keyCode) {
					case SWT.BS:
						if (s.x == s.y) {
							// At pos 0 Backspace leaves the text unchanged.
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
						setText(text.substring(0, pos) + e.character + text.substring(pos));
						pos++;
						break;
				}
				// The caret ends collapsed at pos.
				setSelection(new Point(pos, pos));
			}
		} finally {
			control.setRedraw(true);
		}
	}

}
