/*
 * Carries a request to create, update or delete a role, and its protobuf form ProtoRole.Command. A
 * command is built either from a full Role, which also gives the name, or from a name alone, which
 * leaves the role null. The Action enum maps to the protobuf enum through a static EnumMap.
 * toProto writes only the fields that are set, and fromProto sets any absent optional field back
 * to null, except changeGroup, which stays a number.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Role;
import com.melrelix.messaging.proto.ProtoRole;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Creates, updates or deletes a role. The reply is a plain Result.
 */
public class RoleCommand extends AbstractCommandMessage<RoleCommand> {

	private static final String MESSAGE_TAG = "command";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.RoleCommand".hashCode();

	public enum Action {
		CREATE,
		UPDATE,
		DELETE;

		/**
		 * getA converts a protobuf action into this enum and getB does the reverse. The map is
		 * shared by toProto and fromProto.
		 */
		private static final EnumMap<Action, ProtoRole.Command.Action> actionMap = new EnumMap<>(Action.class, ProtoRole.Command.Action.class);

		public static Action fromProto(ProtoRole.Command.Action action) {
			return actionMap.getA(action);
		}

		public ProtoRole.Command.Action toProto() {
			return actionMap.getB(this);
		}
	}

	private String name;
	private Role role;
	private Action action;

	public RoleCommand() {
	}

	/**
	 * role must not be null, because its name is read here to fill the name field.
	 */
	public RoleCommand(Role role, Action action) {
		this.role = role;
		this.name = role.getName();
		this.action = action;
	}

	/**
	 * Leaves role null, so the receiver has only the name to go on.
	 */
	public RoleCommand(String name, Action action) {
		this.name = name;
		this.action = action;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the role, null when the command names the role only
	 */
	public Role getRole() {
		return role;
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
	public ProtoRole.Command.Builder toProto() {
		ProtoRole.Command.Builder builder = ProtoRole.Command.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		// Every field is optional here, so a command made with the no-argument constructor
		// serialises with only the inherited fields that are set.
		if (action != null)
			builder.setAction(action.toProto());
		if (name != null)
			builder.setName(name);
		if (role != null)
			builder.setRole(role.toProto());
		return builder;
	}

	@Override
	public RoleCommand fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoRole.Command proto = ProtoRole.Command.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		// A message with no action decodes to a null action rather than a default constant.
		action = proto.hasAction() ? Action.fromProto(proto.getAction()) : null;
		name = proto.hasName() ? proto.getName() : null;
		// The role is re-serialised and parsed by Role's own fromProto, so it stays null when the
		// message carries none.
		role = proto.hasRole() ? new Role().fromProto(proto.getRole().toByteArray()) : null;
		return this;
	}
}
