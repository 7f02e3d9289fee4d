/*
 * Reads credit entries for bundled components from YAML resources into Credit objects.
 * JSONUtils.fromYAML turns each resource into a JSON object whose "credits" array holds one map
 * per entry. Entries are collected in a LinkedHashSet, so credits equal by name and version are
 * kept once, in the order first seen, even across several resources.
 */
package com.melrelix.core;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class Credit implements Comparable<Credit> {
	static final Logger logger = LogUtils.getLogger(Credit.class);

	public static final String JSON_CREDITS = "credits";
	public static final String JSON_NAME = "name";
	public static final String JSON_NAME_URL = "nameURL";
	public static final String JSON_VERSION = "version";
	public static final String JSON_LICENSE = "license";
	public static final String JSON_LICENSE_TEXT = "licenseText";
	public static final String JSON_LICENSE_URL = "licenseURL";

	/**
	 * Credits from all URLs are merged into one set, so a credit repeated in another resource is
	 * dropped.
	 */
	public static List<Credit> loadCredits(Enumeration<URL> urls) throws IOException {
		Set<Credit> credits = new LinkedHashSet<Credit>();
		while (urls.hasMoreElements())
			credits.addAll(loadCredits(urls.nextElement()));
		return new ArrayList<Credit>(credits);
	}

	/**
	 * Returns null, not an empty list, for a null URL or one whose path does not end in "yaml" in
	 * any case; a ".yml" path is therefore rejected.
	 */
	public static List<Credit> loadCredits(URL url) throws IOException {
		Set<Credit> credits = new LinkedHashSet<Credit>();

		if (url == null) {
			Localise.logError(logger, "Undefined url");
			return null;
		}
		if (!url.getFile().toLowerCase().endsWith("yaml")) {
			Localise.logError(logger, "Unsupported credits file format - %1$s", url.toString());
			return null;
		}

		JSONObject json = JSONUtils.fromYAML(url.openStream());
		JSONArray array = json.getJSONArray(JSON_CREDITS);
		for (int i = 0; i < array.length(); i++) {
			Credit credit = new Credit();
			JSONObject entry = array.getJSONObject(i);
			// An entry without a name is logged and skipped while the rest of the array is still
			// read.
			if (!entry.has(JSON_NAME))
				Localise.logError(logger, "Ignoring invalid credit entry - %1$s", entry.toString());
			else {
				credit.name = entry.getString(JSON_NAME);
				// optString gives an empty string for a missing key, so these fields are non-null
				// for every loaded credit, which compareTo's call on version depends on.
				credit.nameURL = entry.optString(JSON_NAME_URL);
				credit.version = entry.optString(JSON_VERSION);
				credit.license = entry.optString(JSON_LICENSE);
				credit.licenseText = entry.optString(JSON_LICENSE_TEXT);
				credit.licenseURL = entry.optString(JSON_LICENSE_URL);
				credits.add(credit);
			}
		}
		return new ArrayList<Credit>(credits);
	}

	private String name = null;
	private String nameURL = null;
	private String version = null;
	private String license = null;
	private String licenseText = null;
	private String licenseURL = null;

	private Credit() {
	}

	public String getName() {
		return name;
	}

	public String getNameURL() {
		return nameURL;
	}

	public String getVersion() {
		return version;
	}

	public String getLicense() {
		return license;
	}

	public String getLicenseText() {
		return licenseText;
	}

	public String getLicenseURL() {
		return licenseURL;
	}

	@Override
	public String toString() {
		// Joins the non-empty parts with spaces, URLs in parentheses and license text in brackets;
		// name "Foo", version "1.0", license "MIT" gives "Foo 1.0 MIT".
		List<String> values = new ArrayList<String>();
		values.add(name);
		if (!StringUtils.isNullOrEmpty(nameURL))
			values.add("(" + nameURL + ")");
		if (!StringUtils.isNullOrEmpty(version))
			values.add(version);
		if (!StringUtils.isNullOrEmpty(license))
			values.add(license);
		if (!StringUtils.isNullOrEmpty(licenseText))
			values.add("[" + licenseText + "]");
		if (!StringUtils.isNullOrEmpty(licenseURL))
			values.add("(" + licenseURL + ")");
		return StringUtils.join(" ", values);
	}

	@Override
	public int hashCode() {
		// Hashing the name alone agrees with equals, since equal credits compare equal on name.
		return name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Credit))
			return false;
		// Equality is defined by compareTo, so two credits with the same name and version are
		// equal whatever their URLs or license fields.
		return (compareTo((Credit) obj) == 0);
	}

	@Override
	public int compareTo(Credit that) {
		int i = name.compareTo(that.name);
		if (i != 0)
			return i;
		return version.compareTo(that.version);
	}
}
