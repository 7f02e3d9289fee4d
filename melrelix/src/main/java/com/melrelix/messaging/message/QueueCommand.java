/*
 * Carries a request to delete or flush one named cluster queue, and converts it to and from its
 * ProtoQueue.Command form. The nested Action enum turns its constants into the protobuf enum and
 * back through one static EnumMap, which toProto and fromProto use in opposite directions. The
 * clientId and changeGroup fields come from AbstractCommandMessage. fromProto overwrites them,
 * together with the name and action, on the receiving instance and returns that instance.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.messaging.proto.ProtoQueue;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Deletes a cluster queue or removes all its messages. The reply is a plain Result.
 */
public class QueueCommand extends AbstractCommandMessage<QueueCommand> {

	private static final String MESSAGE_TAG = "command";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.QueueCommand".hashCode();

	public enum Action {
		DELETE, FLUSH;

		/**
		 * Built once per class load and shared by both directions: getA turns a protobuf action
		 * into an Action, and getB turns an Action into a protobuf action.
		 */
		private static final EnumMap<Action, ProtoQueue.Command.Action> actionMap = new EnumMap<>(Action.class,
				ProtoQueue.Command.Action.class);

		public static Action fromProto(ProtoQueue.Command.Action action) {
			return actionMap.getA(action);
		}

		public ProtoQueue.Command.Action toProto() {
			return actionMap.getB(this);
		}
	}

	private String name;
	private Action action;

	private QueueCommand() {
	}

	public QueueCommand(String name, Action action) {
		this.name = name;
		this.action = action;
	}

	public String getName() {
		return name;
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
	public ProtoQueue.Command.Builder toProto() {
		ProtoQueue.Command.Builder builder = ProtoQueue.Command.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		if (name != null)
			builder.setName(name);
		// Unlike the optional fields above, action is dereferenced without a check, so it must be
		// set before toProto is called.
		builder.setAction(action.toProto());
		return builder;
	}

	@Override
	public QueueCommand fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoQueue.Command proto = ProtoQueue.Command.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		// getChangeGroup gives 0 when the field is absent, which matches toProto leaving out a
		// zero change group.
		changeGroup = proto.getChangeGroup();
		name = proto.hasName() ? proto.getName() : null;
		action = Action.fromProto(proto.getAction());
		return this;
	}
}
