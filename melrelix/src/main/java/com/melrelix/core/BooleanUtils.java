package com.melrelix.core;

public class BooleanUtils {

	/**
	 * @return true if the text is "true" or "false", ignoring case
	 */
	public static boolean isBoolean(String value) {
		// A null value gives false.
		return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
	}

	/**
	 * @return "Yes" if the text is "true" (ignoring case), else "No"
	 */
	public static String toYesNo(String value) {
		// parseBoolean gives false for null or any other text, so "yes" or "1" give "No".
		return toYesNo(Boolean.parseBoolean(value));
	}

	public static String toYesNo(boolean value) {
		return Localise.format(value ? "Yes" : "No");
	}
}
