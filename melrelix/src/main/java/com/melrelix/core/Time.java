/*
 * Holds a time of day as hour, minute and second, read from "hh:mm" or "hh:mm:ss" text and written
 * back as "hh:mm:ss". It is carried in messages through the ProtoTime.Time builder. Equality,
 * hashing and ordering all agree because hashing and ordering both use the number of seconds since
 * midnight. Only the string constructor checks ranges; the other constructor, the setters and
 * fromProto store values as given.
 */
package com.melrelix.core;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoTime;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.regex.Matcher;

/**
 * A time of day, 00:00:00 to 23:59:59.
 */
public class Time implements Message<Time>, Comparable<Time> {

	private static final String MESSAGE_TAG = "time";

	private static final int MESSAGE_TYPE = "com.melrelix.core.Time".hashCode();

	/** "hh:mm" or "hh:mm:ss" */
	private static final java.util.regex.Pattern TIME_PATTERN = java.util.regex.Pattern
			.compile("\\s*([0-9]{1,2}):([0-9]{1,2})(?::([0-9]{1,2}))?\\s*");

	private int hour;
	private int minute;
	private int second;

	/**
	 * Midnight, 00:00:00.
	 */
	public Time() {
	}

	public Time(int hour, int minute, int second) {
		this.hour = hour;
		this.minute = minute;
		this.second = second;
	}

	/**
	 * @param value "hh:mm" or "hh:mm:ss", as written by toString
	 * @throws IllegalArgumentException if the text is not a time of day
	 */
	public Time(String value) throws IllegalArgumentException {
		Matcher m = TIME_PATTERN.matcher(value);
		if (!m.matches())
			throw new IllegalArgumentException(Localise.format("%s is not a valid time", value));
		hour = Integer.parseInt(m.group(1));
		minute = Integer.parseInt(m.group(2));
		// Seconds are optional, so "9:05" gives 09:05:00.
		second = (m.group(3) != null) ? Integer.parseInt(m.group(3)) : 0;
		// The pattern accepts any one or two digits, so out-of-range values such as "24:00" or
		// "12:60" must be rejected here.
		if (hour > 23 || minute > 59 || second > 59)
			throw new IllegalArgumentException(Localise.format("%s is not a valid time", value));
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public int getSecond() {
		return second;
	}

	public void setSecond(int second) {
		this.second = second;
	}

	private int getSecondOfDay() {
		// Seconds since midnight, e.g. 09:05:30 gives (9 * 60 + 5) * 60 + 30 = 32730.
		return (hour * 60 + minute) * 60 + second;
	}

	/**
	 * @return the time as "hh:mm:ss", e.g. "09:05:00"
	 */
	@Override
	public String toString() {
		return String.format("%02d:%02d:%02d", hour, minute, second);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Time))
			return false;
		Time that = (Time) obj;
		return hour == that.hour && minute == that.minute && second == that.second;
	}

	@Override
	public int hashCode() {
		// Equal times give equal seconds since midnight, so the hash agrees with equals. In-range
		// times never share a hash.
		return getSecondOfDay();
	}

	@Override
	public int compareTo(Time that) {
		// Compares by seconds since midnight, so 23:59:59 sorts last and midnight first.
		return Integer.compare(getSecondOfDay(), that.getSecondOfDay());
	}

	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	@Override
	public int getMessageType() {
		return MESSAGE_TYPE;
	}

	@Override
	public ProtoTime.Time.Builder toProto() {
		return ProtoTime.Time.newBuilder().setHour(hour).setMinute(minute).setSecond(second);
	}

	@Override
	public Time fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoTime.Time proto = ProtoTime.Time.parseFrom(data);
		// Overwrites all three fields from the parsed message and returns this object for
		// chaining.
		hour = proto.getHour();
		minute = proto.getMinute();
		second = proto.getSecond();
		return this;
	}
}
