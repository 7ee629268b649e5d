package org.welrano.rcp;

/**
 * Marker interface used to identify singleton objects.
 */
public interface ISingleton {}
