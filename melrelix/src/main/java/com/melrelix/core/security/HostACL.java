/*
 * Holds one access-list entry that ties a user role to a user-name pattern and a host-name
 * pattern; a request passes only when both patterns match. Entries are built from a combined
 * "user@host" string, from separate pattern strings, or by loading JSON or protobuf into a default
 * instance. Every path that sets the role or a pattern ends in initHashCode, so the cached hash,
 * the persist name and toString stay consistent with the fields. Ordering and equality compare
 * role, then host pattern, then user pattern.
 */
package com.melrelix.core.security;

import com.melrelix.core.BlissUtils;
import com.melrelix.core.JSON;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.NamedMessage;
import com.melrelix.messaging.PersistMessage;
import com.melrelix.messaging.proto.ProtoHostACL;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A host based access control list entry. This entry consists of a pair of "name" and "pattern" where the pattern
 * matches against the user and host domain names that are used to access this host.
 */
public class HostACL implements Comparable<HostACL>, Message<HostACL>, NamedMessage<HostACL>, PersistMessage<HostACL>,
        JSON<HostACL> {

    private static final String MESSAGE_TAG = "acl";

    /**
     * String.hashCode is fixed by the language specification, so this id depends only on the
     * literal and is the same on every JVM.
     */
    private static final int MESSAGE_TYPE = "au.com.tonbo.bliss.core.security.HostACL".hashCode();

    /** The JSON object field for the user role name */
    public static final String JSON_USER_ROLE = "userRole";

    /** The JSON object field for a user pattern defined as a glob expression */
    public static final String JSON_USER_GLOB = "userGlob";

    /** The JSON object field for a user pattern defined as a regular expression */
    public static final String JSON_USER_REGEX = "userRegex";

    /** The JSON object field for a host pattern defined as a glob expression */
    public static final String JSON_HOST_GLOB = "hostGlob";

    /** The JSON object field for a host pattern defined as a regular expression */
    public static final String JSON_HOST_REGEX = "hostRegex";

    /**
     * Groups: 2 is the user part without '@' (4 its optional type, 5 its body), 8 is the host type
     * and 9 the host body; the host part is mandatory, so "web*" alone is a host-only pattern and
     * group 2 is null.
     */
    private static final Pattern REGEX_USER_HOST = Pattern
            .compile("^((((glob|regex):)?([^@ ]+))@)?(((glob|regex):)?([^@ ]+))$", Pattern.CASE_INSENSITIVE);

    /**
     * Masked hash of toString(), refreshed by initHashCode after each constructor, setter,
     * fromJSON and fromProto.
     */
    private int hashCode;

    private String userRole;

    private com.melrelix.core.Pattern userPattern = null;

    private com.melrelix.core.Pattern hostPattern = null;

    /**
     * Leaves the role and both patterns null; the other methods dereference them, so fromJSON or
     * fromProto has to fill the instance first.
     */
    public HostACL() {
    }

    public HostACL(String userRole) {
        // Uses the role name itself as the user pattern.
        this(userRole, userRole, null);
    }

    /**
     * Parses a combined "user@host" pattern. Type prefixes and glob patterns are lower-cased, so
     * they are case-insensitive; regex bodies keep their case. A malformed pattern throws
     * IllegalArgumentException.
     */
    public HostACL(String userRole, String userHostPattern) {
        this.userRole = userRole;
        Matcher m = REGEX_USER_HOST.matcher(userHostPattern);

        if (!m.matches()) {
            throw new IllegalArgumentException(Localise.format("invalid user host pattern - %s", userHostPattern));
        }
        // With no user part, the user pattern is an empty Pattern, and the host below then
        // inherits that Pattern's type.
        if (m.group(2) != null) {
            try {
                // The type prefix, when present, is passed on inside the string, e.g.
                // "Regex:Adm.*" becomes "regex:Adm.*".
                userPattern = new com.melrelix.core.Pattern(lowerUnlessRegex(m.group(4), m.group(5)));
            } catch (PatternSyntaxException e) {
                throw new IllegalArgumentException(Localise.format("invalid user %s - %s", m.group(4), m.group(5)));
            }
        } else {
            userPattern = new com.melrelix.core.Pattern();
        }
        if (m.group(8) != null) {
            try {
                hostPattern = new com.melrelix.core.Pattern(lowerUnlessRegex(m.group(8), m.group(9)));
            } catch (PatternSyntaxException e) {
                throw new IllegalArgumentException(Localise.format("invalid host %s - %s", m.group(8), m.group(9)));
            }
        } else {
            // no explicit host type, so the host uses the same type as the user
            try {
                // Group 9 cannot be null because the host part is required; the body keeps its
                // case only when the inherited type is REGEX, e.g. "regex:Adm.*@Srv.*" gives a
                // REGEX host "Srv.*".
                hostPattern = new com.melrelix.core.Pattern(userPattern.getType(),
                        userPattern.getType() == com.melrelix.core.Pattern.Type.REGEX ? m.group(9)
                                : m.group(9).toLowerCase());
            } catch (PatternSyntaxException e) {
                throw new IllegalArgumentException(Localise.format("invalid host %s - %s", userPattern.getType()
                        .getLabel(), m.group(9)));
            }
        }
        initHashCode();
    }

    public HostACL(String userRole, String userPattern, String hostPattern) {
        this.userRole = userRole;
        this.userPattern = new com.melrelix.core.Pattern(userPattern);
        this.hostPattern = new com.melrelix.core.Pattern(hostPattern);
        initHashCode();
    }

    private void initHashCode() {
        // The 28-bit mask keeps the value non-negative, so getPersistName's hex suffix has at most
        // seven digits and no sign; a raw hash of 0xffffffff becomes 0x0fffffff, written
        // "fffffff".
        hashCode = toString().hashCode() & 0xfffffff;
    }

    /**
     * Examples: (null, "Web*") gives "web*", ("GLOB", "Web*") gives "glob:web*", and ("Regex",
     * "Adm.*") gives "regex:Adm.*".
     */
    private static String lowerUnlessRegex(String type, String body) {
        if (type == null) {
            return body.toLowerCase();
        }
        String t = type.toLowerCase();
        return t + ':' + ("regex".equals(t) ? body : body.toLowerCase());
    }

    public String getUserRole() {
        return userRole;
    }

    public String getPattern() {
        StringBuilder sb = new StringBuilder();
        com.melrelix.core.Pattern.Type userType = userPattern.getType();

        if (userType != com.melrelix.core.Pattern.Type.GLOB) {
            sb.append(userType.getLabel()).append(':');
        }
        sb.append(userPattern.getPattern());
        sb.append('@');
        com.melrelix.core.Pattern.Type hostType = hostPattern.getType();

        if (hostType != userType) {
            sb.append(hostType.getLabel()).append(':');
        }
        sb.append(hostPattern.getPattern());
        return sb.toString();
    }

    public String getHostPattern() {
        return hostPattern.getPattern();
    }

    /**
     * Replacing either pattern recomputes the hash, so hashCode, toString and getPersistName all
     * change with it.
     */
    public void setHostPattern(String pattern) {
        hostPattern = new com.melrelix.core.Pattern(pattern);
        initHashCode();
    }

    public String getUserPattern() {
        return userPattern.getPattern();
    }

    public void setUserPattern(String pattern) {
        userPattern = new com.melrelix.core.Pattern(pattern);
        initHashCode();
    }

    public com.melrelix.core.Pattern.Type getHostType() {
        return hostPattern.getType();
    }

    public com.melrelix.core.Pattern.Type getUserType() {
        return userPattern.getType();
    }

    public boolean matchesAll() {
        return userPattern.matchesAll() && hostPattern.matchesAll();
    }

    public boolean matches(String userName, String hostName) {
        return userPattern.matches(userName) && hostPattern.matches(hostName);
    }

    public boolean matchesHostName(String hostName) {
        return hostPattern.matches(hostName);
    }

    public boolean matchesUserName(String userName) {
        return userPattern.matches(userName);
    }

    @Override
    public Name getName() {
        return Name.parse(BlissUtils.ACL_DIR_HOST_ACLS, userRole);
    }

    /**
     * getName is shared by every entry of a role, while the hex hash suffix gives each distinct
     * entry of that role its own persisted name.
     */
    @Override
    public Name getPersistName() {
        return Name.parse(BlissUtils.ACL_DIR_HOST_ACLS, userRole + '.' + Integer.toHexString(hashCode));
    }

    @Override
    public String toString() {
        return String.format("%s %s", userRole, getPattern());
    }

    /**
     * Gets the hash code.
     * 
     * @return the hash code
     */
    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HostACL)) {
            return false;
        }
        return compareTo((HostACL) obj) == 0;
    }

    @Override
    public int compareTo(HostACL that) {
        int i = userRole.compareTo(that.userRole);

        if (i != 0) {
            return i;
        }
        i = hostPattern.compareTo(that.hostPattern);
        if (i != 0) {
            return i;
        }
        return userPattern.compareTo(that.userPattern);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        json.put(JSON_USER_ROLE, userRole);
        if (!userPattern.matchesAll() && !userPattern.matchesAll()) {
            if (userPattern.getType() == com.melrelix.core.Pattern.Type.GLOB) {
                json.put(JSON_USER_GLOB, userPattern.getPattern());
            } else {
                json.put(JSON_USER_REGEX, userPattern.getPattern());
            }
        }
        // A host pattern that matches everything is left out of the JSON, and fromJSON reads a
        // missing field back as an empty Pattern.
        if (!hostPattern.matchesAll()) {
            if (hostPattern.getType() == com.melrelix.core.Pattern.Type.GLOB) {
                json.put(JSON_HOST_GLOB, hostPattern.getPattern());
            } else {
                json.put(JSON_HOST_REGEX, hostPattern.getPattern());
            }
        }
        return json;
    }

    @Override
    public HostACL fromJSON(JSONObject json) throws JSONException {

        userRole = json.getString(JSON_USER_ROLE);
        // The glob field is checked first, so if both host fields are present the glob one wins;
        // the user fields below follow the same order.
        if (json.has(JSON_HOST_GLOB)) {
            hostPattern = new com.melrelix.core.Pattern(com.melrelix.core.Pattern.Type.GLOB,
                    json.getString(JSON_HOST_GLOB));
        } else if (json.has(JSON_HOST_REGEX)) {
            hostPattern = new com.melrelix.core.Pattern(com.melrelix.core.Pattern.Type.REGEX,
                    json.getString(JSON_HOST_REGEX));
        } else {
            hostPattern = new com.melrelix.core.Pattern();
        }
        if (json.has(JSON_USER_GLOB)) {
            userPattern = new com.melrelix.core.Pattern(com.melrelix.core.Pattern.Type.GLOB,
                    json.getString(JSON_USER_GLOB));
        } else if (json.has(JSON_USER_REGEX)) {
            userPattern = new com.melrelix.core.Pattern(com.melrelix.core.Pattern.Type.REGEX,
                    json.getString(JSON_USER_REGEX));
        } else {
            userPattern = new com.melrelix.core.Pattern();
        }
        initHashCode();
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
    public ProtoHostACL.ACL.Builder toProto() {
        ProtoHostACL.ACL.Builder builder = ProtoHostACL.ACL.newBuilder();

        builder.setUserRole(userRole);
        // As with JSON, match-all patterns are omitted and fromProto turns an absent field back
        // into an empty Pattern.
        if (!hostPattern.matchesAll()) {
            builder.setHostPattern(hostPattern.toProto());
        }
        if (!userPattern.matchesAll()) {
            builder.setUserPattern(userPattern.toProto());
        }
        return builder;
    }

    @Override
    public HostACL fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoHostACL.ACL proto = ProtoHostACL.ACL.parseFrom(data);

        userRole = proto.getUserRole();
        // Each nested pattern message is serialised to bytes and parsed again by Pattern.fromProto
        // rather than read field by field.
        hostPattern = proto.hasHostPattern()
                ? new com.melrelix.core.Pattern().fromProto(proto.getHostPattern().toByteArray())
                : new com.melrelix.core.Pattern();
        userPattern = proto.hasUserPattern()
                ? new com.melrelix.core.Pattern().fromProto(proto.getUserPattern().toByteArray())
                : new com.melrelix.core.Pattern();
        initHashCode();
        return this;
    }
}
