/*
 * Carries a request to list cluster topics, either all of them or those a Filter selects. The
 * nested Response carries back a Result and the Topic statistics. Both classes serialise through
 * ProtoTopic builders. Each fromProto parses bytes and overwrites the receiving instance. The
 * query sends its filter as the type's enum name plus an optional pattern, and fromProto rebuilds
 * a Filter from them.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Filter;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoTopic;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lists the cluster topics, all or those that match a filter.
 */
public class TopicQuery extends AbstractCommandMessage<TopicQuery> {

	private static final String MESSAGE_TAG = "query";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.TopicQuery".hashCode();

	/**
	 * Null means no filter, so no filter type is written and every topic is listed.
	 */
	private Filter filter;

	public TopicQuery() {
	}

	public Filter getFilter() {
		return filter;
	}

	public TopicQuery setFilter(Filter filter) {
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
	public ProtoTopic.Query.Builder toProto() {
		ProtoTopic.Query.Builder builder = ProtoTopic.Query.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		if (filter != null) {
			// The type travels as its enum name, so fromProto can only rebuild it with
			// Filter.Type.valueOf when both sides have the same constants.
			builder.setFilterType(filter.getType().name());
			if (filter.getPattern() != null)
				builder.setFilter(filter.getPattern());
		}
		return builder;
	}

	@Override
	public TopicQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		// There are three outcomes: with no filter type the filter is null; with a type and a
		// pattern, for example "alerts.*", it becomes new Filter("alerts.*", Type.valueOf(type));
		// with a type and no pattern it becomes new Filter(). An unknown type name makes
		// Enum.valueOf throw IllegalArgumentException.
		ProtoTopic.Query proto = ProtoTopic.Query.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		// A filter without a pattern is the filter that matches everything.
		filter = !proto.hasFilterType() ? null : proto.hasFilter()
				? new Filter(proto.getFilter(), Filter.Type.valueOf(proto.getFilterType())) : new Filter();
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage, ResultList {

		private static final String MESSAGE_TAG = "response";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.TopicQuery.Response".hashCode();

		/**
		 * Starts as a fresh Result, so toProto works even when setResult was never called.
		 */
		private Result result = new Result();
		private List<Topic> topics = new ArrayList<>();

		public Response() {
		}

		/**
		 * The query is not used; this gives the same empty response as the no-argument
		 * constructor.
		 */
		public Response(TopicQuery query) {
		}

		/**
		 * Appends rather than replaces, so repeated calls add up: two calls with 3 and 2 topics
		 * leave 5.
		 */
		public Response addTopics(Collection<Topic> topics) {
			this.topics.addAll(topics);
			return this;
		}

		public Collection<Topic> getTopics() {
			// Returns the live list, so changes the caller makes show up in later serialisation.
			return topics;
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
			return topics.isEmpty();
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
		public ProtoTopic.QueryResponse.Builder toProto() {
			ProtoTopic.QueryResponse.Builder builder = ProtoTopic.QueryResponse.newBuilder();
			builder.setResult(result.toProto());
			for (Topic topic : topics) {
				builder.addTopics(topic.toProto());
			}
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoTopic.QueryResponse proto = ProtoTopic.QueryResponse.parseFrom(data);
			// The nested Result is turned back into bytes so that Result's own fromProto can parse
			// it.
			result = new Result().fromProto(proto.getResult().toByteArray());
			// Cleared first so that decoding into a reused instance does not keep topics from an
			// earlier message.
			topics.clear();
			for (ProtoTopic.Topic topic : proto.getTopicsList()) {
				topics.add(new Topic().fromProto(topic.toByteArray()));
			}
			return this;
		}
	}
}
