/*
 * Daemon thread that exits the application after a configurable idle time. Every 30 seconds its
 * loop reads the minute limit from a Java-preferences store. Once the time since the last
 * timeStamp call exceeds that limit, it queues a countdown dialog on the display thread. The loop
 * and the dialog share static flags: shutdownPending lets only one dialog exist at a time, and
 * running both stops the loop and keeps saveAndExit to at most one run.
 */
package org.welrano.rcp;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.prefs.Preferences;

import org.welrano.rcp.preferences.JavaPreferencesStore;
import org.welrano.threads.ThreadUtilities;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;

public class AutoExit extends Thread {

	public static final String KEY = "autoShutdownMinutes";

	public static final String PB_IMMEDIATE_MODE = "immediateMode";
	
	/**
	 * The countdown lasts 60 000 ms, which the title shows as 60 seconds.
	 */
	private static final long DIALOG_TIMEOUT_MSEC = 60 * 1000;

	private static IPreferenceStore prefStore;
	private static AtomicLong timeStamp = new AtomicLong();
	private static AtomicBoolean running = new AtomicBoolean();
	private static AtomicBoolean shutdownPending = new AtomicBoolean();

	public AutoExit() {
		super(AutoExit.class.getSimpleName());
		setPriority(MIN_PRIORITY);
		setDaemon(true);
	}

	@Override
	public void run() {
		running.set(true);
		timeStamp();
		while (running.get()) {
			final long autoShutdownMinutes = getPreferenceStore().getLong(KEY);
			// shutdownPending stays true while a shutdown dialog is pending, so only one dialog is
			// queued at a time; the else branch releases it when no shutdown is due.
			if (autoShutdownMinutes > 0 && !shutdownPending.getAndSet(true)) {
				// Minutes convert to milliseconds, so a limit of 30 needs more than 1 800 000 ms
				// since the last stamp. The stamp is reset first, so a cancelled dialog waits a
				// full interval again.
				if (System.currentTimeMillis() - timeStamp.get() > autoShutdownMinutes * 60 * 1000) {
					timeStamp();
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							performShutdown();
						}
					});
				} else {
					shutdownPending.set(false);
				}
			}
			ThreadUtilities.sleep(30 * 1000);
		}
	}

	void performShutdown() {
		try {
			final long timeout = System.currentTimeMillis() + DIALOG_TIMEOUT_MSEC;
			// Button index 1, Cancel, is the default button.
			final MessageDialog dialog = new MessageDialog(null, getTitle(DIALOG_TIMEOUT_MSEC/1000), null,
					"This application will automatically save all open files and exit.", MessageDialog.INFORMATION,
					new String[] { "Save and Exit", "Cancel" }, 1);
			class Updater implements Runnable {
				@Override
				public void run() {
					if (dialog.getShell() == null || dialog.getShell().isDisposed()) {
						return;
					}
					long delta = timeout - System.currentTimeMillis();
					long sec = delta/1000;
					if (sec < 0) {
						dialog.close();
						// open then returns OK as well; the guard shared with it saves and exits once.
						if (running.getAndSet(false)) {
							Restart.saveAndExit(false);
						}
					} else {
						dialog.getShell().setText(getTitle(sec));
						dialog.getShell().getDisplay().timerExec(200, this);
					}
				}
			}
			// create builds the shell before open, so the Updater queued next finds it. The
			// Updater then runs inside the blocking open loop and queues itself again every 200 ms
			// to update the title.
			dialog.create();
			Display.getDefault().asyncExec(new Updater());
			int code = dialog.open();
			if (code == Dialog.OK) {
				// getAndSet stops the poll loop and makes sure an OK press or the countdown triggers
				// saveAndExit at most once.
				if (running.getAndSet(false)) {
					Restart.saveAndExit(false);
				}
			}
		} finally {
			// The flag is released in finally so the loop can queue a new dialog even if this one
			// throws.
			shutdownPending.set(false);
		}
	}

	String getTitle(long sec) {
		return "Automatic exit in " + sec + " seconds";
	}

	public static void timeStamp() {
		timeStamp.set(System.currentTimeMillis());
	}

	public static synchronized IPreferenceStore getPreferenceStore() {
		if (prefStore == null) {
			prefStore = new JavaPreferencesStore(Preferences.userNodeForPackage(AutoExit.class));
		}
		return prefStore;
	}

}
