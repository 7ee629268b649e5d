package org.welrano.rcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * Job 1 in the platform: the bundle's start runs the swtPreInitializer, displayFactory and
 * swtThreadInitializer contributions of the test bundle.
 */
@Tag("platform")
class EarlyStartupTest {

	@Test
	void contributionsRunInOrderTheLastOnTheDisplayThread() throws Exception {
		// display() starts the platform first, so the startup contributions have already run and
		// been recorded before the call lists are read.
		final Thread displayThread = PlatformTestSupport.display().getThread();
		final List<?> names = (List<?>) PlatformTestSupport.invoke(PlatformTestSupport.TEST_BUNDLE, "org.welrano.rcp.testbundle.Calls", "names");
		final List<?> threads = (List<?>) PlatformTestSupport.invoke(PlatformTestSupport.TEST_BUNDLE, "org.welrano.rcp.testbundle.Calls", "threads");
		// Only the first three entries are checked, because the other test in this class appends
		// more calls to the same lists in the same JVM.
		assertEquals(List.of("swtPreInitializer", "displayFactory", "swtThreadInitializer"), names.subList(0, 3));
		// the factory made the display on the thread that then runs the thread initializers
		assertSame(displayThread, threads.get(1));
		assertSame(displayThread, threads.get(2));
	}

	/**
	 * When the display factory throws, the retry with the default display still runs the
	 * initializers.
	 */
	@Test
	void failedCustomDisplayFallsBackToTheDefaultDisplay() throws Exception {
		PlatformTestSupport.display();
		final Class<?> earlyStartup = PlatformTestSupport.bundle(PlatformTestSupport.RCP_BUNDLE).loadClass("org.welrano.rcp.EarlyStartup");
		final Field inited = earlyStartup.getDeclaredField("inited");
		inited.setAccessible(true);
		((AtomicBoolean) inited.get(null)).set(false);
		final Method internal = earlyStartup.getDeclaredMethod("earlyStartupInternal");
		internal.setAccessible(true);
		// Calls recorded so far, so that only the calls of this second run are compared below.
		final int before = ((List<?>) PlatformTestSupport.invoke(PlatformTestSupport.TEST_BUNDLE, "org.welrano.rcp.testbundle.Calls", "names")).size();
		PlatformTestSupport.invoke(PlatformTestSupport.TEST_BUNDLE, "org.welrano.rcp.testbundle.DisplayFactory", "failNextCall");
		internal.invoke(null);
		final List<?> names = (List<?>) PlatformTestSupport.invoke(PlatformTestSupport.TEST_BUNDLE, "org.welrano.rcp.testbundle.Calls", "names");
		// The factory fails, so the pre-initializer runs again for the retry and displayFactory
		// appears only once; the thread initializer still runs last.
		assertEquals(List.of("swtPreInitializer", "displayFactory", "swtPreInitializer", "swtThreadInitializer"),
				names.subList(before, names.size()));
		// the failure is logged, not dropped: a log server client gets it with the newest entries
		PlatformTestSupport.invoke(PlatformTestSupport.RCP_BUNDLE, "org.welrano.rcp.Log", "flushAll");
		// The port is the free port that PlatformTestSupport stores in the property logserver.
		try (Socket client = new Socket("127.0.0.1", Integer.getInteger("logserver"))) {
			client.setSoTimeout(3000);
			final BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
			String line;
			while ((line = in.readLine()) != null && !line.contains("Status WARNING: org.welrano.rcp code=0 Failed to create the custom display")) {
				// older entries
			}
			// line is null only if the stream ended without the warning.
			assertNotNull(line);
		}
	}
}
