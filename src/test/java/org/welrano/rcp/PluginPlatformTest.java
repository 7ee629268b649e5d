/*
 * Checks inside the platform that the rcp bundle formats its messages from its own resources. It
 * also checks that PluginUtilities finds the plug-in by ID, copies a bundle entry to a file and
 * reports the configuration area. Every class is reached through the bundle's loader, because the
 * test's own copies of the same names are different classes.
 */
package org.welrano.rcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.welrano.rcp.PlatformTestSupport.RCP_BUNDLE;
import static org.welrano.rcp.PlatformTestSupport.bundle;
import static org.welrano.rcp.PlatformTestSupport.invoke;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.eclipse.osgi.service.datalocation.Location;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/**
 * Jobs 10 and 11 in the platform: the messages and the plug-in helpers read the bundle's own
 * resources.
 */
@Tag("platform")
class PluginPlatformTest {

	private static final String UTILITIES = "org.welrano.rcp.PluginUtilities";

	@Test
	void job10_messages() throws Exception {
		final Class<?> i18n = bundle(RCP_BUNDLE).loadClass("org.welrano.rcp.I18N");
		// value takes Object[] as varargs. The (Object) cast below passes the array as the single
		// argument instead of spreading it.
		final Method value = i18n.getMethod("value", Object[].class);
		assertEquals("Error (3)", value.invoke(i18n.getField("ERROR_count").get(null), (Object) new Object[] { 3 }));
		assertEquals("x out of range [1, 2]", value.invoke(i18n.getField("stripAnd_getLabelText_OUT_OF_RANGE_min_max").get(null), (Object) new Object[] { "x", 1, 2 }));
		assertEquals("Defaults", invoke(RCP_BUNDLE, "org.welrano.caf.I18Ncaf", "t", "Defaults"));
		assertEquals("JVM check", invoke(RCP_BUNDLE, "org.welrano.caf.I18Ncaf", "ti", "JVM check"));
	}

	@Test
	void job11_pluginHelpers() throws Exception {
		final Bundle bundle = bundle(RCP_BUNDLE);
		final Object id = bundle.loadClass("org.welrano.rcp.Activator").getField("ID").get(null);
		// The plug-in looked up by ID must be the very activator instance, not an equal one.
		assertSame(invoke(RCP_BUNDLE, "org.welrano.rcp.Activator", "getDefault"), invoke(RCP_BUNDLE, UTILITIES, "getPlugin", id));

		// The arguments are the bundle, a file name for the copy, and the entry path. The file's
		// bytes must equal the entry's bytes.
		final File file = (File) invoke(RCP_BUNDLE, UTILITIES, "extractAsFile", bundle, "job11-undefined.png", "icons/undefined.png");
		try (InputStream in = bundle.getEntry("icons/undefined.png").openStream()) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
		} finally {
			// Done in finally so the extracted file is removed even when the comparison fails.
			file.delete();
		}

		// Platform is loaded through the rcp bundle, so the running framework's class answers
		// rather than a copy on the test class path.
		final Location configuration = (Location) invoke(RCP_BUNDLE, "org.eclipse.core.runtime.Platform", "getConfigurationLocation");
		assertEquals(new File(configuration.getURL().getPath()), invoke(RCP_BUNDLE, UTILITIES, "getConfigurationArea"));
	}
}
