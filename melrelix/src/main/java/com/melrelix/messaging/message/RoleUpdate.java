/*
 * Reports that a named role was created, updated or deleted, using RoleCommand's Action constants.
 * It converts to and from ProtoRole.Update. Both fields are optional: toProto skips a null one,
 * and fromProto gives back null when a field is absent.
 */
package com.melrelix.messaging.message;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoRole;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Tells that a role changed, and how.
 */
public class RoleUpdate implements Message<RoleUpdate> {

	private static final String MESSAGE_TAG = "update";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.RoleUpdate".hashCode();

	private String name;
	/**
	 * Uses RoleCommand.Action, so its protobuf mapping goes through that enum's EnumMap.
	 */
	private RoleCommand.Action action;

	public RoleUpdate() {
	}

	public RoleUpdate(String name, RoleCommand.Action action) {
		this.name = name;
		this.action = action;
	}

	public String getName() {
		return name;
	}

	public RoleCommand.Action getAction() {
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
	public ProtoRole.Update.Builder toProto() {
		ProtoRole.Update.Builder builder = ProtoRole.Update.newBuilder();
		if (name != null)
			builder.setName(name);
		if (action != null)
			builder.setAction(action.toProto());
		return builder;
	}

	@Override
	public RoleUpdate fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoRole.Update proto = ProtoRole.Update.parseFrom(data);
		name = proto.hasName() ? proto.getName() : null;
		// Without the hasAction check, an absent action would decode to a default constant instead
		// of null.
		action = proto.hasAction() ? RoleCommand.Action.fromProto(proto.getAction()) : null;
		return this;
	}
}
