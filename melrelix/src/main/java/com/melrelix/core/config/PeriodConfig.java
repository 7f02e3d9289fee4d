/*
 * A configuration setting whose value is a time Period, limited by a minimum and a maximum, each
 * given as an integer count plus a Period unit. validate checks a candidate both by unit and by
 * total milliseconds against these bounds. JSON and protobuf forms include the default and the
 * bounds only when they differ from the class defaults. When a field is missing on input, it is
 * reset to those defaults. duplicate copies a config by passing it through its own protobuf form.
 */
package com.melrelix.core.config;

import com.melrelix.core.Localise;
import com.melrelix.core.Period;
import com.melrelix.messaging.proto.ProtoConfig;
import com.google.protobuf.InvalidProtocolBufferException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

public class PeriodConfig extends Config<Period> {
  public static final Period DEFAULT_VALUE = new Period("1 minute");
  public static final int DEFAULT_MIN_VALUE = 1;
  public static final int DEFAULT_MAX_VALUE = Integer.MAX_VALUE;
  public static final Period.Unit DEFAULT_MIN_UNIT = Period.Unit.SECOND;
  public static final Period.Unit DEFAULT_MAX_UNIT = Period.Unit.YEAR;
  public static final String JSON_MIN_VALUE = "minValue";
  public static final String JSON_MAX_VALUE = "maxValue";

  @Retention(RetentionPolicy.RUNTIME)
  public @interface Annotation {
    String description() default "";

    /**
     * This text matches DEFAULT_VALUE, so an annotation that leaves defaultValue unchanged gives
     * the same default as the class constant.
     */
    String defaultValue() default "1 minute";

    int minValue() default DEFAULT_MIN_VALUE;

    int maxValue() default DEFAULT_MAX_VALUE;

    Period.Unit minUnit() default Period.Unit.SECOND;

    Period.Unit maxUnit() default Period.Unit.YEAR;

    boolean secret() default false;

    boolean startup() default false;

    boolean hidden() default false;
  }

  private int minValue;
  private int maxValue;
  private Period.Unit minUnit;
  private Period.Unit maxUnit;

  public PeriodConfig() {
  }

  public PeriodConfig(String name, String description, Period defaultValue,
      int minValue, int maxValue, Period.Unit minUnit, Period.Unit maxUnit,
      boolean secret, boolean startup, boolean hidden) {
    // A null default is replaced by DEFAULT_VALUE, which lets toJSON and toProto call
    // defaultValue.equals without a null check.
    super(name, description, defaultValue != null ? defaultValue : DEFAULT_VALUE,
        secret, startup, hidden);
    this.minValue = minValue;
    this.maxValue = maxValue;
    // The units are reordered so that minUnit never has a higher ordinal than maxUnit; minValue
    // and maxValue are kept as passed.
    if (minUnit.ordinal() < maxUnit.ordinal()) {
      this.minUnit = minUnit;
      this.maxUnit = maxUnit;
    } else {
      this.minUnit = maxUnit;
      this.maxUnit = minUnit;
    }
  }

  public int getMinValue() {
    return minValue;
  }

  public int getMaxValue() {
    return maxValue;
  }

  public Period.Unit getMinUnit() {
    return minUnit;
  }

  public Period.Unit getMaxUnit() {
    return maxUnit;
  }

  @Override
  public PeriodConfig set(String value, Type type) throws IllegalArgumentException {
    // The string is parsed into a Period first, and the result then passes through setValue and
    // therefore through validate.
    setValue(new Period(value), type);
    return this;
  }

  @Override
  public String validate(Period period) {
    Period.Unit unit = period.getUnit();
    Period min = new Period(minValue, minUnit);
    Period max = new Period(maxValue, maxUnit);
    long milliseconds = period.getMilliseconds();
    // A period is rejected when its unit ranks below minUnit or its total milliseconds fall below
    // min. For example, with a minimum of 5 MINUTE, "2 minute" fails on milliseconds. The short
    // message is used only while the maximum is still the class default.
    if (unit.ordinal() < min.getUnit().ordinal() || milliseconds < min.getMilliseconds()) {
      return maxValue == DEFAULT_MAX_VALUE && maxUnit == DEFAULT_MAX_UNIT ?
          Localise.format("period must be >= %1$s", min.toString(true))
          : Localise.format("period must be >= %1$s and <= %2$s", min.toString(true),
          max.toString(true));
    }
    // The same unit-and-length check applies to the upper bound. The message mentions only the
    // maximum while the minimum is still the class default.
    if (unit.ordinal() > max.getUnit().ordinal() || milliseconds > max.getMilliseconds()) {
      return minValue == DEFAULT_MIN_VALUE && minUnit == DEFAULT_MIN_UNIT ?
          Localise.format("period unit must be <= %1$s", max.toString(true))
          : Localise.format("period unit must be >= %1$s and <= %2$s", min.toString(true),
          max.toString(true));
    }
    return null;
  }

