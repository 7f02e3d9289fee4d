package com.melrelix.core;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoRole;
import com.google.protobuf.InvalidProtocolBufferException;

import org.json.JSONObject;

/**
 * Users are assigned roles. The roles a user has determine their access to Server data and actions.
 */
public class Role implements Cloneable, Comparable<Role>, Message<Role>, JSON<Role> {

	/* Identifies Role messages in message streams */
	private static final String MESSAGE_TAG = "role";

	public static final String JSON_NAME = "name";
	public static final String JSON_DESCRIPTION = "description";

	/** Name of administrator role */
	public static final String ADMIN_NAME = (String) Configs.get("melrelix.admin.role.name");

	/** Predefined administrator role for all permissions */
	public static final Role ADMIN = new Role(ADMIN_NAME, (String) Configs.get("melrelix.admin.role.description"));
	static {
		// ADMIN stays writable while EVERYONE is read-only.
		ADMIN.setReadOnly(false);
	}

	/** Name of standard role for all users */
	public static final String EVERYONE_NAME = (String) Configs.get("melrelix.everyone.role.name");

	/** Predefined standard role with no permissions assigned */
	public static final Role EVERYONE = new Role(EVERYONE_NAME, (String) Configs.get("melrelix.everyone.role.description"));
	static {
		EVERYONE.setReadOnly(true);
	}

	/** Name of role. Can be a hierarchical name. */
	private String name;

	/** Description of role */
	private String description = "";

	/** True if the role is readonly */
	private boolean readOnly = false;

	/**
	 * Constructor.
	 */
	public Role() {
	}

	/**
	 * Constructor.
	 * 
	 * @param name Role name.
	 */
	public Role(final String name) {
		this(name, "");
	}

	/**
	 * Constructor.
	 * 
	 * @param name        Role name.
	 * @param description Description.
	 */
	public Role(final String name, final String description) {
		// An empty or null name throws; the no-argument constructor leaves name null until
		// fromJSON or fromProto sets it.
		if (StringUtils.isNullOrEmpty(name)) {
			throw new IllegalArgumentException("empty/null user name");
		}
		this.name = name;
		if (!StringUtils.isNullOrEmpty(description)) {
			this.description = description;
		}
	}

	/**
	 * Copy constructor.
	 * 
	 * @param role Role to copy into the new role.
	 */
	public Role(final Role role) {
		name = role.name;
		description = role.description;
		readOnly = role.readOnly;
	}

	/**
	 * Clones the role. Due to it's minimal size, the full data is copied.
	 * 
	 * @return A clone of this object.
	 */
	@Override
	public Role clone() {
		// Uses the checking constructor, so cloning a role with no name throws.
		final Role role = new Role(name);
		role.description = description;
		role.readOnly = readOnly;
		return role;
	}

	/**
	 * Gets the role name.
	 * 
	 * @return Name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the role description.
	 * 
	 * @param description Description.
	 */
	public void setDescription(final String description) {
		this.description = (description != null) ? description : "";
	}

	/**
	 * Gets role description.
	 * 
	 * @return Description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Tests whether a role is readonly.
	 * 
	 * @return true if readonly, else false.
	 */
	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Sets a role as readonly or otherwise.
	 * 
	 * @param readOnly True to set as readonly, false to set as read-write.
	 */
	public void setReadOnly(final boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * Converts a role to a readable string description.
	 * 
	 * @return String description.
	 */
	@Override
	public String toString() {
		return name + " " + description;
	}

	/**
	 * Gets the role as a JSON object.
	 * 
	 * @return JSON object.
	 */
	@Override
	public JSONObject toJSON() {
		final JSONObject json = new JSONObject();
		json.put(JSON_NAME, name);
		if (!StringUtils.isNullOrEmpty(description)) {
			json.put(JSON_DESCRIPTION, description);
		}
		return json;
	}

	/**
	 * Gets the role from its JSON representation.
	 * 
	 * @param json Role as JSON document.
	 * @return This role.
	 * @throws JSONException if JSON format is invalid.
	 */
	@Override
	public Role fromJSON(final JSONObject json) {
		name = json.getString(JSON_NAME);
		// readOnly is not in JSON, so reading JSON keeps whatever readOnly the object already had.
		description = json.optString(JSON_DESCRIPTION);
		return this;
	}

	/**
	 * Gets message tag identifying role messages in message streams.
	 * 
	 * @return Message tag.
	 */
	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	/**
	 * Converts a role to a Protocol Buffers message.
	 * 
	 * @return Protocol Buffers builder with role as data.
	 */
	@Override
	public ProtoRole.Role.Builder toProto() {
		final ProtoRole.Role.Builder builder = ProtoRole.Role.newBuilder();
		builder.setName(name);
		if (description != null && description.length() > 0) {
			builder.setDescription(description);
		}
		if (readOnly) {
			builder.setReadOnly(true);
		}
		return builder;
	}

	/**
	 * Creates a role from a Protocol Buffers message.
	 * 
	 * @param data Protocol Buffers data.
	 * @return This role.
	 */
	@Override
	public Role fromProto(final byte[] data) throws InvalidProtocolBufferException {
		final ProtoRole.Role proto = ProtoRole.Role.parseFrom(data);
		name = proto.getName();
		description = proto.hasDescription() ? proto.getDescription() : "";
		// A missing read-only flag reads back as false, since toProto writes it only when true.
		readOnly = proto.getReadOnly();
		return this;
	}

	/**
	 * Compares role with another role for equality.
	 * 
	 * @param obj Other role.
	 * @return true if both roles have the same name, else false.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Role)) {
			return false;
		}
		// Equality is by name only; description and readOnly are ignored, and hashCode uses the
		// name alone to match.
		return compareTo((Role) obj) == 0;
	}

	/**
	 * Gets a hash code consistent with equals, based on the role name.
	 *
	 * @return Hash code.
	 */
	@Override
	public int hashCode() {
		return (name != null) ? name.hashCode() : 0;
	}

	/**
	 * Compares role with another role by name.
	 *
	 * @param that Other role.
	 * @return -ve, 0, or +ve if this role is less than, equal to, or greater that the other role.
	 */
	@Override
	public int compareTo(final Role that) {
		// Throws NullPointerException if either role has no name yet.
		return name.compareTo(that.name);
	}
}
