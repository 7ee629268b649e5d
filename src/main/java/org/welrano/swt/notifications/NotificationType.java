package org.welrano.swt.notifications;

import org.eclipse.swt.SWT;

/**
 * The kind of a notification popup; each shows the matching system icon.
 */
public enum NotificationType {
	/**
	 * Images from Display.getSystemImage belong to the display and must not be disposed.
	 */
	ERROR(SWT.ICON_ERROR), WARNING(SWT.ICON_WARNING), INFORMATION(SWT.ICON_INFORMATION);

	/** The SWT system image id of the icon. */
	final int icon;

	private NotificationType(int icon) {
		this.icon = icon;
	}
}
