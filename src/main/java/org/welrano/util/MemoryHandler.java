/*
 * Logs an oversized memory request as severe without a dialog and returns the log entry's code.
 */
package org.welrano.util;

import org.welrano.rcp.Activator;
import org.welrano.rcp.Log;

public class MemoryHandler {

	/**
	 * Resolved at class initialization, so the Activator default must already exist.
	 */
	private static final Log log = Activator.getDefault().log;

	public static long handleLargeMemRequest(final long size) {
		return log.severeNoDialog("Large mem request:" + size, new OutOfMemoryError()).getCode();
	}

}
