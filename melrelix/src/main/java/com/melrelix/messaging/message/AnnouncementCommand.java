/*
 * Carries a text and an Announcement.Level with the client id and change group, packed as a
 * ProtoAnnouncement.Command; the level uses the same enum and map as Announcement.
 */
package com.melrelix.messaging.message;

import com.melrelix.messaging.proto.ProtoAnnouncement;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Asks the servers to publish an announcement to every user. The reply is a plain Result.
 */
public class AnnouncementCommand extends AbstractCommandMessage<AnnouncementCommand> {

	private static final String MESSAGE_TAG = "command";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.AnnouncementCommand".hashCode();

	private String message;
	/**
	 * INFO until set; toProto always converts it, so a null level there throws
	 * NullPointerException.
	 */
	private Announcement.Level level = Announcement.Level.INFO;

	/**
	 * Private: an empty command can be made only inside this class.
	 */
	private AnnouncementCommand() {
	}

	public AnnouncementCommand(String message, Announcement.Level level) {
		this.message = message;
		this.level = level;
	}

	public String getMessage() {
		return message;
	}

	public Announcement.Level getLevel() {
		return level;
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
	public ProtoAnnouncement.Command.Builder toProto() {
		ProtoAnnouncement.Command.Builder builder = ProtoAnnouncement.Command.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		// A zero change group is not written; fromProto then reads the field's default.
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		if (message != null)
			builder.setMessage(message);
		builder.setLevel(level.toProto());
		return builder;
	}

	@Override
	public AnnouncementCommand fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoAnnouncement.Command proto = ProtoAnnouncement.Command.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		// A missing text comes back as null, while the level is read whether or not it was sent.
		message = proto.hasMessage() ? proto.getMessage() : null;
		level = Announcement.Level.fromProto(proto.getLevel());
		return this;
	}
}
