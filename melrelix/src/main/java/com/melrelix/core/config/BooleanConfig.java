/*
 * Boolean config that turns text into true or false and reads and writes itself as JSON and
 * protobuf. set parses the text and hands the result to setValue, and validate accepts every
 * value. toJSON and toProto write the default only when it differs from false. fromJSON and
 * fromProto restore false when the default is absent, so a default of false survives a round trip.
 * duplicate copies the config by writing it to protobuf bytes and reading them into a new
 * instance.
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
 * A yes/no config, set from "true"/"false" or "yes"/"no" in any case.
 */
public class BooleanConfig extends Config<Boolean> {
	public static final Boolean DEFAULT_VALUE = false;

	@Retention(RetentionPolicy.RUNTIME)
	public @interface Annotation {
		String description() default "";

		boolean defaultValue() default false;

		boolean secret() default false;

		boolean startup() default false;

		boolean hidden() default false;
	}

	public BooleanConfig() {
	}

	public BooleanConfig(String name, String description, Boolean defaultValue, boolean secret,
			boolean startup, boolean hidden) {
		super(name, description, defaultValue != null ? defaultValue : DEFAULT_VALUE, secret, startup,
				hidden);
	}

	@Override
	public BooleanConfig set(String value, Type type) throws IllegalArgumentException {
		// Trimmed and lower-cased before matching, so " YES " gives true, while "1" or "on"
		// throws.
		String text = value.trim().toLowerCase();
		if (text.equals("true") || text.equals("yes")) {
			setValue(true, type);
		} else if (text.equals("false") || text.equals("no")) {
			setValue(false, type);
		} else {
			throw new IllegalArgumentException(Localise.format("invalid boolean value - %1$s", value));
		}
		return this;
	}

	@Override
	public String validate(Boolean value) {
		return null;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = super.toJSON();
		// A default of false is left out, and fromJSON reads a missing default back as false.
		if (!DEFAULT_VALUE.equals(defaultValue)) {
			json.put(JSON_DEFAULT, defaultValue);
		}
		return json;
	}

	@Override
	public Config<Boolean> fromJSON(JSONObject json) throws JSONException {
		super.fromJSON(json);
		// A missing value gives null, so an unset config stays distinct from one set to false.
		value = json.has(JSON_VALUE) ? json.getBoolean(JSON_VALUE) : null;
		defaultValue = json.optBoolean(JSON_DEFAULT, DEFAULT_VALUE);
		return this;
	}

	@Override
	public ProtoConfig.Config.Builder toProto() {
		ProtoConfig.Config.Builder baseBuilder = super.toProto();
		ProtoConfig.ConfigBoolean.Builder builder = ProtoConfig.ConfigBoolean.newBuilder();
		if (value != null) {
			builder.setValue(value);
		}
		if (!DEFAULT_VALUE.equals(defaultValue)) {
			builder.setDefaultValue(defaultValue);
		}
		baseBuilder.setBooleanExt(builder);
		return baseBuilder;
	}

	@Override
	public BooleanConfig fromProto(byte[] data) throws InvalidProtocolBufferException {
		// The boolean extension and the base fields are both read from the same bytes.
		ProtoConfig.ConfigBoolean proto = ProtoConfig.Config.parseFrom(data).getBooleanExt();
		super.fromProto(data);
		value = proto.hasValue() ? proto.getValue() : null;
		defaultValue = proto.hasDefaultValue() ? proto.getDefaultValue() : DEFAULT_VALUE;
		return this;
	}

	@Override
	public BooleanConfig duplicate() {
		try {
			// Makes the copy by a protobuf round trip, so every field handled by toProto and
			// fromProto is carried over; null is returned if parsing fails.
			return new BooleanConfig().fromProto(toProto().build().toByteArray());
		} catch (InvalidProtocolBufferException e) {
			Localise.logError(logger, "Unexpected exception duplicating config - %1$s", e.getMessage());
			return null;
		}
	}
}
