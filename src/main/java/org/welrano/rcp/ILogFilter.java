package org.welrano.rcp;

import org.eclipse.core.runtime.IStatus;

/**
 * Log filter service provider interface.
 */
public interface ILogFilter {

	/**
	 * Filters a status that is logged.
	 * 
	 * @param status status to filter.
	 * @param plugin plugin id used to create status.
	 * @return filter result.
	 */
	boolean filter(IStatus status, String plugin);
}
