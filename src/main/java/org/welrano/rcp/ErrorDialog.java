/*
 * Shows error, warning and info messages as non-blocking dialogs, one per distinct message text.
 * The static maps carry state across calls on the display thread. A repeat of a message that is
 * still on screen raises its counter, and a message dismissed less than ten seconds ago is not
 * opened again. Setting the noerrdialog system property suppresses all of them.
 */
package org.welrano.rcp;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ErrorDialog extends MessageDialog {

	private static final long RESHOW_DELAY = 10000;
	private static Map<String, ErrorDialog> msg2dialog = new HashMap<String, ErrorDialog>();
	private static Map<String, Long> msg2lastTime = new HashMap<String, Long>();
	private int count;
	private String message;
	private static boolean noDialog = System.getProperty("noerrdialog") != null;

	public ErrorDialog(ErrorDialog previous, String message, int level) {
		super(null, "Error", null, message + "\n\nSee log for details.", level, new String[] { "OK" }, 0);
		this.message = message;
		// A replacement dialog carries on the count of the earlier dialog for the same message.
		count = previous == null ? 1 : previous.count;
	}

	public static void showErrorDialog(final String message) {
		if (noDialog) {
			return;
		}
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				postMessage(message, MessageDialog.ERROR);
			}
		});
	}

	public static void showWarningDialog(final String message) {
		if (noDialog) {
			return;
		}
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				postMessage(message, MessageDialog.WARNING);
			}
		});
	}

	public static void showInfoDialog(final String message) {
		if (noDialog) {
			return;
		}
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				postMessage(message, MessageDialog.INFORMATION);
			}
		});
	}

	static void postMessage(String message, int level) {
		final ErrorDialog previous = msg2dialog.get(message);
		if (previous != null && previous.getShell() != null && !previous.getShell().isDisposed()) {
			previous.incCount();
			// A visible dialog is reopened only if its message has not been dismissed within
			// RESHOW_DELAY.
			if (msg2lastTime.get(message) == null
					|| System.currentTimeMillis() > msg2lastTime.get(message) + RESHOW_DELAY) {
				previous.open();
			}
		} else {
			final ErrorDialog dialog = new ErrorDialog(previous, message, level);
			// The dialog does not block, so the posting runnable returns and later messages are
			// still processed while it is up.
			dialog.setBlockOnOpen(false);
			// For example, if the message was dismissed at time t, the same message at t+5 s
			// creates and stores a dialog without opening it, and at t+11 s it is opened.
			if (msg2lastTime.get(message) == null
					|| System.currentTimeMillis() > msg2lastTime.get(message) + RESHOW_DELAY) {
				dialog.open();
			}
			msg2dialog.put(message, dialog);
		}
	}

	private void incCount() {
		count++;
		// The title shows the running total through I18N.ERROR_count.
		getShell().setText(I18N.ERROR_count.value(count));
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Records the dismissal time that postMessage checks before reopening.
		msg2lastTime.put(message, System.currentTimeMillis());
		if (buttonId == 1) {
			try {
				final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				if (window == null) {
					return;
				}
				final IWorkbenchPage page = window.getActivePage();
				if (page == null) {
					return;
				}
				page.showView("org.welrano.views.logView");
			} catch (Exception e) {
				// ignored
			}
		}
		super.buttonPressed(buttonId);
	}

}
