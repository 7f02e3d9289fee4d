/*
 * Fires a job repeatedly at a fixed period, with every fire time aligned to an epoch date and
 * time. The unit of the period picks the Quartz builder. Seconds, minutes and hours use a simple
 * fixed-millisecond repeat, and days to years use a calendar interval in the schedule's time zone.
 * getStartTime lines up the first fire with the epoch in a matching way. The period and epoch pass
 * to and from JSON and protobuf, and an absent epoch is replaced by a random one.
 */
package com.melrelix.core.schedule;

import com.melrelix.core.Localise;
import com.melrelix.core.Period;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.message.DateTime;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.CalendarIntervalScheduleBuilder;
import org.quartz.ScheduleBuilder;
import org.quartz.SimpleScheduleBuilder;

public class RepeatSchedule extends Schedule {

	public static final String JSON_PERIOD = "period";
	public static final String JSON_EPOCH = "epoch";	// Start date/time
		
	/** Format of the epoch in JSON */
	public static String dateTimeFormat = "HH:mm:ss dd/MM/yyyy";

	private Period period;
	private LocalDateTime epoch;
	/**
	 * True for SECOND, MINUTE and HOUR units. setPeriod keeps it in step with period, and it
	 * selects the start-time path and the daily wording of the definition.
	 */
	private boolean simpleSchedule;
	
	protected RepeatSchedule() {
		
	}

	/**
	 * Schedule to repeat based on the period set, starting from a random epoch within the past week.
	 * Periods of seconds, minutes or hours use a simple repeating schedule; periods of days or longer
	 * use a calendar interval schedule, which keeps the same local time of day across daylight saving changes.
	 * @param period How often this job will recur
	 */
	public RepeatSchedule(Period period) {
		this(null, Job.Action.START, period, null);
	}

	public RepeatSchedule(Period period, LocalDateTime epoch) {
		this(null, Job.Action.START, period, epoch);
	}

	public RepeatSchedule(Job job, Job.Action action, Period period) {
		this(job, action, period, null);
	}
	
	public RepeatSchedule(Job job, Job.Action action, Period period, LocalDateTime epoch) {
		super(job, action);
		setPeriod(period);
		// A null epoch gets a random point within the past week.
		this.epoch = epoch != null ? epoch : getRandomEpoch();
	}
	
	public Period getPeriod() {
		return period;
	}

	/**
	 * Assign the period only through here so that simpleSchedule stays consistent with it; a null
	 * period throws NullPointerException at getUnit.
	 */
	public void setPeriod(Period period) {
		this.period = period;
		switch (period.getUnit()) {
		case SECOND:
		case MINUTE:
		case HOUR:
			simpleSchedule = true;
			break;
		default:
			simpleSchedule = false;
			break;
		}
	}
	
	public LocalDateTime getEpoch() {
		return epoch;
	}
	
	public void setEpoch(LocalDateTime epoch) {
		this.epoch = epoch;
	}
	
	public static LocalDateTime getRandomEpoch() {
		// Math.random is in [0,1), so the offset runs from zero up to just under one week of
		// seconds, truncated to whole seconds.
		return LocalDateTime.now().minusSeconds((long)(Math.random() * Period.Unit.WEEK.getUnitInSeconds()));		// random point within the past week
	}

	@Override
	public Type getType() {
		return Type.REPEAT;
	}

	@Override
	public String getDefinition(TimeZone timeZone) {
		
		StringBuilder builder = new StringBuilder();
		builder.append(String.format("every %s", period.toString()));
		
		if (timeZone == null)
			timeZone = TimeUtils.timeZoneUTC;
		
		// The time of day is enough when the period divides a day exactly. For example, 6 hours
		// gives 86400 % 21600 = 0, so the text is "daily", while 7 hours leaves 10800 and the full
		// date is shown.
		if (simpleSchedule && ((Period.Unit.DAY.getSeconds(1) % period.getSeconds()) == 0))
			builder.append(String.format(" from %s daily", TimeUtils.formatTime(epoch, timeZone)));
		else
			builder.append(String.format(" from %s", TimeUtils.format(epoch, timeZone)));

		return builder.toString();
	}
		
	@Override
	public ScheduleBuilder<?> getScheduleBuilder() {
		
		ScheduleBuilder<?> scheduleBuilder;
		switch (period.getUnit()) {
		case SECOND:
			scheduleBuilder = SimpleScheduleBuilder.repeatSecondlyForever(period.getValue());
			break;
		case MINUTE:
			scheduleBuilder = SimpleScheduleBuilder.repeatMinutelyForever(period.getValue());
			break;
		case HOUR:
			scheduleBuilder = SimpleScheduleBuilder.repeatHourlyForever(period.getValue());
			break;
		default:
			// Used for DAY, WEEK, MONTH, YEAR and any other unit.
			CalendarIntervalScheduleBuilder calendarBuilder = CalendarIntervalScheduleBuilder.calendarIntervalSchedule()
				.inTimeZone(getTimeZone())
				.preserveHourOfDayAcrossDaylightSavings(true)		// keep the same local time of day across daylight saving changes
				.skipDayIfHourDoesNotExist(false);					// fire later that day rather than skip it when the time of day does not exist
			
			switch (period.getUnit()) {
			case DAY:
				calendarBuilder.withIntervalInDays(period.getValue());
				break;
			case WEEK:
				calendarBuilder.withIntervalInWeeks(period.getValue());
				break;
			case MONTH:
				calendarBuilder.withIntervalInMonths(period.getValue());
				break;
			case YEAR:
				calendarBuilder.withIntervalInYears(period.getValue());
				break;
			default:
				break;
			}
			scheduleBuilder = calendarBuilder;
			break;
		}
		
		return scheduleBuilder;
	}
	
