/*
 * Carries the name of a changed calendar as a plain message. It has no client id or change group,
 * so unlike the command messages it names no queue for a reply.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoCalendar;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Tells the servers that a calendar changed.
 */
public class CalendarUpdate implements Message<CalendarUpdate> {

	private static final String MESSAGE_TAG = "update";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.CalendarUpdate".hashCode();

	private Name name;

	/**
	 * A message made here has a null name, which toProto dereferences, so the instance only serves
	 * as a target for fromProto.
	 */
	private CalendarUpdate() {
	}

	public CalendarUpdate(Name name) {
		this.name = name;
	}

	public Name getName() {
		return name;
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
	public ProtoCalendar.Update.Builder toProto() {
		return ProtoCalendar.Update.newBuilder().setName(name.toProto());
	}

	@Override
	public CalendarUpdate fromProto(byte[] data) throws InvalidProtocolBufferException {
		name = new Name(ProtoCalendar.Update.parseFrom(data).getName());
		return this;
	}

}
