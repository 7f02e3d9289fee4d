/*
 * Carries a role lookup, by name, by Filter or with neither, plus a flag that also asks about
 * users. The nested Response returns a Result and a list of Role objects. Both serialise through
 * ProtoRole builders. The query writes its filter as the type's enum name and the filter's value.
 * fromProto rebuilds the Filter from that pair and leaves the value null when none was sent.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Filter;
import com.melrelix.core.Result;
import com.melrelix.core.Role;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoRole;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for roles: all of them, those that match a filter, or the one with a given name. A query
 * by name that includes users also answers for a user of that name.
 */
public class RoleQuery extends AbstractCommandMessage<RoleQuery> {

	private static final String MESSAGE_TAG = "query";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.RoleQuery".hashCode();

	/**
	 * The name, includeUsers flag and filter are each independent and optional. Which ones a
	 * server looks at is not decided here.
	 */
	private String name;
	private boolean includeUsers;
	private Filter filter;

	public RoleQuery() {
	}

	/**
	 * Name-based form; the filter stays null unless setFilter is called afterwards.
	 */
	public RoleQuery(String name, boolean includeUsers) {
		this.name = name;
		this.includeUsers = includeUsers;
	}

	public String getName() {
		return name;
	}

	public boolean isIncludeUsers() {
		return includeUsers;
	}

	public Filter getFilter() {
		return filter;
	}

	public RoleQuery setFilter(Filter filter) {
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
	public ProtoRole.Query.Builder toProto() {
		ProtoRole.Query.Builder builder = ProtoRole.Query.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		if (name != null)
			builder.setName(name);
		// Written only when true. On decode getIncludeUsers gives false when the field is absent,
		// so false and absent mean the same thing.
		if (includeUsers)
			builder.setIncludeUsers(true);
		if (filter != null) {
			builder.setFilterType(filter.getType().name());
			// This query sends the filter's value, read by getValue, in the filter field.
			if (filter.getValue() != null)
				builder.setFilter(filter.getValue());
		}
		return builder;
	}

	@Override
	public RoleQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoRole.Query proto = ProtoRole.Query.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		name = proto.hasName() ? proto.getName() : null;
		includeUsers = proto.getIncludeUsers();
		// A type without a value becomes new Filter(null, type). The type is kept and the value is
		// null, and no default Filter is used. An unknown type name makes Enum.valueOf throw
		// IllegalArgumentException.
		filter = proto.hasFilterType()
				? new Filter(proto.hasFilter() ? proto.getFilter() : null, Filter.Type.valueOf(proto.getFilterType())) : null;
		return this;
	}

	/**
	 * Holds the lookup outcome and the matching roles. getRole serves a lookup by name by
	 * returning the first entry.
	 */
	public static class Response implements Message<Response>, ResultMessage, ResultList {

		private static final String MESSAGE_TAG = "response";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.RoleQuery.Response".hashCode();

		private Result result = new Result();
		private List<Role> roles = new ArrayList<>();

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

		public List<Role> getRoles() {
			return roles;
		}

		/**
		 * @return the first role, null if there is none
		 */
		public Role getRole() {
			// Returns only the first role. For a list of [admin, viewer] it gives admin.
			return roles.isEmpty() ? null : roles.get(0);
		}

		public Response addRole(Role role) {
			roles.add(role);
			return this;
		}

		@Override
		public boolean isEmpty() {
			return roles.isEmpty();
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
		public ProtoRole.QueryResponse.Builder toProto() {
			ProtoRole.QueryResponse.Builder builder = ProtoRole.QueryResponse.newBuilder();
			builder.setResult(result.toProto());
			for (Role role : roles)
				builder.addRoles(role.toProto());
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoRole.QueryResponse proto = ProtoRole.QueryResponse.parseFrom(data);
			result = new Result().fromProto(proto.getResult().toByteArray());
			// A new list replaces the old one, so a list the caller got earlier from getRoles is
			// not changed by decoding.
			roles = new ArrayList<>();
			for (ProtoRole.Role role : proto.getRolesList())
				roles.add(new Role().fromProto(role.toByteArray()));
			return this;
		}

	}

}
