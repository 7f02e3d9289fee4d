/*
 * Carries a request to list cluster queues, either all of them or those a Filter selects. The
 * nested Response carries back a Result and the Queue statistics. Both classes serialise through
 * ProtoQueue builders. Each fromProto parses bytes and overwrites the fields of the receiving
 * instance. The query sends its filter as the enum name of its type plus an optional pattern, and
 * fromProto rebuilds a Filter from them.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Filter;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoQueue;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lists the cluster queues, all or those that match a filter.
 */
public class QueueQuery extends AbstractCommandMessage<QueueQuery> {

	private static final String MESSAGE_TAG = "query";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.QueueQuery".hashCode();

	/**
	 * Null means no filter, so no filter type is written and every queue is listed.
	 */
	private Filter filter;

	public QueueQuery() {
	}

	public Filter getFilter() {
		return filter;
	}

	public QueueQuery setFilter(Filter filter) {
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
	public ProtoQueue.Query.Builder toProto() {
		ProtoQueue.Query.Builder builder = ProtoQueue.Query.newBuilder();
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
	public QueueQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		// There are three outcomes: with no filter type the filter is null; with a type and a
		// pattern, for example "orders.*", it becomes new Filter("orders.*", Type.valueOf(type));
		// with a type and no pattern it becomes new Filter(). An unknown type name makes
		// Enum.valueOf throw IllegalArgumentException.
		ProtoQueue.Query proto = ProtoQueue.Query.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		// A filter without a pattern is the filter that matches everything.
		filter = !proto.hasFilterType() ? null : proto.hasFilter()
				? new Filter(proto.getFilter(), Filter.Type.valueOf(proto.getFilterType())) : new Filter();
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage, ResultList {

		private static final String MESSAGE_TAG = "response";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.QueueQuery.Response".hashCode();

		/**
		 * Starts as a fresh Result, so toProto can call result.toProto() even when setResult was
		 * never called.
		 */
		private Result result = new Result();
		private List<Queue> queues = new ArrayList<>();

		public Response() {
		}

		/**
		 * The query is not used; this gives the same empty response as the no-argument
		 * constructor.
		 */
		public Response(QueueQuery query) {
		}

		/**
		 * Appends rather than replaces, so repeated calls add up: two calls with 3 and 2 queues
		 * leave 5.
		 */
		public Response addQueues(Collection<Queue> queues) {
			this.queues.addAll(queues);
			return this;
		}

		public Collection<Queue> getQueues() {
			// Returns the live list, so changes the caller makes show up in later serialisation.
			return queues;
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
			return queues.isEmpty();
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
		public ProtoQueue.QueryResponse.Builder toProto() {
			ProtoQueue.QueryResponse.Builder builder = ProtoQueue.QueryResponse.newBuilder();
			builder.setResult(result.toProto());
			for (Queue queue : queues) {
				builder.addQueues(queue.toProto());
			}
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoQueue.QueryResponse proto = ProtoQueue.QueryResponse.parseFrom(data);
			// The nested Result is turned back into bytes so that Result's own fromProto can parse
			// it.
			result = new Result().fromProto(proto.getResult().toByteArray());
			// Cleared first so that decoding into a reused instance does not keep queues from an
			// earlier message.
			queues.clear();
			for (ProtoQueue.Queue queue : proto.getQueuesList()) {
				queues.add(new Queue().fromProto(queue.toByteArray()));
			}
			return this;
		}
	}
}
