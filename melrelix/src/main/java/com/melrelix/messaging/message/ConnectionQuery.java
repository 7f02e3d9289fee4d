/*
 * Asks the servers for the records of open connections, optionally narrowed by a filter, and
 * carries the answer back as a list of Connection records. The query sends the filter as its type
 * name plus an optional pattern. The Response wraps a Result and the list; each Connection is
 * encoded with its own toProto and decoded by parsing its bytes through Connection.fromProto on a
 * new record.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Filter;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoConnection;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lists the open connections, all or those that match a filter.
 */
public class ConnectionQuery extends AbstractCommandMessage<ConnectionQuery> {

	/**
	 * Several query messages share the tag "query"; the type, a hash of the full class name, is
	 * what differs. String.hashCode gives the same value on every JVM, so sender and receiver
	 * agree.
	 */
	private static final String MESSAGE_TAG = "query";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ConnectionQuery".hashCode();

	private Filter filter;

	public ConnectionQuery() {
	}

	public Filter getFilter() {
		return filter;
	}

	public ConnectionQuery setFilter(Filter filter) {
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
	public ProtoConnection.Query.Builder toProto() {
		ProtoConnection.Query.Builder builder = ProtoConnection.Query.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		// A null filter writes neither field and reads back as null. The type travels as its enum
		// name and is rebuilt with Filter.Type.valueOf, which throws IllegalArgumentException for
		// a name the receiver does not know.
		if (filter != null) {
			builder.setFilterType(filter.getType().name());
			if (filter.getPattern() != null)
				builder.setFilter(filter.getPattern());
		}
		return builder;
	}

	@Override
	public ConnectionQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoConnection.Query proto = ProtoConnection.Query.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		// A filter without a pattern is the filter that matches everything.
		filter = !proto.hasFilterType() ? null : proto.hasFilter()
				? new Filter(proto.getFilter(), Filter.Type.valueOf(proto.getFilterType())) : new Filter();
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage, ResultList {

		private static final String MESSAGE_TAG = "response";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ConnectionQuery.Response".hashCode();

		private Result result = new Result();
		private List<Connection> connections = new ArrayList<>();

		public Response() {
		}

		public Response(ConnectionQuery query) {
		}

		/**
		 * Appends to the list already held, so passing the same records twice lists them twice.
		 */
		public Response addConnections(Collection<Connection> connections) {
			this.connections.addAll(connections);
			return this;
		}

		public Collection<Connection> getConnections() {
			return connections;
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
			return connections.isEmpty();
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
		public ProtoConnection.QueryResponse.Builder toProto() {
			ProtoConnection.QueryResponse.Builder builder = ProtoConnection.QueryResponse.newBuilder();
			builder.setResult(result.toProto());
			for (Connection connection : connections) {
				builder.addConnections(connection.toProto());
			}
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoConnection.QueryResponse proto = ProtoConnection.QueryResponse.parseFrom(data);
			result = new Result().fromProto(proto.getResult().toByteArray());
			// Clearing first lets an instance be decoded again without keeping connections from an
			// earlier message.
			connections.clear();
			for (ProtoConnection.Connection connection : proto.getConnectionsList()) {
				connections.add(new Connection().fromProto(connection.toByteArray()));
			}
			return this;
		}
	}
}
