package com.melrelix.core.schedule;

import com.melrelix.core.EnumMap;
import com.melrelix.core.JSON;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.ScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * When a job action runs. Each subclass gives the Quartz schedule builder that produces its fire
 * times; the trigger starts at {@link #getStartTime()}.
 */
public abstract class Schedule implements Message<Schedule>, Comparable<Schedule>, JSON<Schedule> {

	/**
	 * Shared by subclasses, so their log lines appear under this class's logger.
	 */
	protected static final Logger logger = LogUtils.getLogger(Schedule.class);

	public static final String MESSAGE_TAG = "schedule";

	// JSON strings
	public static final String JSON_TYPE = "type";
	public static final String JSON_ACTION = "action";

	public enum Type {
		DAILY		(Localise.format("Daily")),
		MONTHLY		(Localise.format("Monthly")),
		REPEAT		(Localise.format("Repeat")),
		DATE		(Localise.format("Date")),
		CALENDAR	(Localise.format("Calendar")),
		SOLAR		(Localise.format("Solar")),
		CRON		(Localise.format("Cron"));

		private final String label;

		private Type(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		/**
		 * Converts between this enum and the message enum in both directions: getA from a message
		 * value, getB to one.
		 */
		static EnumMap<Type, ProtoJob.Schedule.Type> typeMap =
				new EnumMap<Type, ProtoJob.Schedule.Type>(Type.class, ProtoJob.Schedule.Type.class);

		public static Type fromProto(ProtoJob.Schedule.Type type) {
			return typeMap.getA(type);
		}

		public ProtoJob.Schedule.Type toProto() {
			return typeMap.getB(this);
		}
	}

	private Job job = null;
	private Job.Action action = Job.Action.START;
	/** Zone given when parsed from JSON; used while the schedule has no job. */
	private TimeZone timeZone = null;

	protected Schedule() {
	}

	public Schedule(Job job, Job.Action action) {
		this.job = job;
		this.action = action;
	}

	public abstract Type getType();

	/**
	 * @return a readable description of when the schedule fires, with times shown in the zone given
	 */
	public abstract String getDefinition(TimeZone timeZone);

	public abstract ScheduleBuilder<?> getScheduleBuilder();

	/**
	 * @return when the trigger starts; the first fire time is the first one at or after it
	 */
	protected Date getStartTime() {
		// Subclasses override this to move the start. The trigger's first fire time is searched
		// from the value returned here.
		return new Date();
	}

	public Job getJob() {
		return job;
	}

	public void setJob(Job job) {
		this.job = job;
	}

	public Job.Action getAction() {
		return action;
	}

	/**
	 * @return the job's time zone, else the zone the schedule was parsed with, else the default
	 */
	public TimeZone getTimeZone() {
		// A job's own zone wins over the zone the schedule was parsed with. A schedule moved to a
		// job with a zone therefore shows and compares its times in that zone.
		if (job != null && job.hasTimeZone())
			return job.getTimeZone();
		return (timeZone != null) ? timeZone : TimeZone.getDefault();
	}

	/**
	 * Builds a Quartz trigger for this schedule, for the job's key when the schedule has a job. The
	 * action to run is kept in the trigger's data under {@link #JSON_ACTION}.
	 */
	public Trigger getTrigger() {
		TriggerBuilder<Trigger> builder = TriggerBuilder.newTrigger();
		// A schedule with no job, or with a job that has no name, gives a trigger with no job key.
		if (job != null && job.getName() != null)
			builder.forJob(job.getKey());
		return builder
				.withDescription(getDefinition(getTimeZone()))
				.usingJobData(JSON_ACTION, action.toString())
				.startAt(getStartTime())
				.withSchedule(getScheduleBuilder())
				.build();
	}

	// -------------------------------------------------------------------------
	// Java

	/**
	 * Orders by type, then action, then definition; schedules with the same definition fire at the
	 * same times, so they count as the same schedule.
	 */
	@Override
	public int compareTo(Schedule that) {
		int result = getType().compareTo(that.getType());
		if (result == 0)
			result = action.compareTo(that.action);
		if (result == 0)
			result = getDefinition(TimeUtils.timeZoneUTC).compareTo(that.getDefinition(TimeUtils.timeZoneUTC));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Schedule))
			return false;
		return compareTo((Schedule) obj) == 0;
	}

	@Override
	public int hashCode() {
		// The action is left out of the hash. Equal schedules have equal type and definition, so
		// the hash stays consistent with equals.
		return Objects.hash(getType(), getDefinition(TimeUtils.timeZoneUTC));
	}

	@Override
	public String toString() {
		return String.format("%s %s", getType().getLabel(), getDefinition(getTimeZone()));
	}

	// -------------------------------------------------------------------------
	// JSON - toJSON & fromJSON

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put(JSON_TYPE, getType().toString().toLowerCase());
		// START is the default and is not written. fromJSON reads a missing action as START.
		if (action != Job.Action.START)
			json.put(JSON_ACTION, action.toString().toLowerCase());
		return json;
	}

	@Override
	public Schedule fromJSON(JSONObject json) {
		// A missing action reads as START, and the value is case-insensitive, so "stop" and "STOP"
		// both parse.
		String value = json.optString(JSON_ACTION, Job.Action.START.toString());
		try {
			action = Job.Action.valueOf(value.toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_ACTION, value));
		}
		return this;
	}

	/**
	 * Creates the schedule named by the JSON "type" and reads it.
	 *
	 * @param timeZone zone of the job the schedule belongs to
	 */
	public static Schedule parseFromJSON(JSONObject json, TimeZone timeZone) {
		// A missing type gives an empty string, which valueOf rejects. It is reported as an
		// invalid type with an empty value.
		String value = json.optString(JSON_TYPE, "");
		Type type;
		try {
			type = Type.valueOf(value.toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_TYPE, value));
		}
		Schedule schedule = newSchedule(type);
		// Set before fromJSON, so getTimeZone() already gives this zone while the subclass reads
		// its fields.
		schedule.timeZone = timeZone;
		return schedule.fromJSON(json);
	}

	// -------------------------------------------------------------------------
	// Messaging - toProto & fromProto

	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	@Override
	public ProtoJob.Schedule.Builder toProto() {
		return ProtoJob.Schedule.newBuilder()
				.setType(getType().toProto())
				.setAction(action.toProto());
	}

	@Override
	public Schedule fromProto(byte[] data) throws InvalidProtocolBufferException {
		// Subclasses parse the same bytes again for their own extension, then call this for the
		// action.
		ProtoJob.Schedule proto = ProtoJob.Schedule.parseFrom(data);
		action = Job.Action.fromProto(proto.getAction());
		return this;
	}

	/**
	 * Creates the schedule named by the message's type and reads it.
	 */
	public static Schedule parseFromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoJob.Schedule proto = ProtoJob.Schedule.parseFrom(data);
		// The bytes are parsed here only to pick the subclass; fromProto parses them again.
		return newSchedule(Type.fromProto(proto.getType())).fromProto(data);
	}

	private static Schedule newSchedule(Type type) {
		switch (type) {
		case DAILY:
			return new DailySchedule();
		case MONTHLY:
			return new MonthlySchedule();
		case REPEAT:
			return new RepeatSchedule();
		case DATE:
			return new DateSchedule();
		case CALENDAR:
			return new CalendarSchedule();
		case SOLAR:
			return new SolarSchedule();
		// Any type without its own case is created as a cron schedule, so each new Type needs a
		// case here.
		default:	// CRON
			return new CronSchedule();
		}
	}
}
