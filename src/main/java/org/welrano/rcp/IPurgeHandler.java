package org.welrano.rcp;

/**
 * Global cache purge mechanism.
 */
public interface IPurgeHandler {
	/** Purge handlers registry. */
	ExtensionRegistry<IPurgeHandler> PURGE_HANDLERS = new ExtensionRegistry<>(Activator.ID, "purgeHandler");

	/** Purge main method. */
	void purge();
}
