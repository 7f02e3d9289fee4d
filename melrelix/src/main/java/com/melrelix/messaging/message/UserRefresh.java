/*
 * Carries a request with no payload beyond the client id and change group inherited from the
 * command base. Its nested Response pairs a Result with an optional user. Unset fields become null
 * on read.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Result;
import com.melrelix.core.user.User;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoUser;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Asks for the current state of the connection's own user.
 */
public class UserRefresh extends AbstractCommandMessage<UserRefresh> {

	/**
	 * Tagged "query", like UserQuery; only the type number separates the two.
	 */
	private static final String MESSAGE_TAG = "query";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.UserRefresh".hashCode();

	public UserRefresh() {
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
	public ProtoUser.Refresh.Builder toProto() {
		ProtoUser.Refresh.Builder builder = ProtoUser.Refresh.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		// Only the inherited fields are encoded, so an empty Refresh is valid on the wire.
		return builder;
	}

	@Override
	public UserRefresh fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoUser.Refresh proto = ProtoUser.Refresh.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage {

		private static final String MESSAGE_TAG = "response";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.UserRefresh.Response".hashCode();

		private Result result = new Result();
		/**
		 * Stays null when the response is built with no user or decoded with none present, and
		 * toProto then leaves it out.
		 */
		private User user;

		public Response() {
		}

		/**
		 * The result keeps its default empty Result until setResult is called.
		 */
		public Response(User user) {
			this.user = user;
		}

		@Override
		public Result getResult() {
			return result;
		}

		public Response setResult(Result result) {
			this.result = result;
			return this;
		}

		public User getUser() {
			return user;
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
		public ProtoUser.RefreshResponse.Builder toProto() {
			ProtoUser.RefreshResponse.Builder builder = ProtoUser.RefreshResponse.newBuilder();
			builder.setResult(result.toProto());
			if (user != null)
				builder.setUser(user.toProto());
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoUser.RefreshResponse proto = ProtoUser.RefreshResponse.parseFrom(data);
			result = new Result().fromProto(proto.getResult().toByteArray());
			// The nested user is serialised to bytes again because User decodes only from bytes.
			user = proto.hasUser() ? new User().fromProto(proto.getUser().toByteArray()) : null;
			return this;
		}

	}

}
