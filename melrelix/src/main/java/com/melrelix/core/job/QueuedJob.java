/*
 * Holds one pending start of a named job, with the trigger and trigger status it came with and a
 * time. toProto and fromProto map these fields to and from ProtoJob.QueuedJob, leaving out a null
 * trigger or status and restoring either one as null when it is absent. writeData and readData
 * wrap those same protobuf bytes for Hazelcast, so both paths share one encoding.
 */
package com.melrelix.core.job;

import com.melrelix.core.Name;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;

import java.io.IOException;

/**
 * A start of a job that waits until the job becomes inactive: the trigger and its status, and
 * when the start was asked for. Kept in a Hazelcast MultiMap, which serialises it through
 * DataSerializable as its protobuf bytes (deterministic, so remove(key, value) finds it).
 */
public class QueuedJob implements Message<QueuedJob>, DataSerializable {

	private static final String MESSAGE_TAG = "queued";
	/**
	 * The type id is the hash of the class-name string, and String.hashCode is fixed by the
	 * language, so every JVM computes the same value.
	 */
	private static final int MESSAGE_TYPE = "com.melrelix.core.job.QueuedJob".hashCode();

	private Name name;
	private Trigger trigger;
	private Status triggerStatus;
	private long timestamp;

	private QueuedJob() {
	}

	public QueuedJob(Name name, Trigger trigger, Status triggerStatus, long timestamp) {
		this.name = name;
		this.trigger = trigger;
		this.triggerStatus = triggerStatus;
		this.timestamp = timestamp;
	}

	public Name getName() {
		return name;
	}

	public Trigger getTrigger() {
		return trigger;
	}

	public Status getTriggerStatus() {
		return triggerStatus;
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
	public ProtoJob.QueuedJob.Builder toProto() {
		ProtoJob.QueuedJob.Builder builder = ProtoJob.QueuedJob.newBuilder();
		// The name is always written, so a QueuedJob with a null name throws here.
		builder.setName(name.toProto());
		if (trigger != null)
			builder.setTrigger(trigger.toProto());
		if (triggerStatus != null)
			builder.setTriggerStatus(triggerStatus.toProto());
		builder.setTimestamp(timestamp);
		return builder;
	}

	@Override
	public QueuedJob fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoJob.QueuedJob proto = ProtoJob.QueuedJob.parseFrom(data);
		name = new Name(proto.getName());
		trigger = proto.hasTrigger() ? new Trigger().fromProto(proto.getTrigger().toByteArray()) : null;
		triggerStatus = proto.hasTriggerStatus()
				? new Status().fromProto(proto.getTriggerStatus().toByteArray()) : null;
		timestamp = proto.getTimestamp();
		return this;
	}

	@Override
	public void writeData(ObjectDataOutput out) throws IOException {
		out.writeByteArray(toProto().build().toByteArray());
	}

	@Override
	public void readData(ObjectDataInput in) throws IOException {
		// fromProto overwrites all four fields, so the object read back holds exactly what
		// writeData wrote.
		fromProto(in.readByteArray());
	}
}
