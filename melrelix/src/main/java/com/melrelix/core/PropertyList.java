package com.melrelix.core;

import com.melrelix.core.security.ACL;
import com.melrelix.core.security.UserACLValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Property list.
 */
public class PropertyList {
	
	/* ACL validator */
	private UserACLValidator aclValidator;

	/* Working name */
	private Name workingName;
	
	/* List of properties sorted by property name */
	private Map<String, Property> properties = new TreeMap<String, Property>();

	/* True if any properties belong to parent groups */
	private boolean containsInherited = false;

	/* Default type for unset property types */
	private Property.Type defaultType = Property.Type.VARIABLE;

	/* Supported property types */
	private Set<Property.Type> supportedTypes = new HashSet<Property.Type>();

	/**
	 * Constructor.
	 * 
	 * @param name Working name.
	 * @param aclValidator ACL validator.
	 */
	public PropertyList(final Name name, final UserACLValidator aclValidator) {
		workingName = name;
		this.aclValidator = aclValidator;
		Collections.addAll(supportedTypes, Property.Type.values());
	}

	/**
	 * Set the default property type to use for unset property types.
	 * 
	 * @param type Default type.
	 * @return This property list.
	 */
	public PropertyList setDefaultType(final Property.Type type) {
		defaultType = type;
		return this;
	}

	/**
	 * Set the supported property types. Only properties with types that match these will be output. Replaces the previously set list.
	 * 
	 * @param types Supported types.
	 * @return This property list.
	 */
	public PropertyList setSupportedTypes(final Collection<Property.Type> types) {
		supportedTypes.clear();
		supportedTypes.addAll(types);
		return this;
	}

	/**
	 * Add type to list of supported property types.
	 * 
	 * @param type Type.
	 * @return This property list.
	 */
	public PropertyList addSupportedType(final Property.Type type) {
		supportedTypes.add(type);
		return this;
	}

	/**
	 * Adds properties to property list.
	 * <p>
	 * Inherited properties with names of properties already in the list are added only if the group of the new property is more specific, i.e. if it does
	 * not contain the other property's group.
	 * 
	 * @param properties Properties.
	 * @return This property list.
	 */
	public PropertyList addProperties(final Collection<Property> properties) {
		for (Property property : properties) {
			addProperty(property);
		}
		return this;
	}

	/**
	 * Adds a property to property list.
	 * <p>
	 * An inherited property with the same name as an existing property in the list is not added if the existing property has no group, the same group, or a
	 * group contained by the new property's group.
	 * 
	 * @param property Property.
	 * @return This property list.
	 */
	public PropertyList addProperty(final Property property) {
		final String name = property.getName();
		final Name group = property.getGroup();
		// A property in the working group, or with no group, counts as local and always replaces
		// an existing entry.
		boolean inherited = (group != null && !group.equals(workingName));
		if (inherited) {
			final Property existing = properties.get(name);
			if (existing != null) {
				final Name existingGroup = existing.getGroup();
				// An inherited property is kept out when the existing one is local, from the same
				// group, or from an ancestor of the new one; only one from a more specific group
				// replaces it.
				if (existingGroup == null || existingGroup.equals(group) || group.contains(existingGroup)) {
					return this;
				}
			}
		}
		// The map is keyed by name alone, so the list holds at most one property per name.
		properties.put(name, property);
		if (inherited) {
			// Stays true once set, even if the inherited property is later replaced by a local
			// one.
			containsInherited = true;
		}
		return this;
	}
	
	/**
	 * Returns list of supported properties.
	 * <p>
	 * System properties without a group are always included.
	 * 
	 * @return Supported properties.
	 */
	public Collection<Property> getProperties() {
		final List<Property> list = new ArrayList<Property>();
		for (Property property : properties.values()) {
			// DEFAULT-typed properties are filtered as the list's default type, VARIABLE unless
			// changed.
			final Property.Type propertyType = property.getType(defaultType);
			// Groupless SYSTEM properties always pass, even when SYSTEM is not supported.
			if (supportedTypes.contains(propertyType) || (propertyType == Property.Type.SYSTEM && property.getGroup() == null)) {
				list.add(property);
			}
		}
		return list;
	}

	/**
	 * Tests if property list contains the specified property.
	 * 
	 * @param name Property name.
	 * @return true if property list contains the specified property, else false.
	 */
	public boolean hasProperty(final String name) {
		return properties.containsKey(name);
	}

	/**
	 * Gets the specified property.
	 * 
	 * @param name Property name.
	 * @return Property, or null if not present.
	 */
	public Property getProperty(final String name) {
		return properties.get(name);
	}

	/**
	 * Format properties as a table.
	 * 
	 * @return Table.
	 */
	public TableFormatter asTable() {
		final TableFormatter table = new TableFormatter();
		table.addColumns(Localise.format("Type"), Localise.format("Name"), Localise.format("Value"));
		table.alignColumn(0, TableFormatter.Column.Align.RIGHT);
		// The group column is added only when some property was inherited; rows for local
		// properties leave it empty.
		if (containsInherited) {
			table.addColumn(Localise.format("Group"));
		}
		for (Property property : getProperties()) {
			table.startRow();
			final Name group = property.getGroup();
			final Property.Type type = property.getType(defaultType);
			boolean showSecrets = false;
			if (property.isSecret()) {
				table.addValue(Localise.format("secret %s", type.getLabel()));
				// Secrets are shown only to users with WRITE on the property's group, or on the
				// working name for local properties.
				showSecrets = aclValidator.hasPermission((group != null) ? group : workingName, ACL.Permission.WRITE);
			} else {
				table.addValue(type.getLabel());
			}
			table.addValue(property.getName());
			table.addValue(property.getValue(showSecrets));
			if (group != null && !group.equals(workingName)) {
				table.addValue(group);
			}
		}
		return table;
	}
}
