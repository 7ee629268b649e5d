package org.welrano.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 55: a JVM started with -javaagent on a jar naming PremainAgent finds the Instrumentation in
 * its system properties. The plug-in jar comes only at package, so the test writes a small agent jar.
 */
@SuppressWarnings("nls")
class PremainAgentTest {

	@Test
	void job55_javaAgent(@TempDir Path dir) throws Exception {
		final Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Premain-Class names the class whose premain the JVM runs for -javaagent.
		manifest.getMainAttributes().putValue("Premain-Class", PremainAgent.class.getName());
		final Path jar = dir.resolve("agent.jar");
		// The entry is the class name with slashes and ".class" appended.
		final String entry = PremainAgent.class.getName().replace('.', '/') + ".class";
		try (OutputStream file = Files.newOutputStream(jar);
				JarOutputStream out = new JarOutputStream(file, manifest);
				InputStream in = PremainAgent.class.getResourceAsStream("/" + entry)) {
			out.putNextEntry(new JarEntry(entry));
			in.transferTo(out);
		}

		// The child uses the same java and class path, so AgentMain loads; the agent jar holds
		// only PremainAgent.
		final Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-javaagent:" + jar, "-cp", System.getProperty("java.class.path"), AgentMain.class.getName())
						.redirectErrorStream(true).start();
		// The child gets no input, so its stdin is closed at once.
		process.getOutputStream().close();
		// Stdout and stderr are merged and read to the end before waitFor, so a full pipe cannot
		// block the child. Any warning breaks the exact match and shows in the message.
		final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), out);
		assertEquals("instrumentation: true" + System.lineSeparator(), out);
	}

	/** Prints in the child JVM whether the agent left a working Instrumentation. */
	public static class AgentMain {
		public static void main(String[] args) {
			final Object ins = System.getProperties().get(Instrumentation.class.getName());
			// long[8] holds 64 bytes of data, so a size of at least 64 shows that the
			// Instrumentation works, not merely that it is present.
			System.out.println("instrumentation: "
					+ (ins instanceof Instrumentation && ((Instrumentation) ins).getObjectSize(new long[8]) >= 64));
		}
	}
}
