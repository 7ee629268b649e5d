/*
 * Routes plug-in log messages: each activator gets one Log, whose warning, info and severe methods
 * build a Status tagged with the current thread name. That Status goes to the console when the
 * activator is not a Plugin with a bundle, and onto a shared queue otherwise. A low-priority
 * daemon thread, started by the first Log created, drains the queue on the SWT display thread, and
 * a shutdown hook logs whatever is left. Queued entries and the platform log listener added once
 * by installLogListeners both pass through the shared logFilters list, and that listener forwards
 * surviving entries to registered workbench log views. System properties can add a stderr echo and
 * a TCP log server that replays a ten-slot backlog to each new client. Per-id console print
 * streams are built by reflection and teed into a text file in the workspace root.
 */
package org.welrano.rcp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.welrano.collections.CollectionUtilities;
import org.welrano.collections.IdentityHashMap;
import org.welrano.io.AsyncOutputStream;
import org.welrano.io.IOUtilities;
import org.welrano.io.NonClosingUTF8PrintStream;
import org.welrano.io.NullOutputStream;
import org.welrano.io.Tee;
import org.welrano.io.WorkspaceResources;
import org.eclipse.core.runtime.AssertionFailedException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;

public final class Log {
	/**
	 * Opened at most once, when the "logserver" property holds a positive port; it stays null
	 * otherwise.
	 */
	static ServerSocket socket;
	static IdentityHashMap<BundleActivator, Log> plugin2log = new IdentityHashMap<BundleActivator, Log>();
	/**
	 * Ring buffer of the last ten platform log statuses, with backlogPlugin as its parallel array.
	 * backlogIdx is the next slot to write, and all three are guarded by locking backlogStatus.
	 */
	static IStatus[] backlogStatus = new IStatus[10];
	static String[] backlogPlugin = new String[backlogStatus.length];
	static int backlogIdx = 0;
	/**
	 * True when the "consolelog" property is absent. When false, getOutStream and getErrStream
	 * hand back System.out and System.err directly.
	 */
	static boolean consoleLog = System.getProperty("consolelog") == null;
	public static boolean useErrorDialogs;

	/**
	 * Filled by pluginLog and emptied by flushAll, the shutdown hook or getNextEntry. Each entry
	 * is taken by exactly one of these.
	 */
	static BlockingQueue<LogEntry> pluginLogQ = new LinkedBlockingQueue<LogEntry>();
	/**
	 * Doubles as the stop flag: the thread's loop exits once disableLogger sets this to null.
	 */
	static Thread pluginLogger;

	private static AtomicBoolean initialized = new AtomicBoolean();

	public static class LogEntry {
		Plugin plugin;
		IStatus status;

		public LogEntry(Plugin plugin, IStatus status) {
			this.plugin = plugin;
			this.status = status;
		}

		/**
		 * Drops the entry when the plugin has no bundle or the bundle is not ACTIVE, and also when
		 * any filter returns true. It holds the logFilters lock while checking, the same lock
		 * addLogFilter and removeLogFilter take.
		 */
		public void log() {
			if (plugin.getBundle() == null
					|| (plugin.getBundle().getState() & Bundle.ACTIVE) == 0)
				return;
			synchronized (logFilters) {
				for (ILogFilter f : logFilters) {
					if (f.filter(status, plugin.toString())) {
						return;
					}
				}
			}
			plugin.getLog().log(status);
		}
	}

	private static Method consoleOut;
	private static Method consoleErr;

	static {
		// If the UI bundle is missing or the console class cannot be loaded, both methods stay
		// null and console output falls back to System.out and System.err.
		try {
			final Bundle bundle = Platform.getBundle("org.welrano.ui");
			if (bundle != null) {
				final Class cls = bundle
						.loadClass("org.welrano.ui.console.Console");
				consoleOut = cls.getMethod("getOutStream", String.class);
				consoleErr = cls.getMethod("getErrStream", String.class);
			}
		} catch (Throwable t) {
			// ignore
		}
	}

	static ILogContext logContext;

