package org.welrano.threads;

import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Helpers for Eclipse {@link Job}s.
 */
public final class JobUtilities {

	/**
	 * Job priorities, mapped to the constants of {@link Job}.
	 */
	public enum Priority {
		/** {@link Job#BUILD}: runs after the interactive, short and long jobs. */
		BUILD(Job.BUILD);

		final int value;

		Priority(int value) {
			this.value = value;
		}
	}

	private JobUtilities() {
	}

	/**
	 * Schedules <code>job</code> as a system job (hidden from the user's progress views).
	 *
	 * @param priority priority of the job
	 * @param rule     scheduling rule of the job, or null for none
	 * @param job      the job to schedule
	 */
	public static void scheduleSystem(Priority priority, ISchedulingRule rule, Job job) {
		// All settings are made before schedule, so the job is queued with them. A null rule means
		// the job conflicts with no other job.
		job.setSystem(true);
		job.setPriority(priority.value);
		job.setRule(rule);
		job.schedule();
	}

}
