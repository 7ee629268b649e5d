/*
 * Locates Eclipse plug-in objects, bundles and logs, and copies bundle resources into files.
 * Plug-in singletons are reached by reflectively calling a static getDefault method on a loaded
 * class. The id-keyed lookups cache every result, null included, in three static maps, each
 * guarded by its own monitor. getLog takes the log lock, then the plug-in lock through getPlugin,
 * then the bundle lock through getBundle, always in that order.
 */
package org.welrano.rcp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.welrano.io.IOUtilities;
import org.welrano.util.ClassUtilities;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;

public class PluginUtilities {
	/**
	 * Loads the named class through the caller's class loader and calls its static getDefault. Any
	 * failure, including a result of the wrong type, is rethrown as IllegalArgumentException.
	 */
	public static Plugin getPlugin(Object caller, String plugin) {
		try {
			Class<?> c = caller.getClass().getClassLoader().loadClass(plugin);
			Method m = c.getMethod("getDefault");
			return (Plugin)m.invoke(null , ClassUtilities.EMPTY_ObjectA);
		} catch (Throwable t) {
			throw new IllegalArgumentException(t);
		}
	}
	
	public static AbstractUIPlugin getUIPlugin(Object caller, String plugin) {
		try {
			Class<?> c = caller.getClass().getClassLoader().loadClass(plugin);
			Method m = c.getMethod("getDefault");
			return (AbstractUIPlugin)m.invoke(null , ClassUtilities.EMPTY_ObjectA);
		} catch (Throwable t) {
			throw new IllegalArgumentException(t);
		}
	}
	
	/**
	 * Places the copy under the given name in the temporary directory that IOUtilities reports.
	 */
	public static File extractAsFile(Bundle bundle, String name, String resource) throws IOException {
		return extractAsFile(bundle, new File(IOUtilities.getTempDir() , name) , resource);
	}
	
	public static File extractAsFile(Bundle bundle, File file, String resource) throws IOException {
		// The false flag turns off argument substitution in the resource path. The stream is
		// closed even when the copy fails.
		try (InputStream is = FileLocator.openStream(bundle , new Path(resource) , false)) {
			IOUtilities.copy(is, file);
		}
		return file;
	}
	
	
	private static HashMap<String , Bundle> id2bundle = new HashMap<>();
	private static HashMap<String , Plugin> id2plugin = new HashMap<>();
	private static HashMap<String , ILog> id2log = new HashMap<>();

	public static Bundle getBundle(String id) {
		synchronized(id2bundle) {
			// Tests containsKey rather than null, so an id with no bundle is cached as null and is
			// not looked up again.
			if(id2bundle.containsKey(id))
				return id2bundle.get(id);
			Bundle b = Platform.getBundle(id);
			id2bundle.put(id, b);
			return b;
		}
	}
	public static Plugin getPlugin(String id) {
		synchronized(id2plugin) {
			if(id2plugin.containsKey(id))
				return id2plugin.get(id);
			Plugin p = null;
			Bundle b = getBundle(id);
			if(b != null) {
				try {
					// The plug-in must be a class named id + ".Activator" in that bundle; a load
					// or invoke failure is cached as null.
					Class<?> c = b.loadClass(id + ".Activator");
					Method m = c.getMethod("getDefault");
					p = (Plugin)m.invoke(null , ClassUtilities.EMPTY_ObjectA);
				} catch (Throwable t) {
					p = null;
				}
			}
			id2plugin.put(id, p);
			return p;
		}
	}
	public static ILog getLog(String id) {
		synchronized(id2log) {
			if(id2log.containsKey(id))
				return id2log.get(id);
			Plugin plugin = getPlugin(id);
			ILog l = null;
			if(plugin != null)
				l = plugin.getLog();
			id2log.put(id, l);
			return l;
		}
	}

	public static File getConfigurationArea() {
		 	String l = System.getProperty("osgi.configuration.area");
			// The property is expected to be set. Where the separator is '/', "file:/home/u/conf/"
			// loses five characters and becomes "/home/u/conf/", which keeps the root slash;
			// elsewhere six go. A trailing separator is cut last, giving "/home/u/conf".
			if(l.startsWith("file:/"))
				l = l.substring(File.separatorChar == '/' ? 5 : 6);
			l = l.replace('/' , File.separatorChar);
			if(l.endsWith(File.separator))
				l = l.substring(0 , l.length() - 1);
			return new File(l);
	}
}
