/*
 * Carries a request to add or delete one protected name as a protobuf message. It holds a
 * Protected.Type that says what kind of name it is, the name itself as a string, and an Action.
 * toProto writes each field only when it is set and leaves a change group of 0 unset. fromProto
 * overwrites this instance and turns absent fields back into null.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.security.Protected;
import com.melrelix.messaging.proto.ProtoProtected;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Adds or deletes a protected host or user name. The reply is a plain Result.
 */
public class ProtectedCommand extends AbstractCommandMessage<ProtectedCommand> {

	private static final String MESSAGE_TAG = "command";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ProtectedCommand".hashCode();

	public enum Action {
		ADD,
		DELETE;

		/**
		 * This one map is shared by ADD and DELETE and handles conversion both ways.
		 */
		private static final EnumMap<Action, ProtoProtected.Command.Action> actionMap = new EnumMap<>(Action.class, ProtoProtected.Command.Action.class);

		public static Action fromProto(ProtoProtected.Command.Action action) {
			return actionMap.getA(action);
		}

		public ProtoProtected.Command.Action toProto() {
			return actionMap.getB(this);
		}
	}

	/**
	 * The kind of name converts through Protected.Type's own toProto and fromProto, not through a
	 * map in this class.
	 */
	private Protected.Type type;
	/**
	 * The host or user name itself, sent as a plain string.
	 */
	private String value;
	private Action action;

	public ProtectedCommand() {
	}

	public ProtectedCommand(Protected.Type type, String value, Action action) {
		this.type = type;
		this.value = value;
		this.action = action;
	}

	public Protected.Type getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public Action getAction() {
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
	public ProtoProtected.Command.Builder toProto() {
		ProtoProtected.Command.Builder builder = ProtoProtected.Command.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		if (action != null)
			builder.setAction(action.toProto());
		if (type != null)
			builder.setType(type.toProto());
		if (value != null)
			builder.setValue(value);
		return builder;
	}

	@Override
	public ProtectedCommand fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoProtected.Command proto = ProtoProtected.Command.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		// An unset change group reads as 0, which is the value toProto leaves out.
		changeGroup = proto.getChangeGroup();
		action = proto.hasAction() ? Action.fromProto(proto.getAction()) : null;
		type = proto.hasType() ? Protected.Type.fromProto(proto.getType()) : null;
		value = proto.hasValue() ? proto.getValue() : null;
		return this;
	}
}
