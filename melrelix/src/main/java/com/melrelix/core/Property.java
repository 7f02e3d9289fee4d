package com.melrelix.core;

import com.melrelix.core.property.Schema;
import com.melrelix.core.property.Schema.Scope;
import com.melrelix.core.property.schemas.Default;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.PersistMessage;
import com.melrelix.messaging.proto.ProtoProperty;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URISyntaxException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.reflections.Reflections;
import org.reflections.scanners.Scanner;

/** Class for various server properties. */
public class Property implements Comparable<Property>, Message<Property>, PersistMessage<Property>, JSON<Property> {

	/* Logger */
	static final Logger logger = LogUtils.getLogger(Property.class);

	/**
	 * Property types.
	 */
	public enum Type {
		VARIABLE("V", "variable", Localise.format("Job variable"), Pattern.compile("[a-zA-Z_][a-zA-Z0-9_-]*")),
		ENVIRONMENT("E", "environment", Localise.format("Environment variable"), Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*")),
		PARAMETER("P", "parameter", Localise.format("Parameter"), Pattern.compile("[a-zA-Z_][a-zA-Z0-9_-]*")),
		HEADER("H", "header", Localise.format("Header property"), Pattern.compile("[a-zA-Z_][a-zA-Z0-9_-]*")),
		RESOURCE("R", "resource", Localise.format("Container resource"), Pattern.compile("[a-zA-Z_][a-zA-Z0-9_-]*")),
		TEMPLATE("T", "template", Localise.format("Template value"), Pattern.compile("[a-zA-Z][a-zA-Z0-9-]*")),
		/**
		 * UNSET accepts any non-empty name, so names of every other type can be unset.
		 */
		UNSET("U", "unset", Localise.format("Unset property"), Pattern.compile(".+")),
		DEFAULT("D", "default", Localise.format("Default property"), Pattern.compile("[a-zA-Z_][a-zA-Z0-9_-]*")),
		/**
		 * SYSTEM names must start with a colon, which keeps them apart from every other type's
		 * names.
		 */
		SYSTEM("S", "system", Localise.format("System property"), Pattern.compile(":[a-zA-Z][a-zA-Z0-9-]*"));

		private String tag;

		private String label;

		private String description;

		private Pattern namePattern;

		private static final EnumMap<Type, ProtoProperty.Property.Type> typeMap = new EnumMap<>(Type.class, ProtoProperty.Property.Type.class);

		Type(String tag, String label, String description, Pattern namePattern) {
			this.tag = tag;
			this.label = label;
			this.description = description;
			this.namePattern = namePattern;
		}

		/**
		 * Gets type one-letter tag.
		 * 
		 * @return Type tag.
		 */
		public String getTag() {
			return tag;
		}

		/**
		 * Gets type label.
		 * 
		 * @return Type label.
		 */
		public String getLabel() {
			return label;
		}

		/**
		 * Gets type long description.
		 * 
		 * @return Type description.
		 */
		public String getDescription() {
			return description;
		}

		/**
		 * Gets type of specified string name or tag.
		 * 
		 * @param type string name or tag of a property type.
		 * @return Property type, or null if not identified.
		 */
		public static Type getType(final String type) {
			if (!StringUtils.isNullOrEmpty(type)) {
				switch (type.toLowerCase()) {
					case "v":
					case "var":
					case "variable":
						return VARIABLE;

					case "e":
					case "env":
					case "environment":
						return ENVIRONMENT;

					case "p":
					case "param":
					case "parameter":
						return PARAMETER;

					case "h":
					case "head":
					case "header":
						return HEADER;

					case "r":
					case "resource":
						return RESOURCE;

					case "t":
					case "template":
						return TEMPLATE;

					case "u":
					case "unset":
						return UNSET;

					// DEFAULT and SYSTEM have no short form; "d" and "s" give null.
					case "default":
						return DEFAULT;

					case "system":
						return SYSTEM;
				}
			}
			return null;
		}

		/**
		 * Converts Protocol Buffers property type to property type.
		 * 
		 * @param type Protocol Buffers property type.
		 * @return Matching property type, or null.
		 */
		public static Type fromProto(final ProtoProperty.Property.Type type) {
			// The map is two-way, so a proto type with no entry gives null, and fromProto then
			// leaves the property type null.
			return typeMap.getA(type);
		}

		/**
		 * Converts property type to Protocol Buffers property type.
		 * 
		 * @return Matching Protocol Buffers property type.
		 */
		public ProtoProperty.Property.Type toProto() {
			return typeMap.getB(this);
		}

		/**
		 * Checks if a name is valid for this property type.
		 * 
		 * @param name Name.
		 * @return true if valid, else false.
		 */
		public boolean isNameValid(final String name) {
			return namePattern.matcher(name).matches();
		}

		/**
		 * Returns the default property type for a property with the specified name.
		 * 
		 * @param name Property name
		 * @return DEFAULT or SYSTEM type.
		 */
		public static Type getDefaultType(final String name) {
			// A name such as ":abc" matches only SYSTEM's pattern, since the leading colon is
			// allowed only there; every other name falls back to DEFAULT.
			return (SYSTEM.isNameValid(name)) ? SYSTEM : DEFAULT;
		}
	}

