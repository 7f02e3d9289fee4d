/*
 * Carries a user name and a new password as a protocol buffer, along with the client id and change
 * group inherited from its command base. As in the other command messages, unset fields are
 * skipped on write and read back as null.
 */
package com.melrelix.messaging.message;

import com.melrelix.messaging.proto.ProtoUser;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Sets a user's password. The reply is a plain Result.
 */
public class UserPassword extends AbstractCommandMessage<UserPassword> {

	/**
	 * Shares the "command" tag with UserCommand, and only the type number, hashed from a different
	 * literal, tells the two apart.
	 */
	private static final String MESSAGE_TAG = "command";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.UserPassword".hashCode();

	private String userName;
	private String password;

	public UserPassword() {
	}

	/**
	 * @param userName User name.
	 * @param password New password, in clear.
	 */
	public UserPassword(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public String getUserName() {
		return userName;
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
	public ProtoUser.Password.Builder toProto() {
		ProtoUser.Password.Builder builder = ProtoUser.Password.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		if (userName != null)
			builder.setUserName(userName);
		if (password != null)
			builder.setPassword(password);
		return builder;
	}

	@Override
	public UserPassword fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoUser.Password proto = ProtoUser.Password.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		// An unset change group reads as 0, which toProto also leaves out, so 0 survives a round
		// trip.
		changeGroup = proto.getChangeGroup();
		userName = proto.hasUserName() ? proto.getUserName() : null;
		password = proto.hasPassword() ? proto.getPassword() : null;
		return this;
	}
}
