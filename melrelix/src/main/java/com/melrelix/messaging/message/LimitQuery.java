/*
 * Carries a limits request and its reply as protobuf messages. LimitQuery holds a Type, SERVER by
 * default, and an optional user name. toProto always writes the change group and the type, while
 * the user name is written only when set. Response carries the Result and, when present, the
 * Limit. Each fromProto overwrites the instance it is called on and returns it.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Limit;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoLimit;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Asks for the server's limits, or a user's (the connection's own user when no name is given).
 */
public class LimitQuery extends AbstractCommandMessage<LimitQuery> {

	private static final String MESSAGE_TAG = "query";

	/**
	 * This number is stable across JVMs because String.hashCode is defined by the language, and it
	 * separates this query from others tagged "query".
	 */
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.LimitQuery".hashCode();

	public enum Type {
		SERVER, USER;

		private static final EnumMap<Type, ProtoLimit.Query.Type> typeMap = new EnumMap<Type, ProtoLimit.Query.Type>(
				Type.class, ProtoLimit.Query.Type.class);

		public static Type fromProto(ProtoLimit.Query.Type type) {
			return typeMap.getA(type);
		}

		public ProtoLimit.Query.Type toProto() {
			return typeMap.getB(this);
		}
	}

	/**
	 * The type stays SERVER unless a constructor or fromProto sets another, so the no-argument
	 * constructor keeps this default.
	 */
	private Type type = Type.SERVER;
	private String userName;

	private LimitQuery() {
	}

	public LimitQuery(Type type) {
		// Delegates so that field assignment happens in one constructor; the user name stays null.
		this(type, null);
	}

	/**
	 * @param userName the user for a USER query; null for the connection's own user
	 */
	public LimitQuery(Type type, String userName) {
		this.type = type;
		this.userName = userName;
	}

	public Type getType() {
		return type;
	}

	public String getUserName() {
		return userName;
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
	public ProtoLimit.Query.Builder toProto() {
		ProtoLimit.Query.Builder builder = ProtoLimit.Query.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		// Written even when 0, unlike in LicenseQuery, so the change group field is always present
		// on the wire.
		builder.setChangeGroup(changeGroup);
		// There is no null check here, so type must be set or this line throws a
		// NullPointerException.
		builder.setType(type.toProto());
		if (userName != null)
			builder.setUserName(userName);
		return builder;
	}

	@Override
	public LimitQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoLimit.Query proto = ProtoLimit.Query.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		// Read without a hasType check, so the decoded value comes from getType whether or not the
		// field was sent.
		type = Type.fromProto(proto.getType());
		userName = proto.hasUserName() ? proto.getUserName() : null;
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage {

		private static final String MESSAGE_TAG = "response";

		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.LimitQuery.Response".hashCode();

		private Result result = new Result();
		private Limit limit;

		public Response() {
		}

		public Response(Limit limit) {
			this.limit = limit;
		}

		/**
		 * @return the limits, or null when the query failed
		 */
		public Limit getLimit() {
			return limit;
		}

		@Override
		public Result getResult() {
			return result;
		}

		public Response setResult(Result result) {
			this.result = result;
			return this;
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
		public ProtoLimit.QueryResponse.Builder toProto() {
			ProtoLimit.QueryResponse.Builder builder = ProtoLimit.QueryResponse.newBuilder();
			builder.setResult(result.toProto());
			if (limit != null)
				builder.setLimit(limit.toProto());
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoLimit.QueryResponse proto = ProtoLimit.QueryResponse.parseFrom(data);
			result = new Result().fromProto(proto.getResult().toByteArray());
			// An absent limit stays null, while the Result is still rebuilt, so a failed reply
			// carries its Result with no Limit.
			limit = proto.hasLimit() ? new Limit().fromProto(proto.getLimit().toByteArray()) : null;
			return this;
		}
	}
}
