package org.welrano.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Job 53: typed settings over system properties and registered listeners. Keys are unique, since
 * EnvironmentVar keeps its listeners and the properties stay set for the JVM.
 */
class EnvironmentVarTest {

	private static String key(String name) {
		// The nanoTime suffix keeps keys unique, since properties and listeners stay in the JVM.
		return "envvartest." + name + "." + System.nanoTime();
	}

	@Test
	void job53_typedSettings() {
		final String a = key("a"), b = key("b"), c = key("c"), d = key("d"), e = key("e");
		System.setProperty(a, " On ");
		System.setProperty(b, "1");
		System.setProperty(c, "2.5");
		System.setProperty(d, "maybe");
		final MapListener listener = new MapListener(a, b, c, d, e);
		// e is known only to the listener, before it is registered.
		listener.values.put(e, 7L);
		// Registration reads the listener's keys from the system properties and pushes them in.
		// Keys the listener alone holds go the other way.
		EnvironmentVar.addEnvironmentVarListner(listener);
		// Registration parses leniently, and text that is no boolean falls through to long,
		// double and string.
		assertEquals(Boolean.TRUE, listener.values.get(a));
		// "1" is not read as a boolean; it becomes the long 1.
		assertEquals(1L, listener.values.get(b));
		assertEquals(2.5, listener.values.get(c));
		assertEquals("maybe", listener.values.get(d));
		// A key only the listener has is pushed to the system properties.
		assertEquals("7", System.getProperty(e));
		// The system properties parse strictly, so the listener answers for " On ".
		assertTrue(EnvironmentVar.getBoolean(a));
		// setLong writes the system property and the listener alike.
		EnvironmentVar.setLong(b, 43);
		assertEquals("43", System.getProperty(b));
		assertEquals(43L, listener.values.get(b));
	}

	@Test
	void strictParsingAndValueTypes() {
		final String t = key("t"), n = key("n"), x = key("x"), y = key("y"), missing = key("missing");
		System.setProperty(t, "TRUE");
		System.setProperty(n, "5");
		System.setProperty(x, "2.5");
		System.setProperty(y, "yes");
		// Strict parsing: "TRUE" is a boolean, "5" a long, "2.5" a double and other text stays a
		// string.
		assertEquals(Boolean.TRUE, EnvironmentVar.getValue(t));
		assertEquals(5L, EnvironmentVar.getValue(n));
		assertEquals(2.5, EnvironmentVar.getValue(x));
		assertEquals("yes", EnvironmentVar.getValue(y));
		// Neither "yes" nor "5" counts as a boolean under strict parsing.
		assertFalse(EnvironmentVar.hasBoolean(y));
		assertFalse(EnvironmentVar.hasBoolean(n));
		assertThrows(IllegalArgumentException.class, () -> EnvironmentVar.getBoolean(y));
		assertFalse(EnvironmentVar.hasVar(missing));
		// A missing key reads as 0.
		assertEquals(0L, EnvironmentVar.getLong(missing));
	}

	/** A store of typed values for its own keys only. */
	private static final class MapListener implements IEnvironmentVarListener {
		final Map<String, Object> values = new HashMap<>();
		private final String[] keys;

		MapListener(String... keys) {
			this.keys = keys;
		}

		@Override public void setBooleanEnv(String key, boolean value) { values.put(key, value); }
		@Override public void setLongEnv(String key, long value) { values.put(key, value); }
		@Override public void setDoubleEnv(String key, double value) { values.put(key, value); }
		@Override public void setStringEnv(String key, String value) { values.put(key, value); }
		/**
		 * The getters unbox, so reading a key with no value throws NullPointerException. The has
		 * methods are checked first.
		 */
		@Override public boolean getBooleanEnv(String key) { return (Boolean) values.get(key); }
		@Override public long getLongEnv(String key) { return (Long) values.get(key); }
		@Override public double getDoubleEnv(String key) { return (Double) values.get(key); }
		@Override public String getStringEnv(String key) { return (String) values.get(key); }
		@Override public boolean hasBooleanEnv(String key) { return values.get(key) instanceof Boolean; }
		@Override public boolean hasLongEnv(String key) { return values.get(key) instanceof Long; }
		@Override public boolean hasDoubleEnv(String key) { return values.get(key) instanceof Double; }
		@Override public boolean hasStringEnv(String key) { return values.get(key) instanceof String; }
		@Override public String[] knownKeys() { return keys; }
		@Override public boolean isKnownKey(String key) { return Arrays.asList(keys).contains(key); }
	}
}
