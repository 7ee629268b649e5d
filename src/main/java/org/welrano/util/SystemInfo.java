/*
 * Gathers machine and runtime facts, mostly through native methods whose library the static
 * initializer loads. The first call to getCPULoad or getGUILoad starts a single daemon thread that
 * samples thread CPU time every half second into static fields those getters read. Other methods
 * wrap native calls or fall back to the wall clock.
 */
package org.welrano.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.atomic.AtomicBoolean;

import org.welrano.rcp.Activator;
import org.eclipse.swt.widgets.Display;

/** Introspection tool to collect information about the system.
 * 
 */
@SuppressWarnings("nls")
public class SystemInfo {

	public static int generation;

	static public native void checkReference(Object ref);

	public static int[] getMD5ShiftConsts() {
		int result[] = new int[45];
		// If the native method is not linked, the loop stops at the first failure and the
		// remaining entries stay zero.
		try {
			for (int k = 0; k < result.length; ++k) {
				result[k] = getMD5ShiftConst(k);
			}
		} catch (UnsatisfiedLinkError e) {}
		return result;
	}

	static private native int getMD5ShiftConst(int k);

	static public native String getMACAddresses();

	static public native long getFreePhysicalMemory();

	static public native long getTotalGPUMemory();

	static public native long getFreeGPUMemory();

	static native void getCPUInfo(int[] buffer, int eax);

	static private ICPUInfo info;

	/**
	 * Created once under the class lock, then reused by every later call.
	 */
	static public synchronized ICPUInfo getCPUInfo() {
		if (info == null) {
			switch (Version.getArchitecture()) {
				case X86_64:
					info = new CPUInfoX86();
					break;
				default:
					info = new CPUInfoUnknown();
			}
		}
		return info;
	}

	static ThreadMXBean TMB;
	static boolean hasLoadMeter;
	static float load = 0.5f;

	static private void initCPUTime() {
		// getAndSet lets only the first caller continue, so at most one sampling thread exists.
		if (inited.getAndSet(true)) {
			return;
		}
		TMB = ManagementFactory.getThreadMXBean();
		// If thread CPU time cannot be enabled, no thread starts and both loads keep their initial
		// 0.5.
		if (TMB.isThreadCpuTimeSupported() && !TMB.isThreadCpuTimeEnabled()) {
			TMB.setThreadCpuTimeEnabled(true);
		}
		if (TMB.isThreadCpuTimeEnabled()) {
			Thread th = new Thread("Sysload") {
				@Override
				public void run() {
					long nanos = System.nanoTime();
					long cpuNanosAll = getTotalCPUTime();
					// Until the SWT thread id is known, the GUI figure tracks the total.
					long cpuNanosSWT = swtID >= 0 ? TMB.getThreadCpuTime(swtID) : cpuNanosAll;
					while (true) {
						try {
							Thread.sleep(500);
							long nanosNow = System.nanoTime();
							long cpuNanosAllNow = getTotalCPUTime();
							long cpuNanosSWTNow = swtID >= 0 ? TMB.getThreadCpuTime(swtID) : cpuNanosAllNow;

							// CPU time per elapsed time over the interval; e.g. 4 cores with 1000
							// ms of thread time in 500 ms give 250 / 500 = 0.5.
							load = (float) (100 * (cpuNanosAllNow - cpuNanosAll)) / (nanosNow - nanos) / 100f;
							guiLoad = (float) (100 * (cpuNanosSWTNow - cpuNanosSWT)) / (nanosNow - nanos) / 100f;
							nanos = nanosNow;
							cpuNanosAll = cpuNanosAllNow;
							cpuNanosSWT = cpuNanosSWTNow;
							hasLoadMeter = true;
						} catch (Throwable t) {}
					}
				}

				private long getTotalCPUTime() {
					long cpuNanosAll = 0;
					for (long id : TMB.getAllThreadIds()) {
						cpuNanosAll += TMB.getThreadCpuTime(id);
					}
					// Dividing by the core count scales the total to one core's worth of time.
					return cpuNanosAll / getCoreCount();
				}
			};
			// Daemon, so the endless loop does not keep the JVM running.
			th.setDaemon(true);
			th.start();
		}
	}

