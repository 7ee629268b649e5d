/*
 * Checks the two in-memory stores. In MemoryPreferencesStore, defaults show through for unset
 * keys, setValue and setToDefault each fire an event, and putValue writes without one.
 * TransientPreferencesStore accepts setValue but keeps only defaults, so a key can be contained
 * while reading as empty.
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
 * Job 18: the stores that keep values in memory.
 */
class MemoryPreferencesStoreTest {

	@Test
	void job18_memoryStore() {
		final MemoryPreferencesStore store = new MemoryPreferencesStore();
		final List<PropertyChangeEvent> events = new ArrayList<>();
		store.addPropertyChangeListener(events::add);
		// None of these three setDefault calls fires an event, since only two events exist at the
		// end.
		store.setDefault("n", 5);
		store.setDefault("s", "d");
		store.setDefault("b", true);
		// A key with only a default reads as the default.
		assertEquals(5, store.getInt("n"));
		assertEquals("d", store.getString("s"));
		assertTrue(store.getBoolean("b"));
		store.setValue("n", 7);
		assertEquals(7, store.getInt("n"));
		// The old value is the default, the Integer 5, because "n" had no explicit value before
		// setValue.
		assertEquals(5, events.get(0).getOldValue());
		assertEquals(7, events.get(0).getNewValue());
		store.setToDefault("n");
		assertEquals(5, store.getInt("n"));
		assertTrue(store.isDefault("n"));
		// The setToDefault event carries the default as the string "5", not the Integer the
		// setValue event used.
		assertEquals("5", events.get(1).getNewValue());
		assertEquals(2, events.size());
		// putValue writes without an event.
		store.putValue("p", "q");
		assertEquals("q", store.getString("p"));
		assertEquals(2, events.size());
	}

	@Test
	void transientStoreKeepsOnlyDefaults() {
		final TransientPreferencesStore store = new TransientPreferencesStore();
		store.setDefault("n", 3);
		// The 9 is dropped, so getInt still gives the default 3 and isDefault stays true.
		store.setValue("n", 9);
		assertEquals(3, store.getInt("n"));
		assertTrue(store.isDefault("n"));
		store.setValue("set", "x");
		// contains is true after setValue even though no value is kept, so getString falls back to
		// "" because "set" has no default.
		assertTrue(store.contains("set"));
		assertEquals("", store.getString("set"));
		assertFalse(store.contains("never"));
		// A default that does not parse gives the type's zero.
		store.setDefault("text", "abc");
		assertEquals(0, store.getInt("text"));
		// getString returns the raw default text "abc", while getInt above gave 0 for it.
		assertEquals("abc", store.getString("text"));
	}
}
