/*
 * Carries only an iCalendar URI as a ProtoICalendar.Update, with no client id or change group.
 * toProto writes the URI text, and fromProto parses it back through NetUtils.parseURI onto this
 * object.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.NetUtils;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoICalendar;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;

/**
 * Tells the servers that an iCalendar changed.
 */
public class ICalendarUpdate implements Message<ICalendarUpdate> {

	private static final String MESSAGE_TAG = "update";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ICalendarUpdate".hashCode();

	private URI uri;

	private ICalendarUpdate() {
	}

	public ICalendarUpdate(URI uri) {
		this.uri = uri;
	}

	public URI getURI() {
		return uri;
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
	public ProtoICalendar.Update.Builder toProto() {
		// uri must be set here; an instance made with the private constructor has none until
		// fromProto runs.
		return ProtoICalendar.Update.newBuilder().setUri(uri.toString());
	}

	@Override
	public ICalendarUpdate fromProto(byte[] data) throws InvalidProtocolBufferException {
		uri = NetUtils.parseURI(ProtoICalendar.Update.parseFrom(data).getUri());
		return this;
	}

}
