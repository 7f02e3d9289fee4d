/*
 * Carries a job query and a Response with the jobs found. The query may name one job, ask for
 * summaries, hold a Filter and list change ids. On the wire every field is optional except
 * summary, which is always written, and fromProto maps a missing name or filter type back to null.
 * The Response copies the summary flag and change ids from the query it answers, and its toProto
 * uses that flag to decide how much of each job to serialize.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Filter;
import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.melrelix.messaging.proto.ProtoJobCommand;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for jobs: one by name, those that match a filter (in full or as a summary), or the
 * versions of one job at the given change ids.
 */
public class JobQuery extends AbstractCommandMessage<JobQuery> {

	private static final String MESSAGE_TAG = "query";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.JobQuery".hashCode();

	private Name name;
	private boolean summary = false;
	private Filter filter;
	/**
	 * Never null: it starts empty and fromProto replaces it with a new list, so toProto can add it
	 * without a check.
	 */
	private List<String> changeIds = new ArrayList<>();

	public JobQuery() {
	}

	public JobQuery(boolean summary) {
		this.summary = summary;
	}

	public JobQuery(Name name) {
		this.name = name;
	}

	public JobQuery(Name name, List<String> changeIds) {
		this.name = name;
		// Copies the caller's elements, so later changes to the caller's list do not affect this
		// query.
		this.changeIds.addAll(changeIds);
	}

	public Name getName() {
		return name;
	}

	public boolean isSummary() {
		return summary;
	}

	public Filter getFilter() {
		return filter;
	}

	public JobQuery setFilter(Filter filter) {
		this.filter = filter;
		return this;
	}

	public List<String> getChangeIds() {
		// Returns the live list; adding to it changes what toProto sends, just as addChangeId
		// does.
		return changeIds;
	}

	public JobQuery addChangeId(String changeId) {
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
	public ProtoJobCommand.Query.Builder toProto() {
		ProtoJobCommand.Query.Builder builder = ProtoJobCommand.Query.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		builder.setChangeGroup(changeGroup);
		if (name != null)
			builder.setName(name.toProto());
		builder.setSummary(summary);
		if (filter != null) {
			builder.setFilterType(filter.getType().name());
			builder.setFilter(filter.getValue());
		}
		// An empty list sends no change ids, and the receiver reads that back as an empty list.
		builder.addAllChangeIds(changeIds);
		return builder;
	}

	@Override
	public JobQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoJobCommand.Query proto = ProtoJobCommand.Query.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		name = proto.hasName() ? new Name(proto.getName()) : null;
		summary = proto.getSummary();
		// Presence depends on the filter type. A type name unknown to Filter.Type makes valueOf
		// throw IllegalArgumentException.
		filter = proto.hasFilterType() ? new Filter(proto.getFilter(), Filter.Type.valueOf(proto.getFilterType())) : null;
		// The elements are copied into an ArrayList because the list protobuf returns cannot be
		// modified, and addChangeId needs to add to it.
		changeIds = new ArrayList<>(proto.getChangeIdsList());
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage, ResultList {

		private static final String MESSAGE_TAG = "response";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.JobQuery.Response".hashCode();

		private Result result = new Result();
		private boolean summary = false;
		private List<Job> jobs = new ArrayList<>();
		private List<String> changeIds = new ArrayList<>();

		public Response() {
		}

		/**
		 * The response echoes the query's summary flag and change ids.
		 */
		public Response(JobQuery query) {
			// Reads the query's private fields directly, which a nested class may do. For example,
			// a summary query with change ids "a" and "b" yields a Response with summary true and
			// the same two ids.
			summary = query.summary;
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
		 * @return true when the jobs carry only their summary fields
		 */
		public boolean isSummary() {
			return summary;
		}

		public List<Job> getJobs() {
			return jobs;
		}

		public Response addJob(Job job) {
			jobs.add(job);
			return this;
		}

		public List<String> getChangeIds() {
			return changeIds;
		}

		@Override
		public boolean isEmpty() {
			return jobs.isEmpty();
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
		public ProtoJobCommand.QueryResponse.Builder toProto() {
			ProtoJobCommand.QueryResponse.Builder builder = ProtoJobCommand.QueryResponse.newBuilder();
			builder.setResult(result.toProto());
			builder.setSummary(summary);
			for (Job job : jobs)
				builder.addJobs(job.toProto(summary));
			builder.addAllChangeIds(changeIds);
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoJobCommand.QueryResponse proto = ProtoJobCommand.QueryResponse.parseFrom(data);
			result = new Result().fromProto(proto.getResult().toByteArray());
			summary = proto.getSummary();
			// A fresh list replaces any jobs added before fromProto, so they are discarded.
			jobs = new ArrayList<>();
			for (ProtoJob.Job job : proto.getJobsList()) {
				// parseFromProto gives null for a job type it does not know; such a job is left out.
				Job j = Job.parseFromProto(job.toByteArray());
				if (j != null)
					jobs.add(j);
			}
			changeIds = new ArrayList<>(proto.getChangeIdsList());
			return this;
		}

	}

}
