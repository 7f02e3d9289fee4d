package com.melrelix.core;

import java.util.Collection;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An object that can list how it differs from another of its kind.
 *
 * @param <T> the implementing class
 */
public interface Diff<T> {

	/**
	 * @param that the object to compare with
	 * @return each differing field mapped to a two-element array of this value and that value;
	 *         empty when nothing differs
	 */
	JSONObject diff(T that);

	/**
	 * Compares two field values. Equal values give an empty array. Otherwise the array holds the
	 * before and after values as text (null as an empty string); when either value is a
	 * collection, each side is an array of its elements instead.
	 *
	 * @param before the old value
	 * @param after  the new value
	 * @return the difference
	 */
	static JSONArray diff(Object before, Object after) {
		JSONArray diff = new JSONArray();
		// Two nulls count as equal and give an empty array.
		if (Objects.equals(before, after))
			return diff;
		if (before instanceof Collection || after instanceof Collection) {
			// A non-collection on one side becomes a one-element array, e.g. null and [a, b] give
			// [[], ["a", "b"]].
			diff.put(before != null ? JSON.array(before) : new JSONArray());
			diff.put(after != null ? JSON.array(after) : new JSONArray());
			return diff;
		}
		// Scalars give ["before", "after"], e.g. 1 and null give ["1", ""].
		return JSON.array(before, after);
	}
}
