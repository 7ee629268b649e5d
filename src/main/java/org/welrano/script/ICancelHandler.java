package org.welrano.script;

/**
 * Handlers are registered with ScriptControl and called from performCancel.
 */
public interface ICancelHandler {
	
	/**
	 * Called when somebody wants to abort an ongoing script execution.
	 */
	void cancel();

}
