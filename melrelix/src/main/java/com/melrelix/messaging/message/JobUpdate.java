/*
 * Carries only a job name as a ProtoJobCommand.Update, without client id or change group. toProto
 * writes the name, and fromProto reads it back onto this object.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJobCommand;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Tells the servers that a job changed.
 */
public class JobUpdate implements Message<JobUpdate> {

	private static final String MESSAGE_TAG = "update";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.JobUpdate".hashCode();

	private Name name;

	private JobUpdate() {
	}

	public JobUpdate(Name name) {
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
	public ProtoJobCommand.Update.Builder toProto() {
		// name must be set here; an instance made with the private constructor has none until
		// fromProto runs.
		return ProtoJobCommand.Update.newBuilder().setName(name.toProto());
	}

	@Override
	public JobUpdate fromProto(byte[] data) throws InvalidProtocolBufferException {
		name = new Name(ProtoJobCommand.Update.parseFrom(data).getName());
		return this;
	}

}
