package com.melrelix.messaging;

import com.google.protobuf.InvalidProtocolBufferException;

/**
 * An object that travels between programs: packed as protobuf by {@link MessageSerializer}.
 *
 * @param <T> the message class itself
 */
public interface Message<T extends Message<T>> {

	/**
	 * @return the tag that groups messages of a kind
	 */
	String getMessageTag();

	/**
	 * @return the number that identifies the message class on the wire
	 */
	default int getMessageType() {
		// String.hashCode is fixed by the Java spec, so every JVM gets the same number for a
		// class. Renaming or moving the class changes its wire type.
		return getClass().getName().hashCode();
	}

	/**
	 * @return a protobuf builder holding the message's data
	 */
	com.google.protobuf.Message.Builder toProto();

	/**
	 * Fills this message from protobuf data.
	 *
	 * @param data protobuf data
	 * @return the message read
	 */
	T fromProto(byte[] data) throws InvalidProtocolBufferException;
}
