package com.melrelix.core;

/**
 * Names of the system groups. ACLs set on the ACL_DIR_* names control who may administer the
 * objects of that kind; CALENDAR_DIR holds the calendars built by the program.
 */
public class BlissUtils {

	/** the group that holds the system names, apart from the users' own groups */
	private static final Name SYSTEM_DIR = Name.parse("/.melrelix");

	/**
	 * Parsed under SYSTEM_DIR, so every ACL_DIR_* name lies below /.melrelix.
	 */
	private static final Name ACL_DIR = Name.parse(SYSTEM_DIR, "acls");

	public static final Name ACL_DIR_CALENDARS = Name.parse(ACL_DIR, "calendars");
	public static final Name ACL_DIR_CONFIGURATION = Name.parse(ACL_DIR, "configuration");
	public static final Name ACL_DIR_HOST_ACLS = Name.parse(ACL_DIR, "hosts");
	public static final Name ACL_DIR_PROTECTED = Name.parse(ACL_DIR, "protected");
	public static final Name ACL_DIR_ROLES = Name.parse(ACL_DIR, "roles");
	public static final Name ACL_DIR_USERS = Name.parse(ACL_DIR, "users");

	/**
	 * Beside ACL_DIR, not under it; who administers calendars is set on ACL_DIR_CALENDARS instead.
	 */
	public static final Name CALENDAR_DIR = Name.parse(SYSTEM_DIR, "calendars");
}
