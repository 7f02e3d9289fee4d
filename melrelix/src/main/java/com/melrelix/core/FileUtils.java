package com.melrelix.core;

import java.io.File;

public class FileUtils {

	/** the temporary directory of the system, without a trailing separator */
	public static final String temporaryDirectory = trimSeparator(System.getProperty("java.io.tmpdir"));

	private static String trimSeparator(String path) {
		// The length check keeps a root of "/" whole. "/tmp/" gives "/tmp", but "/" stays "/".
		return (path.length() > 1 && path.endsWith(File.separator)) ? path.substring(0, path.length() - 1) : path;
	}

	/**
	 * @return the text after the last dot of the file name, or null when the name has none
	 */
	public static String getSuffix(File file) {
		return getSuffix(file, null);
	}

	/**
	 * @return the text after the last dot of the file name, or defaultSuffix when the name has
	 *         none
	 */
	public static String getSuffix(File file, String defaultSuffix) {
		String name = file.getName();
		// Only the file name is searched, so dots in directory names are ignored. "a.tar.gz" gives
		// "gz", ".profile" gives "profile" and "name." gives "".
		int i = name.lastIndexOf('.');
		return (i >= 0) ? name.substring(i + 1) : defaultSuffix;
	}

	public static boolean isAbsolute(File file) {
		return file.isAbsolute();
	}

	public static boolean isAbsolute(String path) {
		return isAbsolute(new File(path));
	}
}
