/*
 * Carries a password to re-authenticate the sender's existing connection, along with the client id
 * and change group that every command here sends. toProto writes only the fields that are set, and
 * fromProto reads each one back with a presence check, so a null field stays null across the wire.
 */
package com.melrelix.messaging.message;

import com.melrelix.messaging.proto.ProtoConnection;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Authenticates a registered connection again with the user's password, for example to unlock
 * an idle session. The reply is a plain Result.
 */
public class ConnectionAuthenticate extends AbstractCommandMessage<ConnectionAuthenticate> {

	private static final String MESSAGE_TAG = "command";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ConnectionAuthenticate".hashCode();

	private String password;

	private ConnectionAuthenticate() {
	}

	/**
	 * The password is kept and sent as given. A null password leaves the field out, and it comes
	 * back null from fromProto.
	 */
	public ConnectionAuthenticate(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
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
	public ProtoConnection.Authenticate.Builder toProto() {
		ProtoConnection.Authenticate.Builder builder = ProtoConnection.Authenticate.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		if (password != null)
			builder.setPassword(password);
		return builder;
	}

	@Override
	public ConnectionAuthenticate fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoConnection.Authenticate proto = ProtoConnection.Authenticate.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		// Unlike the string fields, the change group is read without a presence check, so an
		// absent group yields the field's default.
		changeGroup = proto.getChangeGroup();
		password = proto.hasPassword() ? proto.getPassword() : null;
		return this;
	}
}
