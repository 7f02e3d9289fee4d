/*
 * Integer config whose values must lie between minValue and maxValue. set parses the text and
 * hands the number to setValue, and validate checks it against the bounds. toJSON and toProto
 * write the default and the bounds only when they differ from 0 and the full int range. fromJSON
 * and fromProto put those defaults back when a field is absent, so a round trip gives back the
 * same config. duplicate copies the config through protobuf bytes.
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
 * A whole number config, kept within minValue and maxValue (both included).
 */
public class IntegerConfig extends Config<Integer> {
	public static final Integer DEFAULT_VALUE = 0;
	public static final int DEFAULT_MIN_VALUE = Integer.MIN_VALUE;
	public static final int DEFAULT_MAX_VALUE = Integer.MAX_VALUE;
	public static final String JSON_MIN_VALUE = "minValue";
	public static final String JSON_MAX_VALUE = "maxValue";

	@Retention(RetentionPolicy.RUNTIME)
	public @interface Annotation {
		String description() default "";

		int defaultValue() default 0;

		int minValue() default DEFAULT_MIN_VALUE;

		int maxValue() default DEFAULT_MAX_VALUE;

		boolean secret() default false;

		boolean startup() default false;

		boolean hidden() default false;
	}

	/**
	 * With both bounds left at the int extremes, every int value passes validate.
	 */
	private int minValue = DEFAULT_MIN_VALUE;
	private int maxValue = DEFAULT_MAX_VALUE;

	public IntegerConfig() {
	}

	public IntegerConfig(String name, String description, Integer defaultValue, int minValue,
			int maxValue, boolean secret, boolean startup, boolean hidden) {
		super(name, description, defaultValue != null ? defaultValue : DEFAULT_VALUE, secret, startup,
				hidden);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public int getMinValue() {
		return minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	@Override
	public IntegerConfig set(String value, Type type) throws IllegalArgumentException {
		int number;
		try {
			// parseInt accepts an optional sign and surrounding spaces, which trim removes. Text
			// such as "12.5", "abc" or "3000000000", which overflows an int, becomes an
			// IllegalArgumentException.
			number = Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(Localise.format("invalid integer - %1$s", value));
		}
		setValue(number, type);
		return this;
	}

	@Override
	public String validate(Integer value) {
		// The message names only the bounds actually set. With min 1 and no max, a value of 0
		// gives "value must be >= 1". With min 1 and max 10, a value of 11 gives "value must be >=
		// 1 and <= 10".
		if (value < minValue || value > maxValue) {
			// The max is at Integer.MAX_VALUE, so no value can exceed it, and only the minimum can
			// have failed.
			if (maxValue == DEFAULT_MAX_VALUE) {
				return Localise.format("value must be >= %1$d", minValue);
			}
			if (minValue == DEFAULT_MIN_VALUE) {
				return Localise.format("value must be <= %1$d", maxValue);
			}
			return Localise.format("value must be >= %1$d and <= %2$d", minValue, maxValue);
		}
		return null;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = super.toJSON();
		if (!DEFAULT_VALUE.equals(defaultValue)) {
			json.put(JSON_DEFAULT, defaultValue);
		}
		// Bounds at the int extremes are left out, and fromJSON reads them back with optInt
		// defaults.
		if (minValue != DEFAULT_MIN_VALUE) {
			json.put(JSON_MIN_VALUE, minValue);
		}
		if (maxValue != DEFAULT_MAX_VALUE) {
			json.put(JSON_MAX_VALUE, maxValue);
		}
		return json;
	}

	@Override
	public Config<Integer> fromJSON(JSONObject json) throws JSONException {
		super.fromJSON(json);
		// A missing value gives null, so an unset config is not mistaken for 0.
		value = json.has(JSON_VALUE) ? json.getInt(JSON_VALUE) : null;
		defaultValue = json.optInt(JSON_DEFAULT, DEFAULT_VALUE);
		minValue = json.optInt(JSON_MIN_VALUE, DEFAULT_MIN_VALUE);
		maxValue = json.optInt(JSON_MAX_VALUE, DEFAULT_MAX_VALUE);
		return this;
	}

	@Override
	public ProtoConfig.Config.Builder toProto() {
		ProtoConfig.Config.Builder baseBuilder = super.toProto();
		ProtoConfig.ConfigInteger.Builder builder = ProtoConfig.ConfigInteger.newBuilder();
		if (value != null) {
			builder.setValue(value);
		}
		if (!DEFAULT_VALUE.equals(defaultValue)) {
			builder.setDefaultValue(defaultValue);
		}
		if (minValue != DEFAULT_MIN_VALUE) {
			builder.setMinValue(minValue);
		}
		if (maxValue != DEFAULT_MAX_VALUE) {
			builder.setMaxValue(maxValue);
		}
		baseBuilder.setIntegerExt(builder);
		return baseBuilder;
	}

	@Override
	public IntegerConfig fromProto(byte[] data) throws InvalidProtocolBufferException {
		// The integer extension and the base fields are both read from the same bytes.
		ProtoConfig.ConfigInteger proto = ProtoConfig.Config.parseFrom(data).getIntegerExt();
		super.fromProto(data);
		value = proto.hasValue() ? proto.getValue() : null;
		defaultValue = proto.hasDefaultValue() ? proto.getDefaultValue() : DEFAULT_VALUE;
		minValue = proto.hasMinValue() ? proto.getMinValue() : DEFAULT_MIN_VALUE;
		maxValue = proto.hasMaxValue() ? proto.getMaxValue() : DEFAULT_MAX_VALUE;
		return this;
	}

	@Override
	public IntegerConfig duplicate() {
		try {
			// Copies the value, default and bounds through a protobuf round trip; null is returned
			// if parsing fails.
			return new IntegerConfig().fromProto(toProto().build().toByteArray());
		} catch (InvalidProtocolBufferException e) {
			Localise.logError(logger, "Unexpected exception duplicating config - %1$s", e.getMessage());
			return null;
		}
	}
}
