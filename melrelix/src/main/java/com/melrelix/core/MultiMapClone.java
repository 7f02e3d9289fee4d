package com.melrelix.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import com.hazelcast.core.MultiMap;

/**
 * A local copy of a Hazelcast MultiMap. Changes to the copy stay local. Like the MultiMap's
 * default set collection, a key holds each value once.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class MultiMapClone<K, V> {

	/**
	 * Every method keeps one rule: no key maps to an empty collection, so containsKey means the
	 * key holds at least one value.
	 */
	private final Map<K, Collection<V>> map = new HashMap<K, Collection<V>>();

	public MultiMapClone(MultiMap<K, V> multiMap) {
		for (K key : multiMap.keySet()) {
			Collection<V> values = multiMap.get(key);
			// Empty collections are skipped to keep that rule.
			if (!values.isEmpty())
				map.put(key, new LinkedHashSet<V>(values));
		}
	}

	public boolean containsKey(K key) {
		return map.containsKey(key);
	}

	public boolean put(K key, V value) {
		Collection<V> values = map.get(key);
		if (values == null) {
			values = new LinkedHashSet<V>();
			map.put(key, values);
		}
		// False when the key already holds the value.
		return values.add(value);
	}

	/**
	 * Removes one value from the key; the key goes once it has no values left, as in the
	 * MultiMap.
	 */
	public boolean remove(K key, V value) {
		Collection<V> values = map.get(key);
		if (values == null || !values.remove(value))
			return false;
		if (values.isEmpty())
			map.remove(key);
		return true;
	}
}
