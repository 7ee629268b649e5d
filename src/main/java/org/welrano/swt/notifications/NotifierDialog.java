package org.welrano.swt.notifications;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * A small non-modal popup in the bottom right corner of the active workbench window (of the
 * primary monitor when there is none) showing a title, the icon of its type and a list of
 * messages. Popups open at the same time are stacked upwards, the newest on top. It closes when
 * the user clicks its close button or after {@link #CLOSE_DELAY} ms without a new message.
 */
public class NotifierDialog {

	private static final int CLOSE_DELAY = 10000;
	private static final int WIDTH = 350;
	private static final int MARGIN = 10;
	/** The open popups, oldest first. */
	private static final List<NotifierDialog> OPEN = new ArrayList<>();

	private String title;
	private final String message;
	private final NotificationType type;
	private Shell shell;
	private Label titleLabel;
	private Composite messages;
	/**
	 * A single Runnable instance, so a new timerExec call reschedules the pending close instead of
	 * adding one, and timerExec(-1) cancels it.
	 */
	private final Runnable closer = new Runnable() {
		@Override
		public void run() {
			close();
		}
	};

	/**
	 * Creates the popup; nothing is shown before {@link #open()}.
	 */
	public NotifierDialog(String title, String message, NotificationType type) {
		this.title = title;
		this.message = message;
		this.type = type;
	}

	/**
	 * Creates and shows the popup with the title and the first message, on the UI thread.
	 */
	public void open() {
		// Must be called on the UI thread, since it creates widgets.
		final Display display = Display.getDefault();
		// The popup stays above other windows without taking the focus from the window the user
		// works in.
		shell = new Shell(display, SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS | SWT.BORDER);
		shell.setText(title);
		shell.setLayout(new GridLayout(3, false));
		final Label icon = new Label(shell, SWT.NONE);
		icon.setImage(display.getSystemImage(type.icon));
		titleLabel = new Label(shell, SWT.NONE);
		titleLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		titleLabel.setText(title);
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		final Button closeButton = new Button(shell, SWT.PUSH | SWT.FLAT);
		closeButton.setText("x");
		closeButton.setToolTipText("Close");
		closeButton.addListener(SWT.Selection, e -> close());
		messages = new Composite(shell, SWT.NONE);
		messages.setLayout(new GridLayout());
		messages.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		// The listener runs however the shell is disposed, so OPEN is cleaned up for every way of
		// closing.
		shell.addListener(SWT.Dispose, e -> disposeInternal());
		// Added before addMessage so that place() stacks this popup with the others.
		OPEN.add(this);
		addMessage(message);
		// Shown only after place() has set its bounds.
		shell.setVisible(true);
		// GTK may map the shell at its first size: place it again once the mapping is through.
		display.asyncExec(() -> {
			if (!shell.isDisposed()) {
				place();
			}
		});
	}

	/**
	 * @return The popup's shell, null before {@link #open()}.
	 */
	public Shell getShell() {
		return shell;
	}

	/**
	 * Adds a line to the open popup and restarts its close timer; ignored when it is not open.
	 */
	public void addMessage(String message) {
		if (shell == null || shell.isDisposed()) {
			return;
		}
		final Label label = new Label(messages, SWT.WRAP);
		label.setText(message);
		label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		place();
		shell.getDisplay().timerExec(CLOSE_DELAY, closer);
	}

	/**
	 * Changes the title, also of the open popup.
	 */
	public void setTitle(String title) {
		this.title = title;
		if (shell != null && !shell.isDisposed()) {
			shell.setText(title);
			titleLabel.setText(title);
			place();
		}
	}

	/**
	 * Called once when the popup's shell is disposed, whatever closed it.
	 */
	protected void disposeInternal() {
		OPEN.remove(this);
		// Cancels the pending close so the timer no longer holds this popup.
		shell.getDisplay().timerExec(-1, closer);
	}

	private void close() {
		if (shell != null && !shell.isDisposed()) {
			shell.dispose();
		}
	}

	/**
	 * Sizes the open popups to their content and stacks them upwards from the bottom right corner
	 * of the active workbench window, or of the primary monitor's client area.
	 */
	private void place() {
		Rectangle area = shell.getDisplay().getPrimaryMonitor().getClientArea();
		if (PlatformUI.isWorkbenchRunning()) {
			final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window != null && window.getShell() != null) {
				// The window's bounds include its trim. The primary monitor's client area excludes
				// task bars.
				area = window.getShell().getBounds();
			}
		}
		// For example, with area.y 0 and height 800, bottom starts at 790. A popup 100 high goes
		// at y 690, and the next one ends at 680.
		int bottom = area.y + area.height - MARGIN;
		for (NotifierDialog dialog : OPEN) {
			// Width is fixed at WIDTH and height comes from the content. Passing true drops cached
			// sizes so newly added labels count.
			final Point size = dialog.shell.computeSize(WIDTH, SWT.DEFAULT, true);
			bottom -= size.y;
			dialog.shell.setBounds(area.x + area.width - size.x - MARGIN, bottom, size.x, size.y);
			dialog.shell.layout(true, true);
			bottom -= MARGIN;
		}
	}
}
