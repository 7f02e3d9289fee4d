package com.melrelix.core.schedule;

import java.util.Date;

import org.quartz.Calendar;
import org.quartz.ScheduleBuilder;
import org.quartz.impl.triggers.AbstractTrigger;
import org.quartz.spi.MutableTrigger;

/**
 * A Quartz trigger whose fire times come from its builder ({@link Builder#getTimeAfter(Date)}),
 * for schedules that Quartz has no trigger for (calendar and solar schedules). Misfires follow the
 * cron trigger's rules: by default the trigger fires once now.
 */
public class ScheduleTrigger extends AbstractTrigger<ScheduleTrigger> {

	private static final long serialVersionUID = 1L;

	/** Fire once now after a misfire, then carry on with the schedule. */
	public static final int MISFIRE_INSTRUCTION_FIRE_ONCE_NOW = 1;

	/** Skip misfired times and carry on from the next time after now. */
	public static final int MISFIRE_INSTRUCTION_DO_NOTHING = 2;

	/**
	 * Builds the trigger and gives its fire times.
	 */
	public abstract static class Builder extends ScheduleBuilder<ScheduleTrigger> {

		/**
		 * @param after the time to search from
		 * @return the first fire time strictly after the time given, or null if there is none
		 */
		protected abstract Date getTimeAfter(Date after);

		@Override
		protected MutableTrigger build() {
			return new ScheduleTrigger(this);
		}
	}

	private final Builder builder;
	private Date startTime = null;
	private Date endTime = null;
	private Date nextFireTime = null;
	private Date previousFireTime = null;

	private ScheduleTrigger(Builder builder) {
		this.builder = builder;
		// The start defaults to construction time. TriggerBuilder.startAt replaces it through
		// setStartTime.
		startTime = new Date();
	}

	@Override
	public Date getStartTime() {
		return startTime;
	}

	@Override
	public void setStartTime(Date startTime) {
		if (startTime == null)
			throw new IllegalArgumentException("Start time cannot be null");
		this.startTime = startTime;
	}

	@Override
	public Date getEndTime() {
		return endTime;
	}

	@Override
	public void setEndTime(Date endTime) {
		// Checked only against the start time at this moment; a later setStartTime does not check
		// the end again.
		if (endTime != null && endTime.before(startTime))
			throw new IllegalArgumentException("End time cannot be before start time");
		this.endTime = endTime;
	}

	@Override
	public Date getNextFireTime() {
		return nextFireTime;
	}

	@Override
	public void setNextFireTime(Date nextFireTime) {
		this.nextFireTime = nextFireTime;
	}

	@Override
	public Date getPreviousFireTime() {
		return previousFireTime;
	}

	@Override
	public void setPreviousFireTime(Date previousFireTime) {
		this.previousFireTime = previousFireTime;
	}

	/**
	 * @return the first fire time after the time given (now when null), not before the start time
	 *         and not after the end time, or null if there is none
	 */
	@Override
	public Date getFireTimeAfter(Date after) {
		if (after == null)
			after = new Date();
		// The builder returns times strictly after the one given, so searching from 1 ms before
		// the start lets the start itself be a fire time. For a start of 09:00:00.000 the search
		// is from 08:59:59.999.
		if (after.before(startTime))
			after = new Date(startTime.getTime() - 1);
		Date time = builder.getTimeAfter(after);
		if (time != null && endTime != null && time.after(endTime))
			return null;
		return time;
	}

	@Override
	public Date getFinalFireTime() {
		// Without an end time the fire times may never run out, so there is no final time. With
		// one, every fire time from the start is walked, so the cost grows with the number of fire
		// times.
		if (endTime == null)
			return null;
		Date last = null;
		for (Date time = getFireTimeAfter(new Date(startTime.getTime() - 1)); time != null; time = getFireTimeAfter(time))
			last = time;
		return last;
	}

	@Override
	public boolean mayFireAgain() {
		// Null once getFireTimeAfter has no time left or the end time has passed.
		return getNextFireTime() != null;
	}

	@Override
	public Date computeFirstFireTime(Calendar calendar) {
		nextFireTime = getIncludedTime(getFireTimeAfter(new Date(startTime.getTime() - 1)), calendar);
		return nextFireTime;
	}

	@Override
	public void triggered(Calendar calendar) {
		previousFireTime = nextFireTime;
		nextFireTime = getIncludedTime(getFireTimeAfter(nextFireTime), calendar);
	}

	@Override
	protected boolean validateMisfireInstruction(int misfireInstruction) {
		// Accepts Quartz's ignore (-1) and smart (0) policies plus the two instructions above.
		return misfireInstruction >= MISFIRE_INSTRUCTION_IGNORE_MISFIRE_POLICY
				&& misfireInstruction <= MISFIRE_INSTRUCTION_DO_NOTHING;
	}

	@Override
	public void updateAfterMisfire(Calendar calendar) {
		int instruction = getMisfireInstruction();
		if (instruction == MISFIRE_INSTRUCTION_IGNORE_MISFIRE_POLICY)
			return;
		// Do nothing drops every missed time and waits for the first one after now.
		if (instruction == MISFIRE_INSTRUCTION_DO_NOTHING)
			nextFireTime = getIncludedTime(getFireTimeAfter(new Date()), calendar);
		else	// smart policy or fire once now
			nextFireTime = new Date();
	}

	@Override
	public void updateWithNewCalendar(Calendar calendar, long misfireThreshold) {
		// With no previous fire time, getFireTimeAfter searches from now.
		nextFireTime = getIncludedTime(getFireTimeAfter(previousFireTime), calendar);
		// a time that is now too far in the past counts as missed
		if (nextFireTime != null && nextFireTime.getTime() < System.currentTimeMillis() - misfireThreshold)
			nextFireTime = getIncludedTime(getFireTimeAfter(new Date()), calendar);
	}

	@Override
	public ScheduleBuilder<ScheduleTrigger> getScheduleBuilder() {
		return builder;
	}

	/**
	 * @return the time given, or the first time after it that the Quartz calendar includes
	 */
	private Date getIncludedTime(Date time, Calendar calendar) {
		// Each excluded time moves on to the next fire time. Stops at an included time, or at null
		// when none are left.
		while (time != null && calendar != null && !calendar.isTimeIncluded(time.getTime()))
			time = getFireTimeAfter(time);
		return time;
	}
}
