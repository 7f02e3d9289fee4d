/*
 * Represents one account: its name, a salted password hash, description, home location, a sorted
 * role set, ordered string properties, an optional license, a status and two flags. setPassword
 * draws a fresh random salt and stores the hash of password plus salt, and validatePassword
 * re-hashes a candidate with that stored salt. The same state is written to and rebuilt from a
 * text table, JSON and a protobuf message. Equality and ordering look only at the name, and most
 * setters return the instance so calls can be chained.
 */
package com.melrelix.core.user;

import com.melrelix.core.Configs;
import com.melrelix.core.EnumMap;
import com.melrelix.core.JSON;
import com.melrelix.core.License;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.Role;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TableFormatter;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoProperty;
import com.melrelix.messaging.proto.ProtoUser;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for a user.
 *
 */
public class User implements Cloneable, Comparable<User>, JSON<User>, Message<User> {

    /**
     * One shared generator supplies every salt and every random password, for all instances.
     */
    private static SecureRandom random = new SecureRandom();
    
    public enum Status {
        ENABLED,
        DISABLED,
        UNVERIFIED,
        EXPIRED;
        
        /**
         * fromProto and toProto look up through this one mapping in opposite directions, so a
         * status missing from it cannot be converted either way.
         */
        public static EnumMap<Status, ProtoUser.User.Status> statusMap = new EnumMap<>(Status.class, ProtoUser.User.Status.class);
        
        public static Status fromProto(ProtoUser.User.Status status) {
            return statusMap.getA(status);
        }
        
        public ProtoUser.User.Status toProto() {
            return statusMap.getB(this);
        }
    }
    
    /**
     * Read once when the class loads; the three-argument constructor formats it with the user name
     * as the only argument.
     */
    private static final String HOME_FORMAT = (String)Configs.get("melrelix.user.home");
    
    public static final String MESSAGE_TAG = "user";
    /**
     * String.hashCode is defined by the Java language, so this number is the same in every JVM
     * that exchanges messages.
     */
    public static final int MESSAGE_TYPE = "au.com.tonbo.bliss.core.user.User".hashCode();
    public static final String JSON_NAME = "name";
    public static final String JSON_DESCRIPTION = "description";
    public static final String JSON_READ_ONLY = "readOnly";
    public static final String JSON_OS_USER = "osUser";
    public static final String JSON_HOME = "home";
    public static final String JSON_LICENSE = "license";
    public static final String JSON_ROLES = "roles";
    public static final String JSON_PROPERTIES = "properties";

    public static final String PROPERTY_USER_TYPE = "userType";
    public static final String PROPERTY_FIRST_NAME = "firstName";
    public static final String PROPERTY_LAST_NAME = "lastName";
    public static final String PROPERTY_COMPANY = "company";
    
    public static final String USER_TYPE = "MelreLix";

    private String name; // the user's name
    private String password; // the hash of the user's password
    private long salt; // the salt used for the hash
    private String description; // the description
    private Name home = null; // the users home;
    private Set<String> roles = new TreeSet<>(); // the users roles
    private Map<String, String> properties = new LinkedHashMap<>(); // the properties
    private License license = null; // the license
    /**
     * Defaults to ENABLED. toProto leaves the status out when it is ENABLED, and fromProto
     * restores ENABLED when it is absent, so this default and those two branches must agree.
     */
    private Status status = Status.ENABLED; // user status
    private boolean readOnly = false; /* flag indicating the user cannot be modified by the application */
    private boolean osUser = true; /* flag indicating the user is an OS user */

    public User() {
    }

    public User(String name) {
        this(name, "", null);
    }

    public User(String name, String description) {
        this(name, description, null);
    }

