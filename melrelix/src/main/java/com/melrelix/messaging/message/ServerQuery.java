/*
 * Carries a request to list the cluster's servers. The query itself holds only the inherited
 * clientId and changeGroup. The nested Response returns a Result and a list of Connection objects,
 * one per server. Its protobuf form is ProtoCluster.ServerQueryResponse, and each server in it is
 * a ProtoConnection.Connection. Each fromProto parses bytes and overwrites the receiving instance,
 * and the list is cleared before it is refilled.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoCluster;
import com.melrelix.messaging.proto.ProtoConnection;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lists the servers of the cluster.
 */
public class ServerQuery extends AbstractCommandMessage<ServerQuery> {

	private static final String MESSAGE_TAG = "query";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ServerQuery".hashCode();

	public ServerQuery() {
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
	public ProtoCluster.ServerQuery.Builder toProto() {
		ProtoCluster.ServerQuery.Builder builder = ProtoCluster.ServerQuery.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		// Only the inherited fields go out, and a zero change group is left out.
		return builder;
	}

	@Override
	public ServerQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoCluster.ServerQuery proto = ProtoCluster.ServerQuery.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage, ResultList {

		private static final String MESSAGE_TAG = "response";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ServerQuery.Response".hashCode();

		private Result result = new Result();
		/**
		 * Each server is described by a Connection, which serialises itself with its own toProto
		 * and fromProto.
		 */
		private List<Connection> servers = new ArrayList<>();

		public Response() {
		}

		/**
		 * The query is not used; this gives the same empty response as the no-argument
		 * constructor.
		 */
		public Response(ServerQuery query) {
		}

		/**
		 * Appends to the list that is already there, so the servers from several calls add up.
		 */
		public Response addServers(Collection<Connection> servers) {
			this.servers.addAll(servers);
			return this;
		}

		public Collection<Connection> getServers() {
			// Returns the live list, not a copy.
			return servers;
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
			return servers.isEmpty();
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
		public ProtoCluster.ServerQueryResponse.Builder toProto() {
			ProtoCluster.ServerQueryResponse.Builder builder = ProtoCluster.ServerQueryResponse.newBuilder();
			builder.setResult(result.toProto());
			for (Connection server : servers) {
				builder.addServers(server.toProto());
			}
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoCluster.ServerQueryResponse proto = ProtoCluster.ServerQueryResponse.parseFrom(data);
			result = new Result().fromProto(proto.getResult().toByteArray());
			// Cleared first so that decoding into a reused instance does not keep servers from an
			// earlier message.
			servers.clear();
			for (ProtoConnection.Connection server : proto.getServersList()) {
				// Each protobuf connection is turned back into bytes and parsed by a fresh
				// Connection.
				servers.add(new Connection().fromProto(server.toByteArray()));
			}
			return this;
		}
	}
}
