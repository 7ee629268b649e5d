/*
 * Exercises Restart's handling of the launcher's system properties without a platform. Restart
 * rewrites eclipse.commands for a new workspace and the clean flag, and builds eclipse.exitdata as
 * the relaunch command line. Return codes map to IApplication exit values. Every property listed
 * in PROPS is saved and cleared before each test and put back after it, so each test starts from
 * nothing.
 */
package org.welrano.rcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.equinox.app.IApplication;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 4: the plain part of restart and exit, on the launcher's system properties.
 */
class RestartTest {

	private static final String[] PROPS = { "eclipse.vm", "eclipse.vmargs", "eclipse.commands", "eclipse.exitcode",
			"eclipse.exitdata", "osgi.clean" };
	/**
	 * One map per test instance. A null value marks a property that was unset.
	 */
	private final Map<String, String> saved = new HashMap<>();

	@BeforeEach
	void save() {
		for (String p : PROPS) {
			saved.put(p, System.getProperty(p));
			System.clearProperty(p);
		}
	}

	@AfterEach
	void restore() {
		for (String p : PROPS) {
			// System.setProperty rejects null values, so properties that were unset are cleared
			// instead.
			if (saved.get(p) == null) {
				System.clearProperty(p);
			} else {
				System.setProperty(p, saved.get(p));
			}
		}
	}

	@Test
	void job4_restartAndExit() {
		System.setProperty("eclipse.vm", "/usr/bin/java");
		System.setProperty("eclipse.vmargs", "-Xmx1g\n");
		System.setProperty("eclipse.commands", "-os\nlinux\n-data\n/old\n-showsplash\n");
		Restart.prepareForRestart(true, "/ws");
		// The old -data pair is dropped, and -data /ws plus -clean are appended after the kept
		// arguments.
		final String commands = "-os\nlinux\n-showsplash\n-data\n/ws\n-clean\n";
		assertEquals(commands, System.getProperty("eclipse.commands"));
		// The exit data is the vm path, the vm arguments, the new commands, and then -vmargs
		// followed by the vm arguments again.
		assertEquals("/usr/bin/java\n-Xmx1g\n" + commands + "-vmargs\n-Xmx1g\n", System.getProperty("eclipse.exitdata"));
		assertEquals("true", System.getProperty("osgi.clean"));
		assertEquals(IApplication.EXIT_RELAUNCH, Restart.getApplicationReturnCode(24));
	}

	@Test
	void commandsDropCleanKeepLookalikesAndLastWins() {
		System.setProperty("osgi.clean", "true");
		System.setProperty("eclipse.commands", "-clean\n-data\n/a\n-database\nx\n-name\nA\n-name\nB\n");
		// -clean is removed and -database is kept even though it starts with -data. Of the two
		// -name pairs only the last stays. With no workspace, -data becomes @noDefault.
		assertEquals("-database\nx\n-name\nB\n-data\n@noDefault\n", Restart.setupEclipseCommands(false, null));
		assertNull(System.getProperty("osgi.clean"));
	}

	@Test
	void noVmNoRelaunchAndReturnCodes() {
		Restart.prepareForRestart(false, "/ws");
		assertNull(System.getProperty("eclipse.exitcode"));
		assertEquals(IApplication.EXIT_RESTART, Restart.getApplicationReturnCode(23));
		// The results below are checked with eclipse.exitcode set to a value that is not a number.
		System.setProperty("eclipse.exitcode", "abc");
		assertEquals(IApplication.EXIT_RESTART, Restart.getApplicationReturnCode(1));
		assertEquals(IApplication.EXIT_OK, Restart.getApplicationReturnCode(13));
	}
}
