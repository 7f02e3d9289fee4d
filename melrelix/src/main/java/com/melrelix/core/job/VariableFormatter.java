package com.melrelix.core.job;

import com.melrelix.core.FileUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Property;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands %{name} variables in job values. The variables of a job are its properties (other than
 * templates and unsets) and these, which take precedence:
 * <ul>
 * <li>job.name, job.group, job.path, job.type, and job.user, job.host for command jobs</li>
 * <li>dir.tmp - the temporary directory</li>
 * <li>date (yyyy-MM-dd), time (HH:mm:ss) and timestamp (milliseconds) of the start, in the job's
 * time zone</li>
 * <li>trigger.name, and trigger.state, trigger.result, trigger.exit, trigger.message of the
 * triggering job's status</li>
 * </ul>
 * Unknown variables are left as they are.
 */
public class VariableFormatter {

	/**
	 * A variable reference; group 1 is the variable name.
	 */
	public static final Pattern variablePattern = Pattern.compile("%\\{([^{}]+)\\}");

	private final Map<String, String> variables = new HashMap<String, String>();

	public VariableFormatter(Job job) {
		// Uses the current time as the start, with no trigger or trigger status.
		this(job, null, null, System.currentTimeMillis());
	}

	public VariableFormatter(Job job, Trigger trigger, Status triggerStatus, long startTimestamp) {
		for (Property property : job.getProperties()) {
			Property.Type type = property.getType();
			// TEMPLATE and UNSET properties never become variables.
			if (type != Property.Type.TEMPLATE && type != Property.Type.UNSET)
				variables.put(property.getName(), property.getValue(true));
		}

		// Built-in variables are put after the properties, so they override a property of the same
		// name, such as job.name.
		variables.putAll(getVariables(job.getName()));
		// Lower-cased: a TRIGGER job gives "trigger".
		variables.put("job.type", job.getType().toString().toLowerCase());
		if (job instanceof CommandJob) {
			variables.put("job.user", ((CommandJob) job).getUserName());
			variables.put("job.host", ((CommandJob) job).getHostName());
		}

		variables.put("dir.tmp", String.valueOf(FileUtils.temporaryDirectory));

		// Uses the job's own time zone, or the JVM default when it has none.
		TimeZone timeZone = job.hasTimeZone() ? job.getTimeZone() : TimeZone.getDefault();
		Date start = new Date(startTimestamp);
		// For example, a timestamp of 0 in UTC gives date 1970-01-01 and time 00:00:00.
		variables.put("date", format("yyyy-MM-dd", timeZone, start));
		variables.put("time", format("HH:mm:ss", timeZone, start));
		variables.put("timestamp", Long.toString(startTimestamp));

		if (trigger != null && trigger.getName() != null)
			variables.put("trigger.name", trigger.getName().toString());
		if (triggerStatus != null) {
			variables.put("trigger.state", triggerStatus.getState().toString().toLowerCase());
			variables.put("trigger.result", triggerStatus.getResult().toString().toLowerCase());
			variables.put("trigger.exit", Integer.toString(triggerStatus.getExitValue()));
			// A null message or user is stored as null, and expand treats a null value as unknown,
			// so the reference stays in the text.
			variables.put("trigger.message", triggerStatus.getMessage());
		}
	}

	/**
	 * @return the variables for a job name: job.name, job.group and job.path
	 */
	public static Map<String, String> getVariables(Name name) {
		Map<String, String> variables = new HashMap<String, String>();
		if (name != null) {
			variables.put("job.name", name.getName());
			variables.put("job.group", name.getGroupName());
			variables.put("job.path", name.getPath());
		}
		return variables;
	}

	private static String format(String pattern, TimeZone timeZone, Date date) {
		// A new SimpleDateFormat is made on each call because instances are not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(timeZone);
		return format.format(date);
	}

	/**
	 * Expands the job's variables in the text.
	 */
	public String expand(String text) {
		return expand(text, variables);
	}

	/**
	 * Replaces each %{name} in the text whose name is in the map with its value; other references
	 * are kept.
	 */
	public static String expand(String text, Map<String, String> variables) {
		if (text == null)
			return null;
		Matcher matcher = variablePattern.matcher(text);
		StringBuilder sb = new StringBuilder();
		// end marks how much of the text is already copied. A reference without a value is copied
		// later along with the text around it. For example, "a%{x}b%{y}" with x=1 and y unknown
		// gives "a1b%{y}".
		int end = 0;
		while (matcher.find()) {
			String value = variables.get(matcher.group(1));
			if (value != null) {
				// Values are inserted as they are and not scanned again, so a value containing
				// %{...} is not expanded.
				sb.append(text, end, matcher.start()).append(value);
				end = matcher.end();
			}
		}
		return sb.append(text.substring(end)).toString();
	}

	public static boolean containsVariable(String text) {
		// Any reference counts, whether or not it has a value.
		return text != null && variablePattern.matcher(text).find();
	}

	/**
	 * Puts a reference to the variable in place of the text between start and end.
	 */
	public static String insert(String text, String name, int start, int end) {
		String s = (text != null) ? text : "";
		// start and end must lie within the text with start <= end, or substring throws. Null text
		// is treated as empty, so only 0,0 works then.
		return s.substring(0, start) + "%{" + name + "}" + s.substring(end);
	}
}
