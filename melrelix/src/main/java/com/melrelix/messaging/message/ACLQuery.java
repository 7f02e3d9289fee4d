package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.core.security.ACL;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoACL;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Asks for ACLs: all of them, those of a name (the name's own or, when it has none, the ones it
 * inherits), those of a user, or the versions of a name's ACLs at the given change ids.
 */
public class ACLQuery extends AbstractCommandMessage<ACLQuery> {

	private static final String MESSAGE_TAG = "query";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ACLQuery".hashCode();

	private Name name;
	private String userName;
	private List<String> changeIds = new ArrayList<>();

	public ACLQuery() {
	}

	public ACLQuery(Name name) {
		this.name = name;
	}

	public ACLQuery(Name name, List<String> changeIds) {
		this.name = name;
		// The ids are copied; a null list makes addAll throw NullPointerException.
		this.changeIds.addAll(changeIds);
	}

	public Name getName() {
		return name;
	}

	public ACLQuery setName(Name name) {
		this.name = name;
		return this;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Limits the ACLs to those that apply to a user: the user's own and those of the user's roles.
	 */
	public ACLQuery setUserName(String userName) {
		this.userName = userName;
		return this;
	}

	public List<String> getChangeIds() {
		return changeIds;
	}

	public ACLQuery addChangeId(String changeId) {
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
	public ProtoACL.Query.Builder toProto() {
		ProtoACL.Query.Builder builder = ProtoACL.Query.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		if (name != null)
			builder.setName(name.toProto());
		if (userName != null)
			builder.setUserName(userName);
		// Change ids are always written. An empty list writes no entries and reads back as an
		// empty list.
		builder.addAllChangeIds(changeIds);
		return builder;
	}

	@Override
	public ACLQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoACL.Query proto = ProtoACL.Query.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		name = proto.hasName() ? new Name(proto.getName()) : null;
		userName = proto.hasUserName() ? proto.getUserName() : null;
		changeIds = new ArrayList<>(proto.getChangeIdsList());
		return this;
	}

	/**
	 * The ACLs found, one list per version: a single list for a plain query, one per change id
	 * otherwise.
	 */
	public static class Response implements Message<Response>, ResultMessage, ResultList {

		private static final String MESSAGE_TAG = "response";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ACLQuery.Response".hashCode();

		private Result result = new Result();
		/**
		 * One entry per version, in the order addACLs was called. The position in this list is the
		 * version index that getACLs(int) takes.
		 */
		private List<List<ACL>> versions = new ArrayList<>();
		private List<String> changeIds = new ArrayList<>();

		public Response() {
		}

		/**
		 * The response echoes the query's change ids, so that callers can tell a listing from a
		 * comparison of versions.
		 */
		public Response(ACLQuery query) {
			// The ids are copied, so later changes to the query do not reach the response.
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

		/**
		 * @param version Version index, 0 for the first.
		 * @return the ACLs of that version, empty if there is no such version
		 */
		public List<ACL> getACLs(int version) {
			// An index past the end gives an immutable empty list, and a negative index throws
			// from get.
			return version < versions.size() ? versions.get(version) : Collections.<ACL>emptyList();
		}

		public Collection<List<ACL>> getACLs() {
			// This is the live list, not a copy.
			return versions;
		}

		/**
		 * Adds the ACLs of the next version.
		 */
		public Response addACLs(Collection<ACL> acls) {
			// A copy is kept, so the caller may change or reuse its collection afterwards.
			versions.add(new ArrayList<>(acls));
			return this;
		}

		public List<String> getChangeIds() {
			return changeIds;
		}

		@Override
		public boolean isEmpty() {
			// True when every version is empty, and also when there are no versions.
			for (List<ACL> acls : versions)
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
		public ProtoACL.QueryResponse.Builder toProto() {
			ProtoACL.QueryResponse.Builder builder = ProtoACL.QueryResponse.newBuilder();
			builder.setResult(result.toProto());
			// Each version is written as its own ProtoACL.List, so an empty version keeps its
			// place and the indexes still line up with the change ids.
			for (List<ACL> acls : versions) {
				ProtoACL.List.Builder version = ProtoACL.List.newBuilder();
				for (ACL acl : acls)
					version.addAcls(acl.toProto());
				builder.addVersions(version);
			}
			builder.addAllChangeIds(changeIds);
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoACL.QueryResponse proto = ProtoACL.QueryResponse.parseFrom(data);
			result = new Result().fromProto(proto.getResult().toByteArray());
			// New lists replace the old ones, so lists handed out earlier keep their contents.
			versions = new ArrayList<>();
			for (ProtoACL.List version : proto.getVersionsList()) {
				List<ACL> acls = new ArrayList<>();
				for (ProtoACL.ACL acl : version.getAclsList())
					acls.add(new ACL().fromProto(acl.toByteArray()));
				versions.add(acls);
			}
			changeIds = new ArrayList<>(proto.getChangeIdsList());
			return this;
		}

	}

}
