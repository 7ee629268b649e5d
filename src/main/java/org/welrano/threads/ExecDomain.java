package org.welrano.threads;

import org.eclipse.swt.widgets.Display;

/**
 * Where {@link #schedule(Runnable, Exec)} runs a task: on the SWT user interface thread, on a
 * thread of its own, or when the JVM shuts down.
 */
public enum ExecDomain {

	/**
	 * The user interface thread of the default display. {@link Exec#SYNC} runs the task there
	 * and waits, directly when the caller already is that thread; {@link Exec#ASYNC} posts it to
	 * the display's queue. Returns the display thread.
	 */
	SWT {
		@Override
		public Thread schedule(Runnable r, Exec exec) {
			// getDefault creates the display on the calling thread when none exists yet, which
			// makes that thread the user interface thread.
			final Display display = Display.getDefault();
			if (exec == Exec.ASYNC) {
				display.asyncExec(r);
			} else if (display.getThread() == Thread.currentThread()) {
				r.run();
			} else {
				display.syncExec(r);
			}
			// The display thread is returned for ASYNC too, although the task may not have run
			// yet.
			return display.getThread();
		}
	},

	/**
	 * {@link Exec#ASYNC} starts a new thread, named after the task's <code>toString()</code>, and
	 * returns it so the caller can join it; {@link Exec#SYNC} runs the task on the calling thread
	 * and returns that thread.
	 */
	THREAD {
		@Override
		public Thread schedule(Runnable r, Exec exec) {
			if (exec == Exec.SYNC) {
				r.run();
				return Thread.currentThread();
			}
			final Thread t = new Thread(r, r.toString());
			t.start();
			return t;
		}
	},

	/**
	 * Runs the task in a JVM shutdown hook, whatever the {@link Exec}. Returns the hook thread.
	 */
	SHUTDOWN {
		@Override
		public Thread schedule(Runnable r, Exec exec) {
			// The hook is not started here. The JVM starts it at shutdown, so exec makes no
			// difference.
			final Thread t = new Thread(r, r.toString());
			Runtime.getRuntime().addShutdownHook(t);
			return t;
		}
	};

	/**
	 * Runs <code>r</code> in this domain.
	 *
	 * @param r    the task
	 * @param exec whether the caller waits for the task
	 * @return the thread that runs the task
	 */
	public abstract Thread schedule(Runnable r, Exec exec);

}