	BundleActivator plugin;
	private static Map<String, PrintStream> name2out = new HashMap<String, PrintStream>();
	private static Map<String, PrintStream> name2err = new HashMap<String, PrintStream>();
	private static Map<String, OutputStream> name2file = new HashMap<String, OutputStream>();
	private static Map<String, File> name2path = new HashMap<String, File>();
	static ListenerList<IWorkbenchPart> filteringLogListeners = new ListenerList<IWorkbenchPart>();
	static List<ILogFilter> logFilters = new ArrayList<ILogFilter>();
	private String id;

	private Log(BundleActivator plugin) {
		this.plugin = plugin;
		id = IDUtilities.id(plugin.getClass());
		// The class lock makes sure only one logger thread and one shutdown hook exist, however
		// many Log instances are made.
		synchronized (Log.class) {
			if (pluginLogger == null) {
				pluginLogger = new Thread("Logger") {
					@Override
					public void run() {
						try {
							// Entries logged during the first ten seconds wait in the queue until
							// this delay ends.
							Thread.sleep(10000);
						} catch (InterruptedException e) {
						}
						while (true) {
							try {
								if (pluginLogger == null)
									break;
								if (pluginLogQ.size() > 0) {
									flushAll();
								}
								Thread.sleep(1000);
							} catch (Throwable t) {
							}
						}
					}
				};
				pluginLogger.setDaemon(true);
				pluginLogger.setPriority(Thread.MIN_PRIORITY);
				pluginLogger.start();
				Runtime.getRuntime().addShutdownHook(new Thread() {
					public void run() {
						// The loop is stopped first, and the rest are logged on this hook thread
						// rather than through the display, which may no longer be running.
						disableLogger();
						final List<LogEntry> list = new LinkedList<LogEntry>();
						pluginLogQ.drainTo(list);
						for (final LogEntry e : list) {
							e.log();
						}
					}
				});
			}
		}
	}

	static void disableLogger() {
		pluginLogger = null;
	}

	/**
	 * Blocks until an entry is queued and removes it, so the periodic flush will not log it again.
	 */
	public static LogEntry getNextEntry() throws InterruptedException {
		return pluginLogQ.take();
	}

