/*
 * Part of the stand-in for the MelreLix server (its code is not in the sources).
 */
package com.melrelix.stub.server;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.MultiMap;
import com.melrelix.core.Name;
import com.melrelix.messaging.Hazelcast;

import java.util.Collection;
import java.util.List;

/**
 * Keeps the group tree (group → sub-groups) and a kind's group map (group → member names) in step
 * as names are added and removed.
 */
public final class Groups {

	private Groups() {
	}

	/**
	 * Adds a name to its group and the group's path to the tree. The root is no group's member.
	 */
	public static void add(HazelcastInstance hazelcast, MultiMap<Name, Name> groups, Name name) {
		if (name.equals(Name.ROOT)) {
			return;
		}
		Name group = name.getGroup() != null ? name.getGroup() : Name.ROOT;
		groups.put(group, name);
		MultiMap<Name, Name> tree = Hazelcast.getGroupTreeMap(hazelcast);
		for (Name child = group; !child.equals(Name.ROOT); child = parent(child)) {
			tree.put(parent(child), child);
		}
	}

	/**
	 * Removes a name from its group; a group left with no name of any kind and no sub-group leaves
	 * the tree, and so does each group above it left empty by that. The root stays.
	 */
	public static void remove(HazelcastInstance hazelcast, MultiMap<Name, Name> groups, Name name) {
		groups.remove(parent(name), name);
		MultiMap<Name, Name> tree = Hazelcast.getGroupTreeMap(hazelcast);
		List<MultiMap<Name, Name>> kinds = List.of(tree, Hazelcast.getJobGroupMap(hazelcast),
				Hazelcast.getCalendarGroupMap(hazelcast), Hazelcast.getPropertyGroupMap(hazelcast),
				Hazelcast.getACLGroupMap(hazelcast));
		for (Name group = parent(name); !group.isRoot() && isEmpty(kinds, group); group = parent(group)) {
			tree.remove(parent(group), group);
		}
	}

	private static boolean isEmpty(List<MultiMap<Name, Name>> kinds, Name group) {
		return kinds.stream().noneMatch(kind -> kind.containsKey(group));
	}

	/**
	 * @return how many of the names are in the group or under it (a user's own: under its home)
	 */
	public static long countUnder(Collection<Name> names, Name group) {
		return names.stream().filter(group::contains).count();
	}

	private static Name parent(Name name) {
		return name.getGroup() != null ? name.getGroup() : Name.ROOT;
	}
}
