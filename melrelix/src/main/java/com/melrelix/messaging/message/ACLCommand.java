/*
 * Carries one ACL change as an ACL plus an Action, turned into and out of a ProtoACL.Command by
 * toProto and fromProto, with the client id and change group inherited from
 * AbstractCommandMessage.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.security.ACL;
import com.melrelix.messaging.proto.ProtoACL;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Creates, updates or deletes the ACL of a user/role on a name. Deleting an ACL with an empty
 * user/role deletes every ACL on the name. The reply is a plain Result.
 */
public class ACLCommand extends AbstractCommandMessage<ACLCommand> {

	private static final String MESSAGE_TAG = "command";
	/**
	 * Hash of the fully qualified class name, equal to what the default getMessageType gives for
	 * this class but fixed as a constant.
	 */
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ACLCommand".hashCode();

	public enum Action {
		CREATE,
		UPDATE,
		DELETE;

		/**
		 * Pairs each Action with its protobuf action; both conversions below are lookups in this
		 * one map.
		 */
		private static final EnumMap<Action, ProtoACL.Command.Action> actionMap = new EnumMap<>(Action.class, ProtoACL.Command.Action.class);

		public static Action fromProto(ProtoACL.Command.Action action) {
			return actionMap.getA(action);
		}

		public ProtoACL.Command.Action toProto() {
			return actionMap.getB(this);
		}
	}

	private ACL acl;
	private Action action;

	public ACLCommand() {
	}

	public ACLCommand(ACL acl, Action action) {
		this.acl = acl;
		this.action = action;
	}

	public ACL getACL() {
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
	public ProtoACL.Command.Builder toProto() {
		ProtoACL.Command.Builder builder = ProtoACL.Command.newBuilder();
		// Only set fields go on the wire; a zero change group is left out, and fromProto then
		// reads the field's default.
		if (clientId != null)
			builder.setClientId(clientId);
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		if (action != null)
			builder.setAction(action.toProto());
		if (acl != null)
			builder.setAcl(acl.toProto());
		return builder;
	}

	@Override
	public ACLCommand fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoACL.Command proto = ProtoACL.Command.parseFrom(data);
		// Every field is overwritten, absent ones with null, so a reused instance keeps nothing
		// from earlier data.
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		action = proto.hasAction() ? Action.fromProto(proto.getAction()) : null;
		acl = proto.hasAcl() ? new ACL().fromProto(proto.getAcl().toByteArray()) : null;
		return this;
	}
}
