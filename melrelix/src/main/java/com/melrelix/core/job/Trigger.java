package com.melrelix.core.job;

import com.melrelix.core.Name;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * What caused a job action: the name of the job whose status change started it. It travels
 * inside a {@link Status}.
 */
public class Trigger implements Message<Trigger> {

	private static final String MESSAGE_TAG = "trigger";
	/**
	 * The type id is the hash code of this fixed class-name string, so changing the string changes
	 * the id that senders and receivers must share.
	 */
	private static final int MESSAGE_TYPE = "com.melrelix.core.job.Trigger".hashCode();

	private Name name;

	public Trigger() {
	}

	public Trigger(Name name) {
		this.name = name;
	}

	public Name getName() {
		return name;
	}

	/**
	 * @return the text shown for the trigger, the path of the triggering job
	 */
	public String getText() {
		// Gives empty text rather than null when there is no name, so toString never returns null.
		return (name != null) ? name.toString() : "";
	}

	@Override
	public String toString() {
		return getText();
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
	public ProtoJob.Trigger.Builder toProto() {
		ProtoJob.Trigger.Builder builder = ProtoJob.Trigger.newBuilder();
		if (name != null)
			builder.setName(name.toProto());
		return builder;
	}

	@Override
	public Trigger fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoJob.Trigger proto = ProtoJob.Trigger.parseFrom(data);
		// fromProto fills this object in place, so a message without a name clears any name held
		// before.
		name = proto.hasName() ? new Name(proto.getName()) : null;
		return this;
	}
}
