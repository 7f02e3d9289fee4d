/*
 * Describes a schedule that fires once at a local date and time, which the schedule's time zone
 * turns into a Quartz start time for a simple schedule builder. The date and time are stored in
 * JSON as text in dateTimeFormat and in protocol buffers as a DateTime message; when that message
 * is absent, an older epoch time field is read instead.
 */
package com.melrelix.core.schedule;

import com.melrelix.core.Localise;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.message.DateTime;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.ScheduleBuilder;
import org.quartz.SimpleScheduleBuilder;

public class DateSchedule extends Schedule {

	// JSON string  
	public static final String JSON_WHEN = "when";
	
	/**
	 * Shared by toJSON and fromJSON, so changing it changes both the text written and the text
	 * accepted; a value reads as hour:minute:second followed by day/month/year.
	 */
	public static String dateTimeFormat = "HH:mm:ss dd/MM/yyyy";
	
	/**
	 * Carries no zone of its own; getStartTime applies the schedule's time zone.
	 */
	private LocalDateTime dateTime;

	protected DateSchedule() {
		super();
	}
	
	public DateSchedule(LocalDateTime dateTime) {
		this(null, Job.Action.START, dateTime);
	}

	public DateSchedule(Job job, Job.Action action, LocalDateTime dateTime) {
		super(job, action);
		this.dateTime = dateTime;
	}
	
	public LocalDateTime getDateTime() {
		return dateTime;
	}
	
	public void setDateTime(LocalDateTime dateTime) {
		this.dateTime = dateTime;
	}
	
	// -------------------------------------------------------------------------
	// Schedule

	@Override
	public Schedule.Type getType() {
		return Schedule.Type.DATE;
	}

	@Override
	public String getDefinition(TimeZone timeZone) {
		return String.format("at %s", TimeUtils.format(dateTime, timeZone));
	}

	@Override
	public ScheduleBuilder<?> getScheduleBuilder() {
		return SimpleScheduleBuilder.simpleSchedule();
	}

	@Override
	protected Date getStartTime() {
		// The zone-less date and time is fixed to an instant using the schedule's own time zone.
		return TimeUtils.getDate(dateTime, getTimeZone());
	}

	@Override
	public int compareTo(Schedule that) {
		if (!(that instanceof DateSchedule)) return super.compareTo(that);
		// Two date schedules are ordered by their date and time; any other pairing uses the base
		// ordering.
		return dateTime.compareTo(((DateSchedule) that).dateTime);
	}

	// -------------------------------------------------------------------------
	// JSON - toJSON & fromJSON

	@Override
	public JSONObject toJSON() {
		
		JSONObject json = super.toJSON();

		json.put(JSON_WHEN, dateTime.format(DateTimeFormatter.ofPattern(dateTimeFormat)));

	    return json;
	    
	}
	
	@Override
	public DateSchedule fromJSON(JSONObject json) {
		return fromJSON(json, TimeUtils.timeZoneUTC);
	}

	public DateSchedule fromJSON(JSONObject json, TimeZone timeZone) {
		
		super.fromJSON(json);
		
		// A missing when key becomes an empty string, which fails to parse, so every date schedule
		// read from JSON must carry a when value.
		String value = json.optString(JSON_WHEN, "");
		try {
			dateTime = LocalDateTime.parse(value, DateTimeFormatter.ofPattern(dateTimeFormat));
		} catch (DateTimeParseException e) {
	    	throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_WHEN, value));
		}

		return this;
		
	}
	
	// -------------------------------------------------------------------------
	// Messaging - toProto & fromProto
	
	@Override
	public ProtoJob.Schedule.Builder toProto() {
		
		ProtoJob.Schedule.Builder baseBuilder = super.toProto();
	    
	    ProtoJob.DateSchedule.Builder builder = ProtoJob.DateSchedule.newBuilder();
	    
	    builder.setDateTime(new DateTime(dateTime).toProto());
	    
	    baseBuilder.setDateExt(builder);
	    
	    return baseBuilder;
	    
	}

	@Override
	public DateSchedule fromProto(byte[] data) throws InvalidProtocolBufferException {
	    
		// The message is parsed here for the date extension and again inside super.fromProto for
		// the base fields.
		ProtoJob.DateSchedule proto = ProtoJob.Schedule.parseFrom(data).getDateExt();
	    super.fromProto(data);
	    
	    // Newer messages carry a DateTime; otherwise the legacy epoch-millisecond time is
	    // converted with getTimeZone(), which runs after super.fromProto has read the base fields,
	    // and a warning is logged.
	    if (proto.hasDateTime()) {
	    	dateTime = new DateTime(proto.getDateTime()).getDateTime();
	    } else {
	    	dateTime = TimeUtils.getLocalDateTime(new Date(proto.getTime()), getTimeZone());
	    	logger.warn("parsing legacy date/time in DateSchedule {} - {}", Long.toString(proto.getTime()), dateTime.toString());
	    }
	    
	    return this;
	    
	}

}
