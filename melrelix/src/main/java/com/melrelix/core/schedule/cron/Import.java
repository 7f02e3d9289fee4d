package com.melrelix.core.schedule.cron;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.job.Command;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.schedule.CronSchedule;
import com.melrelix.core.schedule.Schedule;
import com.melrelix.messaging.CommandConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/**
 * Reads a user's crontab file into command jobs for one host. The file's name is the user name,
 * as in the crontab spool directory. Each entry becomes a job named root/user/command, running the
 * command as that user on the host, with a cron schedule or, unless raw, the simpler schedules
 * the cron expression converts to. Variable lines set environment properties of the entries after
 * them (CRON_TZ sets their time zone), and "%" in a command starts its standard input, as in cron.
 */
public class Import {
	private static final Logger logger = LogUtils.getLogger(Import.class);

	/**
	 * An entry never matches this, since its first field starts with a digit, "*" or "@", not a
	 * letter or "_".
	 */
	private static final Pattern VARIABLE = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\s*=\\s*(.*)");

	private static final String CRON_TZ = "CRON_TZ";

	/** Cron's "@" schedules as Quartz expressions. */
	private static final Map<String, String> SPECIAL_SCHEDULES = new HashMap<String, String>();
	static {
		// Quartz fields: second, minute, hour, day of month, month, day of week. Quartz needs "?"
		// in one of the two day fields.
		SPECIAL_SCHEDULES.put("@yearly", "0 0 0 1 1 ?");
		SPECIAL_SCHEDULES.put("@annually", "0 0 0 1 1 ?");
		SPECIAL_SCHEDULES.put("@monthly", "0 0 0 1 * ?");
		SPECIAL_SCHEDULES.put("@weekly", "0 0 0 ? * SUN");
		SPECIAL_SCHEDULES.put("@daily", "0 0 0 * * ?");
		SPECIAL_SCHEDULES.put("@midnight", "0 0 0 * * ?");
		SPECIAL_SCHEDULES.put("@hourly", "0 0 * * * ?");
	}

	/**
	 * Indexes into the five cron fields: minute, hour, day of month, month, day of week.
	 */
	private static final int DAY_OF_MONTH = 2;
	private static final int DAY_OF_WEEK = 4;

	/**
	 * A crontab line that could not be imported.
	 */
	public static class Error {
		private final File file;
		private final int line;
		private final String text;
		private final String message;

		private Error(File file, int line, String text, String message) {
			this.file = file;
			this.line = line;
			this.text = text;
			this.message = message;
		}

		public File getFile() {
			return file;
		}

		public int getLine() {
			return line;
		}

		public String getText() {
			return text;
		}

		public String getMessage() {
			return message;
		}

		@Override
		public String toString() {
			return Localise.format("line %1$d: %2$s - %3$s", line, message, text);
		}
	}

	private final CommandConnection connection;
	private final Name root;
	private final boolean raw;

	/** Names given so far, kept over all files so that each job gets its own name. */
	private final Set<Name> names = new HashSet<Name>();
	private final List<Error> errors = new ArrayList<Error>();

	/**
	 * @param connection connection that job defaults are read through
	 * @param root group the jobs are created in
	 * @param raw true to keep cron schedules, false to convert them to simpler schedules where
	 *            possible
	 */
	public Import(CommandConnection connection, Name root, boolean raw) {
		this.connection = connection;
		this.root = root;
		this.raw = raw;
	}

	public boolean hasErrors() {
		return !errors.isEmpty();
	}

	/**
	 * @return the errors of the last file parsed
	 */
	public List<Error> getErrors() {
		// Cleared at the start of each parse, so errors of earlier files are gone.
		return errors;
	}