	static public final float getCPULoad() {
		initCPUTime();
		return load;
	}

	public static final int getCoreCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	static long swtID = -1;
	static float guiLoad = 0.5f;

	static public float getGUILoad() {
		// syncExec waits until the display thread has recorded its id.
		if (swtID < 0) {
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					swtID = Thread.currentThread().getId();
				}
			});
		}
		initCPUTime();
		return guiLoad;
	}

	static AtomicBoolean inited = new AtomicBoolean();

	static native void setSysColors(int[] elements, int[] colors);

	/**
	 * colors needs at least as many entries as elements; any extra ones are ignored.
	 */
	public static void setSysColors(Element[] elements, int[] colors) {
		int[] elementIds = new int[elements.length];
		int[] colorsBGR = new int[elements.length];
		for (int k = 0; k < elements.length; ++k) {
			elementIds[k] = elements[k].getId();
			colorsBGR[k] = colors[k];
		}
		setSysColors(elementIds, colorsBGR);
	}

	static private boolean useFallback;

	public static int getMessageTime() {
		// After one failed reflective lookup, later calls use the truncated wall clock without
		// retrying.
		if (useFallback) {
			return (int) System.currentTimeMillis();
		}
		try {
			return ((Number) ClassUtilities.getMethod("org.eclipse.swt.internal.win32.OS", "GetMessageTime").invoke(null)).intValue();
		} catch (Throwable ex) {
			useFallback = true;
			return (int) System.currentTimeMillis();
		}
	}

	public static boolean hasLoadMeter() {
		return hasLoadMeter;
	}

	public static String getUserName() {
		return System.getProperty("user.name");
	}

	/** Windows system color indices. */
	public enum Element {
		/**
		 * Several constants share an id, e.g. COLOR_3DFACE and COLOR_BTNFACE.
		 */
		COLOR_3DDKSHADOW(21),
		COLOR_3DFACE(15),
		COLOR_3DHIGHLIGHT(20),
		COLOR_3DLIGHT(22),
		COLOR_3DSHADOW(16),
		COLOR_ACTIVEBORDER(10),
		COLOR_ACTIVECAPTION(2),
		COLOR_APPWORKSPACE(12),
		COLOR_BACKGROUND(1),
		COLOR_BTNFACE(15),
		COLOR_BTNHIGHLIGHT(20),
		COLOR_BTNHILIGHT(20),
		COLOR_BTNSHADOW(16),
		COLOR_BTNTEXT(18),
		COLOR_CAPTIONTEXT(9),
		COLOR_DESKTOP(1),
		COLOR_GRADIENTACTIVECAPTION(27),
		COLOR_GRADIENTINACTIVECAPTION(28),
		COLOR_GRAYTEXT(17),
		COLOR_HIGHLIGHT(13),
		COLOR_HIGHLIGHTTEXT(14),
		COLOR_HOTLIGHT(26),
		COLOR_INACTIVEBORDER(11),
		COLOR_INACTIVECAPTION(3),
		COLOR_INACTIVECAPTIONTEXT(19),
		COLOR_INFOBK(24),
		COLOR_INFOTEXT(23),
		COLOR_MENU(4),
		COLOR_MENUHILIGHT(29),
		COLOR_MENUBAR(30),
		COLOR_MENUTEXT(7),
		COLOR_SCROLLBAR(0),
		COLOR_WINDOW(5),
		COLOR_WINDOWFRAME(6),
		COLOR_WINDOWTEXT(8);
		private Element(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		private int id;
	}

	static {
		// Runs at class initialization, before any native method here can be called.
		Activator.loadLibrary();
	}

}
