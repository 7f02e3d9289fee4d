package com.melrelix.core.job;

import com.melrelix.core.Name;

/**
 * The effective ":job-confirm" setting of a job and the group that set it (null for the job's
 * own setting or the default).
 */
public class JobConfirm {

	private final boolean confirm;
	/**
	 * Null when the value comes from the job itself or the default, never from a group.
	 */
	private final Name group;

	public JobConfirm(boolean confirm, Name group) {
		this.confirm = confirm;
		this.group = group;
	}

	public boolean isConfirm() {
		return confirm;
	}

	public Name getGroup() {
		return group;
	}
}
