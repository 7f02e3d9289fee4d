/*
 * Carries a notice of a user change, holding the user's name and the action taken, as a protocol
 * buffer. Unlike the command messages it implements Message directly, so it carries no client id
 * or change group. Null fields are skipped on write and come back as null on read.
 */
package com.melrelix.messaging.message;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoUser;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Tells that a user changed, and how.
 */
public class UserUpdate implements Message<UserUpdate> {

	private static final String MESSAGE_TAG = "update";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.UserUpdate".hashCode();

	private String name;
	/**
	 * Reuses UserCommand.Action, so updates and commands map actions to the wire through the same
	 * table.
	 */
	private UserCommand.Action action;

	public UserUpdate() {
	}

	public UserUpdate(String name, UserCommand.Action action) {
		this.name = name;
		this.action = action;
	}

	public String getName() {
		return name;
	}

	public UserCommand.Action getAction() {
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
	public ProtoUser.Update.Builder toProto() {
		ProtoUser.Update.Builder builder = ProtoUser.Update.newBuilder();
		if (name != null)
			builder.setName(name);
		if (action != null)
			builder.setAction(action.toProto());
		return builder;
	}

	@Override
	public UserUpdate fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoUser.Update proto = ProtoUser.Update.parseFrom(data);
		name = proto.hasName() ? proto.getName() : null;
		// The shared conversion is the proto-to-local lookup in UserCommand.Action, which takes
		// the Update message's action value.
		action = proto.hasAction() ? UserCommand.Action.fromProto(proto.getAction()) : null;
		return this;
	}
}
