/*
 * Queries a group by its Name and gets back the group's entries. The query sends the name in its
 * protobuf form. The Response copies the name from the query, so the reply says which group it
 * describes, and holds the entries as Group.Entry values. The name and each entry are converted
 * through their own toProto and fromProto.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoGroup;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lists what a group holds: jobs, calendars, sub-groups, and whether it has ACLs or properties.
 * A failed result means the name is not a group.
 */
public class GroupQuery extends AbstractCommandMessage<GroupQuery> {

	/**
	 * Shares the tag "query" with other queries; the type, hashed from the class name, tells them
	 * apart.
	 */
	private static final String MESSAGE_TAG = "query";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.GroupQuery".hashCode();

	private Name name;

	private GroupQuery() {
	}

	public GroupQuery(Name name) {
		this.name = name;
	}

	public Name getName() {
		return name;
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
	public ProtoGroup.Query.Builder toProto() {
		ProtoGroup.Query.Builder builder = ProtoGroup.Query.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		if (name != null)
			builder.setName(name.toProto());
		return builder;
	}

	@Override
	public GroupQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoGroup.Query proto = ProtoGroup.Query.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		// The name is rebuilt by serializing the embedded message to bytes and parsing it into a
		// new Name; an absent name gives null.
		name = proto.hasName() ? new Name().fromProto(proto.getName().toByteArray()) : null;
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage, ResultList {

		private static final String MESSAGE_TAG = "response";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.GroupQuery.Response".hashCode();

		private Result result = new Result();
		private Name name;
		private List<Group.Entry> entries = new ArrayList<>();

		public Response() {
		}

		/**
		 * Copies the query's name so the reply echoes it even when the group has no entries. The
		 * no-argument constructor leaves the name null until fromProto fills it.
		 */
		public Response(GroupQuery query) {
			this.name = query.name;
		}

		public Name getName() {
			return name;
		}

		/**
		 * Appends in the order given; the list only grows until fromProto clears it.
		 */
		public Response addEntries(Collection<Group.Entry> entries) {
			this.entries.addAll(entries);
			return this;
		}

		public Collection<Group.Entry> getEntries() {
			return entries;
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
			// Looks only at the entries, so a reply with a name and a successful result but no
			// entries still counts as empty.
			return entries.isEmpty();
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
		public ProtoGroup.QueryResponse.Builder toProto() {
			ProtoGroup.QueryResponse.Builder builder = ProtoGroup.QueryResponse.newBuilder();
			builder.setResult(result.toProto());
			if (name != null)
				builder.setName(name.toProto());
			for (Group.Entry entry : entries) {
				builder.addEntries(entry.toProto());
			}
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoGroup.QueryResponse proto = ProtoGroup.QueryResponse.parseFrom(data);
			result = new Result().fromProto(proto.getResult().toByteArray());
			name = proto.hasName() ? new Name().fromProto(proto.getName().toByteArray()) : null;
			// Clearing before adding keeps the entries of an earlier decode out of the new one.
			entries.clear();
			for (ProtoGroup.Entry entry : proto.getEntriesList()) {
				entries.add(new Group.Entry().fromProto(entry.toByteArray()));
			}
			return this;
		}
	}
}