    /**
     * A null name is rejected. A null or empty description becomes "". A null or empty password is
     * replaced by randomPassword(), which is then hashed, so the plain text is never kept. The
     * home comes from HOME_FORMAT: with a format of users/%s and name bob, Name.parse receives
     * users/bob.
     */
    public User(String name, String description, String password) {
        if (name == null) {
            throw new IllegalArgumentException("null user name");
        }
        this.name = name;
        this.description = !StringUtils.isNullOrEmpty(description) ? description : "";
        setPassword(!StringUtils.isNullOrEmpty(password) ? password : randomPassword());
        this.home = Name.parse(String.format(HOME_FORMAT, name));
    }

    /**
     * Roles and properties are copied into this instance's own collections, so later edits do not
     * reach the source. The home and license references are shared.
     */
    public User(User user) {
        this.name = user.name;
        this.password = user.password;
        this.salt = user.salt;
        this.description = user.description;
        this.home = user.home;
        this.roles.addAll(user.roles);
        this.properties.putAll(user.properties);
        this.license = user.license;
        this.status = user.status;
        this.readOnly = user.readOnly;
        this.osUser = user.osUser;
    }
    
    /**
     * Returns the userType property when it is present, and otherwise the USER_TYPE constant.
     */
    public String getUserType() {
        String type = properties.get(PROPERTY_USER_TYPE);
        return type != null  ? type : USER_TYPE;
    }
    
    public boolean isOsUser() {
        return osUser;
    }
    
    public void setOsUser(boolean osUser) {
        this.osUser = osUser;
    }

    public String getName() {
        return name;
    }
    
    public String getFullName() {
        return StringUtils.join(" ", " ", properties.getOrDefault(PROPERTY_FIRST_NAME, ""), properties.getOrDefault(PROPERTY_LAST_NAME, ""));
    }

    /**
     * Hashes the candidate with the stored salt and compares the result through
     * StringUtils.constantEquals. Because the salt is reused, only the password that produced the
     * stored hash matches.
     */
    public boolean validatePassword(String password) {
        return StringUtils.constantEquals(this.password, hashPassword(password, this.salt));
    }

    /**
     * Hashes the password followed by the salt in decimal, so "pw" with salt 42 hashes "pw42". It
     * is static, so a hash can be computed without an instance.
     */
    public static String hashPassword(String password, long salt) {
        return StringUtils.hashString(password + salt);
    }

    public boolean hasPassword() {
        return password != null && password.length() > 0;
    }

    /**
     * Each call picks a new salt, so setting the same password twice stores two different hashes.
     */
    public void setPassword(String password) {
        this.salt = random.nextLong();
        this.password = hashPassword(password, this.salt);
    }

    /**
     * Copies the hash and the salt together, because a hash validates only against the salt it was
     * made with.
     */
    public void setPassword(User user) {
        this.salt = user.salt;
        this.password = user.password;
    }
    
    public User setHome(Name home) {
        this.home = home;
        return this;
    }
    
    public Name getHome() {
        return home;
    }

    public User addRole(Role role) {
        this.addRole(role.getName());
        return this;
    }

    public User addRole(String role) {
        this.roles.add(role);
        return this;
    }

    public User addRoles(Collection<String> roles) {
        this.roles.addAll(roles);
        return this;
    }
    
    public User clearRoles() {
        this.roles.clear();
        return this;
    }

    public User removeRole(String name) {
        this.roles.remove(name);
        return this;
    }
    
    public User removeRoles(Collection<String> roles) {
        this.roles.removeAll(roles);      
        return this;
    }

    /**
     * Returns the live TreeSet, so edits through it change this user. Names are kept sorted and
     * duplicates collapse.
     */
    public Set<String> getRoles() {
        return roles;
    }

    public boolean hasRole(Role role) {
        return hasRole(role.getName());
    }

    public boolean hasRole(String name) {
        return roles.contains(name);
    }

    /**
     * True when the given name is the user's own name, one of the roles, or the everyone role
     * name.
     */
    public boolean hasUserRole(String name) {
        return this.name.equals(name) || roles.contains(name) || name.equals(Role.EVERYONE_NAME);
    }

    public User setDescription(String description) {
        this.description = description != null ? description : "";
        return this;
    }

    public String getDescription() {
        return description;
    }
    
