package com.melrelix.core.security;

import com.melrelix.core.Name;
import com.melrelix.core.Role;
import com.melrelix.core.user.User;
import com.melrelix.messaging.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.MultiMap;

import java.util.Collection;

/**
 * Works out a user's effective permissions on names from the ACLs in the {@code acls} map.
 * <p>
 * The ACLs that apply to a name are those of the name itself or, when it has none, those of the
 * nearest group above it that has any (ACLs set lower down replace the inherited ones). The user
 * gets the permissions of every one of those ACLs whose user/role is the user's name, one of the
 * user's roles or the everyone role. A user in the administrator role has every permission.
 */
public class UserACLValidator {

	private MultiMap<Name, ACL> acls;

	private User user;

	/**
	 * Gets a validator for a user. Each call gives a new validator, which keeps its own user.
	 *
	 * @param hazelcast Cluster the ACLs are read from.
	 * @param user User whose permissions are checked; null has no permissions.
	 * @return the validator
	 */
	public static UserACLValidator getInstance(HazelcastInstance hazelcast, User user) {
		return new UserACLValidator(hazelcast, user);
	}

	protected UserACLValidator(HazelcastInstance hazelcast, User user) {
		acls = Hazelcast.getACLMap(hazelcast);
		this.user = user;
	}

	public User getUser() {
		return user;
	}

	/**
	 * Replaces the user, e.g. after its roles changed.
	 *
	 * @param user Refreshed user.
	 */
	public void refreshUser(User user) {
		// getACLs reads the map on every call, so later checks use the new user's roles with
		// nothing else to reset.
		this.user = user;
	}

	/**
	 * @return true if the user is in the administrator role
	 */
	public boolean isAdminUser() {
		return user != null && user.hasRole(Role.ADMIN_NAME);
	}

	/**
	 * @return true if the user is in the administrator role or has the ADMIN permission on the root
	 */
	public boolean isAdmin() {
		return isAdminUser() || getACLs(Name.ROOT).hasPermission(ACL.Permission.ADMIN);
	}

	/**
	 * Tests if ACLs are set on the name itself.
	 *
	 * @param name Name.
	 * @return true if the name has its own ACLs.
	 */
	public boolean hasACLs(Name name) {
		// Only the name itself counts. ACLs inherited from a group are not seen here.
		return acls.containsKey(name);
	}

	/**
	 * Gets the user's effective permissions on a name.
	 *
	 * @param name Name.
	 * @return an ACL for the name and the user's name holding the effective permissions.
	 */
	public ACL getACLs(Name name) {
		// A null user gets an ACL named with the empty string and no permissions.
		ACL effective = new ACL(name, (user != null) ? user.getName() : "");
		if (user == null) {
			return effective;
		}
		// Administrators get every permission without the map being read.
		if (isAdminUser()) {
			return effective.addPermissions(ACL.ALL_PERMISSIONS);
		}
		for (Name n = name; n != null; n = getParent(n)) {
			Collection<ACL> list = acls.get(n);
			if (!list.isEmpty()) {
				for (ACL acl : list) {
					if (user.hasUserRole(acl.getUserRole())) {
						effective.addPermissions(acl.getValue());
					}
				}
				// Stops at the first name that has any ACLs, even when none of them apply to this
				// user. An ACL set lower down for other users therefore takes away what this user
				// would inherit from above.
				break;
			}
		}
		return effective;
	}

	/**
	 * The group above a name: null above the root, and the root above a top-level name.
	 */
	private static Name getParent(Name name) {
		// Returning null after ROOT is what ends the upward walk in getACLs.
		if (name.isRoot()) {
			return null;
		}
		Name group = name.getGroup();
		return (group != null) ? group : Name.ROOT;
	}

	/**
	 * @param name Name.
	 * @param permission Permission.
	 * @return true if the user has the permission on the name
	 */
	public boolean hasPermission(Name name, ACL.Permission permission) {
		return getACLs(name).hasPermission(permission);
	}

	/**
	 * @param name Name.
	 * @param permissions Permissions.
	 * @return true if the user has any of the permissions on the name
	 */
	public boolean hasPermission(Name name, ACL.Permission... permissions) {
		return getACLs(name).hasPermission(permissions);
	}
}