	public static void flushAll() {
		// syncExec blocks the caller until the display thread has logged the batch. Each call
		// drains at most 1000 entries, so 2500 queued entries need three calls to clear.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				final List<LogEntry> list = new LinkedList<LogEntry>();
				pluginLogQ.drainTo(list, 1000);
				for (final LogEntry e : list) {
					e.log();
				}
			}
		});
	}

	public static Log get(BundleActivator plugin) {
		// Keyed by activator identity; the lock keeps two threads from making two Logs for the
		// same activator.
		synchronized (plugin2log) {
			Log l = plugin2log.get(plugin);
			if (l == null) {
				l = new Log(plugin);
				plugin2log.put(plugin, l);
			}
			return l;
		}
	}

	/**
	 * Returns the previous context so a caller can restore it. Only log(int, String, String,
	 * boolean) consults it.
	 */
	public static synchronized ILogContext setLogContxt(final ILogContext c) {
		final ILogContext old = logContext;
		logContext = c;
		return old;
	}

	private static void consoleLog(final IStatus status, final String plugin) {
		// Only ERROR goes to stderr.
		if (status.getSeverity() == IStatus.ERROR) {
			log(System.err, status, plugin);
		} else {
			log(System.out, status, plugin);
		}
	}

	/**
	 * A null msg is replaced by findMessage(t). Output goes to the console for activators that
	 * logToConsole accepts, and to the plug-in queue otherwise.
	 */
	public Status warning(String msg, Throwable t) {
		installLogListeners();
		if (msg == null)
			msg = findMessage(t);
		final Status res = newStatus(IStatus.WARNING, id, 0, msg, t);
		if (logToConsole(plugin)) {
			consoleLog(res, id);
		} else {
			pluginLog((Plugin) plugin, res);
		}
		return res;
	}

	public Status warning(String msg) {
		return warning(msg, null);
	}

	public Status warning(Throwable t) {
		return warning(t.getMessage(), t);
	}

	public Status info(final String msg, final Throwable t) {
		return info(msg, t, true);
	}

	private static Status newStatus(int severity, String id, int code, String msg,
			Throwable t) {
		String message;
		// With thread "main", msg "Saved" becomes "Saved - [main]" and a null msg becomes just
		// "main".
		if (msg == null)
			message = Thread.currentThread().getName();
		else {
			message = msg + " - [" + Thread.currentThread().getName() + ']';
		}
		return new Status(severity, id, code, message, t);
	}

	public Status info(final String msg, final Throwable t, boolean log) {
		installLogListeners();
		final Status res = newStatus(IStatus.INFO, id, 0, msg, t);
		// With log false the status is only built and returned, and nothing is written.
		if (log) {
			if (logToConsole(plugin)) {
				consoleLog(res, id);
			} else {
				pluginLog((Plugin) plugin, res);
			}
		}
		return res;
	}

	public Status info(String msg) {
		return info(msg, (Throwable) null);
	}

	public Status info(String msg, boolean log) {
		return info(msg, null, log);
	}

	/**
	 * Builds the status only and logs nothing; callers add children and log it themselves.
	 */
	public MultiStatus mInfo(String msg) {
		String message;
		if (msg == null)
			message = Thread.currentThread().getName();
		else {
			message = msg + " - [" + Thread.currentThread().getName() + ']';
		}
		return new MultiStatus(id, IStatus.INFO, message, null);
	}

	public Status severe(String msg) {
		return severe(msg, null);
	}

	public Status severeNoDialog(Throwable t) {
		return severeNoDialog(null, t);
	}

	public Status severeNoDialog(String msg, Throwable t) {
		installLogListeners();
		if (msg == null)
			msg = findMessage(t);
		final Status res = newStatus(IStatus.ERROR, id, 0, msg, t);
		if (logToConsole(plugin)) {
			consoleLog(res, id);
		} else {
			pluginLog((Plugin) plugin, res);
		}
		return res;
	}

	private static String findMessage(final Throwable t) {
		return findMessage(t, t);
	}

	/**
	 * Walks the cause chain to the first non-null message and tags it with the outermost
	 * throwable's simple name. A message-less RuntimeException caused by IOException("disk full")
	 * gives "disk full (RuntimeException)". With no message anywhere, the outermost class's full
	 * name is returned.
	 */
	private static String findMessage(final Throwable t, Throwable keep) {
		if (t == null) {
			return keep.getClass().getName();
		}
		if (t.getMessage() != null)
			return t.getMessage() + " (" + keep.getClass().getSimpleName()
					+ ")";
		return findMessage(t.getCause(), keep);
	}

	public Status severe(String msg, Throwable t) {
		installLogListeners();
		if (msg == null)
			msg = findMessage(t);
		final Status res = newStatus(IStatus.ERROR, id, 0, msg, t);
		if (logToConsole(plugin)) {
			consoleLog(res, id);
		} else {
			pluginLog((Plugin) plugin, res);
		}
		// The dialog or notification shows msg after any substitution from findMessage, not the
		// thread-tagged status text.
		if (useErrorDialogs) {
			ErrorDialog.showErrorDialog(msg);
		} else
			ErrorNotification.showErrorDialog(msg);
		return res;
	}

	public Status severeDialog(String msg, Throwable t) {
		installLogListeners();
		if (msg == null)
			msg = findMessage(t);
		final Status res = newStatus(IStatus.ERROR, id, 0, msg, t);
		if (logToConsole(plugin)) {
			consoleLog(res, id);
		} else {
			pluginLog((Plugin) plugin, res);
		}
		ErrorDialog.showErrorDialog(msg);
		return res;
	}

	/**
	 * True for activators that are not Plugins and for Plugins whose getBundle() is null.
	 */
	private static boolean logToConsole(BundleActivator activator) {
		if (activator instanceof Plugin) {
			final Plugin p = (Plugin) activator;
			if (p.getBundle() != null)
				return false;
		}
		return true;
	}

	public static void log(final int severity, final String pluginId,
			final String msg, boolean logContextFirst) {
		final ILogContext c = logContext;
		// A context returning true has consumed the message; otherwise it falls through to normal
		// routing with no throwable.
		if (logContextFirst && c != null) {
			if (c.log(severity, pluginId, msg, null))
				return;
		}
		log(severity, pluginId, msg, null);
	}

	public static void log(IStatus status) {
		final String pluginId = status.getPlugin();
		// Routing is chosen from the id: a known plugin with a bundle gets the queue, and anything
		// else, including unknown ids, goes to the console.
		final Plugin plugin = PluginUtilities.getPlugin(pluginId);
		if (plugin != null && plugin.getBundle() != null) {
			pluginLog(plugin, status);
		} else {
			consoleLog(status, pluginId);
		}
	}

	public static void log(final int severity, final String pluginId,
			final String msg, final Throwable t) {
		final Status res = newStatus(severity, pluginId, 0, msg, t);
		final Plugin plugin = PluginUtilities.getPlugin(pluginId);
		if (plugin != null && plugin.getBundle() != null) {
			pluginLog(plugin, res);
		} else {
			consoleLog(res, pluginId);
		}
	}

	public static void pluginLog(Plugin plugin, IStatus status) {
		// Only enqueues; filtering and the real write happen later, when the entry is drained.
		pluginLogQ.add(new LogEntry(plugin, status));
	}

	static synchronized void installLogListeners() {
		// Only the first call does anything. Its separator line is logged before the listeners
		// below are added.
		if (initialized.compareAndSet(false, true)) {
			log(IStatus.INFO, Activator.ID,
					"---------------------------------------------------",
					false);
			try {
				Platform.addLogListener(new ILogListener() {
					public void logging(IStatus status, String plugin) {
						synchronized (logFilters) {
							for (ILogFilter f : logFilters) {
								if (f.filter(status, plugin)) {
									return;
								}
							}
						}

						for (final IWorkbenchPart p : filteringLogListeners) {
							// A part whose site no longer reports it as its part is treated as
							// closed and skipped.
							if (p.getSite().getPart() != p)
								continue; // closed

							((ILogListener) p).logging(status, plugin);
						}
					}
				});
			} catch (Exception e) {
			}

			try {
				if (System.getProperty("syserrlog") != null) {
					Platform.addLogListener(new ILogListener() {
						public void logging(IStatus status, String plugin) {
							log(System.err, status, plugin);
						}
					});
				}
			} catch (Exception e) {
			}

			try {
				if (System.getProperty("logserver") == null) {
					return;
				}
				try {
					// A non-numeric value throws and is swallowed, and a value of zero or less
					// skips the server, so either way no backlog is kept.
					int portNumber = Integer.parseInt(System
							.getProperty("logserver"));
					if (portNumber > 0) {
						if (socket == null) {
							socket = new ServerSocket(portNumber);
							new Thread() {
								public void run() {
									while (true) {
										try {
											// Each accepted client gets its own LogConnection
											// thread; failed accepts are ignored and the loop
											// continues.
											new LogConnection(socket.accept());
										} catch (Throwable t) {
											// ignore
										}
									}
								}
							}.start();
						}
						Platform.addLogListener(new ILogListener() {
							public void logging(IStatus status, String plugin) {
								synchronized (backlogStatus) {
									// Wraps to slot 0 once all ten are filled, overwriting the
									// oldest status.
									if (backlogIdx >= backlogStatus.length)
										backlogIdx = 0;
									backlogStatus[backlogIdx] = status;
									backlogPlugin[backlogIdx] = plugin;
									++backlogIdx;
								}
							}
						});
					}
				} catch (Exception e) {
					// no server port
				}
			} catch (Exception e) {
				// no server port
			}
		}
	}

	/**
	 * Writes a "### <date> <plugin>" header, then the status and any stack trace, then flushes so
	 * console and socket readers see it at once.
	 */
	static void log(PrintStream out, IStatus status, String plugin) {
		out.println("### " + new Date() + " " + plugin);
		if (status != null) {
			out.println(status);
			if (status.getException() != null) {
				status.getException().printStackTrace(out);
			}
		}
		out.flush();
	}

	private static OutputStream getFileOut(String key) {
		synchronized (name2file) {
			try {
				// One file per key, named "<key>.txt" in the workspace root and cached. name2path
				// is set before opening, so getFile knows the path even when opening fails. A
				// failure returns an uncached null stream, so a later call tries again.
				OutputStream out = name2file.get(key);
				if (out != null)
					return out;
				File f = new File(WorkspaceResources.getWorkspaceRoot()
						.getLocation().toFile(), key + ".txt");
				name2path.put(key, f);
				out = new FileOutputStream(f);
				name2file.put(key, out);
				return out;
			} catch (Exception e) {
				return new NullOutputStream();
			}
		}
	}

	/**
	 * Cached per id. Text goes asynchronously to the reflective console stream and also to the
	 * id's file.
	 */
	public static PrintStream getOutStream(final String id) {
		synchronized (name2out) {
			try {
				if (!consoleLog)
					return System.out;
				final PrintStream ps = name2out.get(id);
				if (ps != null)
					return ps;
				if (consoleOut != null) {
					final PrintStream outStream = new NonClosingUTF8PrintStream(
							new Tee(new AsyncOutputStream(
									(OutputStream) consoleOut.invoke(null, id)),
									getFileOut(id)), true);
					name2out.put(id, outStream);
					return outStream;
				}
				return System.out;
			} catch (Throwable e) {
				return System.out;
			}
		}
	}

	public static void setOutStreams(String id, PrintStream out,
			PrintStream err) {
		synchronized (name2out) {
			// These replace the cached entries, so later getOutStream and getErrStream calls for
			// this id return them.
			name2out.put(id, out);
		}
		synchronized (name2err) {
			name2err.put(id, err);
		}
	}

	public static File getFile(String id) {
		synchronized (name2file) {
			return name2path.get(id);
		}
	}

	public synchronized static PrintStream getErrStream(final String id) {
		synchronized (name2err) {
			try {
				if (!consoleLog)
					return System.err;
				final PrintStream ps = name2err.get(id);
				if (ps != null)
					return ps;
				if (consoleErr != null || consoleOut != null) {
					final PrintStream errStream = new NonClosingUTF8PrintStream(
							new Tee(new AsyncOutputStream(
									(OutputStream) consoleErr.invoke(null, id)),
									getFileOut(id)), true);
					name2err.put(id, errStream);
					return errStream;
				}
				return System.err;
			} catch (Throwable e) {
				return System.err;
			}
		}
	}

	public static synchronized void consoleOut(String id, String text) {
		if (consoleOut == null)
			System.out.println(id + ":" + text);
		else {
			try {
				getOutStream(id).println(text);
			} catch (final Exception e) {
				// After any failure the reflective console is given up for all ids, and later
				// calls print "id:text" to System.out.
				consoleOut = null;
				System.out.println(id + ":" + text);
			}
		}
	}

	public static synchronized void consoleErr(String id, String text) {
		if (consoleErr == null)
			System.err.println(id + ":" + text);
		else {
			try {
				getErrStream(id).println(text);
			} catch (final Exception e) {
				consoleErr = null;
				System.err.println(id + ":" + text);
			}
		}
	}

	public static void shutdown() {
		synchronized (name2file) {
			for (String k : name2file.keySet()
					.toArray(new String[name2file.size()])) {
				IOUtilities.closeWithoutException(name2file.get(k));
				// Closed files are replaced by System.err, so getFileOut returns System.err from
				// then on rather than reopening a file.
				name2file.put(k, System.err);
			}
		}
	}

	public static void disableConsoleLog() {
		consoleLog = false;
	}

	public static void enableLogViewFilters(IWorkbenchPart logView) {
		installLogListeners();
		if (logView instanceof ILogListener) {
			// The view stops getting platform entries directly and gets them only through the
			// filtering listener.
			filteringLogListeners.add(logView);
			Platform.removeLogListener((ILogListener) logView);
		}
	}

	public static void removeFilteredLogView(IWorkbenchPart part) {
		filteringLogListeners.remove(part);
	}

	static class LogConnection extends Thread {
		private Socket clientSocket;
		PrintStream out;
		ILogListener listener;

		/**
		 * The thread starts itself in the constructor.
		 */
		public LogConnection(Socket socket) {
			clientSocket = socket;
			start();
		}

		public void run() {
			try {
				out = new PrintStream(clientSocket.getOutputStream());
				synchronized (backlogStatus) {
					for (int n = 0; n < backlogStatus.length; ++n) {
						// backlogIdx points past the newest entry, at the oldest one: replay from there.
						int idx = (backlogIdx + n) % backlogStatus.length;
						if (backlogStatus[idx] != null)
							log(out, backlogStatus[idx], backlogPlugin[idx]);
					}
				}
				listener = new ILogListener() {
					public void logging(IStatus status, String plugin) {
						log(out, status, plugin);
					}
				};
				Platform.addLogListener(listener);
				// A dropped client is only noticed once a write fails and checkError reports it;
				// the listener is then removed in finally.
				while (!out.checkError())
					Thread.sleep(1000);
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				System.out.println("Disconnected log server session");
				Platform.removeLogListener(listener);
				IOUtilities.closeWithoutException(clientSocket);
			}
		}
	}

	public static void addLogFilter(ILogFilter filter) {
		synchronized (logFilters) {
			CollectionUtilities.addIfUnique(logFilters, filter);
		}
	}

	public static void removeLogFilter(ILogFilter filter) {
		synchronized (logFilters) {
			logFilters.remove(filter);
		}
	}

	/**
	 * A filter returning true drops the status.
	 */
	private static final ILogFilter KEY_BINDING_WARNING_FILTER = new ILogFilter() {
		public boolean filter(IStatus status, String plugin) {
			if (status.getMessage() != null
					&& status
							.getMessage()
							.startsWith(
									"Warnings while parsing the key bindings from the 'org.eclipse.ui.commands' extension point")) {
				return true;
			}
			return false;
		}
	};

	private static final ILogFilter NLS_UNUSED_WARNING_FILTER = new ILogFilter() {
		public boolean filter(IStatus status, String plugin) {
			if (status.getMessage() != null
					&& status.getMessage().startsWith("NLS unused message")) {
				return true;
			}
			return false;
		}
	};

	private static final ILogFilter EDIT_NON_EXISTING_FILE_EXCEPTIONS_FILTER = new ILogFilter() {
		public boolean filter(IStatus status, String plugin) {
			String message = status.getMessage() == null ? "" : status
					.getMessage();
			Throwable exception = status.getException();
			if (exception instanceof IllegalArgumentException
					&& message
							.matches("Unable to create editor ID com.procedural.lang.cga.editor.editor.cGA: '.*' does not exist")) {
				return true;
			}
			if (exception instanceof NoSuchFileException
					&& message.equals("Error. returning: 0")) {
				return true;
			}
			if (exception instanceof AssertionFailedException
					&& message
							.equals("Ignored attempt to add saveable that was already registered")
					&& exception
							.getMessage()
							.matches("unknown saveable: org.eclipse.ui.internal.DefaultSaveable.* from part: org.eclipse.ui.internal.ErrorEditorPart.*")) {
				return true;
			}
			return false;
		}
	};

	static {
		// Static initializers run in textual order, so these filters and logFilters already exist
		// when this block runs.
		addLogFilter(KEY_BINDING_WARNING_FILTER);
		addLogFilter(NLS_UNUSED_WARNING_FILTER);
		addLogFilter(EDIT_NON_EXISTING_FILE_EXCEPTIONS_FILTER);
	}

	public static void useErrorDialogs() {
		useErrorDialogs = true;
	}
}
