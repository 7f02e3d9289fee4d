package com.melrelix.core;

import java.util.regex.Matcher;

public class NumberUtils {
	
	/**
	 * Group 2 is optional, so a plain number like "12" is accepted without a suffix. The suffix
	 * must be lowercase.
	 */
	private static java.util.regex.Pattern ordinalRegex = java.util.regex.Pattern.compile("(-?[0-9]+)(st|nd|rd|th)?");
	
	/**
	 * Returns a hybrid ordinal; the number followed by a suffix chosen 
	 * from the last digit only e.g. <code>23rd</code>
	 * @param i the number to get the ordinal for
	 * @return the ordinal number
	 */
	public static String getOrdinalHybrid(int i) {
		return String.format("%d%s", i, getOrdinalSuffix(i));
	}
	/**
	 * Returns an ordinal suffix based on the last digit
	 * @param i the number to get the suffix for
	 * @return the ordinal suffix
	 */
	public static String getOrdinalSuffix(int i) {
		// The suffix depends on the last digit only, so 11 gives "11st" and 12 gives "12nd". For
		// negatives, Java's % keeps the sign, e.g. -1 % 10 is -1, so every negative number gets
		// "th".
		switch(i % 10) {
		case 1: return "st";
		case 2: return "nd";
		case 3 : return "rd";
		default: return "th";
		}
	}
	/**
	 * Determine if a string is an integer
	 * @param value string to test
	 * @return if the <code>value</code> is an integer
	 */
	public static boolean isInt(String value) {
		boolean number = true;
		try {
			// Null input also raises NumberFormatException, so isInt(null) is false.
			Integer.parseInt(value);
		} catch (NumberFormatException e) {
			number = false;
		}
		return number;
	}
	/**
	 * @param value an integer to parse
	 * @param defaultValue the default to use if there is any error parsing the value
	 * @return an int or the defaultValue
	 */
	public static int parseInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value);
		}
		catch(Exception e) {
			return defaultValue;
		}
	}
	/**
	 * Determine if a string is a long 
	 * @param value string to test
	 * @return if the <code>value</code> is a long
	 */
	public static boolean isLong(String value) {
		boolean number = true;
		try {
			Long.parseLong(value);
		} catch (NumberFormatException e) {
			number = false;
		}
		return number;
	}
	/**
	 * @param value to parse
	 * @param defaultValue a default if it is not possible to parse the parameter value
	 * @return a long
	 */
	public static long parseLong(String value, long defaultValue) {
		try {
			return Long.parseLong(value);
		}
		catch(Exception e) {
			return defaultValue;
		}
	}
	/**
	 * Determine if a string is a float 
	 * @param value string to test
	 * @return if the <code>value</code> is a float
	 */
	public static boolean isFloat(String value) {
		boolean number = true;
		try {
			// Float.parseFloat accepts more than plain digits, such as "NaN", "1e3", "2f" and
			// surrounding whitespace. Null throws NullPointerException, which is not caught here.
			Float.parseFloat(value);
		} catch (NumberFormatException e) {
			number = false;
		}
		return number;
	}
	/**
	 * @param value to parse
	 * @param defaultValue a default value when cannot parse the value 
	 * @return a parse value or a default
	 */
	public static float parseFloat(String value, float defaultValue) {
		try {
			return Float.parseFloat(value);
		}
		catch(Exception e) {
			return defaultValue;
		}
	}
	/**
	 * Determine if a string is a double 
	 * @param value string to test
	 * @return if the <code>value</code> is a double
	 */
	public static boolean isDouble(String value) {
		boolean number = true;
		try {
			Double.parseDouble(value);
		} catch (NumberFormatException e) {
			number = false;
		}
		return number;
	}
	/**
	 * @param value to parse
	 * @param defaultValue a value to return upon errors during parsing
	 * @return a parse value or the default
	 */
	public static double parseDouble(String value, double defaultValue) {
		try {
			return Double.parseDouble(value);
		}
		catch(Exception e) {
			return defaultValue;
		}
	}
	/**
	 * Parse an ordinal number i.e. <code>1, 2, 2nd, 3rd, 4th</code>
	 * @param value the value to parse
	 * @return the integer
	 * @throws NumberFormatException if not an ordinal, or the suffix does not match the digits
	 */
	public static int parseOrdinal(String value) throws NumberFormatException {
		Matcher m = ordinalRegex.matcher(value);
		if (!m.matches())
			throw new NumberFormatException(Localise.format("%s is not an ordinal number", value));
		int i = Integer.parseInt(m.group(1));
		String suffix = m.group(2);
		if (suffix != null) {
			String requiredSuffix;
			// This must keep the same last-digit rule as getOrdinalSuffix so that parsing accepts
			// what getOrdinalHybrid writes, e.g. "11st", and rejects "11th". A negative with a
			// suffix other than "th" is rejected.
			switch(i % 10) {
			case 1: requiredSuffix = "st"; break;
			case 2: requiredSuffix = "nd"; break;
			case 3 : requiredSuffix = "rd"; break;
			default: requiredSuffix = "th"; break;
			}
			if (!suffix.equals(requiredSuffix))
				throw new NumberFormatException(Localise.format("%s has an incompatible suffix", value));
		}
		return i;
		
	}
	/**
	 * @param value
	 * @param minName the text to return for {@value Integer#MIN_VALUE} 
	 * @param maxName the text to return for  {@value Integer#MAX_VALUE} 
	 * @return a string for the value
	 */
	public static String toString(int value, String minName, String maxName) {
		if (value == Integer.MIN_VALUE && !StringUtils.isNullOrEmpty(minName))
			return minName;
		if (value == Integer.MAX_VALUE && !StringUtils.isNullOrEmpty(maxName))
			return maxName;
		// Long.toString gives the same text as the int value would.
		return Long.toString(value);
	}
	/**
	 * @param value
	 * @param minName the text to return for {@value Long#MIN_VALUE} 
	 * @param maxName the text to return for  {@value Long#MAX_VALUE} 
	 * @return a string for the value
	 */
	public static String toString(long value, String minName, String maxName) {
		if (value == Long.MIN_VALUE && !StringUtils.isNullOrEmpty(minName))
			return minName;
		if (value == Long.MAX_VALUE && !StringUtils.isNullOrEmpty(maxName))
			return maxName;
		return Long.toString(value);
	}
	
}
