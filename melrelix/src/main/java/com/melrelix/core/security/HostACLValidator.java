package com.melrelix.core.security;

import com.melrelix.core.user.User;
import com.melrelix.messaging.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.MultiMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Validate actions based on a user, host and acl pattern.
 */
public class HostACLValidator {

    /**
     * Holds one validator per Hazelcast instance, keyed by instance name. Access goes only through
     * the synchronized getInstance.
     */
    private static Map<String, HostACLValidator> validators = new HashMap<String, HostACLValidator>();

    /** The pattern for user names that will match if an acl is based on the current user's user name. */
    public static final String userNamePattern = "user.name";

    /**
     * Names must start with a letter or underscore, followed by letters, digits, '_' or '-'. For
     * example, "_bob-1" is valid and "1bob" or "a.b" is not.
     */
    private static final Pattern userNameRegex = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_-]*$");

    /**
     * Entries are keyed by role; a user name also serves as a role key.
     */
    MultiMap<String, HostACL> acls;

    private MultiMap<Protected.Type, String> protectedNames;

    /**
     * Synchronized so that concurrent first calls for the same instance create only one validator.
     */
    public synchronized static HostACLValidator getInstance(HazelcastInstance hazelcast) {
        String name = hazelcast.getName();
        HostACLValidator validator = validators.get(name);

        if (validator == null) {
            validator = new HostACLValidator(hazelcast);
            validators.put(name, validator);
        }
        return validator;
    }

    protected HostACLValidator(HazelcastInstance hazelcast) {
        acls = Hazelcast.getACLHostMap(hazelcast);
        protectedNames = Hazelcast.getProtectedNames(hazelcast);
    }

    /**
     * The all the access control list entries.
     * 
     * @return all the entries in the access control list
     */
    public Collection<HostACL> getACLs() {
        return acls.values();
    }

    /**
     * Gets the access control lists for a given user.
     * 
     * @param user the user whose roles and user name determines the acl
     * @return a collection entries in the access control list
     */
    public Collection<HostACL> getACLs(User user) {
        return getACLs(user, false);
    }

    /**
     * Gets the access control lists for a given user.
     * 
     * @param user the user whose roles and default user name determines the acl
     * @param insertUserName whether user patterns equal to {@link #userNamePattern} are replaced by the user's name
     * @return a collection entries in the access control list
     */
    private Collection<HostACL> getACLs(User user, boolean insertUserName) {
        // The TreeSet drops entries that compareTo reports as equal, so the same entry reached
        // through both the user name and a role appears once.
        String userName = user.getName();
        Set<HostACL> list = new TreeSet<HostACL>(acls.get(userName));

        for (String roleName : user.getRoles()) {
            list.addAll(acls.get(roleName));
        }
        // A user with no entries at all is given an implicit entry under their own name. Its user
        // pattern is the placeholder, and its host pattern is given as null.
        if (list.isEmpty()) {
            list.add(new HostACL(userName, userNamePattern, null));
        }
        // Replaces the "user.name" placeholder with the caller's actual name. Every path that
        // matches user names requests this, while hasHostPermission does not.
        if (insertUserName) {
            for (HostACL acl : list) {
                if (acl.getUserPattern().equals(userNamePattern)) {
                    acl.setUserPattern(userName);
                }
            }
        }
        return list;
    }

    /**
     * Gets the acls for a given user role.
     * 
     * @param userRole the user role of the acls
     * @return the access control list entries corresponding to the user name
     */
    public Collection<HostACL> getACLs(String userRole) {
        return acls.get(userRole);
    }

    /**
     * Test if there are any entries for the given user name.
     * 
     * @param userRole the user role of the acls
     * @return <code>true</code> if there is any entries with for the given user role, <code>false</code> otherwise
     */
    public boolean hasACL(String userRole) {
        return acls.containsKey(userRole);
    }

    /**
     * Test if the user has permission to perform an action.
     * 
     * @param user the user trying to perform the action
     * @param userName the name that is being used to access the system on this request
     * @param hostName the host name that the request is being made on
     * @return <code>true</code> if there is an access control list which will allow the operation, false otherwise
     */
    public boolean hasPermission(User user, String userName, String hostName) {
        for (HostACL acl : getACLs(user, true)) {
            if (hasPermission(acl, userName, hostName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Test if the user has permission to perform an action.
     * 
     * @param userRole the user role being validated
     * @param userName the name that is being used to access the system on this request
     * @param hostName the host name that the request is being made on
     * @return <code>true</code> if there is an access control list which will allow the operation, false otherwise
     */
    public boolean hasPermission(String userRole, String userName, String hostName) {
        for (HostACL acl : acls.get(userRole)) {
            if (hasPermission(acl, userName, hostName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Test if the user has permission to perform an action.
     * 
     * @param acl the access control list entry being validated
     * @param userName the name that is being used to access the system on this request
     * @param hostName the host name that the request is being made on
     * @return <code>true</code> if the acl will allow the operation, false otherwise
     */
    public boolean hasPermission(HostACL acl, String userName, String hostName) {
        // Rejecting invalid names first also guarantees userName is non-null for the isProtected
        // call below.
        if (!isValidUserName(userName)) {
            return false;
        }
        if (!acl.matches(userName, hostName)) {
            return false;
        }
        // A protected host is reachable only through an entry whose host pattern is exactly that
        // name; a wildcard that happens to match is not enough. The null check is needed because
        // isProtected lower-cases its argument.
        if (hostName != null && isProtected(Protected.Type.HOST, hostName) && !hostName.equals(acl.getHostPattern())) {
            return false;
        }
        // can't access user properties on a user name that is protected.
        if (isProtected(Protected.Type.USER, userName) && !userName.equals(acl.getUserPattern())) {
            return false;
        }
        return true;
    }

    /**
     * Test if the user has permission to perform an action on a given host.
     * 
     * @param user the user trying to perform the action
     * @param hostName the host name that the request is being made on
     * @return <code>true</code> if there is an access control list which will allow the operation, false otherwise
     */
    public boolean hasHostPermission(User user, String hostName) {
        // No placeholder substitution is done here, since only host patterns are consulted.
        for (HostACL acl : getACLs(user, false)) {
            if (hasHostPermission(acl, hostName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Test if the user has permission to perform an action on a given host.
     * 
     * @param acl the access control list entry being validated
     * @param hostName the host name that the request is being made on
     * @return <code>true</code> if the acl will allow the operation, false otherwise
     */
    public boolean hasHostPermission(HostACL acl, String hostName) {
        if (!acl.matchesHostName(hostName)) {
            return false;
        }
        if (hostName != null && isProtected(Protected.Type.HOST, hostName) && !hostName.equals(acl.getHostPattern())) {
            return false;
        }
        return true;
    }

    /**
     * Collects the user patterns after the placeholder has been substituted, so an implicit entry
     * contributes the user's own name.
     */
    private Set<String> getUserNamePatterns(User user) {
        Set<String> names = new HashSet<String>();

        for (HostACL acl : getACLs(user, true)) {
            names.add(acl.getUserPattern());
        }
        return names;
    }

    /**
     * Test if a user can change their user name. This is not possible when the user's acls allow only a single user
     * name which is itself a valid user name.
     * 
     * @param user the user trying to perform the action
     * @return <code>true</code> if the user can change their user name
     */
    public boolean canChangeUserName(User user) {
        Set<String> names = getUserNamePatterns(user);
        // A single pattern that is itself a valid name fixes the user to that name. Multiple
        // patterns, or a single wildcard such as "*", leave the choice open.
        return names.size() == 1 ? !isValidUserName(names.iterator().next()) : true;
    }

    /**
     * Get the default user name allowed for the given user. This will only return a valid user name.
     * 
     * @param user the user whose default user name is being requested
     * @return the user name that is allowed, which could be <code>null</code>.
     */
    public String getDefaultUserName(User user) {
        // The user's own name is preferred when the entries permit it. Otherwise a name is
        // returned only when exactly one pattern exists and that pattern is a literal valid name;
        // in every other case the result is null.
        String name = user.getName();
        if (isValidUserName(name) && hasUserPermission(user, name)) {
            return name;
        }
        Set<String> names = getUserNamePatterns(user);
        if (names.size() != 1) {
            return null;
        }
        name = names.iterator().next();
        return isValidUserName(name) ? name : null;
    }

    /**
     * Test if the user name is valid. It may only use the characters a-zA-Z0-9_- and must start with a letter or an
     * underscore.
     * 
     * @param name the user name to be checked for validity
     * @return <code>true</code> if the user name is valid
     */
    public boolean isValidUserName(String name) {
        return name != null && userNameRegex.matcher(name).matches();
    }

    /**
     * Test if the user has permission to the given user name. This test that the user name is not a protected one and
     * the acl allows this name to be used by the user.
     * 
     * @param user the user trying to perform the action
     * @param userName the name that is being used to access the system on this request
     * @return <code>true</code> if there if the user name is accessible by this user
     */
    public boolean hasUserPermission(User user, String userName) {
        for (HostACL acl : getACLs(user, true)) {
            if (hasUserPermission(acl, userName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Test if the user has permission to a user name.
     * 
     * @param acl the access control list entry being validated
     * @param userName the name that is being used to access the system on this request
     * @return <code>true</code> if the acl will allow the operation, false otherwise
     */
    public boolean hasUserPermission(HostACL acl, String userName) {
        // Follows the same rules as the user half of hasPermission, ignoring the host.
        if (!isValidUserName(userName)) {
            return false;
        }
        if (!acl.matchesUserName(userName)) {
            return false;
        }
        // can't access user properties on a user name that is protected.
        if (isProtected(Protected.Type.USER, userName) && !userName.equals(acl.getUserPattern())) {
            return false;
        }
        return true;
    }

    /**
     * Gets the protected names of the given type.
     * 
     * @param type the type of names to return (USER,HOST)
     * @return the protected names for the given type
     */
    public Collection<String> getProtectedNames(Protected.Type type) {
        return protectedNames.get(type);
    }

    /**
     * Test if a name is protected.
     * 
     * @param type the type of name to restrict the test to (USER,HOST)
     * @param name the name being tested
     * @return <code>true</code> if the name is protected for the given type
     */
    public boolean isProtected(Protected.Type type, String name) {
        // Protected names are looked up in lower case, so the stored entries must be lower case
        // for this to match. A null name throws.
        return protectedNames.containsEntry(type, name.toLowerCase());
    }
}
