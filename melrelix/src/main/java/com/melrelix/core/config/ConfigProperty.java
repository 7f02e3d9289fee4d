/*
 * Config name paired with a raw text value, sent as a message and converted to and from JSON and
 * protobuf. The value may be null, and both formats leave it out in that case, so that "no value"
 * and an empty string stay distinct.
 */
package com.melrelix.core.config;

import com.melrelix.core.JSON;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoConfig;
import com.google.protobuf.InvalidProtocolBufferException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A config name with a value in text form, before it is checked against the config it names.
 */
public class ConfigProperty implements Message<ConfigProperty>, JSON<ConfigProperty> {

	private static final String MESSAGE_TAG = "config";
	/**
	 * String.hashCode is fixed by the language, so every process computes the same type number for
	 * this class.
	 */
	private static final int MESSAGE_TYPE = "com.melrelix.core.config.ConfigProperty".hashCode();
	public static final String JSON_NAME = "name";
	public static final String JSON_VALUE = "value";

	private String name;
	private String value;

	public ConfigProperty() {
	}

	public ConfigProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the value, null if none was given
	 */
	public String getValue() {
		return value;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put(JSON_NAME, name);
		// A null value is left out, and fromJSON reads the missing key back as null.
		if (value != null) {
			json.put(JSON_VALUE, value);
		}
		return json;
	}

	/**
	 * A value given as a number or boolean is read as its text.
	 */
	@Override
	public ConfigProperty fromJSON(JSONObject json) throws JSONException {
		name = json.getString(JSON_NAME);
		// toString turns a JSON number or boolean into text, e.g. 5 becomes "5" and true becomes
		// "true".
		value = json.has(JSON_VALUE) ? json.get(JSON_VALUE).toString() : null;
		return this;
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
	public ProtoConfig.ConfigProperty.Builder toProto() {
		ProtoConfig.ConfigProperty.Builder builder = ProtoConfig.ConfigProperty.newBuilder();
		// Protobuf builders reject null, so a name must be set before this is called.
		builder.setName(name);
		if (value != null) {
			builder.setValue(value);
		}
		return builder;
	}

	@Override
	public ConfigProperty fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoConfig.ConfigProperty proto = ProtoConfig.ConfigProperty.parseFrom(data);
		name = proto.getName();
		// hasValue tells an unset value apart from an empty string.
		value = proto.hasValue() ? proto.getValue() : null;
		return this;
	}
}