	private static Map<String, Schema> schemas = new HashMap<String, Schema>();

	/** Default schema instance */
	public static Schema DEFAULT_SCHEMA;

	/* Identifies Property messages in message streams */
	public static final String MESSAGE_TAG = "property";

	/* Identifies Property messages in Protocol Buffers streams */
	public static final int MESSAGE_TYPE = "au.com.tonbo.bliss.core.Property".hashCode();

	/* Hidden value in secure views */
	public static final String HIDDEN = "********";

	/* JSON field values */
	public static final String JSON_SECRET = "secret";

	/* JSON field values */
	public static final String JSON_TYPE = "type";

	/* JSON field values */
	public static final String JSON_NAME = "name";

	/* JSON field values */
	public static final String JSON_VALUE = "value";

	/* JSON field values */
	public static final String JSON_GROUP = "group";

	/* JSON field values */
	public static final String JSON_HIDDEN = "********";

	/** Property name */
	private String name;

	/** Property value */
	private String value;

	/** Whether secrets property */
	private boolean secret;

	/** Type of property */
	private Type type;

	/** Property's group - null for properties owned by Server */
	private Name group;

	/** Schema for managed properties, null for unmanaged properties */
	private Schema schema = null;

	static {

		// List of all properties with a defined schema
		final Reflections reflections = new Reflections("com.melrelix", new Scanner[0]);
		Schema schema;

		for (Class<? extends Schema> schemaClass : reflections.getSubTypesOf(Schema.class)) {
			// Search class for Schema interface
			for (Class<?> superclass : new Class<?>[] { schemaClass.getSuperclass() }) {
				if (superclass.equals(Schema.class)) {
					// Found it - create object and save
					try {
						// Only direct subclasses of Schema are instantiated; the class needs a
						// no-argument constructor, and one that fails is logged and skipped.
						schema = schemaClass.getDeclaredConstructor().newInstance();
						// Schemas are keyed by their own name; a later class with the same name
						// replaces the earlier one.
						schemas.put(schema.getName(), schema);
					} catch (Exception e) {
						Localise.logError(logger, e, "Could not instantiate %s", schemaClass.getName());
					}
				}
			}
		}
		// DEFAULT_SCHEMA is built outside the scan, so it exists even if every schema fails to
		// load.
		DEFAULT_SCHEMA = new Default();
	}

	/**
	 * Constructor.
	 */
	public Property() {
		name = "";
		value = "";
		secret = false;
		type = Property.Type.DEFAULT;
		group = null;
	}

	/**
	 * Copy constructor.
	 * 
	 * @param that
	 */
	public Property(Property that) {
		name = that.name;
		value = that.value;
		secret = that.secret;
		type = that.type;
		group = that.group;
		// The schema is looked up again by name rather than shared, so a group-based schema
		// resolved on the source is found again on first use.
		schema = schemas.get(name);
	}

	/**
	 * Constructor.
	 * 
	 * @param name  Property name.
	 * @param value Property value.
	 */
	public Property(String name, String value) {
		this(name, value, Type.getDefaultType(name), false);
	}

	/**
	 * Constructor.
	 * 
	 * @param name  Property name.
	 * @param value Property value.
	 * @param type  Type of property.
	 * @param secret true if secret, else false.
	 */
	public Property(String name, String value, Type type, boolean secret) {
		setName(name);
		setValue(value);
		this.type = type;
		this.secret = secret;
	}

	/**
	 * Get persistence name.
	 * 
	 * @return Persistence name.
	 */
	@Override
	public Name getPersistName() {
		return Name.parse((group != null) ? group : Name.ROOT, name);
	}

