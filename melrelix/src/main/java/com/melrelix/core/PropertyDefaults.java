package com.melrelix.core;

import com.melrelix.core.job.VariableFormatter;
import com.melrelix.core.property.PropertyValidator;
import com.melrelix.core.security.ACL;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Hazelcast;
import com.hazelcast.core.MultiMap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The defaults that a job (or group) inherits from the properties of the groups above it: the
 * template values that fill in a new job, and the properties the job receives. A group's
 * property overrides the same name set higher up, and an unset property removes it.
 */
public class PropertyDefaults {

	/**
	 * An inherited property, and whether the user may see its value when it is secret (they may
	 * change the group that set it).
	 */
	public static class Property extends com.melrelix.core.Property {

		/**
		 * String.hashCode has a fixed, specified algorithm, so this type number is the same on
		 * every JVM that reads or writes the message.
		 */
		private static final int MESSAGE_TYPE = "com.melrelix.core.PropertyDefaults.Property".hashCode();

		private boolean showSecrets;

		private Property() {
		}

		public Property(com.melrelix.core.Property property, boolean showSecrets) {
			super(property);
			this.showSecrets = showSecrets;
		}

		public Property(Property that) {
			super(that);
			this.showSecrets = that.showSecrets;
		}

		public boolean showSecrets() {
			return showSecrets;
		}

		@Override
		public int getMessageType() {
			return MESSAGE_TYPE;
		}
	}

	private final TimeZone timeZone;
	private final Map<String, String> templates = new HashMap<String, String>();
	private final Map<String, Property> properties = new LinkedHashMap<String, Property>();
	private final Map<String, String> variables = new HashMap<String, String>();

	/**
	 * @param connection the connection to read the group properties through
	 * @param timeZone the time zone of new jobs unless a template sets one
	 * @param name the job or group whose groups give the defaults
	 */
	public PropertyDefaults(CommandConnection connection, TimeZone timeZone, Name name) {
		this.timeZone = timeZone;

		// The groups above the name, root first
		List<Name> groups = PropertyValidator.getPath(name);
		// The last path entry is the name itself, so only its ancestor groups give defaults. An
		// empty path would throw here.
		groups.remove(groups.size() - 1);

		MultiMap<Name, com.melrelix.core.Property> groupProperties = Hazelcast.getPropertyMap(connection.getHazelcast());
		// Root-first order is what lets a deeper group's put overwrite, or its UNSET remove, a
		// value set higher up.
		for (Name group : groups) {
			// A property keeps the showSecrets of the group whose entry survives, which is the
			// deepest one that set it.
			boolean showSecrets = connection.hasPermission(group, ACL.Permission.WRITE);
			for (com.melrelix.core.Property property : groupProperties.get(group)) {
				String propertyName = property.getName();
				switch (property.getType()) {
					case UNSET:
						templates.remove(propertyName);
						properties.remove(propertyName);
						break;
					case TEMPLATE:
						templates.put(propertyName, property.getValue());
						break;
					default:
						// Re-putting an existing name keeps its first LinkedHashMap position. Only
						// an UNSET in between moves it to the end.
						properties.put(propertyName, new Property(property, showSecrets));
						break;
				}
			}
		}

		// Template values may refer to the inherited properties and to the name
		for (Property property : properties.values())
			variables.put(property.getName(), property.getValue());
		// Added last, so the name's own variables win over an inherited property of the same name.
		variables.putAll(VariableFormatter.getVariables(name));
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public boolean hasTemplateValue(String name) {
		return templates.containsKey(name);
	}

	/**
	 * @return the template value with its variables expanded, or null when there is none
	 */
	public String getTemplateValue(String name) {
		return getTemplateValue(name, true);
	}

	/**
	 * @return the template value with its variables expanded, or the default when there is none
	 */
	public String getTemplateValue(String name, String defaultValue) {
		String value = getTemplateValue(name, true);
		return (value != null) ? value : defaultValue;
	}

	/**
	 * @param expand false to leave the variables for when the job runs
	 * @return the template value, or null when there is none
	 */
	public String getTemplateValue(String name, boolean expand) {
		String value = templates.get(name);
		// Expansion runs on every call and is not cached. With expand false the raw text,
		// variables included, comes back.
		return (value != null && expand) ? VariableFormatter.expand(value, variables) : value;
	}

	/**
	 * @return the inherited properties (not templates) by name; the map may be changed by the
	 *         caller
	 */
	public Map<String, Property> getProperties() {
		// Changes made here do not reach template expansion, since the variables were copied in
		// the constructor.
		return properties;
	}
}
