package com.melrelix.core.security;

import com.melrelix.core.JSON;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.NamedMessage;
import com.melrelix.messaging.PersistMessage;
import com.melrelix.messaging.proto.ProtoACL;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An access control list entry: the permissions a user or role has on a name (a job, a calendar
 * or a group, and everything in the group).
 */
public class ACL implements Comparable<ACL>, Message<ACL>, NamedMessage<ACL>, PersistMessage<ACL>, JSON<ACL> {

	private static final String MESSAGE_TAG = "acl";
	/**
	 * String.hashCode is fixed by the Java specification, so this type number is the same on every
	 * JVM but changes if the string is edited.
	 */
	private static final int MESSAGE_TYPE = "com.melrelix.core.security.ACL".hashCode();

	public static final String JSON_NAME = "name";
	public static final String JSON_USER_ROLE = "userRole";
	public static final String JSON_PERMISSIONS = "permissions";

	/**
	 * Permissions in ascending order. Each one is a bit of the ACL's value.
	 */
	public enum Permission {
		/**
		 * Each value is a distinct bit in ascending order. A new permission needs the next unused
		 * power of two and must be added to ALL_PERMISSIONS.
		 */
		READ(1, "Read"),
		EXECUTE(2, "Execute"),
		ENABLE(4, "Enable"),
		WRITE(8, "Write"),
		ADMIN(16, "Admin");

		private int value;

		private String label;

		Permission(int value, String label) {
			this.value = value;
			this.label = label;
		}

		/**
		 * @return the permission's bit
		 */
		public int getValue() {
			return value;
		}

		public String getLabel() {
			return label;
		}
	}

	/** Value with every permission */
	public static final int ALL_PERMISSIONS = Permission.READ.getValue() | Permission.EXECUTE.getValue()
			| Permission.ENABLE.getValue() | Permission.WRITE.getValue() | Permission.ADMIN.getValue();

	private Name name;

	private String userRole = "";

	private int value = 0;

	/**
	 * Constructs an ACL with no name and no permissions.
	 */
	public ACL() {
	}

	/**
	 * Constructs an ACL with no permissions.
	 *
	 * @param name Name the ACL applies to.
	 * @param userRole User or role name.
	 */
	public ACL(Name name, String userRole) {
		this.name = name;
		// A null user/role becomes an empty string, so compareTo and toString do not meet null
		// from this constructor.
		this.userRole = (userRole != null) ? userRole : "";
	}

	/**
	 * Constructs an ACL.
	 *
	 * @param name Name the ACL applies to.
	 * @param userRole User or role name.
	 * @param permissions Permissions granted.
	 */
	public ACL(Name name, String userRole, Permission... permissions) {
		this(name, userRole);
		for (Permission permission : permissions) {
			value |= permission.getValue();
		}
	}

	@Override
	public Name getName() {
		return name;
	}

	public String getUserRole() {
		return userRole;
	}

	/**
	 * @return the permission bits
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Adds permission bits.
	 *
	 * @param permissions Permission bits.
	 * @return This ACL.
	 */
	public ACL addPermissions(int permissions) {
		// Bits outside the enum are kept and take part in compareTo, but getPermissions, toString
		// and toJSON leave them out.
		value |= permissions;
		return this;
	}

	/**
	 * Tests if any of the given permissions is granted.
	 *
	 * @param permissions Permissions.
	 * @return true if at least one of them is granted.
	 */
	public boolean hasPermission(Permission... permissions) {
		// With no arguments this returns false.
		for (Permission permission : permissions) {
			if ((value & permission.getValue()) != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the granted permissions, in ascending order
	 */
	public Permission[] getPermissions() {
		List<Permission> list = new ArrayList<>();
		for (Permission permission : Permission.values()) {
			if ((value & permission.getValue()) != 0) {
				list.add(permission);
			}
		}
		return list.toArray(new Permission[0]);
	}

	/**
	 * @return the labels of the granted permissions, localised, in ascending order
	 */
	public String[] getPermissionLabels() {
		Permission[] permissions = getPermissions();
		String[] labels = new String[permissions.length];
		for (int i = 0; i < permissions.length; i++) {
			labels[i] = Localise.format(permissions[i].getLabel());
		}
		return labels;
	}

	/**
	 * The ACL is kept under its name and user/role, so each user/role has one ACL per name.
	 */
	@Override
	public Name getPersistName() {
		return Name.parse(name, userRole);
	}

	@Override
	public String toString() {
		return String.format("%s %s %s", name, userRole, StringUtils.join(" ", getPermissions()).toLowerCase());
	}

	@Override
	public int hashCode() {
		// Consistent with equals: ACLs that compare equal share name, user/role and bits, so their
		// strings match.
		return toString().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ACL)) {
			return false;
		}
		return compareTo((ACL) obj) == 0;
	}

	/**
	 * Orders by name, then user/role, then permissions.
	 */
	@Override
	public int compareTo(ACL that) {
		// Needs name set on both sides. The no-argument constructor leaves it null.
		int i = name.compareTo(that.name);
		if (i != 0) {
			return i;
		}
		i = userRole.compareTo(that.userRole);
		if (i != 0) {
			return i;
		}
		return Integer.compare(value, that.value);
	}

	/**
	 * The permissions are written as a list of lower-case permission names.
	 */
	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put(JSON_NAME, name.toString());
		json.put(JSON_USER_ROLE, userRole);
		JSONArray permissions = new JSONArray();
		for (Permission permission : getPermissions()) {
			permissions.put(permission.toString().toLowerCase());
		}
		json.put(JSON_PERMISSIONS, permissions);
		return json;
	}

	@Override
	public ACL fromJSON(JSONObject json) throws JSONException {
		try {
			name = new Name(json.getString(JSON_NAME));
		} catch (URISyntaxException e) {
			throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s", JSON_NAME, json.get(JSON_NAME).toString(), e.getMessage()));
		}
		userRole = json.getString(JSON_USER_ROLE);
		// Cleared first so the JSON replaces the permissions instead of adding to them. Names are
		// matched case-insensitively, and an unknown one throws JSONException.
		value = 0;
		JSONArray permissions = json.optJSONArray(JSON_PERMISSIONS);
		if (permissions != null) {
			for (int i = 0; i < permissions.length(); i++) {
				String permission = permissions.getString(i);
				try {
					value |= Permission.valueOf(permission.toUpperCase()).getValue();
				} catch (IllegalArgumentException e) {
					throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_PERMISSIONS, permission));
				}
			}
		}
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
	public ProtoACL.ACL.Builder toProto() {
		ProtoACL.ACL.Builder builder = ProtoACL.ACL.newBuilder();
		if (name != null) {
			builder.setName(name.toProto());
		}
		builder.setUserRole(userRole);
		// Protobuf reads an unset int field as 0, so leaving it out for no permissions reads back
		// the same value.
		if (value != 0) {
			builder.setPermissions(value);
		}
		return builder;
	}

	@Override
	public ACL fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoACL.ACL proto = ProtoACL.ACL.parseFrom(data);
		// Mirrors toProto, which writes the name only when it is set.
		name = proto.hasName() ? new Name(proto.getName()) : null;
		userRole = proto.getUserRole();
		value = proto.getPermissions();
		return this;
	}
}
