/*
 * Exercises the native-backed system queries against what the Linux kernel reports and what the
 * JDK's own network API returns. Library loading runs in a child JVM started with this JVM's
 * library path and classpath, and its merged output is searched for the load messages. CPU details
 * are compared with /proc/cpuinfo on x86-64 only and memory with /proc/meminfo. The memory
 * watcher's report is captured by swapping System.out.
 */
package org.welrano.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.welrano.rcp.Activator;

/**
 * The native libraries and what SystemInfo and MemoryWatcher read through them (jobs 1, 54, 57).
 */
@SuppressWarnings("nls")
class SystemInfoTest {

	/**
	 * String.matches needs the whole property to be exactly one of the two names.
	 */
	private static final boolean X86_64 = System.getProperty("os.arch").matches("amd64|x86_64");

	/** Job 1, first step: both libraries load. A fresh JVM, since a JVM loads them once. */
	@Test
	void loadLibraryPrintsDone() throws Exception {
		// Stderr is merged into stdout, so any failure text shows up in the assertion messages
		// below.
		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Dosgi.configuration.area=" + System.getProperty("osgi.configuration.area", System.getProperty("java.io.tmpdir")), "-cp",
				System.getProperty("java.class.path"), LoadLibraryMain.class.getName()).redirectErrorStream(true)
						.start();
		// Closing stdin means the child can never block waiting for input.
		process.getOutputStream().close();
		// All output is read before waiting, so a full pipe cannot stall the child.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), out);
		assertEquals(0, process.exitValue(), out);
		assertTrue(out.contains("loading org_welrano_util...done."), out);
		assertTrue(out.contains("loading org_welrano_rcp...done."), out);
	}

	/** Calls {@link Activator#loadLibrary()} in the child JVM of {@link #loadLibraryPrintsDone()}. */
	public static class LoadLibraryMain {
		public static void main(String[] args) {
			Activator.loadLibrary();
			System.exit(0);
		}
	}

	/** Job 57: the CPU vendor and feature bits are the ones CPUID gives, as the kernel reports them too. */
	@Test
	void cpuInfo() throws IOException {
		ICPUInfo info = SystemInfo.getCPUInfo();
		if (X86_64) {
			assertInstanceOf(CPUInfoX86.class, info);
			String vendor = Files.readAllLines(Paths.get("/proc/cpuinfo")).stream()
					.filter(l -> l.startsWith("vendor_id")).findFirst().orElseThrow().replaceFirst(".*:\\s*", "");
			assertEquals(vendor, info.getVendor());
			assertTrue(info.getType().length() > 0);
			// the extended feature bits (Fn8000_0001_EDX) as the kernel lists them
			String flags = Files.readAllLines(Paths.get("/proc/cpuinfo")).stream()
					.filter(l -> l.startsWith("flags")).findFirst().orElseThrow() + " ";
			CPUInfoX86 x86 = (CPUInfoX86) info;
			// The flags line gets a trailing space so that the last flag also matches as
			// space-name-space. The four booleans are joined into one string so that a mismatch
			// shows all of them.
			assertEquals(flags.contains(" nx ") + " " + flags.contains(" mmxext ") + " " + flags.contains(" fxsr_opt ") + " "
					+ flags.contains(" pdpe1gb "), x86.bExecuteDisableBitAvailable + " " + x86.bMMXExtensions + " " + x86.bFFXSR
					+ " " + x86.b1GBSupport);
		} else {
			assertInstanceOf(CPUInfoUnknown.class, info);
		}
	}

	/** Job 57: free physical memory lies between 0 and the total; the other natives answer. */
	@Test
	void memoryAndOtherNatives() throws Exception {
		// MemTotal is given in kB. Stripping non-digits from "MemTotal: 16 kB" leaves 16, and
		// times 1024 that gives 16384 bytes.
		long total = 1024 * Long.parseLong(Files.readAllLines(Paths.get("/proc/meminfo")).stream()
				.filter(l -> l.startsWith("MemTotal:")).findFirst().orElseThrow().replaceAll("\\D", ""));
		long free = SystemInfo.getFreePhysicalMemory();
		assertTrue(free > 0 && free <= total, free + " of " + total);

		String macs = SystemInfo.getMACAddresses();
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			byte[] mac = nif.getHardwareAddress();
			// Only non-loopback interfaces with six-byte addresses are checked, each as lowercase
			// colon-separated hex.
			if (!nif.isLoopback() && mac != null && mac.length == 6) {
				assertTrue(macs.contains(String.format("%02x:%02x:%02x:%02x:%02x:%02x", mac[0], mac[1], mac[2], mac[3],
						mac[4], mac[5])), macs);
			}
		}
		long gpuFree = SystemInfo.getFreeGPUMemory();
		assertTrue(gpuFree >= 0 && gpuFree <= SystemInfo.getTotalGPUMemory());
	}

	/** Job 54: MemoryWatcher prints a report with a size. */
	@Test
	void memoryWatcherReport() {
		PrintStream saved = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Output is captured here and restored in the finally block, so later tests print
		// normally.
		System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		try {
			MemoryWatcher.start(SystemInfoTest.class);
			// The length of the 1 MiB array, 1048576, becomes the snapshot label that the first
			// assertion looks for.
			byte[] load = new byte[1 << 20];
			MemoryWatcher.snapshot(SystemInfoTest.class, "alloc" + load.length);
			MemoryWatcher.stop(SystemInfoTest.class);
		} finally {
			System.setOut(saved);
		}
		String out = bytes.toString(StandardCharsets.UTF_8);
		assertTrue(out.contains(SystemInfoTest.class.getName() + " [alloc1048576] VM:"), out);
		// (?s) lets .* cross line breaks. The stop line needs a number and a unit for both VM and
		// PHYS.
		assertTrue(out.matches("(?s).*\\[STOP\\] VM:.*\\d.*\\[(B|KB|MB|GB)\\], PHYS:.*\\d.*\\[(B|KB|MB|GB)\\].*"), out);
	}
}
