/*
 * Carries a request to create, update or delete one user as a protocol buffer, and its nested
 * Response carries the outcome back to the sender. On the way out, toProto copies each set field
 * into a builder and skips nulls, so an absent value stays unset on the wire. On the way in,
 * fromProto parses bytes and restores each unset field as null. The Action enum converts in both
 * directions through one shared map, which UserUpdate also uses. A Response built from a command
 * copies its action and name, so the reply names what was asked for.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Result;
import com.melrelix.core.user.User;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoUser;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Creates, updates or deletes a user. The reply is a {@link Response} naming the user and the
 * action done.
 */
public class UserCommand extends AbstractCommandMessage<UserCommand> {

	private static final String MESSAGE_TAG = "command";
	/**
	 * The type number is the String hash of a fixed literal, and String.hashCode is specified by
	 * the language, so every JVM gets the same value. Renaming the class leaves the number
	 * unchanged unless the literal is edited too.
	 */
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.UserCommand".hashCode();

	public enum Action {
		CREATE,
		UPDATE,
		DELETE;

		/**
		 * One map pairs each local Action with its wire counterpart: fromProto looks up with getA
		 * and toProto with getB.
		 */
		private static final EnumMap<Action, ProtoUser.Command.Action> actionMap = new EnumMap<>(Action.class, ProtoUser.Command.Action.class);

		public static Action fromProto(ProtoUser.Command.Action action) {
			return actionMap.getA(action);
		}

		public ProtoUser.Command.Action toProto() {
			return actionMap.getB(this);
		}
	}

	private String name;
	private User user;
	private Action action;

	public UserCommand() {
	}

	/**
	 * The name is copied from the user, so a null user throws NullPointerException here.
	 */
	public UserCommand(User user, Action action) {
		this.user = user;
		this.name = user.getName();
		this.action = action;
	}

	/**
	 * The user stays null, so toProto sends only the name and the action.
	 */
	public UserCommand(String name, Action action) {
		this.name = name;
		this.action = action;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the user, null when the command names the user only
	 */
	public User getUser() {
		return user;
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
	public ProtoUser.Command.Builder toProto() {
		ProtoUser.Command.Builder builder = ProtoUser.Command.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		// A change group of 0 is not written, and fromProto reads an unset field back as the
		// protobuf default 0, so the round trip keeps it.
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		if (action != null)
			builder.setAction(action.toProto());
		if (name != null)
			builder.setName(name);
		if (user != null)
			builder.setUser(user.toProto());
		return builder;
	}

	@Override
	public UserCommand fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoUser.Command proto = ProtoUser.Command.parseFrom(data);
		// hasClientId tells an unset id from an empty string, and an unset id becomes null rather
		// than "".
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		action = proto.hasAction() ? Action.fromProto(proto.getAction()) : null;
		name = proto.hasName() ? proto.getName() : null;
		// User decodes only from bytes, so the nested message is serialised again and handed to a
		// fresh User.
		user = proto.hasUser() ? new User().fromProto(proto.getUser().toByteArray()) : null;
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage {

		private static final String MESSAGE_TAG = "response";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.UserCommand.Response".hashCode();

		/**
		 * Starts as an empty Result because toProto always calls result.toProto(); setting null
		 * here would make that call throw.
		 */
		private Result result = new Result();
		private Action action;
		private String name;

		public Response() {
		}

		/**
		 * The response echoes the command's action and user name.
		 */
		public Response(UserCommand command) {
			action = command.action;
			name = command.name;
		}

		@Override
		public Result getResult() {
			return result;
		}

		public Response setResult(Result result) {
			this.result = result;
			return this;
		}

		public Action getAction() {
			return action;
		}

		public String getName() {
			return name;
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
		public ProtoUser.CommandResponse.Builder toProto() {
			ProtoUser.CommandResponse.Builder builder = ProtoUser.CommandResponse.newBuilder();
			builder.setResult(result.toProto());
			if (action != null)
				builder.setAction(action.toProto());
			if (name != null)
				builder.setName(name);
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoUser.CommandResponse proto = ProtoUser.CommandResponse.parseFrom(data);
			result = new Result().fromProto(proto.getResult().toByteArray());
			action = proto.hasAction() ? Action.fromProto(proto.getAction()) : null;
			name = proto.hasName() ? proto.getName() : null;
			return this;
		}

	}

}
