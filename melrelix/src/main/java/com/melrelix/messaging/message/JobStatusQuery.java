/*
 * Carries a job status query with an optional name filter and a status filter, plus a Response
 * holding a Result and the matching statuses. The name filter uses the same type-name-plus-value
 * form as the other queries. The status filter travels as a repeated list of statuses, which
 * fromProto wraps in a new Status.Filter. The Response serializes each Status with its own toProto
 * and rebuilds each one from bytes.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Filter;
import com.melrelix.core.Result;
import com.melrelix.core.job.Status;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.melrelix.messaging.proto.ProtoJobCommand;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Asks for the current status of the jobs, limited by a name filter and by a status filter.
 */
public class JobStatusQuery extends AbstractCommandMessage<JobStatusQuery> {

	private static final String MESSAGE_TAG = "query";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.JobStatusQuery".hashCode();

	private Filter filter;
	/**
	 * Starts as a default Status.Filter, so toProto always has a filter to read statuses from even
	 * if setStatusFilter is never called.
	 */
	private Status.Filter statusFilter = new Status.Filter();

	public JobStatusQuery() {
	}

	public Filter getFilter() {
		return filter;
	}

	public JobStatusQuery setFilter(Filter filter) {
		this.filter = filter;
		return this;
	}

	public Status.Filter getStatusFilter() {
		return statusFilter;
	}

	public JobStatusQuery setStatusFilter(Status.Filter statusFilter) {
		this.statusFilter = statusFilter;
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
	public ProtoJobCommand.StatusQuery.Builder toProto() {
		ProtoJobCommand.StatusQuery.Builder builder = ProtoJobCommand.StatusQuery.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		builder.setChangeGroup(changeGroup);
		// With no filter, neither filter field is set, and the receiver gets null back.
		if (filter != null) {
			builder.setFilterType(filter.getType().name());
			builder.setFilter(filter.getValue());
		}
		// An empty status list adds nothing to the proto; the receiver then builds a Status.Filter
		// from an empty list.
		builder.addAllStatuses(statusFilter.getStatuses());
		return builder;
	}

	@Override
	public JobStatusQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoJobCommand.StatusQuery proto = ProtoJobCommand.StatusQuery.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		// Presence is keyed on the filter type. A type name unknown to Filter.Type makes valueOf
		// throw IllegalArgumentException.
		filter = proto.hasFilterType() ? new Filter(proto.getFilter(), Filter.Type.valueOf(proto.getFilterType())) : null;
		// The list protobuf returns cannot be modified, so its elements are copied into an
		// ArrayList before being passed to Status.Filter.
		statusFilter = new Status.Filter(new ArrayList<>(proto.getStatusesList()));
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage, ResultList {

		private static final String MESSAGE_TAG = "response";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.JobStatusQuery.Response".hashCode();

		private Result result = new Result();
		private List<Status> statuses = new ArrayList<>();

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

		public Collection<Status> getStatuses() {
			return statuses;
		}

		/**
		 * Appends all the given statuses, so repeated calls accumulate; duplicates are kept
		 * because the backing store is a plain list.
		 */
		public Response addStatuses(Collection<Status> statuses) {
			this.statuses.addAll(statuses);
			return this;
		}

		@Override
		public boolean isEmpty() {
			return statuses.isEmpty();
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
		public ProtoJobCommand.StatusQueryResponse.Builder toProto() {
			ProtoJobCommand.StatusQueryResponse.Builder builder = ProtoJobCommand.StatusQueryResponse.newBuilder();
			builder.setResult(result.toProto());
			for (Status status : statuses)
				builder.addStatuses(status.toProto());
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoJobCommand.StatusQueryResponse proto = ProtoJobCommand.StatusQueryResponse.parseFrom(data);
			result = new Result().fromProto(proto.getResult().toByteArray());
			// Replaces the list rather than appending to it, so statuses added before fromProto
			// are lost.
			statuses = new ArrayList<>();
			for (ProtoJob.Status status : proto.getStatusesList())
				statuses.add(new Status().fromProto(status.toByteArray()));
			return this;
		}

	}

}
