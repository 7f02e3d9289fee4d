/*
 * Pairs a Job with a Job.Action and converts the pair to and from ProtoJob.Execute. Unlike the
 * command messages, it carries no client id or change group. Both fields are required: toProto
 * writes them unconditionally, and fromProto reads them without presence checks.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.job.Job;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * An item of an agent's command queue: the job to act on and the action (start or kill).
 */
public class JobExecute implements Message<JobExecute> {

	private static final String MESSAGE_TAG = "execute";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.JobExecute".hashCode();

	private Job job;
	private Job.Action action;

	private JobExecute() {
	}

	public JobExecute(Job job, Job.Action action) {
		this.job = job;
		this.action = action;
	}

	public Job getJob() {
		return job;
	}

	public Job.Action getAction() {
		return action;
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
	public ProtoJob.Execute.Builder toProto() {
		ProtoJob.Execute.Builder builder = ProtoJob.Execute.newBuilder();
		// job and action must both be non-null here; the private constructor leaves them null
		// until fromProto fills them.
		builder.setJob(job.toProto());
		builder.setAction(action.toProto());
		return builder;
	}

	@Override
	public JobExecute fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoJob.Execute proto = ProtoJob.Execute.parseFrom(data);
		job = Job.parseFromProto(proto.getJob().toByteArray());
		action = Job.Action.fromProto(proto.getAction());
		return this;
	}

}