	/**
	 * Gets the property name.
	 * 
	 * @return Name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the property name. Automatically sets schema.
	 * 
	 * @param name Property name.
	 * @return This property.
	 */
	public Property setName(final String name) {
		this.name = (name != null) ? name : "";
		// The lookup uses the argument, not the stored name, so a null name gives a null schema
		// and getSchema resolves it later.
		schema = schemas.get(name);
		return this;
	}

	/**
	 * Returns validity of the property name for the property type. This requires the property type to be set using {@link #setType(Type)}.
	 * 
	 * @return true if valid, else false.
	 */
	public boolean isNameValid() {
		// Throws NullPointerException when the type is null, which fromProto can leave behind.
		return type.isNameValid(name);
	}

	/**
	 * Gets the property value.
	 * 
	 * @return Value.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Gets the property value. Does not return the actual value of secret properties unless <i>showSecrets</i> is true.
	 * 
	 * @param showSecrets Show secrets if set.
	 * @return Value.
	 */
	public String getValue(final boolean showSecrets) {
		return (!secret || showSecrets) ? value : HIDDEN;
	}

	/**
	 * Sets the property value.
	 * 
	 * @param value Property value.
	 * @return This property.
	 */
	public Property setValue(final String value) {
		this.value = (value != null) ? value : "";
		return this;
	}

	/**
	 * Gets property secret condition.
	 * 
	 * @return true if secret property, else false.
	 */
	public boolean isSecret() {
		return secret;
	}

	/**
	 * Sets property secret condition.
	 * 
	 * @param secret Secret condition.
	 * @return This property.
	 */
	public Property setSecret(final boolean secret) {
		this.secret = secret;
		return this;
	}

	/**
	 * Gets the type of property.
	 * 
	 * @return Type.
	 */
	public Type getType() {
		return type;
	}

	/**
	 * Gets the type of property, using a supplied type if the property type is undefined.
	 * 
	 * @param defaultType Default type. 
	 * @return Type.
	 */
	public Type getType(final Type defaultType) {
		return (type != Type.DEFAULT) ? type : defaultType;
	}

	/**
	 * Sets the type of the property.
	 * 
	 * @param type Property type.
	 * @return This property.
	 */
	public Property setType(final Type type) {
		this.type = type;
		return this;
	}

	/**
	 * Gets the group of the property.
	 * 
	 * @return Group.
	 */
	public Name getGroup() {
		return group;
	}

	/**
	 * Sets the group of the property.
	 * 
	 * @param group Using group.
	 * @return This property.
	 */
	public Property setGroup(final Name group) {
		this.group = group;
		return this;
	}

	/**
	 * Checks if the property can be unset.
	 * 
	 * @return true if can be unset, else false.
	 */
	public boolean canUnset() {
		// getSchema never returns null, so this call always reaches a schema.
		return getSchema().canUnset();
	}

	/**
	 * Returns schema for property, <i>DEFAULT_SCHEMA</i> if property is a global property (i.e. not managed).
	 * 
	 * @return Schema.
	 */
	public Schema getSchema() {
		if (schema == null) {
			// No schema for exact name, try using property's group
			String key = Schema.getKey(this);
			schema = schemas.get(key);
			if (schema == null) {
				// Still no schema
				schema = schemas.get(Schema.getKey(name));
				if (schema == null) {
					schema = DEFAULT_SCHEMA;
				}
				// The fallback result, DEFAULT_SCHEMA included, is stored under the group key so
				// that later properties with the same key skip both lookups; this writes to the
				// shared static map.
				schemas.put(key, schema);
			}
		}
		return schema;
	}

	/**
	 * Validates property for a specified scope.
	 * 
	 * @param scope Scope.
	 * @return String describing property error, or null if property is valid
	 */
	public String validate(final Scope scope) {
		String message = null;

		if (!isNameValid()) {
			return Localise.format("Invalid %s property name", type.getLabel());
		}

		// Check property for scope
		final Schema schema = getSchema();
		// A SYSTEM property must match a schema that is itself SYSTEM; an unknown name resolves to
		// DEFAULT_SCHEMA and is rejected.
		if (type == Type.SYSTEM && schema.getType() != Type.SYSTEM) {
			return Localise.format("Unknown %s property", type.getLabel());
		}
		if (!schema.inScope(scope)) {
			// For a scope other than GROUP or JOB an out-of-scope property still returns null, so
			// it passes as valid.
			if (scope == Scope.GROUP) {
				message = Localise.format("%s property is not supported in groups", name);
			} else if (scope == Scope.JOB) {
				message = Localise.format("%s property is not supported in jobs", name);
			}
		} else if (!schema.isValid(value)) {
			message = Localise.format(schema.getValueMessage());
		} else {
			// The value is normalised only when it is valid, so validate can change the value it
			// checks.
			value = schema.normalise(value);
		}
		return message;
	}

