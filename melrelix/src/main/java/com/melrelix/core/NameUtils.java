package com.melrelix.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Display and canonical forms of names. A name is a URI path, so characters outside the URI
 * path set (spaces, non-ASCII letters, '%' ...) are percent-encoded in its canonical form, e.g.
 * "/a/my%20job"; the display form is the decoded text, "/a/my job". A name has a display name
 * when the two forms differ.
 */
public class NameUtils {

	/**
	 * Path characters allowed unescaped. '%' is absent, so a literal '%' is always escaped as
	 * "%25".
	 */
	private static final String PATH_CHARACTERS = "-._~!$&'()*+,;=:@/";

	/**
	 * @return the text with its percent-escapes decoded as UTF-8; malformed escapes stay as
	 *         they are
	 */
	public static String getDisplayName(String text) {
		if (text.indexOf('%') < 0)
			return text;
		StringBuilder sb = new StringBuilder(text.length());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			// An escape needs two hex digits after '%'; "%4" or "%zz" is copied as text.
			if (c == '%' && i + 2 < text.length() && isHex(text.charAt(i + 1)) && isHex(text.charAt(i + 2))) {
				// Consecutive escapes are gathered as bytes first, so "%C3%A9" decodes to one
				// character, "é".
				bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 3;
			} else {
				// Pending bytes are decoded before a plain character is appended, keeping the
				// original order.
				if (bytes.size() > 0) {
					sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
					bytes.reset();
				}
				sb.append(c);
				i++;
			}
		}
		if (bytes.size() > 0)
			sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		return sb.toString();
	}

	/**
	 * @return the display form of the name's path
	 */
	public static String getDisplayName(Name name) {
		return getDisplayName(name.getPath());
	}

	/**
	 * @return true if the display form of the text differs from its canonical form
	 */
	public static boolean hasDisplayName(String text) {
		String display = getDisplayName(text);
		// "/a/my%20job" decodes to "/a/my job", which encodes back to a different string, so the
		// result is true; "/a/b" gives false.
		return !display.equals(encode(display));
	}

	public static boolean hasDisplayName(Name name) {
		return hasDisplayName(name.getPath());
	}

	/**
	 * @return the name with its path in canonical form, so names that differ only in which
	 *         characters are escaped become the same name; null gives null
	 */
	public static Name getCanonicalName(Name name) {
		if (name == null || !name.isLocal())
			return name;
		return Name.parse(encode(name.getPath()));
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	/**
	 * Percent-encodes, as UTF-8, every character outside the URI path set.
	 */
	private static String encode(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			// Masking yields 0..255. Bytes of 0x80 and up are never in the allowed set, so every
			// non-ASCII byte is escaped.
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| PATH_CHARACTERS.indexOf(c) >= 0)
				sb.append(c);
			else
				sb.append(String.format("%%%02X", b & 0xff));
		}
		return sb.toString();
	}
}
