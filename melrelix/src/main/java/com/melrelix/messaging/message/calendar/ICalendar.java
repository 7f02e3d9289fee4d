package com.melrelix.messaging.message.calendar;

import com.melrelix.core.BlissUtils;
import com.melrelix.core.NetUtils;
import com.melrelix.core.StringUtils;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoICalendar;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;

/**
 * The record of an iCalendar as listed to clients: its name, description, URI, times and the
 * number of calendars that use it, without the calendar data.
 */
public class ICalendar implements Comparable<ICalendar>, Message<ICalendar> {

	private static final String MESSAGE_TAG = "ics";
	/**
	 * The type number is the hash of this fixed string, not of the class, so renaming or moving
	 * the class keeps it, while editing the string changes the type this message reports.
	 */
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.calendar.ICalendar".hashCode();

	/**
	 * Names every iCalendar at once, e.g. as the target of a refresh.
	 */
	public static final URI ALL_CALENDARS = URI.create("melrelix:" + BlissUtils.CALENDAR_DIR.getPath());

	private String name = "";
	private String description = "";
	private URI uri;
	private int listenerCount = 0;
	private long lastModified = 0;
	private long lastRefreshed = 0;

	public ICalendar() {
	}

	/**
	 * The listener count is not taken from the data; it stays 0 until setListenerCount is called.
	 */
	public ICalendar(ICalendarData data) {
		this.name = data.getName();
		this.description = data.getDescription();
		this.uri = data.getURI();
		this.lastModified = data.getLastModified();
		this.lastRefreshed = data.getLastRefreshed();
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @param summary true for the first line of the description only
	 * @return the description
	 */
	public String getDescription(boolean summary) {
		// The limit of 2 stops the split after the first line break, either \n or \r\n:
		// "Daily\r\nMore\nText" gives "Daily". An empty description gives "".
		return summary ? description.split("\\r?\\n", 2)[0] : description;
	}

	public URI getURI() {
		return uri;
	}

	/**
	 * @return the number of calendars that use this iCalendar
	 */
	public int getListenerCount() {
		return listenerCount;
	}

	public ICalendar setListenerCount(int listenerCount) {
		this.listenerCount = listenerCount;
		return this;
	}

	public long getLastModified() {
		return lastModified;
	}

	public long getLastRefreshed() {
		return lastRefreshed;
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
	public ProtoICalendar.ICalendar.Builder toProto() {
		ProtoICalendar.ICalendar.Builder builder = ProtoICalendar.ICalendar.newBuilder();
		builder.setName(name);
		// Protobuf setters refuse null, so a null description is left unset; name and URI have no
		// such guard and throw here when null.
		if (!StringUtils.isNullOrEmpty(description))
			builder.setDescription(description);
		builder.setUri(uri.toString());
		builder.setListenerCount(listenerCount);
		builder.setLastModified(lastModified);
		builder.setLastRefreshed(lastRefreshed);
		return builder;
	}

	@Override
	public ICalendar fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoICalendar.ICalendar proto = ProtoICalendar.ICalendar.parseFrom(data);
		name = proto.getName();
		description = proto.getDescription();
		uri = NetUtils.parseURI(proto.getUri());
		listenerCount = proto.getListenerCount();
		lastModified = proto.getLastModified();
		lastRefreshed = proto.getLastRefreshed();
		return this;
	}

	/**
	 * Equality, ordering and hashing use only the URI, as for ICalendarData.
	 */
	@Override
	public int hashCode() {
		// Equality, ordering and hashing need a URI, so an instance from the no-argument
		// constructor must be filled by fromProto before it is compared or hashed.
		return uri.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ICalendar))
			return false;
		// Two records with the same URI are equal even when their names or times differ.
		return compareTo((ICalendar) obj) == 0;
	}

	@Override
	public int compareTo(ICalendar that) {
		return uri.compareTo(that.uri);
	}

	@Override
	public String toString() {
		return name;
	}
}
