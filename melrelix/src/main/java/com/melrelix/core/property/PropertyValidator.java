package com.melrelix.core.property;

import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.messaging.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads group properties from the {@code properties} map, which holds each group's properties
 * under the group's name. There is one validator per Hazelcast instance name.
 */
public class PropertyValidator {

	/**
	 * A plain HashMap, touched only inside the synchronized getInstance. Entries are never
	 * removed, so a later instance with the same name gets the first validator and its map.
	 */
	private static Map<String, PropertyValidator> validators = new HashMap<String, PropertyValidator>();

	private MultiMap<Name, Property> properties;

	/**
	 * Synchronized so that concurrent first calls for the same instance create only one validator.
	 */
	public synchronized static PropertyValidator getInstance(HazelcastInstance hazelcast) {
		String name = hazelcast.getName();
		PropertyValidator validator = validators.get(name);
		if (validator == null) {
			validator = new PropertyValidator(hazelcast);
			validators.put(name, validator);
		}
		return validator;
	}

	protected PropertyValidator(HazelcastInstance hazelcast) {
		properties = Hazelcast.getPropertyMap(hazelcast);
	}

	/**
	 * Gets the group path of a name: the root, each group below it, and the name itself.
	 *
	 * @param name Name.
	 * @return the names from the root to the name.
	 */
	public static List<Name> getPath(Name name) {
		LinkedList<Name> path = new LinkedList<Name>();
		// Walks up the groups until the root or a name with no group.
		for (Name n = name; n != null; n = n.getGroup()) {
			path.addFirst(n);
			if (n.isRoot()) {
				return path;
			}
		}
		// The root is added when the walk ends without reaching it, so root properties always take
		// part.
		path.addFirst(Name.ROOT);
		return path;
	}

	/**
	 * Gets the properties with a given name set along the group path of a name, UNSET ones
	 * included.
	 *
	 * @param group Job or group name.
	 * @param name Property name.
	 * @return the properties in group path order, from the root to the name itself.
	 */
	public Collection<Property> getProperties(Name group, String name) {
		List<Property> list = new ArrayList<Property>();
		for (Name n : getPath(group)) {
			for (Property property : properties.get(n)) {
				if (property.getName().equals(name)) {
					// UNSET properties are included; lower entries come after the ones above them.
					list.add(property);
				}
			}
		}
		return list;
	}

	/**
	 * Gets the properties of a name.
	 *
	 * @param name Job or group name.
	 * @param inherited false: only the properties set on the name itself; true: the effective
	 *            properties along its group path, where a property set lower down (an UNSET one
	 *            too) replaces one of the same name above it.
	 * @return the properties, sorted by property name.
	 */
	public Collection<Property> getProperties(Name name, boolean inherited) {
		Map<String, Property> map = new TreeMap<String, Property>();
		for (Name n : inherited ? getPath(name) : Collections.singletonList(name)) {
			for (Property property : properties.get(n)) {
				// Later names in the path are lower down, so their properties overwrite those
				// above. The TreeMap sorts the result by property name.
				map.put(property.getName(), property);
			}
		}
		return new ArrayList<Property>(map.values());
	}
}
