/*
 * Part of the stand-in for the MelreLix server (its code is not in the sources).
 */
package com.melrelix.stub.server;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.MultiMap;
import com.melrelix.core.Name;
import com.melrelix.messaging.Hazelcast;

import java.util.Collection;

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
	 * Removes a name from its group.
	 */
	public static void remove(MultiMap<Name, Name> groups, Name name) {
		groups.remove(name.getGroup() != null ? name.getGroup() : Name.ROOT, name);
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