	/**
	 * Gets the property as a string.
	 * 
	 * @return String with property in the format <type> <name> <value>.
	 */
	@Override
	public String toString() {
		return toString(false);
	}

	/**
	 * Gets the property as a string. Does not return the actual value of secret properties unless <i>showSecrets</i> is true.
	 * 
	 * @param showSecrets Show secrets if set.
	 * @return String with property in the format <type> <name> <value>.
	 */
	public String toString(final boolean showSecrets) {
		if (secret) {
			// DEFAULT type is left out of the label, giving "name: value" or "[secret] name:
			// value".
			if (type != Type.DEFAULT) {
				if (!showSecrets) {
					return String.format("[secret %s] %s: %s", type.getLabel(), name, HIDDEN);
				} else {
					return String.format("[secret %s] %s: %s", type.getLabel(), name, value);
				}
			} else {
				if (!showSecrets) {
					return String.format("[secret] %s: %s", name, HIDDEN);
				} else {
					return String.format("[secret] %s: %s", name, value);
				}
			}
		} else {
			if (type != Type.DEFAULT) {
				return String.format("[%s] %s: %s", type.getLabel(), name, value);
			} else {
				return String.format("%s: %s", name, value);
			}
		}
	}

	/**
	 * Gets the property as a JSON object.
	 * 
	 * @return JSON object.
	 */
	@Override
	public JSONObject toJSON() {
		return toJSON(false);
	}

	/**
	 * Gets the property as a JSON object.
	 * 
	 * @param showSecretPropertyValues Include secret property value.
	 * @return JSON object.
	 */
	public JSONObject toJSON(final boolean showSecretPropertyValues) {
		final JSONObject json = new JSONObject();
		if (group != null) {
			json.put(JSON_GROUP, group.toString());
		}
		json.put(JSON_NAME, name);
		// UNSET properties carry no value or secret flag, matching fromJSON, which resets both.
		if (type != Type.UNSET) {
			if (!secret) {
				if (!StringUtils.isNullOrEmpty(value)) {
					json.put(JSON_VALUE, value);
				}
			} else {
				if (!StringUtils.isNullOrEmpty(value)) {
					json.put(JSON_VALUE, showSecretPropertyValues ? value : HIDDEN);
				}
				// The secret flag is written only when true; a missing flag reads back as false.
				json.put(JSON_SECRET, secret);
			}
		}
		if (type != Type.DEFAULT) {
			// The type is written as the enum name, such as "VARIABLE"; getType lower-cases it, so
			// it reads back as the same type.
			json.put(JSON_TYPE, type.toString());
		}
		return json;
	}

	/**
	 * Gets the property from its JSON representation.
	 * 
	 * @param json Property as JSON document.
	 * @return This property.
	 * @throws JSONException if JSON format is invalid.
	 */
	@Override
	public Property fromJSON(final JSONObject json) {
		return fromJSON(json, false);
	}

	/**
	 * Gets the property from its JSON representation.
	 * 
	 * @param json Property as JSON document.
	 * @param requiresGroup Group field required.
	 * @return This property.
	 * @throws JSONException if JSON format is invalid.
	 */
	public Property fromJSON(final JSONObject json, final boolean requiresGroup) {
		// Get property type
		type = Type.getType(json.optString(JSON_TYPE, Type.DEFAULT.getLabel()));
		if (type == null) {
			// json.get is reached only when the type field exists, since a missing field always
			// resolves.
			throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_TYPE, json.get(JSON_TYPE).toString()));
		}

		// Get property name
		name = json.getString(JSON_NAME);
		if (!type.isNameValid(name)) {
			throw new JSONException(Localise.format("invalid %1$s property name - %2$s", type.getLabel(), name));
		}

		// Get value and secret flag
		if (type != Type.UNSET) {
			value = json.optString(JSON_VALUE);
			secret = json.optBoolean(JSON_SECRET, false);
		} else {
			value = "";
			secret = false;
		}

