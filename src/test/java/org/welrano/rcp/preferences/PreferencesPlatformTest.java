/*
 * Runs in the platform and reaches bundle classes by name through PlatformTestSupport.invoke. The
 * switch test drives the preference dialog on the display thread, then checks the system property
 * and the application ini file, and finally clears the property and reloads the ini. The store
 * tests compare whole maps from Workspaces: values read back by a second store, the new values a
 * listener heard, needsSaving after save, and for the workspace store the entries in the saved
 * .prefs file.
 */
package org.welrano.rcp.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.rcp.PlatformTestSupport.RCP_BUNDLE;
import static org.welrano.rcp.PlatformTestSupport.TEST_BUNDLE;
import static org.welrano.rcp.PlatformTestSupport.invoke;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.welrano.rcp.PlatformTestSupport;

/**
 * Jobs 14, 15, 19 and 20 in the platform, with the switches the test bundle contributes.
 */
@Tag("platform")
class PreferencesPlatformTest {

	/**
	 * These classes are named as strings because invoke loads them from their bundles.
	 */
	private static final String INI = "org.welrano.rcp.preferences.ApplicationIni";
	private static final String WORKSPACES = "org.welrano.rcp.testbundle.Workspaces";

	@Test
	void job14_15_switchPageOkWritesApplicationIniThatTheLoaderReads() throws Exception {
		// The lambda cannot assign a local variable, so a one-element array carries an exception
		// from the display thread back to the test thread.
		final Exception[] failure = new Exception[1];
		PlatformTestSupport.display().syncExec(() -> {
			try {
				invoke(TEST_BUNDLE, "org.welrano.rcp.testbundle.SwitchPages", "tickAndPressOk", "Ticked in the dialog");
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		// The exception is rethrown here so a dialog failure fails the test instead of being lost
		// inside syncExec.
		if (failure[0] != null) {
			throw failure[0];
		}
		assertEquals("true", System.getProperty("test.switchPage.ticked"));
		// the switch left alone is neither set nor written
		assertNull(System.getProperty("test.switchPage.unset"));
		// iniFile is returned as an Object and cast to File. The ticked switch appears as the line
		// "-Dtest.switchPage.ticked".
		final List<String> lines = Files.readAllLines(((File) invoke(RCP_BUNDLE, INI, "iniFile")).toPath());
		assertTrue(lines.contains("-Dtest.switchPage.ticked"), lines::toString);
		assertFalse(lines.stream().anyMatch(line -> line.contains("test.switchPage.unset")), lines::toString);

		// Clearing the property first proves that loadApplicationIni sets it again from the file.
		System.clearProperty("test.switchPage.ticked");
		invoke(RCP_BUNDLE, INI, "loadApplicationIni");
		assertEquals("true", System.getProperty("test.switchPage.ticked"));
	}

	@Test
	void job19_resourceStoreKeepsFalseAndZeroOverTrueAndFiveDefaults() throws Exception {
		// In Workspaces.fill, defaults of true and 5 sit under values of false and 0. Reading
		// b=false and i=0 from a second store shows that the stored values win. The heard list
		// false, 0, "text" shows that setDefault fired no event.
		assertEquals(Map.of("b", false, "i", 0, "s", "text", "heard", List.of(false, 0, "text"), "needsSaving", false),
				invoke(TEST_BUNDLE, WORKSPACES, "resourceStore"));
	}

	@Test
	void job20_workspaceStoreKeepsFalseAndZeroOverTrueAndFiveDefaults() throws Exception {
		final Map<?, ?> seen = (Map<?, ?>) invoke(TEST_BUNDLE, WORKSPACES, "workspaceStore");
		// The map returned through invoke is a LinkedHashMap, so remove works on it. It returns
		// true, and that entry is taken out before the exact comparison.
		assertEquals(true, seen.remove("only isDefault"));
		// The saved entries are strings read from the bundle's .prefs file through Properties, so
		// false, 0 and 7 appear in text form.
		assertEquals(Map.of("b", false, "i", 0, "s", "text", "plugin", 7, "heard", List.of(false, 0, "text"), "needsSaving", false,
				"saved test.n.b", "false", "saved test.n.i", "0", "saved test.n.s", "text", "saved test.plugin", "7"), seen);
	}
}
