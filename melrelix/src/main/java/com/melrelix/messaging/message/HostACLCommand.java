/*
 * Carries one change to host ACLs: an action, the user/role and optionally one HostACL entry. With
 * an entry, the command concerns that entry; with only the user/role, it concerns every entry of
 * that user/role. Each field is written only when set and read back as null when absent, so the
 * receiver tells the two forms apart by whether getACL returns null.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.security.HostACL;
import com.melrelix.messaging.proto.ProtoHostACL;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Sets or deletes a host ACL entry, or deletes every entry of a user/role. The reply is a plain
 * Result.
 */
public class HostACLCommand extends AbstractCommandMessage<HostACLCommand> {

	private static final String MESSAGE_TAG = "command";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.HostACLCommand".hashCode();

	/**
	 * The Java and protobuf actions are paired through actionMap; fromProto and toProto each look
	 * up one direction.
	 */
	public enum Action {
		SET,
		DELETE;

		private static final EnumMap<Action, ProtoHostACL.Command.Action> actionMap = new EnumMap<>(Action.class, ProtoHostACL.Command.Action.class);

		public static Action fromProto(ProtoHostACL.Command.Action action) {
			return actionMap.getA(action);
		}

		public ProtoHostACL.Command.Action toProto() {
			return actionMap.getB(this);
		}
	}

	private String userRole;
	private HostACL acl;
	private Action action;

	public HostACLCommand() {
	}

	public HostACLCommand(HostACL acl, Action action) {
		this.acl = acl;
		// The user/role is taken from the entry, so getUserRole answers the same way in both forms
		// of the command.
		this.userRole = acl.getUserRole();
		this.action = action;
	}

	/**
	 * A command for every entry of a user/role.
	 */
	public HostACLCommand(String userRole, Action action) {
		this.userRole = userRole;
		this.action = action;
	}

	public String getUserRole() {
		return userRole;
	}

	/**
	 * @return the entry, null when the command is for every entry of the user/role
	 */
	public HostACL getACL() {
		return acl;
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
	public ProtoHostACL.Command.Builder toProto() {
		ProtoHostACL.Command.Builder builder = ProtoHostACL.Command.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		if (action != null)
			builder.setAction(action.toProto());
		if (userRole != null)
			builder.setUserRole(userRole);
		if (acl != null)
			builder.setAcl(acl.toProto());
		return builder;
	}

	@Override
	public HostACLCommand fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoHostACL.Command proto = ProtoHostACL.Command.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		// An absent action reads back as null rather than as a default action.
		action = proto.hasAction() ? Action.fromProto(proto.getAction()) : null;
		userRole = proto.hasUserRole() ? proto.getUserRole() : null;
		// The entry is rebuilt by serializing the embedded message and parsing it into a new
		// HostACL.
		acl = proto.hasAcl() ? new HostACL().fromProto(proto.getAcl().toByteArray()) : null;
		return this;
	}
}
