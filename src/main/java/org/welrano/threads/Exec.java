package org.welrano.threads;

/**
 * How {@link ExecDomain#schedule(Runnable, Exec)} runs a task: waiting for it or not.
 */
public enum Exec {
	/** The caller waits until the task has run. */
	SYNC,
	/** The task is queued or started and the caller returns at once. */
	ASYNC
}
