/*
 * Reports a change to a name's ACLs with the name and the ACLCommand action behind it, packed as a
 * ProtoACL.Update; it carries no ACLs itself.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoACL;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Tells that the ACLs of a name changed, and how.
 */
public class ACLUpdate implements Message<ACLUpdate> {

	private static final String MESSAGE_TAG = "update";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ACLUpdate".hashCode();

	private Name name;
	private ACLCommand.Action action;

	public ACLUpdate() {
	}

	public ACLUpdate(Name name, ACLCommand.Action action) {
		this.name = name;
		this.action = action;
	}

	public Name getName() {
		return name;
	}

	/**
	 * Uses ACLCommand.Action, so the update names the same action value the command had.
	 */
	public ACLCommand.Action getAction() {
		return action;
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
	public ProtoACL.Update.Builder toProto() {
		ProtoACL.Update.Builder builder = ProtoACL.Update.newBuilder();
		// Name and action are both optional on the wire; fromProto turns a missing one back into
		// null rather than keeping an earlier value.
		if (name != null)
			builder.setName(name.toProto());
		if (action != null)
			builder.setAction(action.toProto());
		return builder;
	}

	@Override
	public ACLUpdate fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoACL.Update proto = ProtoACL.Update.parseFrom(data);
		name = proto.hasName() ? new Name(proto.getName()) : null;
		action = proto.hasAction() ? ACLCommand.Action.fromProto(proto.getAction()) : null;
		return this;
	}
}