	@Override
	protected Date getStartTime() {
		return simpleSchedule ? getStartTimeRepeat() : getStartTimeInterval();
	}

	private Date getStartTimeInterval() {
		
		ZoneId zone = getTimeZone().toZoneId();
		ZonedDateTime now = ZonedDateTime.now(zone);
		ZonedDateTime from = epoch.atZone(zone);

		// The epoch is moved by whole multiples of the interval, first back while it is after now
		// and then forward while it is before now, which yields the first occurrence at or after
		// now.
		java.time.Period interval = null;
		switch (period.getUnit()) {
		case DAY:
			interval = java.time.Period.ofDays(period.getValue());
			break;
		case WEEK:
			interval = java.time.Period.ofWeeks(period.getValue());
			break;
		case MONTH:
			interval = java.time.Period.ofMonths(period.getValue());
			break;
		default:	// guaranteed YEAR here
			interval = java.time.Period.ofYears(period.getValue());
			break;
		}
		
		// work out future schedule occurrence from epoch
		ZonedDateTime start = from;
		int n = 0;
		while (from.isAfter(now)) 
			from = start.plus(interval.multipliedBy(--n));
		while (from.isBefore(now)) 
			from = start.plus(interval.multipliedBy(++n));
		return Date.from(from.toInstant());
	}

	private Date getStartTimeRepeat() {
				
		long intervalMs = period.getMilliseconds();
		long now = System.currentTimeMillis();
		long epochMs = TimeUtils.getDate(epoch, getTimeZone()).getTime();

		// time from now until the next occurrence aligned to the epoch
		long ms = (now - epochMs) % intervalMs;
		if (ms > 0)
			ms = intervalMs - ms;
		else if (ms < 0)
			ms *= -1;

		return new Date(now + ms);
	}

	/*******************************************************************
	 * 	JSON
	 *******************************************************************/
	
	@Override
	public JSONObject toJSON() {
		
		JSONObject json = super.toJSON();
		json.put(JSON_PERIOD, period.toString(true));
		// The pattern keeps whole seconds only. Reading uses the same public static pattern, so
		// changing it affects both directions and older stored values.
		json.put(JSON_EPOCH, epoch.format(DateTimeFormatter.ofPattern(dateTimeFormat)));

		return json;
	} 

	@Override
	public RepeatSchedule fromJSON(JSONObject json) {
		super.fromJSON(json);
		
		try {
			// A malformed period becomes a JSONException, and a missing period makes getString
			// throw one directly.
			setPeriod(new Period(json.getString(JSON_PERIOD)));
			}
		catch (IllegalArgumentException e) {
			throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_PERIOD, json.getString(JSON_PERIOD)));
		}
		
		// A missing epoch draws a fresh random one on every load, so the alignment can differ
		// between loads. An empty string fails to parse and is rejected.
		if (json.has(JSON_EPOCH)) {
			String string = json.optString(JSON_EPOCH, "");
			try {		
				epoch = LocalDateTime.parse(string, DateTimeFormatter.ofPattern(dateTimeFormat));
			}
			catch (DateTimeParseException e) {
				throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_EPOCH, string));
			}
		}
		else 
			epoch = getRandomEpoch();

		return this;
	}

	
	/*******************************************************************
	 * 	PROTO
	 *******************************************************************/
	
	@Override
	public ProtoJob.Schedule.Builder toProto() {
		
		ProtoJob.Schedule.Builder schedule = super.toProto();
		ProtoJob.RepeatSchedule.Builder repeat = ProtoJob.RepeatSchedule.newBuilder();
			
		repeat.setPeriod(period.toProto());
		repeat.setEpoch(new DateTime(epoch).toProto());

		schedule.setRepeatExt(repeat);
		return schedule;
	}

	@Override
	public RepeatSchedule fromProto(byte[] bytes) throws InvalidProtocolBufferException {
		
		// The same bytes are parsed here for the repeat extension and again by super.fromProto for
		// the base fields.
		ProtoJob.RepeatSchedule repeat = ProtoJob.Schedule.parseFrom(bytes).getRepeatExt();
		super.fromProto(bytes);
				
		setPeriod(new Period().fromProto(repeat.getPeriod().toByteArray()));
		// The typed epoch field is preferred. A legacy millisecond value is converted in the
		// schedule's time zone, read after super.fromProto has loaded the base fields. With
		// neither field set, a random epoch is used.
		if (repeat.hasEpoch()) 
			epoch = new DateTime(repeat.getEpoch()).getDateTime();
		else if (repeat.hasEpochOld()) {
			epoch = TimeUtils.getLocalDateTime(new Date(repeat.getEpochOld()), getTimeZone());
			logger.warn("parsing legacy date/time in RepeatSchedule {} - {}", Long.toString(repeat.getEpochOld()), epoch.toString());
		}
		else 
			epoch = getRandomEpoch();

		return this;
	}
}
