/*
 * Drives the error popups directly on the default SWT display, without the OSGi platform. One test
 * shows the same error text twice and expects a single dialog whose title carries the count. The
 * other opens ErrorNotification popups and checks their labels, their placement, the close button
 * and the field count, which it reads by reflection. Both tests rely on pump to run the event loop
 * until the UI settles, and on the recursive labels and buttons searches to find widgets in a
 * shell's tree.
 */
package org.welrano.rcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.welrano.swt.notifications.NotificationType;

/**
 * Job 6: error popups under Xvfb, without the platform.
 */
class ErrorDialogTest {

	/**
	 * Shared by both tests and helpers. Display.getDefault binds the display to the thread that
	 * first calls it, so widget work must stay on that thread.
	 */
	private static Display display;

	@BeforeAll
	static void setUp() {
		display = Display.getDefault();
	}

	@Test
	void repeatedErrorOpensOneDialogWithCount() {
		// The nanoTime suffix makes the text unique, so shells left open by other tests cannot
		// match the search below.
		final String text = "disk full " + System.nanoTime();
		ErrorDialog.showErrorDialog(text);
		ErrorDialog.showErrorDialog(text);
		final List<Shell> shells = new ArrayList<>();
		pump(() -> {
			shells.clear();
			for (Shell shell : display.getShells()) {
				if (!labels(shell, text + "\n\nSee log for details.").isEmpty()) {
					shells.add(shell);
				}
			}
			// Done once a matching shell exists and its title contains 2, which means the second
			// call raised the count of the first dialog rather than opening another.
			return !shells.isEmpty() && shells.get(0).getText().contains("2");
		});
		assertEquals(1, shells.size());
		assertTrue(shells.get(0).getText().contains("2"), shells.get(0).getText());
		shells.get(0).close();
	}

	@Test
	void notificationListsEachMessageOnceAndDisposes() throws Exception {
		final ErrorNotification popup = new ErrorNotification(null, "a", NotificationType.ERROR);
		popup.open();
		popup.addMessage("b");
		popup.addMessage("a");
		final Shell shell = popup.getShell();
		assertNotNull(shell);
		final ErrorNotification warning = new ErrorNotification(null, "w", NotificationType.WARNING);
		warning.open();
		// A condition that is already true makes pump drain the queued events once and return, so
		// layout and the added messages are applied before the checks.
		pump(() -> true);
		// "a" was given twice, once to the constructor and once to addMessage, yet it must appear
		// as a single label.
		assertEquals(1, labels(shell, "a").size());
		assertEquals(1, labels(shell, "b").size());
		// Popups open together lie apart.
		assertFalse(shell.getBounds().intersects(warning.getShell().getBounds()));
		warning.getShell().close();

		final Field count = ErrorNotification.class.getDeclaredField("count");
		count.setAccessible(true);
		// Read with the warning's shell already closed.
		assertEquals(1, count.getInt(popup));
		// The first button in the depth-first child order is taken as the close button.
		// notifyListeners runs its selection listeners directly, with no real click.
		final Button close = buttons(shell).get(0);
		close.notifyListeners(SWT.Selection, new Event());
		assertTrue(shell.isDisposed());
		// ErrorNotification.disposeInternal clears the counter; the next popup counts from 1.
		assertEquals(0, count.getInt(popup));
		// The new notification gets the disposed popup as its first argument.
		assertEquals(1, count.getInt(new ErrorNotification(popup, "c", NotificationType.ERROR)));
	}

	/** Runs the event loop until the condition holds, at most 5 s. */
	private static void pump(BooleanSupplier done) {
		final long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			while (display.readAndDispatch()) {
				// drain
			}
			if (done.getAsBoolean()) {
				return;
			}
			sleep();
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			// Puts back the interrupt flag that Thread.sleep cleared. pump keeps looping until its
			// deadline anyway.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Depth-first search for labels whose text equals text exactly. It descends into any
	 * Composite, including a Shell passed as parent.
	 */
	private static List<Label> labels(Composite parent, String text) {
		final List<Label> res = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (c instanceof Label && text.equals(((Label) c).getText())) {
				res.add((Label) c);
			} else if (c instanceof Composite) {
				res.addAll(labels((Composite) c, text));
			}
		}
		return res;
	}

	/**
	 * Same walk as labels, so the list keeps child order and get(0) is the first button met.
	 */
	private static List<Button> buttons(Composite parent) {
		final List<Button> res = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (c instanceof Button) {
				res.add((Button) c);
			} else if (c instanceof Composite) {
				res.addAll(buttons((Composite) c));
			}
		}
		return res;
	}
}
