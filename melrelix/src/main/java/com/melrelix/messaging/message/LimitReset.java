package com.melrelix.messaging.message;

import com.melrelix.messaging.proto.ProtoLimit;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Resets a user's execution counter (the connection's own user when no name is given). The
 * server answers with a Result.
 */
public class LimitReset extends AbstractCommandMessage<LimitReset> {

	private static final String MESSAGE_TAG = "command";

	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.LimitReset".hashCode();

	private String userName;

	/**
	 * Leaves userName null until fromProto sets it.
	 */
	private LimitReset() {
	}

	/**
	 * @param userName the user; null for the connection's own user
	 */
	public LimitReset(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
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
	public ProtoLimit.Reset.Builder toProto() {
		ProtoLimit.Reset.Builder builder = ProtoLimit.Reset.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		// The change group is always sent, even when it is 0.
		builder.setChangeGroup(changeGroup);
		if (userName != null)
			builder.setUserName(userName);
		return builder;
	}

	@Override
	public LimitReset fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoLimit.Reset proto = ProtoLimit.Reset.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		// An absent name reads back as null, which stands for the connection's own user.
		userName = proto.hasUserName() ? proto.getUserName() : null;
		return this;
	}
}
