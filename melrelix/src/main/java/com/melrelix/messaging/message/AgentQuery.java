/*
 * Asks for the agents and gets back a Response holding a Result and the agent connections. The
 * query's filter is sent as its type name plus an optional pattern, and fromProto rebuilds a
 * Filter from those two fields.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Filter;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoCluster;
import com.melrelix.messaging.proto.ProtoConnection;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lists the agents, all or those that match a filter.
 */
public class AgentQuery extends AbstractCommandMessage<AgentQuery> {

	private static final String MESSAGE_TAG = "query";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.AgentQuery".hashCode();

	/**
	 * Null means no filter type is sent, which fromProto reads back as null.
	 */
	private Filter filter;

	public AgentQuery() {
	}

	public Filter getFilter() {
		return filter;
	}

	public AgentQuery setFilter(Filter filter) {
		this.filter = filter;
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
	public ProtoCluster.AgentQuery.Builder toProto() {
		ProtoCluster.AgentQuery.Builder builder = ProtoCluster.AgentQuery.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		if (filter != null) {
			// The type travels as its enum constant name and is read back with
			// Filter.Type.valueOf, which throws IllegalArgumentException for a name the enum
			// lacks.
			builder.setFilterType(filter.getType().name());
			if (filter.getPattern() != null)
				builder.setFilter(filter.getPattern());
		}
		return builder;
	}

	@Override
	public AgentQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		// Three cases for the filter: no type gives null; a type with a pattern gives a Filter of
		// that type; a type without a pattern gives new Filter(), and the sent type is not kept.
		ProtoCluster.AgentQuery proto = ProtoCluster.AgentQuery.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		// A filter without a pattern is the filter that matches everything.
		filter = !proto.hasFilterType() ? null : proto.hasFilter()
				? new Filter(proto.getFilter(), Filter.Type.valueOf(proto.getFilterType())) : new Filter();
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage, ResultList {

		private static final String MESSAGE_TAG = "response";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.AgentQuery.Response".hashCode();

		private Result result = new Result();
		private List<Connection> agents = new ArrayList<>();

		public Response() {
		}

		public Response(AgentQuery query) {
		}

		/**
		 * Appends to the agents already held, so two calls leave both collections in the response.
		 */
		public Response addAgents(Collection<Connection> agents) {
			this.agents.addAll(agents);
			return this;
		}

		/**
		 * Returns the live list, not a copy.
		 */
		public Collection<Connection> getAgents() {
			return agents;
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
		public boolean isEmpty() {
			// Looks only at the agents, not at the result, so a response with a failed result and
			// no agents also counts as empty.
			return agents.isEmpty();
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
		public ProtoCluster.AgentQueryResponse.Builder toProto() {
			ProtoCluster.AgentQueryResponse.Builder builder = ProtoCluster.AgentQueryResponse.newBuilder();
			// The result is always written, even when no agents follow.
			builder.setResult(result.toProto());
			for (Connection agent : agents) {
				builder.addAgents(agent.toProto());
			}
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoCluster.AgentQueryResponse proto = ProtoCluster.AgentQueryResponse.parseFrom(data);
			result = new Result().fromProto(proto.getResult().toByteArray());
			// The existing list is cleared and refilled rather than replaced, so a collection got
			// earlier from getAgents shows the decoded agents.
			agents.clear();
			for (ProtoConnection.Connection agent : proto.getAgentsList()) {
				agents.add(new Connection().fromProto(agent.toByteArray()));
			}
			return this;
		}
	}
}
