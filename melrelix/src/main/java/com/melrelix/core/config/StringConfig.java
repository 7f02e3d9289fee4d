/*
 * Text config that accepts any string: set stores the text as given, and validate never rejects
 * it. toJSON and toProto write the default only when it is not empty. fromJSON and fromProto
 * restore the empty default when it is absent. duplicate copies the config through protobuf bytes.
 */
package com.melrelix.core.config;

import com.melrelix.core.Localise;
import com.melrelix.messaging.proto.ProtoConfig;
import com.google.protobuf.InvalidProtocolBufferException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A text config; any string is a valid value.
 */
public class StringConfig extends Config<String> {
	public static final String DEFAULT_VALUE = "";

	@Retention(RetentionPolicy.RUNTIME)
	public @interface Annotation {
		String description() default "";

		String defaultValue() default DEFAULT_VALUE;

		boolean secret() default false;

		boolean startup() default false;

		boolean hidden() default false;
	}

	public StringConfig() {
	}

	/**
	 * A config holding a set value over the empty default.
	 */
	public StringConfig(String name, String value) {
		// Assigns the value field directly instead of going through set.
		super(name, "", DEFAULT_VALUE, false, false, false);
		this.value = value;
	}

	public StringConfig(String name, String description, String defaultValue, boolean secret,
			boolean startup, boolean hidden) {
		super(name, description, defaultValue != null ? defaultValue : DEFAULT_VALUE, secret, startup,
				hidden);
	}

	@Override
	public StringConfig set(String value, Type type) throws IllegalArgumentException {
		// Unlike the boolean and integer configs, the text is stored untrimmed.
		setValue(value, type);
		return this;
	}

	@Override
	public String validate(String value) {
		// Returning null means the value is accepted.
		return null;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = super.toJSON();
		// An empty default is left out, and fromJSON's optString restores it.
		if (!DEFAULT_VALUE.equals(defaultValue)) {
			json.put(JSON_DEFAULT, defaultValue);
		}
		return json;
	}

	@Override
	public Config<String> fromJSON(JSONObject json) throws JSONException {
		super.fromJSON(json);
		// A value written as a number or boolean is read back as its text.
		value = json.has(JSON_VALUE) ? json.get(JSON_VALUE).toString() : null;
		// optString falls back to the empty default when the key is missing.
		defaultValue = json.optString(JSON_DEFAULT, DEFAULT_VALUE);
		return this;
	}

	@Override
	public ProtoConfig.Config.Builder toProto() {
		ProtoConfig.Config.Builder baseBuilder = super.toProto();
		ProtoConfig.ConfigString.Builder builder = ProtoConfig.ConfigString.newBuilder();
		// A null value is left out, since protobuf builders reject null.
		if (value != null) {
			builder.setValue(value);
		}
		if (!DEFAULT_VALUE.equals(defaultValue)) {
			builder.setDefaultValue(defaultValue);
		}
		baseBuilder.setStringExt(builder);
		return baseBuilder;
	}

	@Override
	public StringConfig fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoConfig.ConfigString proto = ProtoConfig.Config.parseFrom(data).getStringExt();
		super.fromProto(data);
		// hasValue keeps an unset value as null, so it is not read as an empty string.
		value = proto.hasValue() ? proto.getValue() : null;
		defaultValue = proto.hasDefaultValue() ? proto.getDefaultValue() : DEFAULT_VALUE;
		return this;
	}

	@Override
	public StringConfig duplicate() {
		try {
			// Copies the value and default through a protobuf round trip; null is returned if
			// parsing fails.
			return new StringConfig().fromProto(toProto().build().toByteArray());
		} catch (InvalidProtocolBufferException e) {
			Localise.logError(logger, "Unexpected exception duplicating config - %1$s", e.getMessage());
			return null;
		}
	}
}
