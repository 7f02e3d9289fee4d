package com.melrelix.core.job;

import com.melrelix.core.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The status that ended a run, together with every trigger seen during the run.
 */
public class ConsolidatedStatus extends Status {

	/**
	 * Filled only by the constructor. A null triggers list throws NullPointerException from
	 * addAll.
	 */
	private final List<Trigger> triggers = new ArrayList<Trigger>();

	/**
	 * The triggers are copied, so the caller may reuse its list.
	 */
	public ConsolidatedStatus(Status status, List<Trigger> triggers) {
		super(status);
		this.triggers.addAll(triggers);
	}

	/**
	 * Returns the internal list itself, so changes the caller makes alter this status's triggers.
	 */
	public List<Trigger> getTriggers() {
		return triggers;
	}

	/**
	 * @return the trigger texts, one a line
	 */
	public String getTriggersText() {
		List<String> texts = new ArrayList<String>();
		for (Trigger trigger : triggers)
			texts.add(trigger.getText());
		return StringUtils.join("\n", texts);
	}
}
