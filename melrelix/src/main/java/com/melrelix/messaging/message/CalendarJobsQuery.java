/*
 * Carries a request that names one calendar, and the reply that lists the jobs using that
 * calendar, both converted to and from protobuf. The sender builds the query with the calendar
 * name. The replier builds Response from that query so the reply repeats the name, adds each job
 * with addJob and sets a Result. The receiver rebuilds either message by calling fromProto on a
 * fresh instance. The client id and change group are inherited command fields and travel only on
 * the query.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoCalendar;
import com.melrelix.messaging.proto.ProtoCore;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the jobs that use a calendar.
 */
public class CalendarJobsQuery extends AbstractCommandMessage<CalendarJobsQuery> {

	private static final String MESSAGE_TAG = "query";
	/**
	 * The type id is the hash of the class name text. String.hashCode is fixed by the language, so
	 * both ends compute the same number without sharing a table.
	 */
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.CalendarJobsQuery".hashCode();

	private Name name;

	/**
	 * A query made here has no name until fromProto sets it, and toProto calls name.toProto(), so
	 * it needs a name before it is written.
	 */
	private CalendarJobsQuery() {
	}

	public CalendarJobsQuery(Name name) {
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
	public ProtoCalendar.JobsQuery.Builder toProto() {
		ProtoCalendar.JobsQuery.Builder builder = ProtoCalendar.JobsQuery.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		builder.setChangeGroup(changeGroup);
		builder.setName(name.toProto());
		return builder;
	}

	@Override
	public CalendarJobsQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoCalendar.JobsQuery proto = ProtoCalendar.JobsQuery.parseFrom(data);
		// An absent client id becomes null, which matches toProto writing it only when it is
		// non-null, so the field round-trips.
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		name = new Name(proto.getName());
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage, ResultList {

		private static final String MESSAGE_TAG = "response";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.CalendarJobsQuery.Response".hashCode();

		private Result result = new Result();
		private Name name;
		private List<Name> jobs = new ArrayList<>();

		public Response() {
		}

		public Response(CalendarJobsQuery query) {
			// Only the calendar name is copied. The jobs start empty, and the result stays a fresh
			// Result until setResult is called.
			this.name = query.name;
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
		 * @return the calendar asked about
		 */
		public Name getName() {
			return name;
		}

		public List<Name> getJobs() {
			return jobs;
		}

		public Response addJob(Name job) {
			jobs.add(job);
			return this;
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
		public ProtoCalendar.JobsQueryResponse.Builder toProto() {
			ProtoCalendar.JobsQueryResponse.Builder builder = ProtoCalendar.JobsQueryResponse.newBuilder();
			builder.setResult(result.toProto());
			builder.setName(name.toProto());
			for (Name job : jobs)
				builder.addJobs(job.toProto());
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoCalendar.JobsQueryResponse proto = ProtoCalendar.JobsQueryResponse.parseFrom(data);
			// Result is rebuilt from the nested message's bytes because its fromProto takes a byte
			// array.
			result = new Result().fromProto(proto.getResult().toByteArray());
			name = new Name(proto.getName());
			// A new list replaces the old one, so parsing twice does not append, and a list taken
			// earlier from getJobs keeps its contents.
			jobs = new ArrayList<>();
			for (ProtoCore.Name job : proto.getJobsList())
				jobs.add(new Name(job));
			return this;
		}

	}

}
