/*
 * Checks that EnvironmentPreferencesStore works directly on JVM system properties. A property set
 * before the store is built is visible through contains, getInt and keySet. Writes go back into
 * System.getProperty and fire one change event with typed old and new values. setToDefault
 * restores string, long and boolean defaults.
 */
package org.welrano.rcp.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.util.PropertyChangeEvent;
import org.junit.jupiter.api.Test;

/**
 * Job 16: the environment store over EnvironmentVar and the system properties. Keys are unique,
 * since the store writes system properties.
 */
class EnvironmentPreferencesStoreTest {

	/**
	 * The prefix and the caller's name keep keys apart, and the System.nanoTime suffix stops a run
	 * from reading a property left by an earlier run in the same JVM.
	 */
	private static String key(String name) {
		return "envstoretest." + name + "." + System.nanoTime();
	}

	@Test
	void job16_environmentStore() {
		final String k = key("k");
		// The property is set before the store exists, so the store must read the live system
		// properties rather than keep a snapshot; "12" parses to the int 12.
		System.setProperty(k, "12");
		final EnvironmentPreferencesStore store = new EnvironmentPreferencesStore();
		final List<PropertyChangeEvent> events = new ArrayList<>();
		store.addPropertyChangeListener(events::add);
		assertTrue(store.contains(k));
		assertEquals(12, store.getInt(k));
		// The int 13 is stored as the string "13". The single event carries Integer objects, 12
		// old and 13 new, which is what the boxed assertEquals calls compare.
		store.setValue(k, 13);
		assertEquals("13", System.getProperty(k));
		assertEquals(1, events.size());
		assertEquals(12, events.get(0).getOldValue());
		assertEquals(13, events.get(0).getNewValue());
		assertTrue(store.keySet().contains(k));
	}

	@Test
	void setToDefaultRestoresEachType() {
		final EnvironmentPreferencesStore store = new EnvironmentPreferencesStore();
		final String none = key("none"), s = key("s"), l = key("l"), b = key("b");
		// A key without default keeps no value.
		store.setToDefault(none);
		assertFalse(store.contains(none));
		// The string default "hello" replaces the explicit "x" in the system property once
		// setToDefault runs.
		store.setDefault(s, "hello");
		store.setValue(s, "x");
		store.setToDefault(s);
		assertEquals("hello", System.getProperty(s));
		// A long default of 5 gives getLong 5 after setToDefault, and isDefault then reports true.
		store.setDefault(l, 5);
		store.setToDefault(l);
		assertEquals(5, store.getLong(l));
		assertTrue(store.isDefault(l));
		// The boolean default can be read by getDefaultBoolean before any value exists, and
		// getBoolean gives true after setToDefault.
		store.setDefault(b, true);
		assertTrue(store.getDefaultBoolean(b));
		store.setToDefault(b);
		assertTrue(store.getBoolean(b));
	}
}