	/**
	 * Reads one crontab file.
	 *
	 * @param file the crontab, named after its user
	 * @param hostName the host the jobs run on
	 * @param timeZone the time zone of the jobs, until a CRON_TZ line
	 * @return the jobs, disabled; lines in error are left out and listed by {@link #getErrors()}
	 * @throws IOException when the file cannot be read
	 */
	public Collection<Job> parse(File file, String hostName, TimeZone timeZone) throws IOException {
		// The environment and zone start afresh for each file. Names carry over.
		errors.clear();
		List<Job> jobs = new ArrayList<Job>();
		String userName = file.getName();
		Map<String, String> environment = new LinkedHashMap<String, String>();

		try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			int number = 0;
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				// Counted before skipping blank and comment lines, so error line numbers match the
				// file.
				number++;
				String text = line.trim();
				if (text.isEmpty() || text.startsWith("#"))
					continue;

				Matcher m = VARIABLE.matcher(text);
				if (m.matches()) {
					String name = m.group(1);
					String value = unquote(m.group(2).trim());
					// CRON_TZ is never stored as an environment variable. An unknown zone is
					// reported and the previous zone stays in effect.
					if (name.equals(CRON_TZ)) {
						TimeZone zone = TimeUtils.getTimeZone(value);
						if (zone == null)
							addError(file, number, line, Localise.format("Unknown timezone: %s", value));
						else
							timeZone = zone;
					}
					else
						environment.put(name, value);
					continue;
				}

				// Takes the variables and zone in effect at this line; variable lines further down
				// apply only to entries after them.
				Job job = parseEntry(file, number, line, text, userName, hostName, timeZone, environment);
				if (job != null)
					jobs.add(job);
			}
		}

		Localise.logDebug(logger, "Read %1$d jobs from %2$s with %3$d errors", jobs.size(), file, errors.size());
		return jobs;
	}

	/**
	 * Reads one entry: five time fields and a command, or an "@" schedule and a command.
	 */
	private Job parseEntry(File file, int number, String line, String text, String userName, String hostName,
			TimeZone timeZone, Map<String, String> environment) {

		List<String> expressions = new ArrayList<String>();
		String commandText;
		if (text.startsWith("@")) {
			// Limit 2 keeps the command whole, spaces included.
			String[] parts = text.split("\\s+", 2);
			String expression = SPECIAL_SCHEDULES.get(parts[0].toLowerCase());
			if (expression == null) {
				addError(file, number, line, Localise.format("Unsupported schedule %s", parts[0]));
				return null;
			}
			if (parts.length < 2) {
				addError(file, number, line, Localise.format("Missing command"));
				return null;
			}
			expressions.add(expression);
			commandText = parts[1];
		}
		else {
			// Limit 6 keeps the command, with its spaces, as the sixth part.
			String[] parts = text.split("\\s+", 6);
			if (parts.length < 6) {
				addError(file, number, line, Localise.format("Invalid cron entry"));
				return null;
			}
			String[] fields = Arrays.copyOf(parts, 5);
			// cron runs an entry whose day of month and day of week are both restricted when either
			// matches, which takes two schedules
			if (!fields[DAY_OF_MONTH].equals("*") && !fields[DAY_OF_WEEK].equals("*")) {
				// For "0 5 1 * 1" this gives "0 5 1 * ?" and "0 5 ? * 1": day 1 of the month, or
				// day-of-week 1.
				String dayOfWeek = fields[DAY_OF_WEEK];
				fields[DAY_OF_WEEK] = "?";
				expressions.add(StringUtils.join(" ", fields));
				fields[DAY_OF_MONTH] = "?";
				fields[DAY_OF_WEEK] = dayOfWeek;
			}
			expressions.add(StringUtils.join(" ", fields));
			commandText = parts[5];
		}

		List<Schedule> schedules = new ArrayList<Schedule>();
		for (String expression : expressions) {
			CronSchedule schedule;
			try {
				schedule = new CronSchedule(expression);
			} catch (ParseException e) {
				addError(file, number, line, Localise.format("Invalid cron expression %s - %s", expression, e.getMessage()));
				// One bad expression rejects the whole entry, including the first of a split pair.
				return null;
			}
			// When the cron expression does not convert, or raw is set, the cron schedule itself
			// is kept.
			List<Schedule> converted = raw ? null : schedule.convertSchedule();
			if (converted != null && !converted.isEmpty())
				schedules.addAll(converted);
			else
				schedules.add(schedule);
		}

		Command command = getCommand(commandText);
		// Empty when the text before the first "%" is blank, as in "%input".
		if (command.getCommand().isEmpty()) {
			addError(file, number, line, Localise.format("Missing command"));
			return null;
		}

		Name name = getName(userName, command.getCommand());
		if (name == null) {
			addError(file, number, line, Localise.format("Invalid job name for %s", command.getCommand()));
			return null;
		}

		// Uses the zone in effect at this line, which may have come from a CRON_TZ above it.
		CommandJob job = new CommandJob(name, new PropertyDefaults(connection, timeZone, name));
		job.setUserName(userName);
		job.setHostName(hostName);
		job.setCommand(command);
		job.setTimeZone(timeZone);
		// The trimmed entry line, schedule fields included.
		job.setDescription(text);
		for (Map.Entry<String, String> variable : environment.entrySet())
			job.setProperty(new Property(variable.getKey(), variable.getValue(), Property.Type.ENVIRONMENT, false));
		job.addSchedules(schedules);
		return job;
	}

	/**
	 * Splits a cron command at unescaped "%": the first part is the command, the rest are lines of
	 * its standard input; "\%" is a literal "%".
	 */
	private static Command getCommand(String text) {
		List<String> parts = new ArrayList<String>();
		StringBuilder part = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A backslash escapes only "%"; any other backslash is kept as it stands.
			if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == '%') {
				part.append('%');
				i++;
			}
			else if (c == '%') {
				parts.add(part.toString());
				part.setLength(0);
			}
			else
				part.append(c);
		}
		// The last part is always added, so a trailing "%" gives an empty last input line. "a%b%"
		// gives "a", "b" and "".
		parts.add(part.toString());

		Command command = new Command(parts.get(0).trim());
		if (parts.size() > 1)
			command.setInput(parts.subList(1, parts.size()).toArray(new String[0]));
		return command;
	}

	/**
	 * Names a job root/user/program after the command's program, adding "-2", "-3", ... when the
	 * name is already taken.
	 */
	private Name getName(String userName, String command) {
		String program = StringUtils.split(command, false)[0];
		// Drops the directory: "/usr/bin/backup.sh" becomes "backup.sh".
		program = program.substring(program.lastIndexOf('/') + 1);
		String base = clean(program);
		// A name made only of dots, such as "." or "..", becomes "job".
		if (base.replace(".", "").isEmpty())
			base = "job";
		String user = clean(userName);

		Name name = Name.parse(root, user, base);
		// Tries "-2", "-3" and so on until a name is unused. A null name from Name.parse stops the
		// loop and is returned.
		for (int i = 2; name != null && names.contains(name); i++)
			name = Name.parse(root, user, base + "-" + i);
		if (name != null)
			names.add(name);
		return name;
	}

	/**
	 * @return the text with characters other than letters, digits, ".", "_" and "-" as "_"
	 */
	private static String clean(String text) {
		return text.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	private static String unquote(String value) {
		// Needs both ends to be the same quote. A single quote character, or quotes that do not
		// match, are left as they are.
		if (value.length() > 1 && (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'")))
			return value.substring(1, value.length() - 1);
		return value;
	}

	private void addError(File file, int number, String line, String message) {
		errors.add(new Error(file, number, line, message));
	}
}
