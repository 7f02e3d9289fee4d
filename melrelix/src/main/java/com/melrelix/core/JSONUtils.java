package com.melrelix.core;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class JSONUtils {

	/**
	 * Parses a YAML document (JSON is accepted too) whose top level is a mapping.
	 *
	 * @return the document; empty for an empty document
	 * @throws JSONException if the text is not YAML or its top level is not a mapping
	 */
	public static JSONObject fromYAML(String yaml) throws JSONException {
		try {
			return toJSONObject(newYaml().load(yaml));
		} catch (YAMLException e) {
			throw new JSONException(e.getMessage(), e);
		}
	}

	/**
	 * Parses a YAML document (JSON is accepted too) from a stream whose top level is a mapping.
	 *
	 * @return the document; empty for an empty document
	 * @throws JSONException if the text is not YAML or its top level is not a mapping
	 */
	public static JSONObject fromYAML(InputStream in) throws JSONException {
		try {
			return toJSONObject(newYaml().load(in));
		} catch (YAMLException e) {
			throw new JSONException(e.getMessage(), e);
		}
	}

	private static Yaml newYaml() {
		// SafeConstructor builds only standard YAML types and never Java objects named by tags. A
		// new instance is made on each call, so none is shared between threads.
		return new Yaml(new SafeConstructor(new LoaderOptions()));
	}

	private static JSONObject toJSONObject(Object document) throws JSONException {
		// An empty or blank document loads as null.
		if (document == null)
			return new JSONObject();
		// A top-level list or scalar is rejected.
		if (!(document instanceof Map))
			throw new JSONException(Localise.format("YAML document is not a mapping"));
		return new JSONObject((Map<?, ?>) document);
	}

	/**
	 * @return true if both objects give the same JSON document, or both are null
	 */
	public static boolean equals(JSON<?> a, JSON<?> b) {
		if (a == null || b == null)
			return a == b;
		// similar compares content without regard to key order.
		return a.toJSON().similar(b.toJSON());
	}

	/**
	 * Keeps the entries picked by the selectors. A selector names a top-level key, or a path of
	 * keys separated by dots that descends into nested objects, e.g. "members.count". With no
	 * selectors the whole document is returned.
	 *
	 * @return a new document holding only the selected entries, in their nested places
	 */
	public static JSONObject filter(JSONObject json, Collection<String> selectors) {
		if (selectors == null || selectors.isEmpty())
			return json;
		JSONObject result = new JSONObject();
		for (String selector : selectors) {
			// Keys that contain dots cannot be selected.
			String[] keys = selector.split("\\.");
			Object value = json;
			for (String key : keys) {
				// Descent stops at anything but an object, so "members.count" finds nothing when
				// members is an array. A JSON null is JSONObject.NULL and is kept.
				value = (value instanceof JSONObject) ? ((JSONObject) value).opt(key) : null;
				if (value == null)
					break;
			}
			// A selector whose path is missing adds nothing and raises no error.
			if (value == null)
				continue;
			JSONObject target = result;
			for (int i = 0; i < keys.length - 1; i++) {
				// Objects built by earlier selectors are reused, so "a.b" and "a.c" end up under
				// one "a".
				JSONObject child = target.optJSONObject(keys[i]);
				if (child == null) {
					child = new JSONObject();
					target.put(keys[i], child);
				}
				target = child;
			}
			// A later selector overwrites the same key, e.g. "a" after "a.b" replaces the built
			// "a".
			target.put(keys[keys.length - 1], value);
		}
		return result;
	}
}
