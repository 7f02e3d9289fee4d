package com.melrelix.core.schedule;

import com.melrelix.core.Localise;
import com.melrelix.core.StringUtils;
import com.melrelix.core.job.Job;
import com.melrelix.core.schedule.cron.ScheduleConverter;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.text.ParseException;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.ScheduleBuilder;

/**
 * Fires on a cron expression, kept in the Quartz form "s m H d M E [y]". Expressions are
 * normalised when read: a five field crontab expression gets a seconds field of 0, numeric days of
 * week count crontab style (0 or 7 for Sunday) and become names, and a "*" day of month or day of
 * week becomes "?" as Quartz needs one of them unspecified (every day is "? * *").
 */
public class CronSchedule extends Schedule {

	/**
	 * The hash of this literal identifies the type in messages; changing the text changes the
	 * type, so every node must use the same one.
	 */
	private static final int MESSAGE_TYPE = "com.melrelix.core.schedule.CronSchedule".hashCode();

	// JSON strings
	public static final String JSON_EXPRESSION = "expression";

	/**
	 * Indexed by crontab day number; 0 and 7 both give Sunday.
	 */
	private static final String[] DAY_NAMES = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN" };

	/** One day-of-week item: a day or range of days, then a step, nth day or last marker. */
	private static final Pattern DAY_OF_WEEK = Pattern.compile("(\\d{1,2})(?:-(\\d{1,2}))?((?:/\\d+)|(?:#\\d+)|L)?");

	/**
	 * These indexes assume the seconds field is present, which is why five field input is widened
	 * first.
	 */
	private static final int DAY_OF_MONTH_FIELD = 3;
	private static final int DAY_OF_WEEK_FIELD = 5;

	private String expression;

	protected CronSchedule() {
	}

	public CronSchedule(String expression) throws ParseException {
		this(null, Job.Action.START, expression);
	}

	public CronSchedule(Job job, Job.Action action, String expression) throws ParseException {
		super(job, action);
		// The stored text is Quartz's own form of the normalised expression, not the text passed
		// in.
		this.expression = parseExpression(expression).getCronExpression();
	}

	/**
	 * @return the normalised expression
	 */
	public String getExpression() {
		return expression;
	}

	/**
	 * @return the expression normalised and parsed
	 * @throws ParseException when the expression is not valid
	 */
	public static CronExpression parseExpression(String expression) throws ParseException {
		return new CronExpression(normalise(expression));
	}

	/**
	 * @return the expression normalised and parsed, or null when it is not valid
	 */
	public static CronExpression parseExpressionOrNull(String expression) {
		// Null is answered here because normalise would throw on it.
		if (expression == null)
			return null;
		try {
			return parseExpression(expression);
		} catch (ParseException e) {
			return null;
		}
	}

	public static boolean isValidExpression(String expression) {
		return parseExpressionOrNull(expression) != null;
	}

	private static String normalise(String expression) {
		String[] fields = StringUtils.split(expression.trim());
		// E.g. "30 8 * * 1-5" becomes "0 30 8 ? * MON-FRI" once the day fields are handled below.
		if (fields.length == 5) {
			String[] withSeconds = new String[6];
			withSeconds[0] = "0";
			System.arraycopy(fields, 0, withSeconds, 1, 5);
			fields = withSeconds;
		}
		// Expressions with too few fields skip the day handling and go to Quartz unchanged.
		if (fields.length > DAY_OF_WEEK_FIELD) {
			fields[DAY_OF_WEEK_FIELD] = normaliseDaysOfWeek(fields[DAY_OF_WEEK_FIELD]);
			// every day is kept as "? * *", so it converts to a daily schedule
			if (fields[DAY_OF_MONTH_FIELD].equals("*")) {
				fields[DAY_OF_MONTH_FIELD] = "?";
				// A "?" day of week with a "*" day of month would leave both fields unset, so the
				// week field becomes "*".
				if (fields[DAY_OF_WEEK_FIELD].equals("?"))
					fields[DAY_OF_WEEK_FIELD] = "*";
			}
			else if (!fields[DAY_OF_MONTH_FIELD].equals("?") && fields[DAY_OF_WEEK_FIELD].equals("*"))
				fields[DAY_OF_WEEK_FIELD] = "?";
		}
		return StringUtils.join(" ", fields);
	}

	/**
	 * Turns crontab day numbers into names, e.g. "1-5" into "MON-FRI" and "0,6" into "SUN,SAT";
	 * steps and "#" positions keep their numbers.
	 */
	private static String normaliseDaysOfWeek(String field) {
		// The limit of -1 keeps empty items, so a trailing comma is left for Quartz to judge.
		String[] items = field.split(",", -1);
		for (int i = 0; i < items.length; i++) {
			Matcher m = DAY_OF_WEEK.matcher(items[i]);
			// Items that do not match, such as names or "*", are kept as they are.
			if (m.matches()) {
				String item = getDayName(m.group(1));
				if (m.group(2) != null)
					item += "-" + getDayName(m.group(2));
				if (m.group(3) != null)
					item += m.group(3);
				items[i] = item;
			}
		}
		return String.join(",", items);
	}

	private static String getDayName(String number) {
		int day = Integer.parseInt(number);
		// Numbers above 7 stay as digits, and Quartz decides whether they are valid.
		return (day < DAY_NAMES.length) ? DAY_NAMES[day] : number;
	}

	/**
	 * @return simpler schedules (daily, monthly, repeat, date) that fire at the same times, or an
	 *         empty list when the expression has no such form
	 */
	public List<Schedule> convertSchedule() {
		return new ScheduleConverter(this).getSchedules();
	}

	// -------------------------------------------------------------------------
	// Schedule

	@Override
	public Type getType() {
		return Type.CRON;
	}

	@Override
	public String getDefinition(TimeZone timeZone) {
		return expression;
	}

	@Override
	public ScheduleBuilder<?> getScheduleBuilder() {
		// Fires in the schedule's time zone, not the server's.
		return CronScheduleBuilder.cronSchedule(expression).inTimeZone(getTimeZone());
	}

	// -------------------------------------------------------------------------
	// JSON - toJSON & fromJSON

	@Override
	public JSONObject toJSON() {
		JSONObject json = super.toJSON();
		json.put(JSON_EXPRESSION, expression);
		return json;
	}

	@Override
	public CronSchedule fromJSON(JSONObject json) {
		super.fromJSON(json);
		String value = json.optString(JSON_EXPRESSION, "");
		try {
			expression = parseExpression(value).getCronExpression();
		} catch (ParseException e) {
			throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_EXPRESSION, value));
		}
		return this;
	}

	// -------------------------------------------------------------------------
	// Messaging - toProto & fromProto

	@Override
	public int getMessageType() {
		return MESSAGE_TYPE;
	}

	@Override
	public ProtoJob.Schedule.Builder toProto() {
		ProtoJob.Schedule.Builder schedule = super.toProto();
		schedule.setCronExt(ProtoJob.CronSchedule.newBuilder().setExpression(expression));
		return schedule;
	}

	@Override
	public CronSchedule fromProto(byte[] data) throws InvalidProtocolBufferException {
		// The extension is read from the raw bytes before the base class parses the same bytes.
		ProtoJob.CronSchedule cron = ProtoJob.Schedule.parseFrom(data).getCronExt();
		super.fromProto(data);
		try {
			expression = parseExpression(cron.getExpression()).getCronExpression();
		} catch (ParseException e) {
			throw new InvalidProtocolBufferException(Localise.format("invalid %1$s - %2$s", JSON_EXPRESSION, cron.getExpression()));
		}
		return this;
	}
}