  @Override
  public JSONObject toJSON() {
    JSONObject json = super.toJSON();
    // Each bound is written as a single period string made of value plus unit, and it is written
    // if either part differs from the defaults.
    if (!defaultValue.equals(DEFAULT_VALUE)) {
      json.put(JSON_DEFAULT, defaultValue.toString());
    }
    if (minValue != DEFAULT_MIN_VALUE || minUnit != DEFAULT_MIN_UNIT) {
      json.put(JSON_MIN_VALUE, new Period(minValue, minUnit).toString());
    }
    if (maxValue != DEFAULT_MAX_VALUE || maxUnit != DEFAULT_MAX_UNIT) {
      json.put(JSON_MAX_VALUE, new Period(maxValue, maxUnit).toString());
    }
    return json;
  }

  @Override
  public Config<Period> fromJSON(JSONObject json) throws JSONException {
    super.fromJSON(json);
    // Keys that are missing reset the default and bounds to the class defaults instead of keeping
    // the current ones.
    defaultValue = json.has(JSON_DEFAULT) ?
        parseJSONPeriod(JSON_DEFAULT, json.getString(JSON_DEFAULT)) : DEFAULT_VALUE;
    if (json.has(JSON_MIN_VALUE)) {
      Period period = parseJSONPeriod(JSON_MIN_VALUE, json.getString(JSON_MIN_VALUE));
      minValue = period.getValue();
      minUnit = period.getUnit();
    } else {
      minValue = DEFAULT_MIN_VALUE;
      minUnit = DEFAULT_MIN_UNIT;
    }
    if (json.has(JSON_MAX_VALUE)) {
      Period period = parseJSONPeriod(JSON_MAX_VALUE, json.getString(JSON_MAX_VALUE));
      maxValue = period.getValue();
      maxUnit = period.getUnit();
    } else {
      maxValue = DEFAULT_MAX_VALUE;
      maxUnit = DEFAULT_MAX_UNIT;
    }
    return this;
  }

  /**
   * Turns a period string that cannot be parsed into a JSONException that names the key and the
   * value, so JSON errors surface as one kind of exception.
   */
  private Period parseJSONPeriod(String name, String value) throws JSONException {
    try {
      return new Period(value);
    } catch (IllegalArgumentException e) {
      throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s",
          name, value, e.getMessage()));
    }
  }

  @Override
  public ProtoConfig.Config.Builder toProto() {
    ProtoConfig.Config.Builder baseBuilder = super.toProto();
    ProtoConfig.ConfigPeriod.Builder builder = ProtoConfig.ConfigPeriod.newBuilder();
    // Unlike JSON, each bound's value and unit are sent as separate optional fields, and each is
    // sent only when it differs from its own default.
    if (value != null) {
      builder.setValue(value.toProto());
    }
    if (!defaultValue.equals(DEFAULT_VALUE)) {
      builder.setDefaultValue(defaultValue.toProto());
    }
    if (minValue != DEFAULT_MIN_VALUE) {
      builder.setMinValue(minValue);
    }
    if (maxValue != DEFAULT_MAX_VALUE) {
      builder.setMaxValue(maxValue);
    }
    if (minUnit != DEFAULT_MIN_UNIT) {
      builder.setMinUnit(minUnit.toProto());
    }
    if (maxUnit != DEFAULT_MAX_UNIT) {
      builder.setMaxUnit(maxUnit.toProto());
    }
    baseBuilder.setPeriodExt(builder);
    return baseBuilder;
  }

  @Override
  public PeriodConfig fromProto(byte[] data) throws InvalidProtocolBufferException {
    // The extension is read before super.fromProto so that both come from the same bytes; the base
    // class parses the data again for the shared fields.
    ProtoConfig.ConfigPeriod proto = ProtoConfig.Config.parseFrom(data).getPeriodExt();
    super.fromProto(data);
    // An absent value means unset, and an absent default or bound falls back to the class
    // constant.
    value = proto.hasValue() ? new Period().fromProto(proto.getValue().toByteArray()) : null;
    defaultValue = proto.hasDefaultValue() ?
        new Period().fromProto(proto.getDefaultValue().toByteArray()) : DEFAULT_VALUE;
    minValue = proto.hasMinValue() ? proto.getMinValue() : DEFAULT_MIN_VALUE;
    maxValue = proto.hasMaxValue() ? proto.getMaxValue() : DEFAULT_MAX_VALUE;
    minUnit = proto.hasMinUnit() ? Period.Unit.fromProto(proto.getMinUnit()) : DEFAULT_MIN_UNIT;
    maxUnit = proto.hasMaxUnit() ? Period.Unit.fromProto(proto.getMaxUnit()) : DEFAULT_MAX_UNIT;
    return this;
  }

  @Override
  public PeriodConfig duplicate() {
    try {
      // Serialising to protobuf bytes and parsing into a new instance produces an independent
      // copy. A parse failure is logged and gives null.
      return new PeriodConfig().fromProto(toProto().build().toByteArray());
    } catch (InvalidProtocolBufferException e) {
      Localise.logError(logger, "Unexpected exception duplicating config - %1$s", e.getMessage());
      return null;
    }
  }
}
