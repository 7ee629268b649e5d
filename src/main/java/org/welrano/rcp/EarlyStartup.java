/*
 * One-time SWT and display setup for the workbench, run either when the bundle starts or from the
 * IStartup callback. The callback also starts the idle AutoExit thread. Setup runs the
 * pre-initializer extensions and creates the display, either through a registered factory or
 * directly, with adjusted DPI zoom. It then runs the thread initializer extensions on the display
 * thread, using a temporary shell. The inited flag makes repeated calls no-ops. If building the
 * custom display throws, the flag is cleared and setup runs again on the default display.
 */
package org.welrano.rcp;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.welrano.threads.Exec;
import org.welrano.threads.ExecDomain;
import org.welrano.threads.ISWTInitializer;
import org.welrano.util.ArrayUtilities;
import org.welrano.util.ClassUtilities;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.internal.DPIUtil;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;

public class EarlyStartup implements IStartup {

	/**
	 * Each system property takes effect just by being present; its value is never read.
	 */
	private static final boolean DISABLE_CUSTOM_DPI_SCALING = System.getProperty("disableCustomDPIScaling") != null;
	private static final boolean DISABLE_DPI_SCALE_FACTOR_LIMIT = System.getProperty("disableDPIScaleFactorLimit") != null;
	public static IRawInputHandler[] handlers = new IRawInputHandler[] {};
	private static AtomicBoolean inited = new AtomicBoolean();
	public static ClassLoader contextClassLoader;

	private static String appName = "";
	public static void setAppName(final String appName) {
		EarlyStartup.appName = appName;
	}

	public EarlyStartup() {
	}

	@Override
	public void earlyStartup() {
		earlyStartupInternal();
		new AutoExit().start();
	}

	/**
	 * If creating a custom display throws, retries with the default display.
	 */
	static void earlyStartupInternal() {
		try {
			swtInit(true);
		} catch (Exception e) {
			// fall back to the default display
			Activator.getDefault().log.warning("Failed to create the custom display", e);
			// swtInit has already set the guard, so it must be cleared or the fallback call would
			// return at once.
			inited.set(false);
			swtInit(false);
		}
		contextClassLoader = Thread.currentThread().getContextClassLoader();
	}

	private static void swtInit(boolean customDisplay) {
		if (inited.getAndSet(true)) {
			return;
		}
		// Registers a task with the SHUTDOWN domain that disables console logging and shuts the
		// log down.
		ExecDomain.SHUTDOWN.schedule(
				new Runnable() {
					@Override
					public void run() {
						Log.disableConsoleLog();
						Log.shutdown();
					}
				},
				Exec.ASYNC);
		for (ISWTPreInitializer initializer : new ExtensionRegistry<ISWTPreInitializer>(
				Activator.ID, "swtPreInitializer").getRegistry().values()) {
			initializer.initialize();
		}
		// SWT accepts the application name only before a display is created, so it is set here,
		// ahead of both display paths.
		Display.setAppName(appName);
		final Display display = customDisplay ? createDisplay() : Display.getDefault();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// The temporary shell and its advanced-mode GC give the initializers a live
				// display context, and the shell is disposed even if an initializer throws.
				Shell shell = new Shell(display);
				try {
					GC gc = new GC(shell);
					gc.setAdvanced(true);
					for (ISWTInitializer initializer : new ExtensionRegistry<ISWTInitializer>(
							Activator.ID, "swtThreadInitializer").getRegistry().values()) {
						initializer.runOnSWTThread();
					}
					gc.dispose();
				} finally {
					shell.dispose();
				}
			}
		};
		if (Display.getCurrent() == null) {
			// not on the display thread: run the initializers there
			Display.getDefault().syncExec(r);
		} else {
			r.run();
		}
	}

	private static Display createDisplay() {
		// use the first registered display factory if no display exists yet
		Collection<IDisplayFactory> factories = new ExtensionRegistry<IDisplayFactory>(
				Activator.ID, "displayFactory").getRegistry().values();
		if (!factories.isEmpty()
				&& Display.getCurrent() == null) {
			factories.iterator().next().createDisplay();
		}
		// Falls back to a plain Display when no factory ran or the factory made no display for
		// this thread.
		if (Display.getCurrent() == null) {
			new Display();
		}

		if (!DISABLE_CUSTOM_DPI_SCALING) {
			final Field deviceZoomField = ClassUtilities.getField(DPIUtil.class, "deviceZoom");
			deviceZoomField.setAccessible(true);
			final Field autoScaleValueField = ClassUtilities.getField(DPIUtil.class, "autoScaleValue");
			autoScaleValueField.setAccessible(true);
			final Method getDeviceZoom = ClassUtilities.getMethod(Display.class, "getDeviceZoom");
			try {
				int deviceZoom = (Integer) getDeviceZoom.invoke(Display.getCurrent());
				deviceZoom = (deviceZoom / 50) * 50;	// round down to a multiple of 50
				// With the limit on, 175 becomes 150, and 250 stays 250 and is then capped at 200.
				// Both internal DPIUtil fields receive the result.
				if (!DISABLE_DPI_SCALE_FACTOR_LIMIT) {
					deviceZoom = Math.min(deviceZoom, 200);
				}
				deviceZoomField.setInt(null, deviceZoom);
				autoScaleValueField.set(null, Integer.toString(deviceZoom));
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				Activator.getDefault().log.warning("Failed to set optimized zoom value", e);
			}
		}

		return PlatformUI.createDisplay();
	}

	public static void addRawInputHandler(IRawInputHandler handler) {
		handlers = ArrayUtilities.addIfUnique(handlers, handler);
	}

}
