/*
 * Carries a REFRESH or RELOAD request for the service of one Service.Type, and its
 * ProtoService.Command form. The service type is translated through ServiceQuery's package-level
 * typeMap, and the action through this class's own EnumMap. Unlike the other command messages,
 * toProto always writes changeGroup, even when it is 0. fromProto reads every field without
 * presence checks, so absent fields come back as protobuf defaults instead of null.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Service;
import com.melrelix.messaging.proto.ProtoService;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Asks the servers to refresh (drop cached data of) or reload (load and connect again) the
 * service of a type.
 */
public class ServiceCommand extends AbstractCommandMessage<ServiceCommand> {

	private static final String MESSAGE_TAG = "command";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ServiceCommand".hashCode();

	public enum Action {
		REFRESH,
		RELOAD;

		/**
		 * getA converts a protobuf action into this enum and getB does the reverse.
		 */
		private static final EnumMap<Action, ProtoService.Command.Action> actionMap =
				new EnumMap<>(Action.class, ProtoService.Command.Action.class);

		public static Action fromProto(ProtoService.Command.Action action) {
			return actionMap.getA(action);
		}

		public ProtoService.Command.Action toProto() {
			return actionMap.getB(this);
		}
	}

	private Service.Type type;
	private Action action;

	private ServiceCommand() {
	}

	/**
	 * type and action must both be set, because toProto converts them without null checks.
	 */
	public ServiceCommand(Service.Type type, Action action) {
		this.type = type;
		this.action = action;
	}

	public Service.Type getType() {
		return type;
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
	public ProtoService.Command.Builder toProto() {
		ProtoService.Command.Builder builder = ProtoService.Command.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		builder.setChangeGroup(changeGroup);
		// The type mapping is shared with ServiceQuery so that both messages encode the service
		// type the same way.
		builder.setType(ServiceQuery.typeMap.getB(type));
		builder.setAction(action.toProto());
		return builder;
	}

	@Override
	public ServiceCommand fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoService.Command proto = ProtoService.Command.parseFrom(data);
		// No hasClientId check here, so an absent client id decodes to the protobuf default and
		// not to null.
		clientId = proto.getClientId();
		changeGroup = proto.getChangeGroup();
		type = ServiceQuery.typeMap.getA(proto.getType());
		action = Action.fromProto(proto.getAction());
		return this;
	}
}
