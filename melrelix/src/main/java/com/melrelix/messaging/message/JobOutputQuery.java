/*
 * Carries a request for one job run's output, identified by job name and timestamp. Its nested
 * Response holds a Result and an optional Output, and both types convert to and from
 * ProtoJobCommand messages. The query always writes name and timestamp. The Response writes output
 * only when one is set, so hasOutput on the receiving side tells whether output came back.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.core.job.Output;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJobCommand;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Asks for the output of a job run, given by its status timestamp (-1 for the latest run).
 */
public class JobOutputQuery extends AbstractCommandMessage<JobOutputQuery> {

	private static final String MESSAGE_TAG = "query";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.JobOutputQuery".hashCode();

	private Name name;
	/**
	 * Sent as is, with no presence check, so 0 is transmitted like any other value.
	 */
	private long timestamp;

	private JobOutputQuery() {
	}

	public JobOutputQuery(Name name, long timestamp) {
		this.name = name;
		this.timestamp = timestamp;
	}

	public Name getName() {
		return name;
	}

	public long getTimestamp() {
		return timestamp;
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
	public ProtoJobCommand.OutputQuery.Builder toProto() {
		ProtoJobCommand.OutputQuery.Builder builder = ProtoJobCommand.OutputQuery.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		builder.setChangeGroup(changeGroup);
		builder.setName(name.toProto());
		builder.setTimestamp(timestamp);
		return builder;
	}

	@Override
	public JobOutputQuery fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoJobCommand.OutputQuery proto = ProtoJobCommand.OutputQuery.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		name = new Name(proto.getName());
		timestamp = proto.getTimestamp();
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage {

		private static final String MESSAGE_TAG = "response";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.JobOutputQuery.Response".hashCode();

		/**
		 * Defaults to an empty Result, so a Response always has one to serialize even if setResult
		 * is never called.
		 */
		private Result result = new Result();
		private Output output;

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

		public boolean hasOutput() {
			// Returns false both for a Response never given output and for one decoded from a
			// proto without output.
			return output != null;
		}

		/**
		 * @return the output, null when there is none
		 */
		public Output getOutput() {
			return output;
		}

		public Response setOutput(Output output) {
			this.output = output;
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
		public ProtoJobCommand.OutputQueryResponse.Builder toProto() {
			ProtoJobCommand.OutputQueryResponse.Builder builder = ProtoJobCommand.OutputQueryResponse.newBuilder();
			builder.setResult(result.toProto());
			// Leaving the field unset signals that there is no output; fromProto maps its absence
			// back to null.
			if (output != null)
				builder.setOutput(output.toProto());
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoJobCommand.OutputQueryResponse proto = ProtoJobCommand.OutputQueryResponse.parseFrom(data);
			result = new Result().fromProto(proto.getResult().toByteArray());
			// Output, like Result, is decoded by re-encoding the nested proto to bytes and calling
			// its own fromProto.
			output = proto.hasOutput() ? new Output().fromProto(proto.getOutput().toByteArray()) : null;
			return this;
		}

	}

}
