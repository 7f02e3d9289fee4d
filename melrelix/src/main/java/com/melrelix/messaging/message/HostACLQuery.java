/*
 * Asks for host ACL entries, with or without a user/role and a list of change ids, and returns
 * them grouped by version. The Response copies the query's change ids and holds a list of entry
 * lists. Each entry list is sent as one ProtoHostACL.List version, and the versions keep their
 * order across the wire.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Result;
import com.melrelix.core.security.HostACL;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoHostACL;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Asks for host ACL entries: all of them, those of a user/role, or the versions of all entries at
 * the given change ids.
 */
public class HostACLQuery extends AbstractCommandMessage<HostACLQuery> {

	private static final String MESSAGE_TAG = "query";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.HostACLQuery".hashCode();

	private String userRole;
	private List<String> changeIds = new ArrayList<>();

	public HostACLQuery() {
	}

	/**
	 * The ids are copied into the query's own list, so the argument must not be null:
	 * ArrayList.addAll throws NullPointerException for it.
	 */
	public HostACLQuery(List<String> changeIds) {
		this.changeIds.addAll(changeIds);
	}

	public String getUserRole() {
		return userRole;
	}

	public HostACLQuery setUserRole(String userRole) {
		this.userRole = userRole;
		return this;
	}

	public List<String> getChangeIds() {
		return changeIds;
	}

	public HostACLQuery addChangeId(String changeId) {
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
	public ProtoHostACL.Query.Builder toProto() {
		ProtoHostACL.Query.Builder builder = ProtoHostACL.Query.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		if (userRole != null)
			builder.setUserRole(userRole);
		// Every change id is sent in order. An empty list sends none, and the receiver reads that
		// back as an empty list.
		builder.addAllChangeIds(changeIds);
		return builder;
	}

	@Override
	public HostACLQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoHostACL.Query proto = ProtoHostACL.Query.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		userRole = proto.hasUserRole() ? proto.getUserRole() : null;
		// Copied into an ArrayList because the list from a parsed protobuf message is read-only;
		// the copy keeps addChangeId usable on a decoded query.
		changeIds = new ArrayList<>(proto.getChangeIdsList());
		return this;
	}

	/**
	 * The entries found, one list per version: a single list for a plain query, one per change id
	 * otherwise.
	 */
	public static class Response implements Message<Response>, ResultMessage, ResultList {

		private static final String MESSAGE_TAG = "response";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.HostACLQuery.Response".hashCode();

		private Result result = new Result();
		private List<List<HostACL>> values = new ArrayList<>();
		private List<String> changeIds = new ArrayList<>();

		public Response() {
		}

		/**
		 * The response echoes the query's change ids, so that callers can tell a listing from a
		 * comparison of versions.
		 */
		public Response(HostACLQuery query) {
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

		public List<List<HostACL>> getValues() {
			return values;
		}

		/**
		 * Adds the entries of the next version.
		 */
		public Response addValues(Collection<HostACL> acls) {
			// Each call adds one version, copying the given entries so later changes to the
			// caller's collection do not show. A version may be empty.
			values.add(new ArrayList<>(acls));
			return this;
		}

		public List<String> getChangeIds() {
			return changeIds;
		}

		@Override
		public boolean isEmpty() {
			// Empty when there is no version or no version has entries: [[], []] is empty, while
			// [[], [e]] is not.
			for (List<HostACL> acls : values)
				if (!acls.isEmpty())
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
		public ProtoHostACL.QueryResponse.Builder toProto() {
			ProtoHostACL.QueryResponse.Builder builder = ProtoHostACL.QueryResponse.newBuilder();
			builder.setResult(result.toProto());
			for (List<HostACL> acls : values) {
				// Each inner list becomes its own ProtoHostACL.List, the same message type
				// HostACLList persists, so an empty version still keeps its place.
				ProtoHostACL.List.Builder version = ProtoHostACL.List.newBuilder();
				for (HostACL acl : acls)
					version.addAcls(acl.toProto());
				builder.addVersions(version);
			}
			builder.addAllChangeIds(changeIds);
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoHostACL.QueryResponse proto = ProtoHostACL.QueryResponse.parseFrom(data);
			result = new Result().fromProto(proto.getResult().toByteArray());
			// Fresh lists replace the old ones, so lists taken earlier from getValues or
			// getChangeIds are left as they were.
			values = new ArrayList<>();
			for (ProtoHostACL.List version : proto.getVersionsList()) {
				List<HostACL> acls = new ArrayList<>();
				for (ProtoHostACL.ACL acl : version.getAclsList())
					acls.add(new HostACL().fromProto(acl.toByteArray()));
				values.add(acls);
			}
			changeIds = new ArrayList<>(proto.getChangeIdsList());
			return this;
		}

	}

}
