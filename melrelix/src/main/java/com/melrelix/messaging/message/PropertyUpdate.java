/*
 * Carries, as a protobuf message, a group name and the PropertyCommand.Action applied to it, but
 * not the properties themselves. Both fields are optional: toProto omits a null and fromProto
 * turns an absent field back into null.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoProperty;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Tells that the properties of a group changed, and how.
 */
public class PropertyUpdate implements Message<PropertyUpdate> {

	private static final String MESSAGE_TAG = "update";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.PropertyUpdate".hashCode();

	private Name group;
	/**
	 * Reuses PropertyCommand's Action, so the update and the command share one set of actions and
	 * one conversion map.
	 */
	private PropertyCommand.Action action;

	public PropertyUpdate() {
	}

	public PropertyUpdate(Name group, PropertyCommand.Action action) {
		this.group = group;
		this.action = action;
	}

	public Name getGroup() {
		return group;
	}

	public PropertyCommand.Action getAction() {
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
	public ProtoProperty.Update.Builder toProto() {
		ProtoProperty.Update.Builder builder = ProtoProperty.Update.newBuilder();
		if (group != null)
			builder.setGroup(group.toProto());
		if (action != null)
			builder.setAction(action.toProto());
		return builder;
	}

	@Override
	public PropertyUpdate fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoProperty.Update proto = ProtoProperty.Update.parseFrom(data);
		group = proto.hasGroup() ? new Name(proto.getGroup()) : null;
		// Conversion goes through PropertyCommand.Action, the same path the command itself uses.
		action = proto.hasAction() ? PropertyCommand.Action.fromProto(proto.getAction()) : null;
		return this;
	}
}
