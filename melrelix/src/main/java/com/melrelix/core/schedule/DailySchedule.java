/*
 * Fires at one time of day on a set of days, in the time zone that Schedule resolves. Both
 * constructors that take days and both readers (JSON and protobuf) pass the days through
 * Day.consolidateDays, so schedules built from the same days end up with the same stored set. The
 * Quartz trigger comes from a cron expression with an unspecified day of month and each stored
 * day's cron day names. JSON and protobuf forms carry the time and the day list, and Schedule
 * reads and writes the type and action.
 */
package com.melrelix.core.schedule;

import com.melrelix.core.Day;
import com.melrelix.core.Localise;
import com.melrelix.core.StringUtils;
import com.melrelix.core.Time;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.proto.ProtoJob;
import com.melrelix.messaging.proto.ProtoTime;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.CronScheduleBuilder;
import org.quartz.ScheduleBuilder;

/**
 * Fires at a time of day on the days given, in the schedule's time zone.
 */
public class DailySchedule extends Schedule {

	private static final int MESSAGE_TYPE = "com.melrelix.core.schedule.DailySchedule".hashCode();

	// JSON strings
	public static final String JSON_TIME = "time";
	public static final String JSON_DAYS = "days";

	private Time time;
	/** Kept consolidated, e.g. Monday to Friday as WEEKDAY. */
	private Set<Day> days = new TreeSet<Day>();

	protected DailySchedule() {
	}

	public DailySchedule(Time time, Collection<Day> days) {
		this(null, Job.Action.START, time, days);
	}

	public DailySchedule(Job job, Job.Action action, Time time, Collection<Day> days) {
		super(job, action);
		this.time = time;
		// The days are copied into a HashSet first, so duplicates collapse and the caller's
		// collection is not passed to consolidateDays.
		this.days = Day.consolidateDays(new HashSet<Day>(days));
	}

	public Time getTime() {
		return time;
	}

	public Set<Day> getDays() {
		return days;
	}

	// -------------------------------------------------------------------------
	// Schedule

	@Override
	public Type getType() {
		return Type.DAILY;
	}

	@Override
	public String getDefinition(TimeZone timeZone) {
		List<String> names = new ArrayList<String>();
		for (Day day : days)
			names.add(day.getName());
		// Schedule.compareTo and equals use this text, so two daily schedules with the same time
		// and consolidated days count as the same schedule.
		return Localise.format("%s at %s", StringUtils.join(", ", names), time.toString());
	}

	/**
	 * A cron schedule such as "0 30 8 ? * MON,TUE,WED,THU,FRI" for 08:30 on weekdays.
	 */
	@Override
	public ScheduleBuilder<?> getScheduleBuilder() {
		// The set keeps each cron day name once when consolidated days share names, and its order
		// does not change what Quartz fires on.
		Set<String> cronDays = new TreeSet<String>();
		for (Day day : days)
			cronDays.addAll(day.getCronDays());
		// For 08:30:00 this gives "0 30 8 ? * ..."; the "?" day of month is needed because Quartz
		// takes only one of the two day fields.
		String expression = String.format("%d %d %d ? * %s", time.getSecond(), time.getMinute(), time.getHour(),
				StringUtils.join(",", cronDays));
		return CronScheduleBuilder.cronSchedule(expression).inTimeZone(getTimeZone());
	}

	// -------------------------------------------------------------------------
	// JSON - toJSON & fromJSON

	@Override
	public JSONObject toJSON() {
		JSONObject json = super.toJSON();
		json.put(JSON_TIME, time.toString());
		JSONArray array = new JSONArray();
		for (Day day : days)
			array.put(day.toString().toLowerCase());
		json.put(JSON_DAYS, array);
		return json;
	}

	@Override
	public DailySchedule fromJSON(JSONObject json) {
		super.fromJSON(json);

		try {
			// A time string the Time constructor rejects is reported as a JSONException naming the
			// field.
			time = new Time(json.getString(JSON_TIME));
		} catch (IllegalArgumentException e) {
			throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_TIME, json.getString(JSON_TIME)));
		}

		Set<Day> days = new HashSet<Day>();
		JSONArray array = json.getJSONArray(JSON_DAYS);
		for (int i = 0; i < array.length(); i++) {
			try {
				// One unknown day name rejects the whole schedule rather than being skipped.
				days.add(Day.forName(array.getString(i)));
			} catch (IllegalArgumentException e) {
				throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_DAYS, array.getString(i)));
			}
		}
		this.days = Day.consolidateDays(days);

		return this;
	}

	// -------------------------------------------------------------------------
	// Messaging - toProto & fromProto

	@Override
	public int getMessageType() {
		return MESSAGE_TYPE;
	}

	@Override
	public ProtoJob.Schedule.Builder toProto() {
		ProtoJob.Schedule.Builder schedule = super.toProto();
		ProtoJob.DailySchedule.Builder daily = ProtoJob.DailySchedule.newBuilder();
		daily.setTime(time.toProto());
		for (Day day : days)
			daily.addDays(day.toProto());
		schedule.setDailyExt(daily);
		return schedule;
	}

	@Override
	public DailySchedule fromProto(byte[] data) throws InvalidProtocolBufferException {
		// The extension is read from the same bytes that the base class then reads the action
		// from.
		ProtoJob.DailySchedule daily = ProtoJob.Schedule.parseFrom(data).getDailyExt();
		super.fromProto(data);

		time = new Time().fromProto(daily.getTime().toByteArray());
		Set<Day> days = new HashSet<Day>();
		for (ProtoTime.Day day : daily.getDaysList())
			days.add(Day.fromProto(day));
		this.days = Day.consolidateDays(days);

		return this;
	}
}
