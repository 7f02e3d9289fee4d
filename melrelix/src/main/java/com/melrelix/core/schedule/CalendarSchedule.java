/*
 * Describes a schedule that fires relative to a START, END or BOTH boundary, shifted by a period
 * in a given direction, and hands the Quartz schedule building to CalendarScheduleBuilder.
 * getDefinition renders the three fields as short text. JSON and protocol buffer output leave out
 * any field still at its default (START, BEFORE or a zero offset), and fromJSON puts those
 * defaults back when the keys are absent, so the writers and readers must keep agreeing on them.
 */
package com.melrelix.core.schedule;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Localise;
import com.melrelix.core.Period;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.ScheduleBuilder;

public class CalendarSchedule extends Schedule {

	
	// JSON strings
	public static final String JSON_BOUNDARY = "boundary";
	public static final String JSON_OFFSET_DIRECTION = "direction";
	public static final String JSON_OFFSET = "offset";

	/**
	 * Which boundary the schedule is tied to; with BOTH, getDefinition can state an INSIDE or
	 * OUTSIDE offset without naming a boundary.
	 */
	public enum Boundary {
		START,
		END,
		BOTH;

		/**
		 * Converts to and from the protocol buffer enum: fromProto reads it with getA and toProto
		 * with getB.
		 */
		static EnumMap<Boundary, ProtoJob.CalendarSchedule.Boundary> boundaryMap = 
				new EnumMap<Boundary, ProtoJob.CalendarSchedule.Boundary>(Boundary.class, ProtoJob.CalendarSchedule.Boundary.class);
	
		public static Boundary fromProto(ProtoJob.CalendarSchedule.Boundary boundary) {
			return boundaryMap.getA(boundary);
		}
	
		public ProtoJob.CalendarSchedule.Boundary toProto() {
			return boundaryMap.getB(this);
		}
	}
	
	// direction to offset calendar schedule
	public enum Direction {
		BEFORE,
		AFTER,
		INSIDE,
		OUTSIDE;

		static EnumMap<Direction, ProtoJob.CalendarSchedule.Direction> directionMap = 
				new EnumMap<Direction, ProtoJob.CalendarSchedule.Direction>(Direction.class, ProtoJob.CalendarSchedule.Direction.class);
	
		public static Direction fromProto(ProtoJob.CalendarSchedule.Direction direction) {
			return directionMap.getA(direction);
		}
	
		public ProtoJob.CalendarSchedule.Direction toProto() {
			return directionMap.getB(this);
		}
	}

	
	private Boundary boundary = Boundary.START;
	private Direction offsetDirection = Direction.BEFORE;
	/**
	 * A zero offset means firing at the boundary itself; getDefinition, toJSON and toProto each
	 * test getValue() against zero.
	 */
	private Period offset = new Period(0, Period.Unit.SECOND);

	protected CalendarSchedule() {
	}
	
	/**
	 * No job yet, the START action and a zero offset before the boundary.
	 */
	public CalendarSchedule(Boundary boundary) {
		this(null, Job.Action.START, boundary, Direction.BEFORE, new Period(0, Period.Unit.SECOND));
	}
	
	public CalendarSchedule(Boundary boundary, Direction offsetDirection, Period offset) {
		this(null, Job.Action.START, boundary, offsetDirection, offset);
	}
	
	public CalendarSchedule(Job job, Job.Action action, Boundary boundary, Direction offsetDirection, Period offset) {
		super(job, action);
		this.boundary = boundary;
		this.offsetDirection = offsetDirection;
		this.offset = offset;
	}

	public Boundary getBoundary() {
		return boundary;
	}
	
	public Direction getOffsetDirection() {
		return offsetDirection;
	}
	
	public Period getOffset() {
		return offset;
	}

	// -------------------------------------------------------------------------
	// Schedule



	@Override
	public Schedule.Type getType() {
		return Schedule.Type.CALENDAR;
	}

