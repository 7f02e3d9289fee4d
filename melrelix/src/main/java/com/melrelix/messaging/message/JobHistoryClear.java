/*
 * Carries the name of a job as a ProtoJobCommand.HistoryClear. toProto writes the client id (when
 * set), the change group and the name. fromProto parses the same fields back onto this object and
 * returns it.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.messaging.proto.ProtoJobCommand;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Clears the status history of a job.
 */
public class JobHistoryClear extends AbstractCommandMessage<JobHistoryClear> {

	private static final String MESSAGE_TAG = "command";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.JobHistoryClear".hashCode();

	private Name name;

	private JobHistoryClear() {
	}

	public JobHistoryClear(Name name) {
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
	public ProtoJobCommand.HistoryClear.Builder toProto() {
		ProtoJobCommand.HistoryClear.Builder builder = ProtoJobCommand.HistoryClear.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		builder.setChangeGroup(changeGroup);
		builder.setName(name.toProto());
		return builder;
	}

	@Override
	public JobHistoryClear fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoJobCommand.HistoryClear proto = ProtoJobCommand.HistoryClear.parseFrom(data);
		// An absent client id maps to null, the same convention toProto relies on when it skips a
		// null id.
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		name = new Name(proto.getName());
		return this;
	}

}
