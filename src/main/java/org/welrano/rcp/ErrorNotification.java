/*
 * Shows error, warning and info messages as notification popups, one per notification type. While
 * the popup for a type is open, further messages of that type are appended to it and its title
 * counts them. Once it is disposed, the next message opens a new popup. Messages are dropped when
 * the workbench is not running, when it has no active window, or when the noerrdialog property is
 * set.
 */
package org.welrano.rcp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.welrano.swt.notifications.NotificationType;
import org.welrano.swt.notifications.NotifierDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class ErrorNotification extends NotifierDialog {

	private static Map<NotificationType, ErrorNotification> type2dialog = new HashMap<NotificationType, ErrorNotification>();
	private static boolean noDialog = System.getProperty("noerrdialog") != null;
	private int count;
	private Set<String> messages = new HashSet<String>();

	public ErrorNotification(ErrorNotification previous, String message, NotificationType type) {
		super("Error, see log for details", message, type);
		count = 1;
	}

	public static void showErrorDialog(final String message) {
		if (noDialog) {
			return;
		}
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				postMessage(message, NotificationType.ERROR);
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
				postMessage(message, NotificationType.WARNING);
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
				postMessage(message, NotificationType.INFORMATION);
			}
		});
	}

	static void postMessage(String message, NotificationType type) {
		if (!PlatformUI.isWorkbenchRunning() || PlatformUI.getWorkbench().getActiveWorkbenchWindow() == null) {
			return;
		}
		final ErrorNotification previous = type2dialog.get(type);
		if (previous != null && previous.getShell() != null && !previous.getShell().isDisposed()) {
			previous.incCount();
			// incCount runs before the duplicate check in addMessage, so a repeated text still
			// raises the count in the title.
			previous.addMessage(message);
		} else {
			final ErrorNotification dialog = new ErrorNotification(previous, message, type);
			dialog.open();
			type2dialog.put(type, dialog);
		}
	}

	@Override
	public void addMessage(String message) {
		// Texts already added through this method are skipped, so the popup does not list them
		// again.
		if (messages.add(message)) {
			super.addMessage(message);
		}
	}

	@Override
	protected void disposeInternal() {
		super.disposeInternal();
		//clear counter
		count = 0;
	}

	private void incCount() {
		count++;
		setTitle(count + " errors, see log for details");
	}
}
