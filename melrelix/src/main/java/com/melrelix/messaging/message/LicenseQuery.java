/*
 * Carries a licence request and its reply as protobuf messages. A client fills LicenseQuery with a
 * Type and an optional user name, and toProto turns it into a ProtoLicense.Query builder. The
 * receiver rebuilds the query by calling fromProto on a fresh instance. Response is usually built
 * from the query so that it echoes the type, and it carries the Result, the instance string and
 * the License back the same way. Each optional field is written only when set and read back as
 * null when absent, so a null survives the round trip.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.License;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoLicense;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Asks for the server licence, the server's licence instance, or a user's licence.
 */
public class LicenseQuery extends AbstractCommandMessage<LicenseQuery> {

	private static final String MESSAGE_TAG = "query";
	/**
	 * String.hashCode is defined by the Java language, so this number is the same on every JVM.
	 * The tag "query" is shared with LimitQuery, so this number is what tells the two apart.
	 */
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.LicenseQuery".hashCode();

	public enum Type {
		SERVER,
		INSTANCE,
		USER;

		/**
		 * This one map is shared by all Type values and serves both directions of conversion.
		 */
		private static final EnumMap<Type, ProtoLicense.Query.Type> typeMap = new EnumMap<>(Type.class, ProtoLicense.Query.Type.class);

		public static Type fromProto(ProtoLicense.Query.Type type) {
			return typeMap.getA(type);
		}

		public ProtoLicense.Query.Type toProto() {
			return typeMap.getB(this);
		}
	}

	private Type type;
	private String userName;

	public LicenseQuery() {
	}

	public LicenseQuery(Type type) {
		this.type = type;
	}

	/**
	 * @param type What is asked for.
	 * @param userName User whose licence is asked for; null for the caller.
	 */
	public LicenseQuery(Type type, String userName) {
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
	public ProtoLicense.Query.Builder toProto() {
		ProtoLicense.Query.Builder builder = ProtoLicense.Query.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		// A change group of 0 is left unset, and getChangeGroup reads an unset field back as 0, so
		// 0 round-trips.
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		if (type != null)
			builder.setType(type.toProto());
		if (userName != null)
			builder.setUserName(userName);
		return builder;
	}

	@Override
	public LicenseQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		// Parses into this instance and overwrites every field, including the inherited clientId
		// and changeGroup, so nothing from an earlier use of the object survives.
		ProtoLicense.Query proto = ProtoLicense.Query.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		type = proto.hasType() ? Type.fromProto(proto.getType()) : null;
		userName = proto.hasUserName() ? proto.getUserName() : null;
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage {

		private static final String MESSAGE_TAG = "response";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.LicenseQuery.Response".hashCode();

		private Result result = new Result();
		private Type type;
		private String instance;
		private License license;

		public Response() {
		}

		/**
		 * The response echoes the query's type.
		 */
		public Response(LicenseQuery query) {
			type = query.type;
		}

		@Override
		public Result getResult() {
			return result;
		}

		public Response setResult(Result result) {
			this.result = result;
			return this;
		}

		public Type getType() {
			return type;
		}

		public String getInstance() {
			return instance;
		}

		public Response setInstance(String instance) {
			this.instance = instance;
			return this;
		}

		/**
		 * @return the licence, null if there is none
		 */
		public License getLicense() {
			return license;
		}

		public Response setLicense(License license) {
			this.license = license;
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
		public ProtoLicense.QueryResponse.Builder toProto() {
			ProtoLicense.QueryResponse.Builder builder = ProtoLicense.QueryResponse.newBuilder();
			// This is written unconditionally, so result must not be set to null before toProto is
			// called.
			builder.setResult(result.toProto());
			if (type != null)
				builder.setType(type.toProto());
			if (instance != null)
				builder.setInstance(instance);
			if (license != null)
				builder.setLicense(license.toProto());
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoLicense.QueryResponse proto = ProtoLicense.QueryResponse.parseFrom(data);
			// The nested result is re-encoded to bytes and parsed by Result's own fromProto, the
			// same pattern used for License below.
			result = new Result().fromProto(proto.getResult().toByteArray());
			type = proto.hasType() ? Type.fromProto(proto.getType()) : null;
			instance = proto.hasInstance() ? proto.getInstance() : null;
			// An absent licence stays null, which matches the null that getLicense documents.
			license = proto.hasLicense() ? new License().fromProto(proto.getLicense().toByteArray()) : null;
			return this;
		}

	}

}
