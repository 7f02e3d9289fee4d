package com.melrelix.core;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoHostACL;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * A name pattern, written as a glob ('*' any characters, '?' one character) or as a regular
 * expression. Matching ignores case. The pattern with no arguments is the glob "*", which matches
 * everything.
 */
public class Pattern implements Comparable<Pattern>, Message<Pattern> {

	private static final String MESSAGE_TAG = "pattern";
	/**
	 * String.hashCode is fixed by the language, so this value is the same in every run. It comes
	 * from the literal, not from the class, so it stays the same if the class is renamed.
	 */
	private static final int MESSAGE_TYPE = "com.melrelix.core.Pattern".hashCode();

	/** The glob that matches everything */
	public static final String MATCH_ALL = "*";

	/**
	 * Pattern types. The label is also the prefix that names the type in a pattern string, as in
	 * "regex:a.*".
	 */
	public enum Type {
		GLOB("glob"),
		REGEX("regex");

		private String label;

		private static final EnumMap<Type, ProtoHostACL.Pattern.Type> typeMap = new EnumMap<>(Type.class, ProtoHostACL.Pattern.Type.class);

		Type(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		public static Type fromProto(ProtoHostACL.Pattern.Type type) {
			return typeMap.getA(type);
		}

		public ProtoHostACL.Pattern.Type toProto() {
			return typeMap.getB(this);
		}
	}

	private Type type;

	private String pattern;

	private java.util.regex.Pattern regex;

	/**
	 * Constructs the pattern that matches everything.
	 */
	public Pattern() {
		this(Type.GLOB, MATCH_ALL);
	}

	/**
	 * Constructs a pattern from a string that may start with its type, "glob:" or "regex:"; without
	 * one it is a glob. A null string gives the pattern that matches everything.
	 *
	 * @param pattern Pattern string.
	 * @throws java.util.regex.PatternSyntaxException if a regular expression is invalid.
	 */
	public Pattern(String pattern) {
		Type type = Type.GLOB;
		if (pattern != null) {
			for (Type t : Type.values()) {
				String prefix = t.getLabel() + ':';
				// The prefix is matched ignoring case and stripped only once, so "REGEX:a.*" is a
				// regular expression and "glob:regex:x" is the glob "regex:x". "glob:" alone
				// leaves "", which matches only the empty string.
				if (pattern.regionMatches(true, 0, prefix, 0, prefix.length())) {
					type = t;
					pattern = pattern.substring(prefix.length());
					break;
				}
			}
		}
		init(type, pattern);
	}

	/**
	 * Constructs a pattern of the given type. A null string matches everything.
	 *
	 * @param type Pattern type.
	 * @param pattern Pattern string, without a type prefix.
	 * @throws java.util.regex.PatternSyntaxException if a regular expression is invalid.
	 */
	public Pattern(Type type, String pattern) {
		init(type, pattern);
	}

	private void init(Type type, String pattern) {
		this.type = type;
		if (pattern == null) {
			// A null regex becomes ".*". It matches every string, but it is not matchesAll, so
			// matches(null) is false for it.
			pattern = (type == Type.GLOB) ? MATCH_ALL : ".*";
		}
		this.pattern = pattern;
		// CASE_INSENSITIVE without UNICODE_CASE folds ASCII letters only.
		this.regex = java.util.regex.Pattern.compile((type == Type.GLOB) ? globToRegex(pattern) : pattern,
				java.util.regex.Pattern.CASE_INSENSITIVE);
	}

	/**
	 * Turns a glob into a regular expression: '*' becomes ".*", '?' becomes "." and every other
	 * character stands for itself.
	 */
	private static String globToRegex(String glob) {
		StringBuilder sb = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (char c : glob.toCharArray()) {
			if (c == '*' || c == '?') {
				if (literal.length() > 0) {
					// Literal runs are quoted, so '.' or '[' in a glob stand for themselves, e.g.
					// "a.b*" becomes "\Qa.b\E.*".
					sb.append(java.util.regex.Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				sb.append(c == '*' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		if (literal.length() > 0) {
			sb.append(java.util.regex.Pattern.quote(literal.toString()));
		}
		return sb.toString();
	}

	public Type getType() {
		return type;
	}

	public String getPattern() {
		return pattern;
	}

	/**
	 * Tests a string against the pattern, ignoring case. A null string matches only the pattern
	 * that matches everything.
	 *
	 * @param value String to test.
	 * @return true if the pattern matches the whole string.
	 */
	public boolean matches(String value) {
		if (value == null) {
			return matchesAll();
		}
		return regex.matcher(value).matches();
	}

	/**
	 * @return true if this is the glob "*", the pattern that matches everything.
	 */
	public boolean matchesAll() {
		// Only the exact glob "*" counts here. "**" also matches everything but gives false.
		return type == Type.GLOB && MATCH_ALL.equals(pattern);
	}

	/**
	 * @return the pattern with its type prefix, as read by {@link #Pattern(String)}.
	 */
	@Override
	public String toString() {
		return type.getLabel() + ':' + pattern;
	}

	@Override
	public int hashCode() {
		// Built from the same type and text that compareTo uses, so equal patterns hash alike.
		return toString().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Pattern)) {
			return false;
		}
		// Equality compares the text case-sensitively although matching ignores case. So "ABC" and
		// "abc" differ, and so do the glob "a*" and the regex "a.*".
		return compareTo((Pattern) obj) == 0;
	}

	/**
	 * Orders by type, then by pattern string.
	 */
	@Override
	public int compareTo(Pattern that) {
		int i = type.compareTo(that.type);
		return (i != 0) ? i : pattern.compareTo(that.pattern);
	}

	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	@Override
	public int getMessageType() {
		return MESSAGE_TYPE;
	}

	@Override
	public ProtoHostACL.Pattern.Builder toProto() {
		ProtoHostACL.Pattern.Builder builder = ProtoHostACL.Pattern.newBuilder();
		builder.setType(type.toProto());
		builder.setPattern(pattern);
		return builder;
	}

	@Override
	public Pattern fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoHostACL.Pattern proto = ProtoHostACL.Pattern.parseFrom(data);
		// This instance is reset in place. A missing pattern field gives the match-all default for
		// the type, and an invalid regex throws PatternSyntaxException.
		init(Type.fromProto(proto.getType()), proto.hasPattern() ? proto.getPattern() : null);
		return this;
	}
}
