/*
 * Converts a LocalDateTime to and from a message of six numeric fields, from year down to second.
 * toProto writes those fields and drops anything below the second. Both fromProto forms go through
 * one static helper, which the constructor that takes a proto also uses directly for values nested
 * inside other messages.
 */
package com.melrelix.messaging.message;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoTime;
import com.google.protobuf.InvalidProtocolBufferException;

import java.time.LocalDateTime;

/**
 * A zone-free local date and time to the second, as carried inside other messages.
 */
public class DateTime implements Message<DateTime> {

	private static final String MESSAGE_TAG = "datetime";

	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.DateTime".hashCode();

	private LocalDateTime dateTime;

	private DateTime() {
	}

	public DateTime(LocalDateTime dateTime) {
		this.dateTime = dateTime;
	}

	public DateTime(ProtoTime.DateTime proto) {
		dateTime = fromProto(proto);
	}

	public LocalDateTime getDateTime() {
		return dateTime;
	}

	// -------------------------------------------------------------------------
	// Messaging - toProto & fromProto

	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	@Override
	public int getMessageType() {
		return MESSAGE_TYPE;
	}

	@Override
	public ProtoTime.DateTime.Builder toProto() {
		// Only whole seconds are written: 10:15:30.750 is sent with second 30 and decodes as
		// 10:15:30.
		return ProtoTime.DateTime.newBuilder()
				.setYear(dateTime.getYear())
				.setMonth(dateTime.getMonthValue())
				.setDay(dateTime.getDayOfMonth())
				.setHour(dateTime.getHour())
				.setMinute(dateTime.getMinute())
				.setSecond(dateTime.getSecond());
	}

	@Override
	public DateTime fromProto(byte[] data) throws InvalidProtocolBufferException {
		dateTime = fromProto(ProtoTime.DateTime.parseFrom(data));
		return this;
	}

	private static LocalDateTime fromProto(ProtoTime.DateTime proto) {
		// LocalDateTime.of checks each field, so a month of 13, or day 31 in a 30-day month,
		// throws DateTimeException instead of rolling over.
		return LocalDateTime.of(proto.getYear(), proto.getMonth(), proto.getDay(),
				proto.getHour(), proto.getMinute(), proto.getSecond());
	}
}
