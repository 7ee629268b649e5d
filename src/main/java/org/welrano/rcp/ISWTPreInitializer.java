package org.welrano.rcp;

/**
 * SWT Pre-Initializer interface.
 */
public interface ISWTPreInitializer {
	/**
	 * Performs the pre-initialization.
	 */
	void initialize();
}
