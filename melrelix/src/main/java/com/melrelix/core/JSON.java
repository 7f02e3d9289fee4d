package com.melrelix.core;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that can be written to and read from a JSON document.
 *
 * @param <T> the implementing class
 */
public interface JSON<T> {

	/**
	 * @return this object as a JSON document
	 */
	JSONObject toJSON();

	/**
	 * Fills this object from a JSON document.
	 *
	 * @param json the document
	 * @return this object
	 */
	T fromJSON(JSONObject json) throws JSONException;

	/**
	 * Builds an array of the values as text, the form used in diffs. A collection adds each of
	 * its elements, so a list of lines gives one entry per line; null gives an empty string.
	 *
	 * @param values the values
	 * @return the array
	 */
	static JSONArray array(Object... values) {
		JSONArray array = new JSONArray();
		for (Object value : values) {
			if (value instanceof Collection) {
				// Only one level is flattened. A nested collection becomes a single entry from its
				// toString.
				for (Object element : (Collection<?>) value)
					array.put(element != null ? element.toString() : "");
			} else {
				// Every value is stored as text, so 1 and "1" give the same entry.
				array.put(value != null ? value.toString() : "");
			}
		}
		return array;
	}
}
