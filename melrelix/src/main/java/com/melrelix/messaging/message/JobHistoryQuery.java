/*
 * Requests and returns the status history of a named job over a time range. The query carries the
 * inherited client id, the job name, a start timestamp and an optional end timestamp; the
 * two-argument constructor passes -1 to mean no end. The nested Response takes its name from a
 * query and is then filled by addStatuses and setResult. It serializes the result, name and
 * statuses to ProtoJob.HistoryQueryResponse, and it reports itself empty when it holds no
 * statuses.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.core.job.Status;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

public class JobHistoryQuery extends AbstractCommandMessage<JobHistoryQuery> {

	private static final String MESSAGE_TAG = "query";

	private Name name;
	private long startTimestamp;
	private long endTimestamp;

	public JobHistoryQuery() {
	}

	public JobHistoryQuery(Name name, long startTimestamp) {
		// -1 marks an open-ended range, and toProto then leaves the end timestamp unset.
		this(name, startTimestamp, -1);
	}

	public JobHistoryQuery(Name name, long startTimestamp, long endTimestamp) {
		this.name = name;
		this.startTimestamp = startTimestamp;
		this.endTimestamp = endTimestamp;
	}

	public Name getName() {
		return name;
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}

	public long getEndTimestamp() {
		return endTimestamp;
	}

	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	@Override
	public ProtoJob.HistoryQuery.Builder toProto() {
		ProtoJob.HistoryQuery.Builder builder = ProtoJob.HistoryQuery.newBuilder();
		// clientId is the field inherited from AbstractCommandMessage.
		builder.setClientId(clientId);
		builder.setName(name.toProto());
		builder.setStartTimestamp(startTimestamp);
		// only send an end timestamp when one was given
		if (endTimestamp > 0) {
			builder.setEndTimestamp(endTimestamp);
		}
		return builder;
	}

	@Override
	public JobHistoryQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoJob.HistoryQuery proto = ProtoJob.HistoryQuery.parseFrom(data);
		clientId = proto.getClientId();
		name = new Name().fromProto(proto.getName().toByteArray());
		startTimestamp = proto.getStartTimestamp();
		// An end timestamp that was not sent reads back as the proto field's default, not -1;
		// toProto treats any value of zero or below as no end.
		endTimestamp = proto.getEndTimestamp();
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage, ResultList {

		private static final String MESSAGE_TAG = "response";

		private Result result = new Result();
		private Name name;
		private List<Status> statuses = new ArrayList<>();

		public Response() {
		}

		public Response(JobHistoryQuery query) {
			// Only the name is copied from the query; the result starts as a fresh Result and the
			// statuses as an empty list.
			this.name = query.name;
		}

		public Name getName() {
			return name;
		}

		public Response addStatuses(List<Status> statuses) {
			// Statuses are appended in the given order, so repeated calls add to the list instead
			// of replacing it.
			this.statuses.addAll(statuses);
			return this;
		}

		public List<Status> getStatuses() {
			return statuses;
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
			// Emptiness depends only on the statuses, not on the result.
			return statuses.isEmpty();
		}

		@Override
		public String getMessageTag() {
			return MESSAGE_TAG;
		}

		@Override
		public ProtoJob.HistoryQueryResponse.Builder toProto() {
			ProtoJob.HistoryQueryResponse.Builder builder = ProtoJob.HistoryQueryResponse.newBuilder();
			builder.setResult(result.toProto());
			builder.setName(name.toProto());
			for (Status status : statuses) {
				builder.addStatuses(status.toProto());
			}
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoJob.HistoryQueryResponse proto = ProtoJob.HistoryQueryResponse.parseFrom(data);
			result = new Result().fromProto(proto.getResult().toByteArray());
			name = new Name().fromProto(proto.getName().toByteArray());
			// Parsed statuses are appended to the current list in message order.
			for (ProtoJob.Status status : proto.getStatusesList()) {
				statuses.add(new Status().fromProto(status.toByteArray()));
			}
			return this;
		}

	}

}
