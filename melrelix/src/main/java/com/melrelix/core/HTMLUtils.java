package com.melrelix.core;

public class HTMLUtils {

	/**
	 * Escapes the five characters that are special in HTML; null gives null.
	 */
	public static String escapeHTML(String text) {
		if (text == null)
			return null;
		// The capacity is the input length, and the buffer grows when escapes lengthen the text.
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				// The apostrophe uses a numeric reference, which HTML 4 also accepts.
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
