/*
 * Captures System.out into a buffer around each test and checks the lines Trace prints. A line
 * shows the caller's method name with its arguments, and for ml and mo the returned value before
 * an arrow. Only lines ending in this class's bracketed name are compared, so other output on the
 * stream does not count. With the flag false nothing is printed, yet the value still comes back.
 */
package org.welrano.rcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 13: trace lines on System.out. The calls sit directly in the test methods, since Trace
 * names its caller's method from the stack.
 */
class TraceTest {

	/**
	 * Every trace line ends with this suffix, and it filters the captured output.
	 */
	private static final String CLS = "[" + TraceTest.class.getName() + "]";
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream old;

	@BeforeEach
	void capture() {
		// The real stream is kept so release can restore it even after a failed test.
		old = System.out;
		// Autoflush, and the same charset the buffer is decoded with below.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
	}

	@AfterEach
	void release() {
		System.setOut(old);
	}

	@Test
	void job13_traceLines() {
		Trace.m(true, "a", 2);
		// ml returns its second argument unchanged and prints the remaining ones. The calls that
		// follow vary the argument count and types.
		assertEquals(7L, Trace.ml(true, 7L, "a", "b", "c", "d"));
		assertEquals(8L, Trace.ml(true, 8L, "a", "b", "c", "d", "e"));
		assertEquals(9L, Trace.ml(true, 9L, "a", "b", "c", "d", 5, 6, "g"));
		assertEquals(10L, Trace.ml(true, 10L, "a", "b", "c", "d", 5, 6, "g", 8));
		assertEquals("r", Trace.mo(true, "r", 1.5));
		assertEquals(11L, Trace.ml(true, 11L, 1, "x", "y"));
		assertEquals(12L, Trace.ml(true, 12L, 2, "z"));
		final String[] lines = out.toString(StandardCharsets.UTF_8).lines().filter(l -> l.endsWith(CLS))
				.toArray(String[]::new);
		final String[] expected = { "job13_traceLines(a,2)", "7<-job13_traceLines(a,b,c,d)",
				"8<-job13_traceLines(a,b,c,d,e)", "9<-job13_traceLines(a,b,c,d,5,6,g)",
				"10<-job13_traceLines(a,b,c,d,5,6,g,8)", "r<-job13_traceLines(1.5)",
				"11<-job13_traceLines(1,x,y)", "12<-job13_traceLines(2,z)" };
		// Counts are compared first so the index loop cannot skip an extra or missing line.
		assertEquals(expected.length, lines.length);
		for (int i = 0; i < expected.length; i++) {
			// Each line starts with the date, which ends in the year and a colon.
			assertTrue(lines[i].matches(".+ \\d{4}:" + Pattern.quote(expected[i] + CLS)), lines[i]);
		}
	}

	@Test
	void disabledPrintsNothingAndReturnsTheValue() {
		final Object o = new Object();
		Trace.m(false, "a", 2);
		assertEquals(7L, Trace.ml(false, 7L, "a", "b", "c", "d"));
		// assertSame: the very object passed in comes back, not just an equal one.
		assertSame(o, Trace.mo(false, o, 1.5));
		assertFalse(out.toString(StandardCharsets.UTF_8).contains(CLS));
	}
}
