/*
 * Carries a request for protected names and its reply as protobuf messages. ProtectedQuery names a
 * Protected.Type and, optionally, change ids. Response is normally built from the query so that it
 * echoes both, and it is then filled with one addValues call per version. Each addValues call
 * wraps plain names into Protected objects of the response's type. Because a version on the wire
 * holds only strings, the type travels once beside them.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Result;
import com.melrelix.core.security.Protected;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoProtected;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Asks for the protected names of a type, or the versions of them at the given change ids.
 */
public class ProtectedQuery extends AbstractCommandMessage<ProtectedQuery> {

	private static final String MESSAGE_TAG = "query";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ProtectedQuery".hashCode();

	private Protected.Type type;
	/**
	 * Empty for a plain query; each id added asks for one more version.
	 */
	private List<String> changeIds = new ArrayList<>();

	public ProtectedQuery() {
	}

	public ProtectedQuery(Protected.Type type) {
		this.type = type;
	}

	public ProtectedQuery(Protected.Type type, List<String> changeIds) {
		this.type = type;
		// The given ids are copied, and a null list throws.
		this.changeIds.addAll(changeIds);
	}

	public Protected.Type getType() {
		return type;
	}

	public List<String> getChangeIds() {
		return changeIds;
	}

	public ProtectedQuery addChangeId(String changeId) {
		changeIds.add(changeId);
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
	public ProtoProtected.Query.Builder toProto() {
		ProtoProtected.Query.Builder builder = ProtoProtected.Query.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		if (type != null)
			builder.setType(type.toProto());
		// An empty list adds nothing, so a plain query sends no change ids.
		builder.addAllChangeIds(changeIds);
		return builder;
	}

	@Override
	public ProtectedQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoProtected.Query proto = ProtoProtected.Query.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		type = proto.hasType() ? Protected.Type.fromProto(proto.getType()) : null;
		changeIds = new ArrayList<>(proto.getChangeIdsList());
		return this;
	}

	/**
	 * The protected names found, one list per version: a single list for a plain query, one per
	 * change id otherwise.
	 */
	public static class Response implements Message<Response>, ResultMessage, ResultList {

		private static final String MESSAGE_TAG = "response";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ProtectedQuery.Response".hashCode();

		private Result result = new Result();
		private Protected.Type type;
		/**
		 * One inner list per version, in the order addValues was called.
		 */
		private List<List<Protected>> values = new ArrayList<>();
		private List<String> changeIds = new ArrayList<>();

		public Response() {
		}

		/**
		 * The response echoes the query's type and change ids.
		 */
		public Response(ProtectedQuery query) {
			type = query.type;
			// The ids are copied, so ids added to the query afterwards do not show in the
			// response.
			changeIds.addAll(query.changeIds);
		}

		@Override
		public Result getResult() {
			return result;
		}

		public Response setResult(Result result) {
			this.result = result;
			return this;
		}

		public Protected.Type getType() {
			return type;
		}

		public List<List<Protected>> getValues() {
			return values;
		}

		/**
		 * Adds the names of the next version, as names of the response's type.
		 */
		public Response addValues(Collection<String> names) {
			List<Protected> list = new ArrayList<>();
			// Uses the type set when the response was made; on a response from the no-argument
			// constructor the type is null, so each Protected gets a null type.
			for (String name : names)
				list.add(new Protected(type, name));
			values.add(list);
			return this;
		}

		public List<String> getChangeIds() {
			return changeIds;
		}

		@Override
		public boolean isEmpty() {
			// Returns true when there are no versions or every version is empty; for example,
			// versions [] and ["h1"] give false.
			for (List<Protected> list : values)
				if (!list.isEmpty())
					return false;
			return true;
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
		public ProtoProtected.QueryResponse.Builder toProto() {
			ProtoProtected.QueryResponse.Builder builder = ProtoProtected.QueryResponse.newBuilder();
			builder.setResult(result.toProto());
			if (type != null)
				builder.setType(type.toProto());
			for (List<Protected> list : values) {
				ProtoProtected.List.Builder version = ProtoProtected.List.newBuilder();
				// Only the string value is written for each entry; the type goes once in the type
				// field above.
				for (Protected value : list)
					version.addValues(value.getValue());
				builder.addVersions(version);
			}
			builder.addAllChangeIds(changeIds);
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoProtected.QueryResponse proto = ProtoProtected.QueryResponse.parseFrom(data);
			result = new Result().fromProto(proto.getResult().toByteArray());
			// Read before the versions because the loop below gives each rebuilt Protected this
			// type.
			type = proto.hasType() ? Protected.Type.fromProto(proto.getType()) : null;
			values = new ArrayList<>();
			for (ProtoProtected.List version : proto.getVersionsList()) {
				List<Protected> list = new ArrayList<>();
				for (String value : version.getValuesList())
					list.add(new Protected(type, value));
				values.add(list);
			}
			changeIds = new ArrayList<>(proto.getChangeIdsList());
			return this;
		}

	}

}
