/*
 * Wraps one Connection record with the client id and change group of a command. toProto embeds the
 * record's own protobuf form. fromProto rebuilds it by serializing that embedded message to bytes
 * and parsing them with Connection.fromProto on a new record.
 */
package com.melrelix.messaging.message;

import com.melrelix.messaging.proto.ProtoConnection;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Sends the changed record of a connection to the servers, which replace the record they keep
 * under its id. The reply is a plain Result.
 */
public class ConnectionUpdate extends AbstractCommandMessage<ConnectionUpdate> {

	private static final String MESSAGE_TAG = "update";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ConnectionUpdate".hashCode();

	private Connection connection;

	private ConnectionUpdate() {
	}

	/**
	 * The record is kept by reference, so changes made to it before toProto runs are what gets
	 * sent.
	 */
	public ConnectionUpdate(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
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
	public ProtoConnection.Update.Builder toProto() {
		ProtoConnection.Update.Builder builder = ProtoConnection.Update.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		// With no record the field is left out, and on the receiving side getConnection then
		// returns null.
		if (connection != null)
			builder.setConnection(connection.toProto());
		return builder;
	}

	@Override
	public ConnectionUpdate fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoConnection.Update proto = ProtoConnection.Update.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		connection = proto.hasConnection() ? new Connection().fromProto(proto.getConnection().toByteArray()) : null;
		return this;
	}
}