    /**
     * Read-only view. getPropertyNames, by contrast, returns the map's live key set, and removing
     * a key from that set removes the property.
     */
    public Map<String, String> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public Set<String> getPropertyNames() {
        return properties.keySet();
    }

    /**
     * Stores value.toString(), or "" for null; setProperty("age", 42) stores "42". Insertion order
     * is kept, and toTable, toJSON and toProto follow that order.
     */
    public User setProperty(String name, Object value) {
        properties.put(name, value != null ? value.toString() : "");
        return this;
    }

    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    public boolean hasLicense() {
        return license != null;
    }

    public License getLicense() {
        return license;
    }

    public User setLicense(License license) {
        this.license = license;
        return this;
    }

    public Status getStatus() {
        return status;
    }

    public User setStatus(Status status) {
        this.status = status;
        return this;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public User setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    /**
     * Returns the hash of a random long written in decimal, so the value is never chosen by hand.
     */
    public static String randomPassword() {
        return StringUtils.hashString(Long.toString(random.nextLong()));
    }

    @Override
    public String toString() {
        return toString(false);
    }

    public String toString(boolean includePassword) {
        return toTable(includePassword).toString();
    }

    /**
     * Builds a two-column table. The properties go into a nested table in one cell, the license is
     * nested through its own toTable or left empty, and the status is lower-cased, for example
     * "disabled".
     */
    protected TableFormatter toTable(boolean includePassword) {
        TableFormatter table = new TableFormatter();
        TableFormatter cell = new TableFormatter();

        table.addRow("Name", this.name);
        table.addRow("Description", description);
        if (includePassword) {
            table.addRow("Password", includePassword);
            table.addRow("Salt", salt);
        }
        table.addRow("Roles", StringUtils.join("\n", roles));
        for (String name : properties.keySet()) {
            cell.addRow(name, properties.get(name));
        }
        table.startRow().addValue("Properties").addValue(cell, false).endRow();
        table.addRow("ReadOnly", isReadOnly());
        table.startRow().addValue("License").addValue(license != null ? license.toTable() : "", false).endRow();
        table.addRow("Status", status.toString().toLowerCase());
        return table;
    }

    /**
     * Writes only non-default values: the description when not empty, readOnly when true, osUser
     * when false, properties when any exist, home and license when set. Roles are always written,
     * even as an empty array. Status, the password hash and the salt are never written.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        json.put(JSON_NAME, name);
        if (!StringUtils.isNullOrEmpty(description)) {
            json.put(JSON_DESCRIPTION, description);
        }
        if (readOnly) {
            json.put(JSON_READ_ONLY, readOnly);
        }
        if (!osUser) {
            json.put(JSON_OS_USER, osUser);
        }

        if (!properties.isEmpty()) {
            json.put(JSON_PROPERTIES, new JSONObject(properties));
        }

        if (!StringUtils.isNullOrEmpty(home)) {
            json.put(JSON_HOME, home.toString());
        }
        if (license != null) {
            json.put(JSON_LICENSE, license.toJSON());
        }

        json.put(JSON_ROLES, new JSONArray(roles));

        return json;
    }

    @Override
    public User fromJSON(JSONObject json) {

        // getString throws JSONException when the name is missing, so the name is required.
        this.name = json.getString(JSON_NAME);
        this.password = randomPassword();
        this.description = json.optString(JSON_DESCRIPTION);
        // optBoolean falls back to false for readOnly and to true for osUser, which matches the
        // values toJSON leaves out.
        this.readOnly = json.optBoolean(JSON_READ_ONLY);
        this.osUser = json.optBoolean(JSON_OS_USER, true);

        // Clearing before refilling makes sure properties absent from the JSON do not survive from
        // an earlier state.
        properties.clear();
        if (json.has(JSON_PROPERTIES)) {
            JSONObject propertiesJson = json.getJSONObject(JSON_PROPERTIES);
            for (String key : propertiesJson.keySet()) {
                properties.put(key, propertiesJson.getString(key));
            }
        }

        // A home that is not a valid URI becomes a JSONException naming the field and its value. A
        // missing home clears the current one.
        if (json.has(JSON_HOME)) {
            try {
                this.home = new Name(json.getString(JSON_HOME));
            } catch (URISyntaxException e) {
                throw new JSONException(
                        Localise.format("invalid %1$s - %2$s - %3$s", JSON_HOME, json.get(JSON_HOME).toString(), e.getMessage()));
            }
        } else {
            this.home = null;
        }
        if (json.has(JSON_LICENSE)) {
            this.license = new License().fromJSON(json.getJSONObject(JSON_LICENSE));
        } else {
            this.license = null;
        }
        // getJSONArray throws when roles are missing, so toJSON always writes the array, even when
        // it is empty.
        this.roles.clear();
        JSONArray rolesArray = json.getJSONArray(JSON_ROLES);
        for (int i = 0; i < rolesArray.length(); i++) {
            this.roles.add(rolesArray.getString(i));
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
    public ProtoUser.User.Builder toProto() {
        return toProto(false);
    }

    /**
     * Passing excludePassword as true leaves out both the hash and the salt, so a user can be sent
     * without them. The description, readOnly, osUser and status are set only when they differ
     * from their defaults.
     */
    public ProtoUser.User.Builder toProto(boolean excludePassword) {
        ProtoUser.User.Builder builder = ProtoUser.User.newBuilder();
        builder.setName(this.name);
        if (!excludePassword) {
            builder.setPassword(this.password);
            builder.setSalt(this.salt);
        }
        if (this.description != null && this.description.length() > 0) {
            builder.setDescription(this.description);
        }
        if (this.readOnly) {
            builder.setReadOnly(true);
        }
        if (!this.osUser) {
            builder.setOsUser(this.osUser);
        }
        if (this.home != null) {
            builder.setHome(this.home.toProto());
        }
        builder.addAllRoles(this.roles);
        
        for (String name : properties.keySet()) {
            builder.addProperties(
                    ProtoProperty.Property.newBuilder().setName(name).setValue(properties.get(name)));            
        }
        
        if (this.license != null) {
            builder.setLicense(this.license.toProto());
        }
        if (this.status != Status.ENABLED) {
            builder.setStatus(this.status.toProto());
        }
        return builder;
    }

    /**
     * Replaces every field from the parsed message. A missing password and salt become "" and 0,
     * so hasPassword returns false afterwards. Home and license are rebuilt by turning their
     * sub-messages back into bytes for their own fromProto.
     */
    @Override
    public User fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoUser.User proto = ProtoUser.User.parseFrom(data);
        this.name = proto.getName();
        this.password = proto.hasPassword() ? proto.getPassword() : "";
        this.salt = proto.hasSalt() ? proto.getSalt() : 0L;
        this.description = proto.hasDescription() ? proto.getDescription() : "";
        this.readOnly = proto.getReadOnly();
        this.osUser = proto.getOsUser();
        this.home = proto.hasHome() ? new Name().fromProto(proto.getHome().toByteArray()) : null;

        // Roles and properties are cleared first, so the result holds only what the message
        // carries.
        this.roles.clear();
        if (proto.getRolesCount() > 0) {
            this.roles.addAll(proto.getRolesList());
        }
        
        this.properties.clear();
        for (ProtoProperty.Property property : proto.getPropertiesList()) {
            properties.put(property.getName(), property.getValue());
        }
        
        this.license = proto.hasLicense() ? new License().fromProto(proto.getLicense().toByteArray()) : null;
        this.status = proto.hasStatus() ? Status.fromProto(proto.getStatus()) : Status.ENABLED;

        return this;
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Two users are equal when their names match, even if their roles, properties or passwords
        // differ.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof User)) {
            return false;
        }
        return compareTo((User) obj) == 0;
    }

    @Override
    public int compareTo(User that) {
        // Uses case-sensitive String ordering, so "Zed" sorts before "alice".
        return this.name.compareTo(that.name);
    }
}
