package com.melrelix.core.property;

import com.melrelix.core.Name;
import com.melrelix.core.Property;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The rules for a managed property: its type, where it may be set, whether it can be unset and
 * which values it takes. Schemas are found by {@link Property} and need a no-argument constructor.
 */
public abstract class Schema {

	/**
	 * Where a property is set.
	 */
	public enum Scope {
		GROUP,
		JOB
	}

	/** Separates a property name's family from the rest of the name, as in ":notify.mail" */
	public static final String FAMILY_SEPARATOR = ".";

	private String name;

	private Property.Type type;

	private boolean canUnset;

	private Set<Scope> scopes;

	private String valueMessage;

	/**
	 * @param name Property name the schema manages.
	 * @param type Property type.
	 * @param canUnset Whether an inherited value may be unset.
	 * @param valueMessage Message for an invalid value.
	 * @param scopes Where the property may be set.
	 */
	protected Schema(String name, Property.Type type, boolean canUnset, String valueMessage, Scope... scopes) {
		this.name = name;
		this.type = type;
		this.canUnset = canUnset;
		this.valueMessage = valueMessage;
		// EnumSet.copyOf throws on an empty collection, hence the check. With no scopes, inScope
		// is always false.
		this.scopes = scopes.length > 0 ? EnumSet.copyOf(Arrays.asList(scopes)) : Collections.<Scope>emptySet();
	}

	public String getName() {
		return name;
	}

	public Property.Type getType() {
		return type;
	}

	public boolean canUnset() {
		return canUnset;
	}

	public boolean inScope(Scope scope) {
		return scopes.contains(scope);
	}

	/**
	 * Checks a value. This accepts any value; schemas with rules override it.
	 *
	 * @param value Value.
	 * @return true if valid.
	 */
	public boolean isValid(String value) {
		return true;
	}

	/**
	 * @return the message that describes a valid value, shown for an invalid one
	 */
	public String getValueMessage() {
		return valueMessage;
	}

	/**
	 * Gives a valid value its standard form. This keeps the value; schemas with rules override it.
	 *
	 * @param value Valid value.
	 * @return the value in standard form.
	 */
	public String normalise(String value) {
		return value;
	}

	/**
	 * Gets the key of a property's schema in the property's group: the group path and the key of
	 * the property name.
	 *
	 * @param property Property.
	 * @return the key.
	 */
	public static String getKey(Property property) {
		Name group = property.getGroup();
		// A property without a group is keyed under the root path, followed by '#' and the family
		// key.
		return ((group != null) ? group.getPath() : Name.ROOT.getPath()) + '#' + getKey(property.getName());
	}

	/**
	 * Gets the key of a property name's family: the name up to the first
	 * {@link #FAMILY_SEPARATOR}, or the whole name.
	 *
	 * @param name Property name.
	 * @return the key.
	 */
	public static String getKey(String name) {
		int i = name.indexOf(FAMILY_SEPARATOR);
		// i > 0 means a name starting with the separator, such as ".x", keeps its whole name.
		// ":notify.mail" gives ":notify", and "a.b.c" gives "a".
		return (i > 0) ? name.substring(0, i) : name;
	}
}
