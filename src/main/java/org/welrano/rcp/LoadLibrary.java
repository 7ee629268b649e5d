package org.welrano.rcp;

import java.util.HashSet;
import java.util.Set;

/**
 * Load target system specific library.
 * <p>
 * User of this class should implement <code>load()</code> method so that actual loading of specific library is done.
 */
public abstract class LoadLibrary
{
	/** Names of already loaded libraries. */
	private static final Set<String> loadedLibs = new HashSet<>();

	/**
	 * Load native library.
	 * 
	 * @param libName target library name.
	 */
	public LoadLibrary(final String libName)
	{
		// Keep track of already loaded libs.
		synchronized(loadedLibs) {
			// A name is recorded once its load returned, so a failed load is tried again; a second
			// instance while the first loads calls load() too (System.loadLibrary waits for it).
			if(loadedLibs.contains(libName)) return; // already loaded ...
		}
		System.out.print("loading " + libName + "...");
		System.out.flush();
		try
		{
			this.load(libName);
			synchronized(loadedLibs) {
				loadedLibs.add(libName);
			}
			System.out.println("done.");
		}
		catch(final UnsatisfiedLinkError e)
		{
			System.out.println(" - link error (" + e.getMessage() + ").");
			// Errors are rethrown after the message so the caller sees the original failure; the
			// constructor never swallows them.
			throw e;
		}
		catch(final SecurityException e)
		{
			System.out.println(" - security error (" + e.getMessage() + ").");
			throw e;
		}
		catch(final NullPointerException e)
		{
			System.out.println(" - null library.");
			throw e;
		}
	}

	/**
	 * Load library.
	 * 
	 * @param libName library name to load.
	 */
	protected abstract void load(String libName);
}
