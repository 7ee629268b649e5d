package org.welrano.rcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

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
		final Thread displayThread = PlatformTestSupport.display().getThread();
		final List<?> names = (List<?>) PlatformTestSupport.invoke(PlatformTestSupport.TEST_BUNDLE, "org.welrano.rcp.testbundle.Calls", "names");
		final List<?> threads = (List<?>) PlatformTestSupport.invoke(PlatformTestSupport.TEST_BUNDLE, "org.welrano.rcp.testbundle.Calls", "threads");
		assertEquals(List.of("swtPreInitializer", "displayFactory", "swtThreadInitializer"), names);
		// the factory made the display on the thread that then runs the thread initializers
		assertSame(displayThread, threads.get(1));
		assertSame(displayThread, threads.get(2));
	}
}
