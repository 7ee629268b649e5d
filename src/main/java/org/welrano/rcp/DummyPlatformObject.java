/*
 * Provides one shared, otherwise empty PlatformObject, and the private constructor keeps it the
 * only instance.
 */
package org.welrano.rcp;

import org.eclipse.core.runtime.PlatformObject;

public class DummyPlatformObject extends PlatformObject {

	private static final DummyPlatformObject SINGLETON = new DummyPlatformObject();

	private DummyPlatformObject() {
	}

	public static PlatformObject getDefault() {
		return SINGLETON;
	}

}
