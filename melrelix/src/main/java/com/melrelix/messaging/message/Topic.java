/*
 * Holds the statistics of one cluster topic, a name and two counters, and converts them to and
 * from ProtoTopic.Topic. The name is optional on the wire: toProto skips it when it is null, and
 * fromProto gives back null when it is absent. Both counters are always written.
 */
package com.melrelix.messaging.message;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoTopic;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * The statistics of one cluster topic.
 */
public class Topic implements Message<Topic> {

	private static final String MESSAGE_TAG = "topic";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.Topic".hashCode();

	private String name;
	private long pending;
	/**
	 * The counts are plain longs and are never checked here, so any value, negative included,
	 * passes through as given.
	 */
	private long received;

	public Topic() {
	}

	/**
	 * @param name     topic name
	 * @param pending  messages published on the topic
	 * @param received messages delivered to listeners
	 */
	public Topic(String name, long pending, long received) {
		this.name = name;
		this.pending = pending;
		this.received = received;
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

	@Override
	public String toString() {
		// Prints the name and the pending count. A topic named "news" with 4 pending gives "news
		// 4", and a null name prints as "null".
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
	public ProtoTopic.Topic.Builder toProto() {
		ProtoTopic.Topic.Builder builder = ProtoTopic.Topic.newBuilder();
		if (name != null)
			builder.setName(name);
		// The counters are always written, so a zero count still goes out and decodes as 0.
		builder.setPending(pending);
		builder.setReceived(received);
		return builder;
	}

	@Override
	public Topic fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoTopic.Topic proto = ProtoTopic.Topic.parseFrom(data);
		// The hasName check keeps a missing name as null instead of turning it into an empty
		// string.
		name = proto.hasName() ? proto.getName() : null;
		pending = proto.getPending();
		received = proto.getReceived();
		return this;
	}
}
