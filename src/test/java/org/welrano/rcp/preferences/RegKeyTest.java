/*
 * Writes a registry-style key through RegKey under HKEY_CURRENT_USER with a backslash path, and
 * checks that the java.util.prefs node "HKCU/Software/<top>" gained the child "Sub". A second
 * RegKey then reads the DWORD and binary values, deletes one, and checks what missing values
 * return.
 */
package org.welrano.rcp.preferences;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

/**
 * Job 22: registry keys in their java.util.prefs form, under "HKCU/..." of the user root. The
 * test removes its node.
 */
class RegKeyTest {

	@Test
	void job22_registryKeys() throws Exception {
		// The nanoTime suffix gives each run its own top-level key.
		final String top = "WelranoTest" + System.nanoTime();
		// The node is obtained before the try block so the finally block can remove it. It uses
		// slashes where RegKey takes backslashes.
		final Preferences node = Preferences.userRoot().node("HKCU/Software/" + top);
		try {
			final RegKey writer = new RegKey();
			// The trailing backslash still yields a child named "Sub", as the nodeExists check
			// shows.
			assertEquals(RegKey.REG_SUCCESS, writer.create(RegKey.HKEY_CURRENT_USER, "Software\\" + top + "\\Sub\\"));
			assertEquals(RegKey.REG_SUCCESS, writer.setDWORDValue("n", 7));
			assertEquals(RegKey.REG_SUCCESS, writer.setBinaryValue("b", new byte[] { 1, 2, 3 }));
			assertEquals(RegKey.REG_SUCCESS, writer.close());
			assertTrue(node.nodeExists("Sub"));

			final RegKey reader = new RegKey();
			assertEquals(RegKey.REG_SUCCESS, reader.open(RegKey.HKEY_CURRENT_USER, "Software\\" + top + "\\Sub", RegKey.KEY_READ));
			assertEquals(7, reader.queryDWORDValue("n"));
			// The DWORD 7 can also be read as the string "7".
			assertEquals("7", reader.queryStringValue("n"));
			assertArrayEquals(new byte[] { 1, 2, 3 }, reader.queryBinaryValue("b"));
			assertEquals(RegKey.REG_SUCCESS, reader.deleteValue("n"));
			// After deleteValue, the string query gives null but the DWORD query gives 0, which
			// cannot be told apart from a stored 0.
			assertNull(reader.queryStringValue("n"));
			assertEquals(0, reader.queryDWORDValue("n"));
			assertNull(reader.queryBinaryValue("none"));
			reader.close();
		} finally {
			// flush after removeNode writes the removal to the backing store.
			node.removeNode();
			node.flush();
		}
	}
}
