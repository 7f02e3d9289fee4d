package com.melrelix.messaging.message;

import com.melrelix.messaging.proto.ProtoConfig;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Sets the value of a config from its text form; a null value unsets it, so that its default
 * applies again.
 */
public class ConfigCommand extends AbstractCommandMessage<ConfigCommand> {

	private static final String MESSAGE_TAG = "command";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ConfigCommand".hashCode();

	private String name;
	private String value;

	private ConfigCommand() {
	}

	public ConfigCommand(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the value in text form, null to unset
	 */
	public String getValue() {
		return value;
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
	public ProtoConfig.Command.Builder toProto() {
		ProtoConfig.Command.Builder builder = ProtoConfig.Command.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		builder.setChangeGroup(changeGroup);
		// The name must not be null, because protobuf setters throw on null.
		builder.setName(name);
		// Leaving the value unset is how the receiver sees null, through hasValue, and so unsets
		// the config.
		if (value != null)
			builder.setValue(value);
		return builder;
	}

	@Override
	public ConfigCommand fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoConfig.Command proto = ProtoConfig.Command.parseFrom(data);
		// No presence check, so a missing client id comes back as the field default and not as
		// null.
		clientId = proto.getClientId();
		changeGroup = proto.getChangeGroup();
		name = proto.getName();
		value = proto.hasValue() ? proto.getValue() : null;
		return this;
	}
}
