package org.welrano.rcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.rcp.PlatformTestSupport.RCP_BUNDLE;
import static org.welrano.rcp.PlatformTestSupport.invoke;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * Job 5 in the platform: the Log of the bundle's activator writes to the platform log, seen by a
 * client of the log server (-Dlogserver, set by PlatformTestSupport), and to per-name files;
 * entries of no plug-in go to the console.
 */
@Tag("platform")
class LogPlatformTest {

	private static final String LOG = "org.welrano.rcp.Log";

	@Test
	void job5_logging() throws Exception {
		final Object log = invoke(RCP_BUNDLE, LOG, "get", invoke(RCP_BUNDLE, "org.welrano.rcp.Activator", "getDefault"));
		// Each entry ends with the logging thread's name; filtering on it leaves out entries that
		// other threads logged.
		final String suffix = " - [" + Thread.currentThread().getName() + "]";
		final List<String> expected = new ArrayList<>();
		// 12 warnings plus the error below make 13 entries.
		for (int i = 0; i < 12; i++) {
			log.getClass().getMethod("warning", String.class).invoke(log, "entry " + i);
			expected.add("Status WARNING: org.welrano.rcp code=0 entry " + i + suffix);
		}
		log.getClass().getMethod("severeNoDialog", String.class, Throwable.class).invoke(log, "failed", new IOException("disk"));
		expected.add("Status ERROR: org.welrano.rcp code=0 failed" + suffix + " java.io.IOException: disk");
		// Flushed before connecting, so every entry is in the platform log when the client asks.
		invoke(RCP_BUNDLE, LOG, "flushAll");

		// a new client gets the last ten entries of the platform log, oldest first
		final List<String> received = new ArrayList<>();
		try (Socket client = new Socket("127.0.0.1", Integer.getInteger("logserver"))) {
			// The server may keep the connection open; the timeout then ends the read and is
			// caught below.
			client.setSoTimeout(3000);
			final BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
			for (String line; (line = in.readLine()) != null;) {
				if (line.startsWith("Status ") && line.contains(suffix)) {
					received.add(line);
				}
			}
		} catch (SocketTimeoutException e) {
			// no more entries
		}
		// Of the 13 entries only the last ten arrive: indices 3 to 12, as subList(3, 13).
		assertEquals(expected.subList(3, 13), received);

		// a stream of a name writes to the console and to the file of that name
		((PrintStream) invoke(RCP_BUNDLE, LOG, "getOutStream", "job5")).println("to the file");
		final File file = (File) invoke(RCP_BUNDLE, LOG, "getFile", "job5");
		// Exact content: no other test writes to the name job5.
		assertEquals("to the file" + System.lineSeparator(), Files.readString(file.toPath()));
	}

	@Test
	void errorsOfNoPluginGoToStderr() throws Exception {
		final PrintStream out = System.out;
		final PrintStream err = System.err;
		final ByteArrayOutputStream outs = new ByteArrayOutputStream();
		final ByteArrayOutputStream errs = new ByteArrayOutputStream();
		// The streams are swapped before the calls and restored in finally, so later output goes
		// to the console again.
		System.setOut(new PrintStream(outs, true));
		System.setErr(new PrintStream(errs, true));
		try {
			// Severity 4 prints as ERROR and 2 as WARNING. The null throwable fits because invoke
			// accepts null for any non-primitive parameter.
			invoke(RCP_BUNDLE, LOG, "log", 4, "no.such.plugin", "an error", null);
			invoke(RCP_BUNDLE, LOG, "log", 2, "no.such.plugin", "a warning", null);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		assertTrue(errs.toString().contains("Status ERROR: no.such.plugin code=0 an error"), errs.toString());
		assertFalse(errs.toString().contains("a warning"));
		assertTrue(outs.toString().contains("Status WARNING: no.such.plugin code=0 a warning"), outs.toString());
	}
}
