package org.welrano.rcp.preferences;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.junit.jupiter.api.Test;

/**
 * Job 17: keys routed to stores, as GlobalPreferencePage joins the environment store with an
 * alternate store in slot 1.
 */
class MultiplexingPreferenceStoreTest {

	@Test
	void job17_multiplexingStore() {
		// Both keys get a nanoTime suffix because the main store writes system properties.
		final String k = "muxtest.k." + System.nanoTime(), e = "muxtest.e." + System.nanoTime();
		final MultiplexingPreferenceStore mux = new MultiplexingPreferenceStore(new EnvironmentPreferencesStore());
		final MemoryPreferencesStore first = new MemoryPreferencesStore();
		// Only k goes to slot 1; every other key, like e, goes to the main environment store.
		mux.setPreferenceStore(1, first, k);
		mux.setValue(k, 3);
		mux.setValue(e, "v");
		assertEquals(3, first.getInt(k));
		// A routed key never reaches the main store, so no system property appears.
		assertNull(System.getProperty(k));
		assertEquals("v", System.getProperty(e));
		// A second alternate store replaces the first in slot 1.
		final MemoryPreferencesStore second = new MemoryPreferencesStore();
		mux.setPreferenceStore(1, second, k);
		final List<PropertyChangeEvent> events = new ArrayList<>();
		// The listener is added after the replacement, so the one event counted comes from writing
		// k into the second store.
		mux.addPropertyChangeListener(events::add);
		mux.setValue(k, 4);
		assertEquals(1, events.size());
		assertEquals(4, second.getInt(k));
		// Replacing the slot neither copies nor clears, so the first store keeps 3.
		assertEquals(3, first.getInt(k));
		assertTrue(mux.contains(k));
		// The count is two: the main store and slot 1, which the replacement reused instead of
		// adding a slot.
		assertEquals(2, mux.getStores().length);
	}

	@Test
	void addRemoveAndReplaceMainStore() {
		final MemoryPreferencesStore main = new MemoryPreferencesStore(), x = new MemoryPreferencesStore(),
				y = new MemoryPreferencesStore(), z = new MemoryPreferencesStore();
		final MultiplexingPreferenceStore mux = new MultiplexingPreferenceStore(main);
		mux.addPreferenceStore(x, "k");
		mux.setValue("k", 1);
		// A later store takes the key over.
		mux.addPreferenceStore(y, "k");
		mux.setValue("k", 2);
		assertEquals(1, x.getInt("k"));
		assertEquals(2, y.getInt("k"));
		// The keys of a removed store fall back to the main store.
		mux.removeStore(y);
		mux.setValue("k", 5);
		assertEquals(5, main.getInt("k"));
		// getStores lists the main store first, then the added ones in order, and the removed y is
		// gone.
		assertArrayEquals(new IPreferenceStore[] { main, x }, mux.getStores());
		// Replacing slot 0 makes the new store the main store.
		mux.setPreferenceStore(0, z);
		mux.setValue("other", "o");
		assertEquals("o", z.getString("other"));
		// The old main store no longer receives unrouted keys.
		assertFalse(main.contains("other"));
		assertArrayEquals(new IPreferenceStore[] { z, x }, mux.getStores());
	}
}
