/*
 * Carries a user lookup as a protocol buffer: a name, a filter, both or neither, plus the
 * inherited client id and change group. The filter has no message of its own on the wire, so its
 * type travels as the enum constant's name and its value as a separate optional string. The nested
 * Response returns a Result with a list of users. Its fromProto rebuilds that list from scratch.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Filter;
import com.melrelix.core.Result;
import com.melrelix.core.user.User;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoUser;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for users: all of them, those that match a filter, or the one with a given name.
 */
public class UserQuery extends AbstractCommandMessage<UserQuery> {

	/**
	 * Tagged "query", like UserRefresh; the two differ only by type number.
	 */
	private static final String MESSAGE_TAG = "query";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.UserQuery".hashCode();

	private String name;
	private Filter filter;

	public UserQuery() {
	}

	public UserQuery(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Filter getFilter() {
		return filter;
	}

	public UserQuery setFilter(Filter filter) {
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
	public ProtoUser.Query.Builder toProto() {
		ProtoUser.Query.Builder builder = ProtoUser.Query.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		if (name != null)
			builder.setName(name);
		// A filter is sent only with its type set, and its value is added only when non-null.
		if (filter != null) {
			builder.setFilterType(filter.getType().name());
			if (filter.getValue() != null)
				builder.setFilter(filter.getValue());
		}
		return builder;
	}

	@Override
	public UserQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoUser.Query proto = ProtoUser.Query.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		name = proto.hasName() ? proto.getName() : null;
		// A filter is rebuilt only when a type was sent, and valueOf throws
		// IllegalArgumentException for a type name this side does not know. For example, a filter
		// with a null value sends only its type name and comes back as a Filter with a null value
		// and that same type.
		filter = proto.hasFilterType()
				? new Filter(proto.hasFilter() ? proto.getFilter() : null, Filter.Type.valueOf(proto.getFilterType())) : null;
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage, ResultList {

		private static final String MESSAGE_TAG = "response";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.UserQuery.Response".hashCode();

		private Result result = new Result();
		/**
		 * Starts empty, so getUser returns null and isEmpty returns true until a user is added.
		 */
		private List<User> users = new ArrayList<>();

		public Response() {
		}

		@Override
		public Result getResult() {
			return result;
		}

		public Response setResult(Result result) {
			this.result = result;
			return this;
		}

		public List<User> getUsers() {
			return users;
		}

		/**
		 * @return the first user, null if there is none
		 */
		public User getUser() {
			// A single-name query can read its answer here without indexing into the list.
			return users.isEmpty() ? null : users.get(0);
		}

		public Response addUser(User user) {
			users.add(user);
			return this;
		}

		@Override
		public boolean isEmpty() {
			return users.isEmpty();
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
		public ProtoUser.QueryResponse.Builder toProto() {
			ProtoUser.QueryResponse.Builder builder = ProtoUser.QueryResponse.newBuilder();
			builder.setResult(result.toProto());
			for (User user : users)
				builder.addUsers(user.toProto());
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoUser.QueryResponse proto = ProtoUser.QueryResponse.parseFrom(data);
			result = new Result().fromProto(proto.getResult().toByteArray());
			// A new list replaces the old one, so decoding into a reused Response does not append
			// to earlier users.
			users = new ArrayList<>();
			for (ProtoUser.User user : proto.getUsersList())
				users.add(new User().fromProto(user.toByteArray()));
			return this;
		}

	}

}
