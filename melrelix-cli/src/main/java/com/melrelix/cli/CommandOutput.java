package com.melrelix.cli;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One piece of command output: its text, level, an optional exception and display hints.
 */
public class CommandOutput {

	/**
	 * Output level; its code is the exit status of the command that produced it.
	 */
	public enum Level {
		/**
		 * Codes rise with severity from 0 to 3, so a more severe level gives a higher exit status.
		 */
		INFO(0),
		WARN(1),
		ERROR(2),
		FATAL(3);

		private final int code;

		Level(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	private final Level level;
	private final String output;
	private final Exception exception;
	private boolean html = false;
	/**
	 * Insertion order is kept and a repeated style is stored once; getStyles returns this same
	 * set, not a copy.
	 */
	private final Set<String> styles = new LinkedHashSet<>();

	public CommandOutput(String output) {
		this(Level.INFO, output, null);
	}

	public CommandOutput(Level level, String output) {
		this(level, output, null);
	}

	public CommandOutput(Level level, String output, Exception exception) {
		this.level = level;
		this.output = output;
		this.exception = exception;
	}

	public Level getLevel() {
		return level;
	}

	public String getOutput() {
		return output;
	}

	public boolean hasException() {
		return exception != null;
	}

	public Exception getException() {
		return exception;
	}

	public boolean isHtml() {
		return html;
	}

	/**
	 * Returns this so setHtml and addStyle can be chained after the constructor.
	 */
	public CommandOutput setHtml(boolean html) {
		this.html = html;
		return this;
	}

	public CommandOutput addStyle(String style) {
		styles.add(style);
		return this;
	}

	public Collection<String> getStyles() {
		return styles;
	}
}
