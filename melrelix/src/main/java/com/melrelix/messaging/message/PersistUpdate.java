package com.melrelix.messaging.message;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoPersist;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Tells the persist members, on the persist update topic, that an object was created, updated or
 * removed. Updates with the same change group are committed together.
 */
public class PersistUpdate implements Message<PersistUpdate> {

	private static final String MESSAGE_TAG = "update";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.PersistUpdate".hashCode();

	/**
	 * Kept in this class because it does not extend AbstractCommandMessage, so there is also no
	 * client id here.
	 */
	private int changeGroup;
	private Change.Entry entry;

	private PersistUpdate() {
	}

	/**
	 * @param changeGroup change group of the command that made the change, 0 when it stands alone
	 * @param entry       the object changed
	 */
	public PersistUpdate(int changeGroup, Change.Entry entry) {
		this.changeGroup = changeGroup;
		this.entry = entry;
	}

	public int getChangeGroup() {
		return changeGroup;
	}

	public Change.Entry getEntry() {
		return entry;
	}

	@Override
	public String toString() {
		// For example, group 12 prints as "12 " followed by the entry's own string.
		return changeGroup + " " + entry;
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
	public ProtoPersist.Update.Builder toProto() {
		ProtoPersist.Update.Builder builder = ProtoPersist.Update.newBuilder();
		// A group of 0, meaning the update stands alone, is left unset.
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		if (entry != null)
			builder.setEntry(entry.toProto());
		return builder;
	}

	@Override
	public PersistUpdate fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoPersist.Update proto = ProtoPersist.Update.parseFrom(data);
		changeGroup = proto.getChangeGroup();
		// A message without an entry decodes to a null entry.
		entry = proto.hasEntry() ? new Change.Entry().fromProto(proto.getEntry().toByteArray()) : null;
		return this;
	}
}
