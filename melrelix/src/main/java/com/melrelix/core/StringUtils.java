package com.melrelix.core;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class StringUtils {

	static final Logger logger = LogUtils.getLogger(StringUtils.class);

	private static BufferedReader stdinReader;

	/**
	 * Arguments alternate key, value. An odd count maps the last key to null, e.g. ("a","1","b")
	 * gives {a=1, b=null}. A repeated key keeps its last value.
	 */
	public static Map<String, String> asMap(String... values) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < values.length; i++) {
			String key = values[i];
			if (++i < values.length) {
				String value = values[i];
				map.put(key, value);
			} else
				map.put(key, null);
		}
		return map;
	}

	public static InputStream asStream(String string) {
		return new ByteArrayInputStream(string.getBytes(StandardCharsets.UTF_8));
	}

	public static String readLine(String prompt) {
		if (prompt != null && prompt.length() > 0)
			System.out.print(prompt);
		try {
			synchronized (StringUtils.class) {
				if (stdinReader == null)
					stdinReader = new BufferedReader(new InputStreamReader(System.in));
				return stdinReader.readLine();
			}
		} catch (IOException e) {
			Localise.logError(logger, e,
							  "Unexpected exception reading System.in - %1$s",
							  e.getMessage());
			return null;
		}
	}

	public static String capitalise(Object value) {
		String s = (value != null ? value.toString() : "");
		switch (s.length()) {
		case 0:
			return s;
		case 1:
			return s.toUpperCase();
		default:
			return Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase();
		}

	}

	public static List<String> capitaliseAll(String[] values) {
		List<String> l = new ArrayList<String>();
		for (String value : values)
			l.add(StringUtils.capitalise(value));
		return l;
	}

	public static List<String> capitaliseAll(Collection<?> values) {
		List<String> l = new ArrayList<String>();
		for (Object value : values)
			l.add(StringUtils.capitalise(value));
		return l;
	}

	/**
	 * Embedded quotes are doubled and the value is wrapped, e.g. a"b becomes "a""b". Commas or
	 * newlines only wrap. Null gives "".
	 */
	public static String csvQuote(String value) {
		if (value == null)
			return "";
		if (value.contains("\""))
			return '"' + value.replace("\"", "\"\"") + '"';
		if (value.contains(",") || value.contains("\n"))
			return '"' + value + '"';
		return value;
	}

	public static boolean equals(String value1, String value2) {
		// Two nulls count as equal.
		return (value1 != null ? value1.equals(value2) : value2 == null);
	}

	public static List<String> lowerCaseAll(String[] values) {
		List<String> l = new ArrayList<String>();
		for (String value : values)
			l.add(value.toLowerCase());
		return l;
	}

	public static List<String> lowerCaseAll(Collection<?> values) {
		List<String> l = new ArrayList<String>();
		for (Object value : values)
			l.add(value.toString().toLowerCase());
		return l;
	}

	/**
	 * Each upper-case letter becomes a space plus its lower-case form, e.g. "fooBar" gives "foo
	 * bar". A leading capital yields a leading space: "Foo" gives " foo".
	 */
	public static String fromCamelCase(String value) {
		if (value == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (Character.isUpperCase(c)) {
				sb.append(' ');
				sb.append(Character.toLowerCase(c));
			} else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * count the number of occurrences of a value in a string
	 *
	 * @param str the string value
	 * @param value the value in the string
	 *
	 * @return the count
	 */
	public static int count(String str, String value) {
		// Counts occurrences of str inside value, overlaps included, because the search restarts
		// one past the previous match. For example, "aa" in "aaa" gives 2.
		int pos = value.indexOf(str), count = (pos >= 0 ? 1 : 0);
		while ((pos = value.indexOf(str, pos + 1)) >= 0)
			count++;
		return count;
	}

	public static boolean isNullOrEmpty(Object value) {
		return (value == null || value.toString().isEmpty());
	}

	public static boolean isNullOrEmpty(String value) {
		return (value == null || value.isEmpty());
	}

	/**
	 * The result is exactly length characters including "...", e.g. ("abcdef", 5) gives "ab...". A
	 * length below 3 makes the substring end negative.
	 */
	public static String truncate(String value, int length) {
		if (value == null || value.length() <= length)
			return value;
		return value.substring(0, length - 3) + "...";
	}

	public static String hashString(String value) {
		String hash;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// Uses the platform default charset, so non-ASCII input may hash differently across
			// platforms.
			hash = Base64.getEncoder().encodeToString(digest.digest(value.getBytes()));
		} catch (NoSuchAlgorithmException e) {
			// if SHA-256 is not supported, use a String as it may have decent enough
			// hashCode
			logger.warn("could not use SHA-256, using String.hashCode() instead", e);
			hash =
					Base64.getEncoder().encodeToString(Integer.toString(value.hashCode())
													   .getBytes());
		}
		// Only '/' is replaced; '+' and '=' from Base64 remain.
		return hash.replace('/', '-');
	}

	public static String fill(char value, int length) {
		// Pads an empty string to length spaces and then swaps each space, e.g. ('-', 3) gives
		// "---".
		return String.format("%" + length + "s", "").replace(' ', value);
	}

	public static String get(String value) {
		return (value == null || value.isEmpty() ? "" : value);
	}

	public static String get(String value, String defaultValue) {
		return (value == null || value.isEmpty() ? defaultValue : value);
	}

	public static String join(String delimiter, Collection<?> values) {
		return StringUtils.join(delimiter, values.toArray(new Object[0]));
	}

	public static String join(String delimiter, Object[] values) {
		String[] array = new String[values.length];
		int i = 0;
		for (Object value : values)
			array[i++] = value.toString();
		return StringUtils.join(delimiter, array);
	}

	public static String join(String delimiter, String[] values) {
		return StringUtils.join(delimiter, 0, values.length, values);
	}

	/**
	 * Joins values[from] up to but excluding values[to]; a null delimiter simply concatenates.
	 */
	public static String join(String delimiter, int from, int to, String[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			if (i > from && delimiter != null)
				sb.append(delimiter);
			sb.append(values[i]);
		}
		return sb.toString();
	}

	public static String join(String delimiter, String lastDelimiter, Collection<?> values) {
		String[] array = new String[values.size()];
		int i = 0;
		for (Object value : values)
			array[i++] = value.toString();
		return StringUtils.join(delimiter, lastDelimiter, array);
	}

	/**
	 * The final pair uses lastDelimiter, e.g. (", ", " and ", "a","b","c") gives "a, b and c". A
	 * single value has no delimiter, and no values give "".
	 */
	public static String join(String delimiter, String lastDelimiter, String... values) {
		StringBuilder sb = new StringBuilder();
		int i = 0, j = values.length;
		if (j-- > 0) {
			sb.append(values[i]);
			while (++i < j) {
				if (delimiter != null)
					sb.append(delimiter);
				sb.append(values[i]);
			}
			if (i == j) {
				if (lastDelimiter != null)
					sb.append(lastDelimiter);
				sb.append(values[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * add an 's' to produce the plural unless count is 1 or -1
	 *
	 * @param value the value to pluralise
	 * @param count the count
	 *
	 * @return the existing value or the value suffixed with 's', eg. if count = 0
	 *         returns the value with an 's'
	 */
	public static String plural(String value, int count) {
		// Only 1 and -1 are singular, so 0 gets an "s".
		return (count == -1 || count == 1 ? value : value + "s");
	}

	/**
	 * if last character is a 's' remove it
	 *
	 * @param value the value to singularise
	 *
	 * @return the value without the 's' if had one
	 */
	public static String singular(String value) {
		// The check ignores case, so a trailing 'S' is removed too; the original case of the rest
		// is kept.
		return (value.toLowerCase().endsWith("s") ? value
				.substring(0, value.length() - 1) : value);
	}

	/**
	 * Copies values[from] up to but excluding values[to]; to less than from throws.
	 */
	public static String[] range(int from, int to, String... values) {
		String[] array = new String[to - from];
		int j = 0;
		for (int i = from; i < to; i++)
			array[j++] = values[i];
		return array;
	}

	/**
	 * extract the first token from the string up to the first delimiter
	 *
	 * @param value  the string
	 * @param delimiter the token delimiter
	 */
	public static String firstToken(String value, String delimiter) {
		if (value == null)
			return null;
		// A delimiter at position 0 gives "", and no delimiter returns the whole value.
		int i = value.indexOf(delimiter);
		if (i == 0)
			return "";
		return (i > 0 ? value.substring(0, i) : value);
	}

	/**
	 * extract the last part from the string after the previous occurrence of the
	 * delimiter.
	 *
	 * @param value  the string
	 * @param delimiter the token delimiter
	 *
	 * @return the last part or whole string if there was no instance of the
	 *         delimiter
	 */
	public static String lastToken(String value, String delimiter) {
		if (value == null)
			return null;
		// lastIndexOf gives -1 when there is no delimiter, so i is 0 and the whole value is
		// returned. A trailing delimiter gives "".
		int i = value.lastIndexOf(delimiter) + 1;
		if (i == value.length())
			return "";
		return (i > 0 ? value.substring(i) : value);
	}

	public static String strip(String value, String delimiter) {
		// The delimiter is a regular expression; the matched parts are removed and the rest
		// concatenated.
		return StringUtils.join(null, value.split(delimiter));
	}

	/**
	 * strip a trailing comment from a line
	 *
	 * @param value        the line to strip
	 * @param commentStart the leading comment string, eg. '#' or '//'.
	 *
	 * @return the line before the comment, eg. word1 # word2 should return
	 *         word1 rather than word1 word2
	 */
	public static String stripComment(String value, String commentStart) {
		// Cuts at the first occurrence, e.g. "word1 # word2" with "#" gives "word1 " with the
		// space kept.
		int i = value.indexOf(commentStart);
		return (i < 0 ? value : value.substring(0, i));
	}

	public static String stripPrefix(String value, String prefix) {
		if (!value.startsWith(prefix))
			return value;
		return value.substring(prefix.length());
	}

	/**
	 * Replaces each run of spaces with a single space, e.g. "a  b" gives "a b"; null gives null.
	 */
	public static String stripDuplicateSpaces(String value) {
		return (value == null ? null : value.replaceAll(" {2,}", " "));
	}

	/**
	 * Split a string with single or double quotes being treated as tokens
	 * separated by spaces
	 *
	 * @param value the string to split
	 *
	 * @return the split string
	 */
	public static String[] split(String value) {
		return StringUtils.split(value, true);
	}

	/**
	 * Split a string with single or double quotes being treated as tokens
	 * separated by spaces
	 *
	 * @param value the string to split
	 * @param stripQuotes strip leading and trailing quotes
	 *
	 * @return the split string
	 */
	public static String[] split(String value, boolean stripQuotes) {
		List<String> words = new ArrayList<String>();
		if (value == null || value.length() < 1)
			return new String[] {};
		// Splits on whitespace first, then rejoins tokens between matching quotes with single
		// spaces, so runs of whitespace inside quotes collapse.
		String[] tokens = value.split("\\s+");
		int i = 0;
		while (i < tokens.length) {
			String token = tokens[i];
			if (token.isEmpty()) {
				i++;
				continue;
			}
			char quote = token.charAt(0);
			if (quote == '\'' || quote == '"') {
				if (token.charAt(token.length() - 1) == quote) {
					if (stripQuotes)
						words.add(token.substring(1, token.length() - 1));
					else
						words.add(token);
					i++;
				} else {
					int j = i + 1;
					// Looks for the first later token ending in the same quote, e.g. 'a b' becomes
					// a b.
					while (j < tokens.length
						   && tokens[j].charAt(tokens[j].length() - 1) != quote)
						j++;
					if (j++ < tokens.length) {
						token = StringUtils.join(" ", i, j, tokens);
						if (stripQuotes)
							words.add(token.substring(1, token.length() - 1));
						else
							words.add(token);
						i = j;
					} else { // otherwise, we will just assume no matching quote
						words.add(token);
						i++;
					}
				}
			} else {
				words.add(token);
				i++;
			}
		}
		return words.toArray(new String[] {});
	}

	/**
	 * produce a String stack trace from an exception
	 *
	 * @param e the exception
	 *
	 * @return the stack trace as a string
	 */
	public static String stackTrace(Exception e) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		e.printStackTrace(new PrintStream(out));
		return out.toString();
	}

	public static String trimStart(String value) {
		return value.replaceAll("^\\s+", "");
	}

	public static String trimEnd(String value) {
		return value.replaceAll("\\s+$", "");
	}

	/**
	 * Remove single or double quotes from the beginning and end of a string if
	 * the are both the same
	 *
	 * @param value the string to unquote
	 *
	 * @return the string unquoted
	 */
	public static String unquote(String value) {
		// Both ends must carry the same kind of quote; mixed quotes are left alone.
		if (value.startsWith("'") && value.endsWith("'")
				|| value.startsWith("\"") && value.endsWith("\"")) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}

	/**
	 * Wrap words using width as maximum line length
	 *
	 * @param width the maximum line length
	 * @param words the words to wrap
	 *
	 * @return the text with any line not exceeding the width. i.e. tries to
	 *         keep a line length <= width
	 */
	public static String wrap(int width, String words) {
		StringBuilder sb = new StringBuilder();
		int lineLength = 0;
		for (String word : StringUtils.split(words)) {
			int length = word.length();
			// A word is always placed at the start of a line even if it is longer than width.
			if (lineLength == 0) {
				sb.append(word);
				lineLength = length;
			} else if (lineLength + length + 1 < width) {
				sb.append(' ').append(word);
				lineLength += length + 1;
			} else {
				sb.append("\n").append(word);
				lineLength = length;
			}
		}
		return sb.toString();
	}

	public static Collection<String> toString(Collection<?> values) {
		Collection<String> strings = new ArrayList<String>();
		for (Object value : values)
			strings.add(value.toString());
		return strings;
	}

	public static String toBase64(String value) {
		return Base64.getEncoder().encodeToString(value.getBytes());
	}

	public static String fromBase64(String value) {
		return new String(Base64.getDecoder().decode(value));
	}

	/**
	 * compares string of equal lengths in constant time whether they are equal
	 * or not
	 *
	 * @param s the first string
	 * @param t the second string
	 *
	 * @return true if equal
	 */
	public static boolean constantEquals(String s, String t) {
		byte[] a = s.getBytes();
		byte[] b = t.getBytes();
		// A length difference makes diff non-zero. The loop covers only the shorter length, and
		// bytes come from the default charset.
		int diff = a.length ^ b.length;
		for (int i = 0; i < a.length && i < b.length; i++)
			diff |= a[i] ^ b[i];
		return diff == 0;
	}
}
