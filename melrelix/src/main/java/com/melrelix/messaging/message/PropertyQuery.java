package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoProperty;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Asks for the properties of a job or group: its effective properties (its own and those it
 * inherits along its group path), only its own, or the versions of a group's properties at the
 * given change ids.
 */
public class PropertyQuery extends AbstractCommandMessage<PropertyQuery> {

	private static final String MESSAGE_TAG = "query";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.PropertyQuery".hashCode();

	private Name name;
	/**
	 * False asks for the effective properties. It is sent only when true.
	 */
	private boolean local;
	/**
	 * Empty for a plain query. When ids are given, the response holds one version per id, in the
	 * same order.
	 */
	private List<String> changeIds = new ArrayList<>();

	public PropertyQuery() {
	}

	public PropertyQuery(Name name) {
		this.name = name;
	}

	/**
	 * @param name Job or group name.
	 * @param local true for only the properties set on the name itself, false for its effective
	 *            properties.
	 */
	public PropertyQuery(Name name, boolean local) {
		this.name = name;
		this.local = local;
	}

	/**
	 * local stays false. The ids are copied, so the list must not be null.
	 */
	public PropertyQuery(Name name, List<String> changeIds) {
		this.name = name;
		this.changeIds.addAll(changeIds);
	}

	public Name getName() {
		return name;
	}

	public boolean isLocal() {
		return local;
	}

	public List<String> getChangeIds() {
		return changeIds;
	}

	/**
	 * Order matters, because the response's versions line up with the change ids by index.
	 */
	public PropertyQuery addChangeId(String changeId) {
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
	public ProtoProperty.Query.Builder toProto() {
		ProtoProperty.Query.Builder builder = ProtoProperty.Query.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		if (name != null)
			builder.setName(name.toProto());
		if (local)
			builder.setLocal(true);
		builder.addAllChangeIds(changeIds);
		return builder;
	}

	@Override
	public PropertyQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoProperty.Query proto = ProtoProperty.Query.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		name = proto.hasName() ? new Name(proto.getName()) : null;
		local = proto.getLocal();
		// Copied into a new list because protobuf's repeated-field lists are read-only, so
		// addChangeId still works after decoding.
		changeIds = new ArrayList<>(proto.getChangeIdsList());
		return this;
	}

	/**
	 * The properties found, one list per version: a single list for a plain query, one per change
	 * id otherwise.
	 */
	public static class Response implements Message<Response>, ResultMessage, ResultList {

		private static final String MESSAGE_TAG = "response";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.PropertyQuery.Response".hashCode();

		private Result result = new Result();
		private Name name;
		/**
		 * Index i holds the version for change id i when ids were given. A plain query has a
		 * single entry, at index 0.
		 */
		private List<List<Property>> versions = new ArrayList<>();
		private List<String> changeIds = new ArrayList<>();

		public Response() {
		}

		/**
		 * The response echoes the query's name and change ids.
		 */
		public Response(PropertyQuery query) {
			name = query.name;
			// Copied so the response keeps its own ids, aligned with the versions it will hold.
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

		public Name getName() {
			return name;
		}

		/**
		 * @param version Version index, 0 for the first.
		 * @return the properties of that version, empty if there is no such version
		 */
		public List<Property> getProperties(int version) {
			// version must not be negative, or get throws. Indexes past the end return an
			// immutable empty list, so adding to it fails.
			return version < versions.size() ? versions.get(version) : Collections.<Property>emptyList();
		}

		public Collection<List<Property>> getProperties() {
			// This is the live list of versions, not a copy.
			return versions;
		}

		/**
		 * Adds the properties of the next version.
		 */
		public Response addProperties(Collection<Property> properties) {
			// The properties are copied, so later changes to the caller's collection do not reach
			// this version.
			versions.add(new ArrayList<>(properties));
			return this;
		}

		public List<String> getChangeIds() {
			return changeIds;
		}

		@Override
		public boolean isEmpty() {
			// Two change ids that each found nothing give two empty versions, and the result is
			// true, the same as with no versions at all.
			for (List<Property> properties : versions)
				if (!properties.isEmpty())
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
		public ProtoProperty.QueryResponse.Builder toProto() {
			ProtoProperty.QueryResponse.Builder builder = ProtoProperty.QueryResponse.newBuilder();
			builder.setResult(result.toProto());
			if (name != null)
				builder.setName(name.toProto());
			for (List<Property> properties : versions) {
				// Each version travels as a ProtoProperty.List with no group set. fromProto reads
				// back only its properties.
				ProtoProperty.List.Builder version = ProtoProperty.List.newBuilder();
				for (Property property : properties)
					version.addProperties(property.toProto());
				builder.addVersions(version);
			}
			builder.addAllChangeIds(changeIds);
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoProperty.QueryResponse proto = ProtoProperty.QueryResponse.parseFrom(data);
			result = new Result().fromProto(proto.getResult().toByteArray());
			name = proto.hasName() ? new Name(proto.getName()) : null;
			// Replaced rather than appended to, so decoding into a used instance keeps no earlier
			// versions.
			versions = new ArrayList<>();
			for (ProtoProperty.List version : proto.getVersionsList()) {
				List<Property> properties = new ArrayList<>();
				for (ProtoProperty.Property property : version.getPropertiesList())
					properties.add(new Property().fromProto(property.toByteArray()));
				versions.add(properties);
			}
			changeIds = new ArrayList<>(proto.getChangeIdsList());
			return this;
		}

	}

}
