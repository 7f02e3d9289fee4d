/*
 * An announcement is a text plus a Level, packed as a ProtoAnnouncement.Announcement; Level
 * converts to and from the protobuf level through one shared map.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoAnnouncement;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * A message to every user, published on the announcement topic.
 */
public class Announcement implements Message<Announcement> {

	private static final String MESSAGE_TAG = "announcement";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.Announcement".hashCode();

	public enum Level {
		INFO, WARN, ERROR;

		private static final EnumMap<Level, ProtoAnnouncement.Level> levelMap = new EnumMap<>(Level.class,
				ProtoAnnouncement.Level.class);

		public static Level fromProto(ProtoAnnouncement.Level level) {
			return levelMap.getA(level);
		}

		public ProtoAnnouncement.Level toProto() {
			return levelMap.getB(this);
		}
	}

	private String message;
	/**
	 * INFO until set, either by the constructor or by fromProto.
	 */
	private Level level = Level.INFO;

	/**
	 * Private, so an empty announcement can be made only inside this class.
	 */
	private Announcement() {
	}

	public Announcement(String message, Level level) {
		this.message = message;
		this.level = level;
	}

	public String getMessage() {
		return message;
	}

	public Level getLevel() {
		return level;
	}

	@Override
	public String toString() {
		// For example, a WARN announcement with the text "disk full" prints as "WARN disk full"; a
		// null text prints as "null".
		return level + " " + message;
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
	public ProtoAnnouncement.Announcement.Builder toProto() {
		ProtoAnnouncement.Announcement.Builder builder = ProtoAnnouncement.Announcement.newBuilder();
		if (message != null)
			builder.setMessage(message);
		// The level is always written; the text only when it is not null.
		builder.setLevel(level.toProto());
		return builder;
	}

	@Override
	public Announcement fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoAnnouncement.Announcement proto = ProtoAnnouncement.Announcement.parseFrom(data);
		message = proto.hasMessage() ? proto.getMessage() : null;
		// The level is read even when absent, taking the protobuf default value for the field.
		level = Level.fromProto(proto.getLevel());
		return this;
	}
}
