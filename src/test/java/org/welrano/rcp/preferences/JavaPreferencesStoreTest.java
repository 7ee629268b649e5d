package org.welrano.rcp.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.eclipse.jface.util.PropertyChangeEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 18: the java.util.prefs store, on a fresh node that each test removes. java.util.prefs
 * delivers its events on its own thread, so each step waits for its event.
 */
class JavaPreferencesStoreTest {

	private Preferences node;
	private JavaPreferencesStore store;
	private final BlockingQueue<PropertyChangeEvent> events = new LinkedBlockingQueue<>();

	@BeforeEach
	void open() {
		// A random child of the user root keeps runs apart; the AfterEach method removes it.
		node = Preferences.userRoot().node("welrano-test-" + UUID.randomUUID());
		store = new JavaPreferencesStore(node);
		store.addPropertyChangeListener(events::add);
	}

	@AfterEach
	void remove() throws Exception {
		node.removeNode();
		// Flushing after removeNode pushes the removal to the backing store, so no node is left
		// behind.
		node.flush();
	}

	/** Waits up to 5 s for the next event and checks it. */
	private void expect(Object oldValue, Object newValue) throws InterruptedException {
		// The bound keeps a lost event from hanging the test, since events arrive on the
		// java.util.prefs thread.
		final PropertyChangeEvent event = events.poll(5, TimeUnit.SECONDS);
		assertNotNull(event, "no event for " + newValue);
		assertEquals(oldValue, event.getOldValue());
		assertEquals(newValue, event.getNewValue());
	}

	@Test
	void job18_javaPreferencesStore() throws Exception {
		store.setDefault("minutes", 30L);
		expect(null, "30");
		assertEquals(30L, store.getLong("minutes"));
		store.setValue("minutes", 45L);
		// After setValue the old value is the typed 30L while the new one is the string "45".
		expect(30L, "45");
		assertEquals(45L, store.getLong("minutes"));
		assertTrue(store.needsSaving());
		store.save();
		assertFalse(store.needsSaving());
		store.setToDefault("minutes");
		// After setToDefault both values are strings, "45" and "30".
		expect("45", "30");
		assertTrue(store.isDefault("minutes"));
		// A folder where the values' temporary file belongs makes the sync fail, and save says so.
		store.setValue("minutes", 50L);
		expect(30L, "50");
		// The path follows the file-based java.util.prefs layout under the
		// java.util.prefs.userRoot directory; "val" is the child node that holds the store's
		// values.
		final File tmp = new File(System.getProperty("java.util.prefs.userRoot"), ".java/.userPrefs" + node.absolutePath() + "/val/prefs.tmp");
		assertTrue(tmp.mkdir());
		try {
			assertThrows(IOException.class, store::save);
			assertTrue(store.needsSaving());
		} finally {
			// Deleted in finally, so the node can still be removed and flushed after the test.
			tmp.delete();
		}
	}

	@Test
	void outsideEditsFireAndDefaultsFallBack() throws Exception {
		// A change made on the node itself fires the first time, too.
		node.node("val").put("o", "x");
		expect(null, "x");
		assertEquals("x", store.getString("o"));
		node.node("val").put("o", "y");
		expect("x", "y");
		// Without a value the default is read, and a key with only a default is default.
		store.setDefault("b", true);
		expect(null, "true");
		assertTrue(store.getBoolean("b"));
		assertTrue(store.isDefault("b"));
		// A key with neither a value nor a default reads as the empty string.
		assertEquals("", store.getString("none"));
		store.remove("b");
		// Removing the key fires with a null new value.
		expect("true", null);
		assertFalse(store.contains("b"));
	}
}
