package com.melrelix.core;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Prints command usage from the {@link Usage} annotations on the methods of a command parser.
 */
public class UsageFormatter {

	/** usage lines longer than this put their description on the next line */
	private static final int MAX_COLUMN_WIDTH = 40;

	/**
	 * Sorted once in the constructor by name, then args. Both printUsage methods print in this
	 * order.
	 */
	private final List<Usage> usages = new ArrayList<Usage>();

	/**
	 * @param listener the command parser; the annotations on its public methods are read
	 */
	public UsageFormatter(Object listener) {
		for (Method method : listener.getClass().getMethods()) {
			// Bridge methods can carry the same annotations as the method they stand for, so
			// skipping them keeps a usage from being listed twice.
			if (method.isBridge())
				continue;
			// getAnnotationsByType reads through the Usages container, so one or several @Usage on
			// a method both arrive here.
			usages.addAll(Arrays.asList(method.getAnnotationsByType(Usage.class)));
		}
		usages.sort(Comparator.comparing(Usage::name).thenComparing(Usage::args));
	}

	/**
	 * Prints every usage.
	 *
	 * @param out            where to print
	 * @param includeDetails true adds each command's description
	 * @return true if there was any usage to print
	 */
	public boolean printUsage(OutputStream out, boolean includeDetails) {
		print(out, usages, includeDetails);
		return !usages.isEmpty();
	}

	/**
	 * Prints, with descriptions, the usages of the commands that start with the given words. When
	 * no command starts with all the words, the trailing words are dropped one by one, so a
	 * mistyped word prints the usages of the nearest command, e.g. "job stauts" prints those of
	 * "job".
	 *
	 * @param out     where to print
	 * @param command the first command word
	 * @param tokens  the further words
	 * @return false if no command starts with the first word
	 */
	public boolean printUsage(OutputStream out, String command, List<String> tokens) {
		List<String> words = new ArrayList<String>();
		words.add(command);
		if (tokens != null)
			words.addAll(tokens);
		// n stops at 1, so the first word must always match. An empty prefix would match every
		// usage.
		for (int n = words.size(); n > 0; n--) {
			List<Usage> matched = new ArrayList<Usage>();
			for (Usage usage : usages) {
				// The name is split on whitespace, so extra spaces in the annotation do not
				// matter. Words compare ignoring case.
				if (startsWith(usage.name().trim().split("\\s+"), words.subList(0, n)))
					matched.add(usage);
			}
			if (!matched.isEmpty()) {
				print(out, matched, true);
				return true;
			}
		}
		return false;
	}

	private static boolean startsWith(String[] nameWords, List<String> words) {
		// A name with fewer words than were typed cannot match, e.g. "job" for "job status x".
		if (nameWords.length < words.size())
			return false;
		for (int i = 0; i < words.size(); i++) {
			if (!nameWords[i].equalsIgnoreCase(words.get(i)))
				return false;
		}
		return true;
	}

	private static String getLine(Usage usage) {
		return usage.args().isEmpty() ? usage.name() : usage.name() + " " + usage.args();
	}

	private static void print(OutputStream out, List<Usage> usages, boolean includeDetails) {
		// The stream is flushed but not closed, so the caller's stream stays open.
		PrintStream printer = new PrintStream(out);
		// width is the longest line of at most MAX_COLUMN_WIDTH characters. Longer lines get their
		// description on the next line, indented width + 2. If every line is longer, width stays 0
		// and each description is indented two spaces.
		int width = 0;
		for (Usage usage : usages) {
			int length = getLine(usage).length();
			if (length <= MAX_COLUMN_WIDTH && length > width)
				width = length;
		}
		for (Usage usage : usages) {
			String line = getLine(usage);
			if (!includeDetails) {
				printer.println(line);
			} else if (line.length() <= width) {
				// The two spaces after the column match the width + 2 indent used for long lines.
				printer.println(String.format("%-" + width + "s  %s", line, Localise.format(usage.description())));
			} else {
				printer.println(line);
				printer.println(StringUtils.fill(' ', width + 2) + Localise.format(usage.description()));
			}
		}
		printer.flush();
	}
}
