/*
 * Holds one named configuration setting of value type T, which may be unset and fall back to a
 * default. Subclasses supply string parsing and validation, and every assignment through setValue
 * passes through validate first. Instances are converted to and from JSON and protobuf. Only the
 * shared metadata is handled here, and subclasses add their own value and bounds. Equality,
 * hashing and ordering use only the name, and parseFromProto picks the concrete subclass from the
 * protobuf extension that is present.
 */
package com.melrelix.core.config;

import com.melrelix.core.BlissUtils;
import com.melrelix.core.Configs;
import com.melrelix.core.Diff;
import com.melrelix.core.Duplicatable;
import com.melrelix.core.EnumMap;
import com.melrelix.core.JSON;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Program;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoConfig;
import com.google.protobuf.InvalidProtocolBufferException;

import java.lang.reflect.Method;
import java.util.Objects;

import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two configs with the same name compare equal and share a hash code, even if their values,
 * defaults or subclasses differ.
 */
public abstract class Config<T> implements Diff<Config<T>>, Comparable<Config<T>>, Duplicatable<Config<T>>,
    Message<Config<T>>, JSON<Config<T>> {
  static final Logger logger = LogUtils.getLogger(Config.class);

  private static final String MESSAGE_TAG = "config";
  public static final String JSON_NAME = "name";
  public static final String JSON_DESCRIPTION = "description";
  public static final String JSON_TYPE = "type";
  public static final String JSON_SECRET = "secret";
  public static final String JSON_STARTUP = "startup";
  public static final String JSON_HIDDEN = "hidden";
  public static final String JSON_VALUE = "value";
  public static final String JSON_DEFAULT = "default";

  public static final String HIDDEN = "********";

  public enum Type {
    EXTERNAL,
    INTERNAL,
    SYSTEM,
    USER;

    /**
     * Maps each constant both ways to its protobuf counterpart: getA turns the protobuf type into
     * this enum, and getB does the reverse.
     */
    private static final EnumMap<Type, ProtoConfig.Config.Type> typeMap =
        new EnumMap<>(Type.class, ProtoConfig.Config.Type.class);

    public static Type fromProto(ProtoConfig.Config.Type type) {
      return typeMap.getA(type);
    }

    public ProtoConfig.Config.Type toProto() {
      return typeMap.getB(this);
    }
  }

  protected String name;
  /**
   * Null means unset, so getValue falls back to defaultValue and isDefault reports true.
   */
  protected T value = null; // Present if set
  protected T defaultValue; // Present if no value
  private String description;   // Always present
  /**
   * Records how the current value was set; setValue(T) reuses it, so the type stays unchanged
   * unless a caller passes a new one.
   */
  private Type type = Type.INTERNAL;      // Always present
  private boolean secret;       // Optional hide from APIs
  private boolean startup;      // Optional
  private boolean hidden;       // Optional

  /**
   * Base constructor
   */
  protected Config() {}

  protected Config(String name, String description, T defaultValue, boolean secret,
      boolean startup, boolean hidden) {
    this.name = name;
    this.description = description;
    this.defaultValue = defaultValue;
    this.secret = secret;
    this.startup = startup;
    this.hidden = hidden;
  }

  public String getName() {
    return name;
  }

  public Config<T> setName(String name) {
    this.name = name;
    return this;
  }

  public Name getPath() {
    return getPath(name);
  }

  public static Name getPath(String name) {
    return Name.parse(BlissUtils.ACL_DIR_CONFIGURATION, name);
  }

  public T getDefault() {
    return defaultValue;
  }

  /**
   * Reports whether a non-empty default exists, as judged by StringUtils.isNullOrEmpty on the
   * default object.
   */
  public boolean hasDefault() {
    return !StringUtils.isNullOrEmpty(defaultValue);
  }

  public boolean isDefault() {
    return value == null;
  }

  public T getValue() {
    return value != null ? value : defaultValue;
  }

  /**
   * Keeps the current type and validates the value through the two-argument overload.
   */
  public Config<T> setValue(T value) throws IllegalArgumentException {
    return setValue(value, type);
  }

  /**
   * Set value and throw exception if invalid
   *
   * @param value Value
   * @throws IllegalArgumentException If value is invalid
   */
  public Config<T> setValue(T value, Type type) throws IllegalArgumentException {
    // Both value and type are assigned only after validation passes, so a rejected value leaves
    // the config exactly as it was.
    String error = validate(value);
    if (error == null) {
      this.value = value;
      this.type = type;
      return this;
    }
    throw new IllegalArgumentException(error);
  }

  /**
   * Set value from string and throw exception if invalid
   *
   * @param value Value
   * @throws IllegalArgumentException If value is invalid
   */
  public Config<T> set(String value) throws IllegalArgumentException {
    // Strings set through this overload are always tagged INTERNAL, whatever type the config had
    // before.
    return set(value, Type.INTERNAL);
  }

  /**
   * Set value from string and throw exception if invalid
   *
   * @param value Value string form
   * @param type Type
   * @return Config
   * @throws IllegalArgumentException If value is invalid
   */
  public abstract Config<T> set(String value, Type type) throws IllegalArgumentException;

  /**
   * Unset the value to use the default
   *
   * @return Config
   */
  public Config<T> unset() {
    // Only the value is cleared; the type recorded by the last setValue stays in place.
    value = null;
    return this;
  }

  public String getDescription() {
    return description;
  }

  public boolean hasDescription() {
    return !StringUtils.isNullOrEmpty(description);
  }

  /**
   * Validate a specified value
   *
   * @param value Object to validate
   * @return null if valid else message
   */
  public abstract String validate(T value);

  public Type getType() {
    return type;
  }

  public Config<T> setType(Type type) {
    this.type = type;
    return this;
  }

  public boolean isSecret() {
    return secret;
  }

  public boolean isStartup() {
    return startup;
  }

  public boolean isHidden() {
    return hidden;
  }

  /**
   * Initialise a config default or value using reflection. String can be one of the following
   * formats :- <br/>
   * package.class.<init value name> (use the required value) <br/>
   * package.class.<method name>(no params) (call the method to get the required value)
   *
   * @param valueName Init value name
   * @return Value
   */
  protected static <T> T getConfigInitValue(String valueName) {
    // The last dot splits the class from the member, so "com.example.Defaults.NAME" loads class
    // com.example.Defaults and reads field NAME, and "com.example.Defaults.build()" calls build.
    int index = valueName.lastIndexOf(".");
    if (index < 0) {
      Localise.logFatal(logger, "Init annotation does not contain a path - %1$s", valueName);
      Program.exit(1);
    }
    String className = valueName.substring(0, index);
    String member = valueName.substring(index + 1);
    T value = null;
    // A trailing ")" selects the method form, and only an empty "()" parameter list is accepted
    // before the process is exited.
    boolean field = !valueName.endsWith(")");
    if (!field) {
      if (!valueName.endsWith("()")) {
        Localise.logFatal(logger, "Init methods with parameters are not supported %1$s", member);
        Program.exit(1);
      }
    }

    // Find the class
    Class<?> clazz = null;
    try {
      clazz = Configs.class.getClassLoader().loadClass(className);
    } catch (ClassNotFoundException e) {
      Localise.logFatal(logger, e, "Could not load class %1$s for init value %2$s", className,
          valueName);
      Program.exit(1);
    }

    if (field) {
      // Get the field
      try {
        // get(null) reads the field statically, so the named field has to be static;
        // getDeclaredField finds only fields declared on that class itself.
        value = (T) clazz.getDeclaredField(member).get(null);
      } catch (Exception e) {
        Localise.logFatal(logger, e, "Could not read init value %1$s", valueName);
        Program.exit(1);
      }
    } else {
      // Execute the method
      member = member.replace("()", "");
      try {
        // getMethod finds only public methods, and invoke(null) needs the method to be static and
        // to take no parameters.
        Method method = clazz.getMethod(member);
        value = (T) method.invoke(null);
      } catch (Exception e) {
        Localise.logFatal(logger, e, "Could not execute init method %1$s", valueName);
        Program.exit(1);
      }
    }
    return value;
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Config)) {
      return false;
    }
    return compareTo((Config<T>) obj) == 0;
  }

  @Override
  public int compareTo(Config<T> that) {
    return name.compareTo(that.name);
  }

  @Override
  public JSONObject diff(Config<T> that) {
    return diff(that, false);
  }

  /**
   * Compares only the explicitly set values, so a config that falls back to its default differs
   * from one set to the same value. For a secret config, both sides are masked with HIDDEN unless
   * showSecrets is true.
   */
  public JSONObject diff(Config<T> that, boolean showSecrets) {
    JSONObject diffs = new JSONObject();
    if (!Objects.equals(value, that.value)) {
      if (secret && !showSecrets) {
        diffs.put(JSON_VALUE, JSON.array(HIDDEN, HIDDEN));
      } else {
        diffs.put(JSON_VALUE, JSON.array(value, that.value));
      }
    }
    return diffs;
  }

  @Override
  public JSONObject toJSON() {
    // Writes only fields that differ from their defaults: a non-empty description, a non-INTERNAL
    // type, true flags and a set value. The default value is left to subclasses.
    JSONObject json = new JSONObject();
    json.put(JSON_NAME, name);
    if (!StringUtils.isNullOrEmpty(description)) {
      json.put(JSON_DESCRIPTION, description);
    }
    if (type != Type.INTERNAL) {
      json.put(JSON_TYPE, type.toString());
    }
    if (secret) {
      json.put(JSON_SECRET, true);
    }
    if (startup) {
      json.put(JSON_STARTUP, true);
    }
    if (hidden) {
      json.put(JSON_HIDDEN, true);
    }
    if (value != null) {
      json.put(JSON_VALUE, value);
    }
    return json;
  }

  @Override
  public Config<T> fromJSON(JSONObject json) throws JSONException {
    name = json.getString(JSON_NAME);
    // optString returns "" when the key is absent, so the description never ends up null here.
    description = json.optString(JSON_DESCRIPTION);
    // The type is upper-cased before lookup, so "user" and "USER" both map to USER, and a missing
    // type means INTERNAL.
    type = Type.valueOf(json.optString(JSON_TYPE, Type.INTERNAL.toString()).toUpperCase());
    secret = json.optBoolean(JSON_SECRET, false);
    startup = json.optBoolean(JSON_STARTUP, false);
    hidden = json.optBoolean(JSON_HIDDEN, false);
    // The raw JSON value is stored as is, without validate, so it never goes through the
    // subclass's parsing.
    value = (T) json.opt(JSON_VALUE);
    return this;
  }

  @Override
  public String getMessageTag() {
    return MESSAGE_TAG;
  }

  @Override
  public ProtoConfig.Config.Builder toProto() {
    // Carries only the shared metadata, using the same omit-if-default rules as toJSON. Subclasses
    // attach the value, default and bounds as an extension.
    ProtoConfig.Config.Builder builder = ProtoConfig.Config.newBuilder();
    builder.setName(name);
    if (!StringUtils.isNullOrEmpty(description)) {
      builder.setDescription(description);
    }
    if (type != Type.INTERNAL) {
      builder.setType(type.toProto());
    }
    if (secret) {
      builder.setSecret(true);
    }
    if (startup) {
      builder.setStartup(true);
    }
    if (hidden) {
      builder.setHidden(true);
    }
    return builder;
  }

  @Override
  public Config<T> fromProto(byte[] data) throws InvalidProtocolBufferException {
    ProtoConfig.Config proto = ProtoConfig.Config.parseFrom(data);
    name = proto.getName();
    // An absent description becomes "" rather than null, which matches fromJSON.
    description = proto.hasDescription() ? proto.getDescription() : "";
    type = Type.fromProto(proto.getType());
    secret = proto.getSecret();
    startup = proto.getStartup();
    hidden = proto.getHidden();
    return this;
  }

  /**
   * Parse from protobuf configuration into correct type
   * @param data byte[] Configuration to parse
   * @return Config
   * @throws InvalidProtocolBufferException Invalid protobuf data
   */
  public static Config<?> parseFromProto(byte[] data) throws InvalidProtocolBufferException {
    // The extension that is present decides the subclass. The same bytes are then parsed again by
    // that subclass's fromProto, which fills in both base and extension fields.
    ProtoConfig.Config proto = ProtoConfig.Config.parseFrom(data);
    Config<?> config;
    if (proto.hasStringExt()) {
      config = new StringConfig();
    } else if (proto.hasIntegerExt()) {
      config = new IntegerConfig();
    } else if (proto.hasBooleanExt()) {
      config = new BooleanConfig();
    } else if (proto.hasPeriodExt()) {
      config = new PeriodConfig();
    } else {
      // Unknown extensions are logged and give null, so callers have to handle a null result.
      Localise.logError(logger, "Unsupported configs received: %s", proto.getName());
      return null;
    }
    return config.fromProto(data);
  }
}
