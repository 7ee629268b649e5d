/*
 * Tests version parsing and comparison, the runtime facts Version derives from system properties,
 * its type and safe-mode flags, and, through reflection, the private Java version check. Type and
 * safe mode are shared static state, so both are reset in finally blocks.
 */
package org.welrano.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.eclipse.equinox.app.IApplicationContext;
import org.junit.jupiter.api.Test;
import org.welrano.util.Version.RuntimeFlags;

/**
 * Job 47: version strings and what Version tells of the runtime.
 */
@SuppressWarnings("nls")
class VersionTest {

	@Test
	void job47_versionsAndRuntimeInfo() {
		final int[] version = VersionUtilities.parseVersion("3.10.2");
		assertArrayEquals(new int[] { 3, 10, 2 }, version);
		assertEquals("3.10.2", VersionUtilities.versionToString(version));
		// Components compare as numbers: 10 beats 9, so 3.10.2 ranks above 3.9.12, unlike in a
		// string comparison.
		assertEquals(1, VersionUtilities.compareVersion(version, VersionUtilities.parseVersion("3.9.12")));
		// A shorter version that is a prefix of a longer one ranks lower.
		assertEquals(-1, VersionUtilities.compareVersion(new int[] { 3, 10 }, version));
		assertEquals(0, VersionUtilities.compareVersion(version, version.clone()));
		assertEquals(0, VersionUtilities.parseVersion(null).length);

		final String arch = System.getProperty("os.arch");
		assertEquals(Version.OS.LINUX, Version.getOS());
		assertEquals("libfoo.so", Version.getOS().composeSharedLibraryFileName("foo"));
		assertEquals(arch.endsWith("64") ? 64 : 32, Version.getWordSize());
		// Only the property value amd64 is expected to map to X86_64.
		assertEquals(arch.equals("amd64") ? Version.Architecture.X86_64 : Version.Architecture.UNKNOWN, Version.getArchitecture());
		assertTrue(Version.checkJavaRuntimeVersion(null, 11, 0, 0));

		final String type = System.getProperty("version.type");
		try {
			System.setProperty("version.type", "TEST");
			// Resetting to UNKNOWN makes getType read the property again. Only the exact
			// upper-case TEST gives TEST, and lower-case falls back to RELEASE.
			Version.setType(Version.Type.UNKNOWN);
			assertEquals(Version.Type.TEST, Version.getType());
			System.setProperty("version.type", "test");
			Version.setType(Version.Type.UNKNOWN);
			assertEquals(Version.Type.RELEASE, Version.getType());
		} finally {
			System.clearProperty("version.type");
			if (type != null) {
				System.setProperty("version.type", type);
			}
			Version.setType(Version.Type.UNKNOWN);
		}

		// The proxy returns the same argument map for any call, so the context offers -safeMode
		// among its application arguments.
		final IApplicationContext context = (IApplicationContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IApplicationContext.class },
				(proxy, method, args) -> Map.of(IApplicationContext.APPLICATION_ARGS, new String[] { "-data", "-safeMode" }));
		assertFalse(Version.isSafeMode());
		Version.setSafeMode(context);
		try {
			assertTrue(Version.isSafeMode());
		} finally {
			// Clearing the flag keeps later tests out of safe mode.
			Version.setFlag(RuntimeFlags.SAFE_MODE, false);
		}
		assertFalse(Version.isSafeMode());
	}

	/** The private check behind checkJavaRuntimeVersion; a mismatch there would open a dialog. */
	@Test
	void javaVersionCompatibility() throws Exception {
		final Method compatible = Version.class.getDeclaredMethod("isCompatibleVersion", String.class, int.class, int.class, int.class);
		compatible.setAccessible(true);
		assertEquals(true, compatible.invoke(null, null, 17, 0, 0));
		assertEquals(true, compatible.invoke(null, "1.8.0_292", 1, 8, 0));
		// The update 292 after the underscore counts as the third number, so requiring 300 fails.
		assertEquals(false, compatible.invoke(null, "1.8.0_292", 1, 8, 300));
		assertEquals(true, compatible.invoke(null, "17.0.2", 1, 8, 0));
		assertEquals(false, compatible.invoke(null, "1.7.0", 1, 8, 0));
		assertEquals(true, compatible.invoke(null, "17", 17, 1, 0));
		// A pre-release suffix such as -ea does not stop 17 from satisfying 11.
		assertEquals(true, compatible.invoke(null, "17-ea", 11, 0, 0));
	}
}
