package org.welrano.rcp;

import java.util.Map;

/**
 * Log context that represents Interface
 */
public interface ILogContext {
	/**
	 * Logs message to registered output device.
	 * 
	 * @param  severity severity level that represents message.
	 * @param  bundle   bundle name that message is logged for.
	 * @param  message  message text.
	 * @param  context  environment under which the logging is done.
	 */
	boolean log(int severity, String bundle, String message, Map<String, Object> context);
}
