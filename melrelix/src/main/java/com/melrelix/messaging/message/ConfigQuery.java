/*
 * Carries a config request and its reply in protobuf form. The query can name one config, carry a
 * filter, set the startup and hidden flags and list change ids. The name and filter are optional
 * on the wire, while both flags are written every time. The replier builds Response from the query
 * so the change ids come back, then adds configs and sets a Result. On receipt each config is
 * rebuilt through Config.parseFromProto.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Filter;
import com.melrelix.core.Result;
import com.melrelix.core.config.Config;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoConfig;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for configs: all, those that match a filter (optionally only startup or hidden ones), one
 * by name, or the versions of one config at the given change ids.
 */
public class ConfigQuery extends AbstractCommandMessage<ConfigQuery> {

	private static final String MESSAGE_TAG = "query";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ConfigQuery".hashCode();

	private String name;
	private Filter filter;
	/**
	 * False unless set. Both flags go over the wire even when false.
	 */
	private boolean startup;
	private boolean hidden;
	private List<String> changeIds = new ArrayList<>();

	public ConfigQuery() {
	}

	public ConfigQuery(String name) {
		this.name = name;
	}

	public ConfigQuery(String name, List<String> changeIds) {
		this.name = name;
		// The ids are copied, so later changes to the caller's list do not affect this query.
		this.changeIds.addAll(changeIds);
	}

	/**
	 * @return the config name, null for a listing
	 */
	public String getName() {
		return name;
	}

	public Filter getFilter() {
		return filter;
	}

	public ConfigQuery setFilter(Filter filter) {
		this.filter = filter;
		return this;
	}

	public boolean isStartup() {
		return startup;
	}

	public ConfigQuery setStartup(boolean startup) {
		this.startup = startup;
		return this;
	}

	public boolean isHidden() {
		return hidden;
	}

	public ConfigQuery setHidden(boolean hidden) {
		this.hidden = hidden;
		return this;
	}

	public List<String> getChangeIds() {
		return changeIds;
	}

	public ConfigQuery addChangeId(String changeId) {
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
	public ProtoConfig.Query.Builder toProto() {
		ProtoConfig.Query.Builder builder = ProtoConfig.Query.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		builder.setChangeGroup(changeGroup);
		if (name != null)
			builder.setName(name);
		if (filter != null) {
			builder.setFilterType(filter.getType().name());
			builder.setFilter(filter.getValue());
		}
		builder.setStartup(startup);
		builder.setHidden(hidden);
		builder.addAllChangeIds(changeIds);
		return builder;
	}

	@Override
	public ConfigQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoConfig.Query proto = ProtoConfig.Query.parseFrom(data);
		// Read without a presence check, unlike name. Protobuf getters do not return null, so an
		// absent client id arrives as the field default rather than the null CalendarQuery
		// produces.
		clientId = proto.getClientId();
		changeGroup = proto.getChangeGroup();
		name = proto.hasName() ? proto.getName() : null;
		// The filter exists only when its type was sent. An unknown type name makes
		// Filter.Type.valueOf throw IllegalArgumentException.
		filter = proto.hasFilterType()
				? new Filter(proto.getFilter(), Filter.Type.valueOf(proto.getFilterType())) : null;
		startup = proto.getStartup();
		hidden = proto.getHidden();
		// Copying into an ArrayList keeps addChangeId usable after parsing, because protobuf's
		// repeated-field lists are read-only.
		changeIds = new ArrayList<>(proto.getChangeIdsList());
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage, ResultList {

		private static final String MESSAGE_TAG = "response";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ConfigQuery.Response".hashCode();

		private Result result = new Result();
		/**
		 * A raw Config list, filled through addConfig with Config<?> values and by fromProto.
		 */
		private List<Config> configs = new ArrayList<>();
		private List<String> changeIds = new ArrayList<>();

		public Response() {
		}

		/**
		 * The response echoes the query's change ids, so that callers can tell a listing from a
		 * comparison of versions.
		 */
		public Response(ConfigQuery query) {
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
		 * @return the configs, one per change id when versions were asked for
		 */
		public List<Config> getConfigs() {
			return configs;
		}

		public Response addConfig(Config<?> config) {
			configs.add(config);
			return this;
		}

		public List<String> getChangeIds() {
			return changeIds;
		}

		@Override
		public boolean isEmpty() {
			// Only configs count, so echoed change ids alone leave the reply empty.
			return configs.isEmpty();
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
		public ProtoConfig.QueryResponse.Builder toProto() {
			ProtoConfig.QueryResponse.Builder builder = ProtoConfig.QueryResponse.newBuilder();
			builder.setResult(result.toProto());
			// Each config writes itself through its own toProto.
			for (Config<?> config : configs)
				builder.addConfigs(config.toProto());
			builder.addAllChangeIds(changeIds);
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoConfig.QueryResponse proto = ProtoConfig.QueryResponse.parseFrom(data);
			result = new Result().fromProto(proto.getResult().toByteArray());
			configs = new ArrayList<>();
			// A config of a type this program does not know is left out.
			for (ProtoConfig.Config config : proto.getConfigsList()) {
				Config<?> parsed = Config.parseFromProto(config.toByteArray());
				// When a config is skipped the list becomes shorter than changeIds. Pairing
				// configs with change ids by position then holds only if every config parsed.
				if (parsed != null)
					configs.add(parsed);
			}
			changeIds = new ArrayList<>(proto.getChangeIdsList());
			return this;
		}

	}

}