		// Get group name
		if (json.has(JSON_GROUP)) {
			try {
				group = new Name(json.getString(JSON_GROUP));
			} catch (URISyntaxException e) {
				throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s", JSON_GROUP, json.get(JSON_GROUP).toString(), e.getMessage()));
			}
		} else {
			if (requiresGroup) {
				throw new JSONException(Localise.format("group undefined"));
			} else {
				group = null;
			}
		}
		return this;
	}

	/**
	 * Gets the message tag identifying property messages in message streams.
	 * 
	 * @return Message tag.
	 */
	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	/**
	 * Gets the type of the property identifying property messages in Protocol Buffers streams.
	 * 
	 * @return Message type.
	 */
	@Override
	public int getMessageType() {
		return MESSAGE_TYPE;
	}

	/**
	 * Compares this object to another for equality.
	 * 
	 * @param Object to compare this one to.
	 * @return True of the same, else false.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Property)) {
			return false;
		}
		// Equality ignores group and passes no default type, so properties with the same fields in
		// different groups are equal; hashCode uses the same fields.
		return compareTo((Property) obj, null) == 0;
	}

	/**
	 * Gets a hash code consistent with {@link #equals(Object)}.
	 * 
	 * @return Hash code.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(name, value, secret, type);
	}

	/**
	 * Compares property with another property in property name order.
	 * 
	 * @param that Other property.
	 * @return -ve, 0, or +ve if this property is less than, equal to, or greater that the other property.
	 */
	@Override
	public int compareTo(final Property that) {
		return compareTo(that, null);
	}

	/**
	 * Compares property with another property using property name order.
	 * 
	 * @param that               Other property.
	 * @param defaultScopeType   Type to use for a DEFAULT type property if available.
	 * @return -ve, 0, or +ve if this property is less than, equal to, or greater that the other property.
	 */
	public int compareTo(final Property that, final Type defaultScopeType) {
		int i = name.compareTo(that.name);
		if (i != 0) {
			return i;
		}
		// Value comes before secret and type, so the order is by name, then value, then secret,
		// then type.
		i = value.compareTo(that.value);
		if (i != 0) {
			return i;
		}
		i = Boolean.compare(secret, that.secret);
		if (i != 0) {
			return i;
		}
		i = type.compareTo(that.type);
		// With a default type given, a DEFAULT property is compared as that type; e.g. with
		// VARIABLE, DEFAULT against VARIABLE gives 0.
		if (i != 0 && defaultScopeType != null) {
			if (type == Type.DEFAULT) {
				i = defaultScopeType.compareTo(that.type);
			} else if (that.type == Type.DEFAULT) {
				i = type.compareTo(defaultScopeType);
			}
		}
		return i;
	}

	/**
	 * Gets the property as Protocol Buffers data.
	 * 
	 * @return Job as Property Buffers property.
	 */
	@Override
	public ProtoProperty.Property.Builder toProto() {
		final ProtoProperty.Property.Builder builder = ProtoProperty.Property.newBuilder();
		builder.setName(name);
		if (type != Type.UNSET) {
			// Empty values and false secrets are left unset; fromProto reads them back as "" and
			// false.
			if (value.length() > 0) {
				builder.setValue(value);
			}
			if (secret) {
				builder.setSecret(secret);
			}
		}
		// DEFAULT is never written, so it relies on the proto's unset type mapping back to
		// DEFAULT.
		if (type != Type.DEFAULT) {
			builder.setType(type.toProto());
		}
		if (group != null) {
			builder.setGroup(group.toProto());
		}
		return builder;
	}

	/**
	 * Initialises the property from Protocol Buffers data.
	 * 
	 * @param data Property Buffers property data.
	 * @return This property.
	 */
	@Override
	public Property fromProto(final byte[] data) throws InvalidProtocolBufferException {
		final ProtoProperty.Property proto = ProtoProperty.Property.parseFrom(data);
		type = Type.fromProto(proto.getType());
		// The name is set directly, so the schema is not looked up again here.
		name = proto.getName();
		if (type != Type.UNSET) {
			value = proto.hasValue() ? proto.getValue() : "";
			secret = proto.getSecret();
		} else {
			value = "";
			secret = false;
		}
		group = proto.hasGroup() ? new Name(proto.getGroup()) : null;
		return this;
	}

	/**
	 * Comparator for sorting properties into group order, then into property order.
	 */
	public static class FullComparator implements Comparator<Property> {

		/**
		 * Compare.
		 */
		@Override
		public int compare(final Property property1, final Property property2) {
			Name group1 = property1.group;
			if (group1 == null) {
				group1 = Name.ROOT;
			}
			Name group2 = property2.group;
			if (group2 == null) {
				group2 = Name.ROOT;
			}
			int i = group1.compareTo(group2);
			// A null group sorts as Name.ROOT, so server-owned properties sort with root-group
			// properties.
			return (i != 0) ? i : property1.compareTo(property2);
		}
	}
}
