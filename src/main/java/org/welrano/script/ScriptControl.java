package org.welrano.script;

import java.util.ArrayList;
import java.util.List;

import org.welrano.collections.CollectionUtilities;

/**
 * This is the central class for script execution control. 
 */
public class ScriptControl {
	
	private static List<ICancelHandler> handlers = new ArrayList<ICancelHandler>(); 
	
	/**
	 * Add a new ICancelHandler. If the handler is already added, it will not be 
	 * added. So no handler can be called multiple times.
	 */
	public static void addCancelHandler(final ICancelHandler handler) {
		synchronized(handlers) {
			CollectionUtilities.addIfUnique(handlers, handler);
		}
	}

	public static void removeCancelHandler(final ICancelHandler handler) {
		synchronized(handlers) {
			handlers.remove(handler);
		}
	}
	
	public static void performCancel() {
		synchronized(handlers) {
			// Handlers are called on a copy of the list, so a cancel handler that adds or removes
			// handlers does not break the loop.
			for(final ICancelHandler handler : handlers.toArray(new ICancelHandler[handlers.size()])) {
				try {
					handler.cancel();
				} catch(final Throwable e) {
				}	
			}
		}
	}
	
	/**
	 * Marks the current program area as "SWT script execution" (nesting counter).
	 */
	private static int swtScriptExec;
	
	public static void beginSWTScriptExecution() {
		// This counter is a plain static without synchronization, so begin and end calls must come
		// in pairs from the same thread.
		swtScriptExec++;
	}
	
	public static void endSWTScriptExecution() {
		swtScriptExec--;
	}

	public static boolean isSWTScriptExecution() {
		// This is true while at least one begin call has no matching end call.
		return swtScriptExec != 0;
	}
	
}
