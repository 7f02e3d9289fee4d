/*
 * Keeps a shell-style history of at most maxSize commands, newest first, and resolves recall
 * expressions against it. Callers add each command they run; get turns "!!", "!-n", "!prefix" and
 * "history [n]" into a command, echoing any recalled command to out.
 */
package com.melrelix.core;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandStack {
	static Pattern nthCommandPattern = Pattern.compile("^!-([1-9][0-9]*)$");
	static Pattern commandPattern = Pattern.compile("^!(.+)$");
	static Pattern historyPattern = Pattern.compile("^history( +([1-9][0-9]*))?$");
	PrintStream out;
	int maxSize;
	LinkedList<String> commands = new LinkedList<String>();

	public CommandStack(OutputStream out, int maxSize) {
		this.out = new PrintStream(out);
		this.maxSize = maxSize;
	}

	public void add(String command) {
		commands.addFirst(command);
		if (commands.size() > maxSize)
			commands.removeLast();
	}

	public String get(String expression) {
		if (expression.equals("!!")) {
			if (commands.size() > 0) {
				String s = commands.getFirst();
				out.println(s);
				return s;
			} else
				return null;
		}

		Matcher m = nthCommandPattern.matcher(expression);
		if (m.matches()) {
			// "!-1" maps to index 0, the newest command.
			int i = Integer.parseInt(m.group(1)) - 1;
			if (i < commands.size()) {
				String s = commands.get(i);
				out.println(s);
				return s;
			} else
				return null;
		}

		m = commandPattern.matcher(expression);
		if (m.matches()) {
			String s = m.group(1);
			for (String command : commands)
				if (command.startsWith(s)) {
					out.println(command);
					return command;
				}
			return null;
		}

		m = historyPattern.matcher(expression);
		if (m.matches()) {
			// Prints oldest first among the newest i; with three stored, "history 2" prints index
			// 1 then 0.
			int i = (m.group(2) != null) ? Integer.parseInt(m.group(2)) : commands.size();
			i = (i > commands.size()) ? commands.size() : i;
			while (i-- > 0)
				out.println("  " + commands.get(i));
			add(expression);
			// The empty string tells the caller history was shown; null means no match and other
			// input comes back unchanged.
			return "";
		}
		return expression;
	}
}