	@Override
	public String getDefinition(TimeZone timeZone) {
		// A zero offset ignores the direction: BOTH gives "at start & end" and START gives "at
		// start".
		if (offset.getValue() == 0) return String.format("at %s", boundary == Boundary.BOTH ? "start & end" : boundary.toString().toLowerCase());
		// If the offset prints as "2 hours", END with AFTER gives "2 hours after end", while BOTH
		// with INSIDE gives "2 hours inside".
		if (boundary == Boundary.BOTH && (offsetDirection == Direction.INSIDE || offsetDirection == Direction.OUTSIDE)) {
			return String.format("%s %s", offset.toString(), offsetDirection.toString()).toLowerCase();
		} else return String.format("%s %s %s", offset.toString(), offsetDirection.toString(), boundary.toString()).toLowerCase();
	}

	@Override
	public ScheduleBuilder<?> getScheduleBuilder() {
		return CalendarScheduleBuilder.calendarSchedule(this);
	}

	// -------------------------------------------------------------------------
	// JSON - toJSON & fromJSON

	@Override
	public JSONObject toJSON() {
		JSONObject json = super.toJSON();
	    // The defaults START, BEFORE and a zero offset are omitted; fromJSON supplies them again
	    // for missing keys.
	    if (boundary != Boundary.START) json.put(JSON_BOUNDARY, boundary.toString());
	    if (offsetDirection != Direction.BEFORE) json.put(JSON_OFFSET_DIRECTION, offsetDirection.toString());
	    if (offset.getValue() != 0) json.put(JSON_OFFSET, offset.toString(true));
		return json;
	}
	
	@Override
	public CalendarSchedule fromJSON(JSONObject json) throws JSONException {
		
		super.fromJSON(json);

	    if (json.has(JSON_BOUNDARY)) try {
	    	boundary = Boundary.valueOf(json.getString(JSON_BOUNDARY).toUpperCase());
	    } catch (IllegalArgumentException e) {
	    	throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_BOUNDARY, json.getString(JSON_BOUNDARY)));
	    } else boundary = Boundary.START;

	    if (json.has(JSON_OFFSET_DIRECTION)) try {
	    	offsetDirection = Direction.valueOf(json.getString(JSON_OFFSET_DIRECTION).toUpperCase());
	    } catch (IllegalArgumentException e) {
	    	throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_OFFSET_DIRECTION, json.getString(JSON_OFFSET_DIRECTION)));
	    } else offsetDirection = Direction.BEFORE;
	    
	    try {
	    	// A missing offset reads as "0 seconds"; text that Period rejects with
	    	// IllegalArgumentException becomes a JSONException.
	    	offset = new Period(json.optString(JSON_OFFSET, "0 seconds"), Period.Unit.HOUR);
	    } catch (IllegalArgumentException e) {
	    	throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_OFFSET, json.optString(JSON_OFFSET)));
	    }

	    return this;
	    
	}
	
	// -------------------------------------------------------------------------
	// Messaging - toProto & fromProto
	
	@Override
	public ProtoJob.Schedule.Builder toProto() {

		ProtoJob.Schedule.Builder baseBuilder = super.toProto();

		ProtoJob.CalendarSchedule.Builder builder = ProtoJob.CalendarSchedule.newBuilder();

	    // Uses the same default omission as toJSON, so an unset proto field stands for the
	    // default.
	    if (boundary != Boundary.START) 			builder.setBoundary(boundary.toProto());
	    if (offsetDirection != Direction.BEFORE)	builder.setOffsetDirection(offsetDirection.toProto());
	    if (offset.getValue() != 0) 				builder.setOffset(offset.toProto());

	    baseBuilder.setCalendarExt(builder);
	    
	    return baseBuilder;
	    
	}
	
	@Override
	public CalendarSchedule fromProto(byte[] data) throws InvalidProtocolBufferException {
	    
		// The message is parsed here for the calendar extension and again inside super.fromProto
		// for the base fields.
		ProtoJob.CalendarSchedule proto = ProtoJob.Schedule.parseFrom(data).getCalendarExt();
	    super.fromProto(data);
	    
		// Boundary and direction always come from the proto getters, so an unset field gives the
		// proto enum's default as mapped back by fromProto.
		boundary = Boundary.fromProto(proto.getBoundary());
		offsetDirection = Direction.fromProto(proto.getOffsetDirection());
		// The offset is updated only when present, and then in place on the existing Period
		// object; otherwise the current offset is kept.
		if (proto.hasOffset()) offset.fromProto(proto.getOffset().toByteArray());

		return this;
		
	}

}
