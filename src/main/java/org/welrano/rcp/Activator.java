/*
 * Bundle activator that keeps a static handle to the plugin instance, loads the native libraries
 * and the application ini, and runs the early SWT setup when the bundle starts. The constructor
 * both registers the instance and triggers loading, so an instance made by getDefault before the
 * framework creates the plugin also goes through loading.
 */
package org.welrano.rcp;

import java.lang.reflect.Field;

import org.welrano.rcp.preferences.ApplicationIni;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin {

	public static final String ID = IDUtilities.id(Activator.class);

	private static Activator plugin;

	private static void setPlugin(Activator plugin) {
		Activator.plugin = plugin;
	}

	public Log log = Log.get(this);

	public Activator() {
		super();
		Activator.setPlugin(this);
		Activator.loadLibrary();
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		EarlyStartup.earlyStartupInternal();
	}

	private volatile static boolean loaded = false;

	private static void loaded() {
		loaded = true;
	}

	/**
	 * The flag is set before anything is tried, so later calls never retry, even after a failure.
	 * An UnsatisfiedLinkError from anywhere in the block skips the remaining steps and is only
	 * printed.
	 */
	public static synchronized void loadLibrary() {
		if (loaded) {
			return;
		}
		loaded();
		try {
			new LoadLibrary("org_welrano_util") {
				@Override
				protected void load(String libName) {
					System.loadLibrary(libName);
				}
			};
			new LoadLibrary("org_welrano_rcp") {
				@Override
				protected void load(String libName) {
					System.loadLibrary(libName);
				}
			};
			ApplicationIni.loadApplicationIni();
		} catch (final UnsatisfiedLinkError e) {
			// ignore for now, let fail if necessary
			System.out.println("ignoring: " + e.getMessage());
		}
	}

	/**
	 * Uses reflection to set a public static field of the internal workbench Policy class to true.
	 * Any failure is logged as severe, not thrown.
	 */
	void setUIPolicy(String field) {
		try {
			Class<?> cls = Class.forName("org.eclipse.ui.internal.misc.Policy");
			Field f = cls.getField(field);
			f.set(null, Boolean.TRUE);
		} catch (Exception e) {
			log.severe("Could not set UI Policy.", e);
		}
	}

	public static Activator getDefault() {
		if (plugin == null) {
			System.err.println(Activator.class.getName()
					+ ".getDefault called before plugin initialization.");
			setPlugin(new Activator()); // initialize for second call
		}
		return plugin;
	}

}
