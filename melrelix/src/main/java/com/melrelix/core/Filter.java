package com.melrelix.core;

import java.util.Objects;

/**
 * Selects names or other text, e.g. for list queries. A filter is a type and a value: the value
 * is the text to compare with, or for REGEX a regular expression that must match the whole text.
 */
public class Filter {

	public enum Type {
		/** matches everything; the value is not used */
		ALL,
		/** the text equals the value */
		EQUALS,
		/** the text contains the value */
		CONTAINS,
		/** the text starts with the value */
		STARTS_WITH,
		/** the whole text matches the regular expression */
		REGEX
	}

	private final Type type;
	private final String value;
	/**
	 * The pattern is compiled on the first REGEX match and kept. equals and hashCode do not use
	 * it.
	 */
	private java.util.regex.Pattern pattern;

	/**
	 * A filter that matches everything.
	 */
	public Filter() {
		this("", Type.ALL);
	}

	/**
	 * A filter that matches exactly the given text.
	 */
	public Filter(String value) {
		this(value, Type.EQUALS);
	}

	/**
	 * A filter that matches exactly the given name.
	 */
	public Filter(Name name) {
		this(name.getPath(), Type.EQUALS);
	}

	public Filter(String value, Type type) {
		this.type = type;
		this.value = value;
	}

	/**
	 * Makes a filter from text typed by a user. Text with the wildcards '*' (any characters) or
	 * '?' (one character) matches as a pattern, e.g. "adm*"; other text must match exactly.
	 */
	public static Filter getFilter(String text) {
		// Text without wildcards matches exactly, so regex characters in it such as '.' match
		// themselves.
		if (text.indexOf('*') < 0 && text.indexOf('?') < 0)
			return new Filter(text);
		StringBuilder regex = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '*' || c == '?') {
				if (literal.length() > 0) {
					// Quoting makes runs between wildcards literal, e.g. "a.b*" becomes \Qa.b\E.*
					// and does not match "axb".
					regex.append(java.util.regex.Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				// '?' stands for exactly one character, so "ad?" matches "adm" but not "ad" or
				// "admin".
				regex.append(c == '*' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		if (literal.length() > 0)
			regex.append(java.util.regex.Pattern.quote(literal.toString()));
		// The whole text must match, so "adm*" matches "admin" but not "sysadmin".
		return new Filter(regex.toString(), Type.REGEX);
	}

	public Type getType() {
		return type;
	}

	/**
	 * @return the text compared with, "" for the filter that matches everything
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @return the text compared with, or null for the filter that matches everything
	 */
	public String getPattern() {
		return type == Type.ALL ? null : value;
	}

	/**
	 * Matches the name's path.
	 */
	public boolean matches(Name name) {
		return matches(name.getPath());
	}

	public boolean matches(String text) {
		switch (type) {
		case ALL:
			return true;
		case EQUALS:
			return text.equals(value);
		case CONTAINS:
			return text.contains(value);
		case STARTS_WITH:
			return text.startsWith(value);
		case REGEX:
			if (pattern == null)
				pattern = java.util.regex.Pattern.compile(value);
			// matches() needs the whole text to match, not just a part of it.
			return pattern.matcher(text).matches();
		default:
			return false;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Filter))
			return false;
		Filter that = (Filter) obj;
		// Two filters with the same text but different types are not equal.
		return type == that.type && Objects.equals(value, that.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, value);
	}
}
