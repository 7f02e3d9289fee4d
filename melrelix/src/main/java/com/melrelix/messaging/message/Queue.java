package com.melrelix.messaging.message;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoQueue;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * The statistics of one cluster queue. Ages are in milliseconds.
 */
public class Queue implements Message<Queue> {

	private static final String MESSAGE_TAG = "queue";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.Queue".hashCode();

	private String name;
	private long pending;
	private long received;
	private long minimumAge;
	private long maximumAge;
	private long averageAge;

	public Queue() {
	}

	/**
	 * @param name       queue name
	 * @param pending    messages waiting in the queue
	 * @param received   messages put on the queue
	 * @param minimumAge age of the youngest message taken from the queue
	 * @param maximumAge age of the oldest message taken from the queue
	 * @param averageAge average age of the messages taken from the queue
	 */
	public Queue(String name, long pending, long received, long minimumAge, long maximumAge, long averageAge) {
		this.name = name;
		this.pending = pending;
		this.received = received;
		this.minimumAge = minimumAge;
		this.maximumAge = maximumAge;
		this.averageAge = averageAge;
	}

	public String getName() {
		return name;
	}

	public long getPending() {
		return pending;
	}

	public long getReceived() {
		return received;
	}

	public long getMinimumAge() {
		return minimumAge;
	}

	public long getMaximumAge() {
		return maximumAge;
	}

	public long getAverageAge() {
		return averageAge;
	}

	@Override
	public String toString() {
		// Shows only the name and pending count. A null name prints as "null".
		return name + " " + pending;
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
	public ProtoQueue.Queue.Builder toProto() {
		ProtoQueue.Queue.Builder builder = ProtoQueue.Queue.newBuilder();
		if (name != null)
			builder.setName(name);
		// The counts and ages are always written, even when 0. Only the name is optional.
		builder.setPending(pending);
		builder.setReceived(received);
		builder.setMinimumAge(minimumAge);
		builder.setMaximumAge(maximumAge);
		builder.setAverageAge(averageAge);
		return builder;
	}

	@Override
	public Queue fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoQueue.Queue proto = ProtoQueue.Queue.parseFrom(data);
		// An unset name reads back as null. The numbers have no presence check.
		name = proto.hasName() ? proto.getName() : null;
		pending = proto.getPending();
		received = proto.getReceived();
		minimumAge = proto.getMinimumAge();
		maximumAge = proto.getMaximumAge();
		averageAge = proto.getAverageAge();
		return this;
	}
}
