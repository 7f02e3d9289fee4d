/*
 * Carries a cluster information request and its reply in protobuf form. The query holds a list of
 * filter strings. The replier builds Response from the query, which copies the filters, then sets
 * the information as a JSON object along with a Result. On the wire the JSON object travels as its
 * text form and is parsed back on receipt.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoCluster;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Asks for information about the cluster. The filters select parts of the information; the
 * reply carries them back with the information as a JSON object.
 */
public class ClusterQuery extends AbstractCommandMessage<ClusterQuery> {

	private static final String MESSAGE_TAG = "query";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ClusterQuery".hashCode();

	private List<String> filters = new ArrayList<>();

	private ClusterQuery() {
	}

	public ClusterQuery(List<String> filters) {
		this.filters.addAll(filters);
	}

	public List<String> getFilters() {
		return filters;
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
	public ProtoCluster.Query.Builder toProto() {
		ProtoCluster.Query.Builder builder = ProtoCluster.Query.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		// A change group of 0 marks a command that stands alone, so it is left off the wire;
		// CalendarQuery and ConfigQuery write it unconditionally.
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		builder.addAllFilters(filters);
		return builder;
	}

	@Override
	public ClusterQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoCluster.Query proto = ProtoCluster.Query.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		// Clearing and refilling keeps the same list object, so a list returned earlier by
		// getFilters sees the parsed filters.
		filters.clear();
		filters.addAll(proto.getFiltersList());
		return this;
	}

	/**
	 * It is not a ResultList and has no isEmpty, because its content is a single JSON object
	 * rather than a list.
	 */
	public static class Response implements Message<Response>, ResultMessage {

		private static final String MESSAGE_TAG = "response";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ClusterQuery.Response".hashCode();

		private Result result = new Result();
		private List<String> filters = new ArrayList<>();
		private JSONObject info = new JSONObject();

		public Response() {
		}

		public Response(ClusterQuery query) {
			// The filters go back with the reply, so the caller can apply them to the information.
			this.filters.addAll(query.filters);
		}

		public List<String> getFilters() {
			return filters;
		}

		public JSONObject getInfo() {
			return info;
		}

		public Response setInfo(JSONObject info) {
			this.info = info;
			return this;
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
		public ProtoCluster.QueryResponse.Builder toProto() {
			ProtoCluster.QueryResponse.Builder builder = ProtoCluster.QueryResponse.newBuilder();
			builder.setResult(result.toProto());
			builder.addAllFilters(filters);
			// The object is sent as its JSON text, so info must be non-null when this runs.
			builder.setInfo(info.toString());
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoCluster.QueryResponse proto = ProtoCluster.QueryResponse.parseFrom(data);
			result = new Result().fromProto(proto.getResult().toByteArray());
			filters.clear();
			filters.addAll(proto.getFiltersList());
			// An absent info field gives an empty object. A present one is parsed by the org.json
			// constructor, which throws the unchecked JSONException on malformed text, outside the
			// declared InvalidProtocolBufferException.
			info = proto.hasInfo() ? new JSONObject(proto.getInfo()) : new JSONObject();
			return this;
		}
	}
}
