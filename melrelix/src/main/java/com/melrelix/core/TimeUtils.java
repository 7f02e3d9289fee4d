/*
 * Converts between Date, LocalDate, LocalDateTime and epoch milliseconds, formats timestamps and
 * durations, parses date/time strings, compares calendar days and sorts month names. A static
 * initializer builds shared lookup tables (weekday names, localised month sort keys, lowercased
 * zone ids) and reads the configured formats and regex. When a configured value is rejected, it
 * falls back to the configured default. Most formatting methods read these static fields, build a
 * fresh SimpleDateFormat per call and apply the given zone, or the JVM default when it is null.
 * initDefaultTimeZone changes the JVM default zone, which every overload without a zone argument
 * then uses.
 */
package com.melrelix.core;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.Logger;

public class TimeUtils
{
	static final Logger logger = LogUtils.getLogger(TimeUtils.class);

	/**
	 * Keyed by Calendar.DAY_OF_WEEK constants; format passes the English name through
	 * Localise.format before output.
	 */
	public static Map<Integer, String> calendarDays;
	/**
	 * Maps a lowercased localised month name to a sort key made of a space, the two-digit month
	 * number and the localised name.
	 */
	public static Map<String, String> monthKeys;
	/**
	 * Ids are stored lowercased so getTimeZone can look them up case-insensitively.
	 */
	public static Map<String, TimeZone> timeZones;
	public static TimeZone timeZoneUTC;
	public static String dateTimeFormat;
	public static String dateFormat;
	public static String timeFormat;
	public static Pattern dateTimeRegex;

	static
	{
		calendarDays = new HashMap<Integer, String>();
		calendarDays.put(Calendar.SUNDAY, "Sunday");
		calendarDays.put(Calendar.MONDAY, "Monday");
		calendarDays.put(Calendar.TUESDAY, "Tuesday");
		calendarDays.put(Calendar.WEDNESDAY, "Wednesday");
		calendarDays.put(Calendar.THURSDAY, "Thursday");
		calendarDays.put(Calendar.FRIDAY, "Friday");
		calendarDays.put(Calendar.SATURDAY, "Saturday");
		monthKeys = new HashMap<String, String>();
		int i = 0;
		for (String s: new String[]{"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"})
		{
			s = Localise.format(s);
			// ++i numbers months from 1, so the third name gets a key starting " 03"; zero padding
			// keeps string order equal to month order up to 12.
			monthKeys.put(s.toLowerCase(), String.format(" %02d%s", ++i, s));
		}
		timeZones = new HashMap<String, TimeZone>();
		for (String id: TimeZone.getAvailableIDs())
			timeZones.put(id.toLowerCase(), TimeZone.getTimeZone(id));

		timeZoneUTC = TimeZone.getTimeZone("UTC");

		dateTimeFormat = (String) Configs.get("melrelix.datetime.format.full");
		try
		{
			// The instance is discarded; constructing it only checks the pattern, and on
			// IllegalArgumentException the configured default is used without being checked
			// itself.
			new SimpleDateFormat(dateTimeFormat);
		}
		catch (IllegalArgumentException ex)
		{
			String defaultFormat = (String) Configs.getDefault("melrelix.datetime.format.full");
			Localise.logError(logger, "invalid default date time format \"%1$s\" using \"%2$s\" instead", dateTimeFormat, defaultFormat);
			dateTimeFormat = defaultFormat;
		}

		dateFormat = (String) Configs.get("melrelix.date.format");
		try
		{
			new SimpleDateFormat(dateFormat);
		}
		catch (IllegalArgumentException ex)
		{
			String defaultFormat = (String) Configs.getDefault("melrelix.date.format");
			Localise.logError(logger, "invalid default date format \"%1$s\" using \"%2$s\" instead", dateFormat, defaultFormat);
			dateFormat = defaultFormat;
		}

		timeFormat = (String) Configs.get("melrelix.time.format");
		try
		{
			new SimpleDateFormat(timeFormat);
		}
		catch (IllegalArgumentException ex)
		{
			String defaultFormat = (String) Configs.getDefault("melrelix.time.format");
			Localise.logError(logger, "invalid time format \"%1$s\" using \"%2$s\" instead", timeFormat, defaultFormat);
			timeFormat = defaultFormat;
		}

		String regEx = (String) Configs.get("melrelix.datetime.regex");
		try
		{
			// The fallback regex is compiled outside any try, so a PatternSyntaxException there
			// would fail class initialisation.
			dateTimeRegex = Pattern.compile(regEx);
		}
		catch (PatternSyntaxException e)
		{
			String defaultRegEx = (String) Configs.getDefault("melrelix.datetime.regex");
			Localise.logError(logger, "invalid date/time format \"%1$s\" using \"%2$s\" instead", regEx, defaultRegEx);
			dateTimeRegex = Pattern.compile(defaultRegEx);
		}
	}

	/**
	 * A null or empty setting leaves the default zone alone, and "current" resolves to the
	 * existing default, so nothing changes. An unknown id is logged and the default is kept.
	 */
	public static void initDefaultTimeZone()
	{
		String tz = (String) Configs.get("melrelix.time.zone");
		if (!StringUtils.isNullOrEmpty(tz))
		{
			TimeZone timeZone = getTimeZone(tz);
			if (timeZone != null)
				TimeZone.setDefault(timeZone);
			else
				Localise.logError(logger, "unknown timezone %s, using %s instead", tz, TimeZone.getDefault().getID());
		}
	}

	// date/time converters
	public static Date getDate(LocalDate localDate)
	{
		return getDate(localDate, TimeZone.getDefault());
	}

	public static Date getDate(LocalDate localDate, TimeZone tz)
	{
		// Returns midnight at the start of that date in tz; atStartOfDay picks the first valid
		// time if midnight falls in a DST gap.
		return Date.from(localDate.atStartOfDay(tz.toZoneId()).toInstant());
	}

	public static Date getDate(LocalDateTime localDateTime)
	{
		return getDate(localDateTime, TimeZone.getDefault());
	}

	public static Date getDate(LocalDateTime localDateTime, TimeZone tz)
	{
		return Date.from(localDateTime.atZone(tz.toZoneId()).toInstant());
	}

	public static LocalDateTime getLocalDateTime(Date date)
	{
		return getLocalDateTime(date, TimeZone.getDefault());
	}

	public static LocalDateTime getLocalDateTime(Date date, TimeZone tz)
	{
		// withNano(0) drops the milliseconds, so a round trip through getDate yields whole
		// seconds.
		return LocalDateTime.ofInstant(date.toInstant(), tz.toZoneId()).withNano(0);
	}

	/**
	 * Null, empty or "current" (any case) give the JVM default; otherwise the lookup is
	 * case-insensitive and returns null for an unknown id.
	 */
	public static TimeZone getTimeZone(String timeZone)
	{
		if (timeZone == null || timeZone.length() < 1 || timeZone.equalsIgnoreCase("current"))
			return TimeZone.getDefault();

		return timeZones.get(timeZone.toLowerCase());
	}

	public static String format(long value)
	{
		return format(new Date(value), TimeZone.getDefault(), false);
	}

	public static String format(long value, final TimeZone timeZoneInfo)
	{
		return format(new Date(value), timeZoneInfo, false);
	}

	public static String format(long value, final TimeZone timeZoneInfo, boolean full)
	{
		return format(new Date(value), timeZoneInfo, full);
	}

	/**
	 * The wall-clock value is read as being in timeZoneInfo and then formatted back in that same
	 * zone.
	 */
	public static String format(LocalDateTime value, final TimeZone timeZoneInfo)
	{
		return format(getDate(value, timeZoneInfo), timeZoneInfo, false);
	}

	public static String format(LocalDateTime value, final TimeZone timeZoneInfo, boolean full)
	{
		return format(getDate(value, timeZoneInfo), timeZoneInfo, full);
	}

	public static String format(Date value)
	{
		return format(value, TimeZone.getDefault(), false);
	}

	public static String format(Date value, final TimeZone timeZoneInfo)
	{
		return format(value, timeZoneInfo, false);
	}

	/**
	 * With full set, the configured dateTimeFormat is used. Otherwise the date in the zone is
	 * compared with today in that zone. Example: today 10 June and value 12 June give 0 months and
	 * 2 days, so the result is "hh:mm:ss" plus the localised weekday. Past dates older than
	 * yesterday, and dates 7 or more days ahead, use the numeric form.
	 */
	public static String format(Date value, final TimeZone timeZoneInfo, boolean full)
	{
		final DateFormat df = new SimpleDateFormat(dateTimeFormat);
		df.setTimeZone(timeZoneInfo != null ? timeZoneInfo : TimeZone.getDefault());
		if (full)
			return df.format(value);
		// Taking the formatter's calendar means the fields below are read in the zone just set on
		// it.
		Calendar cal = df.getCalendar();
		cal.setTime(value);
		// Calendar.MONTH is zero-based, hence the +1 for LocalDate.of.
		Period p = Period.between(LocalDate.now(df.getTimeZone().toZoneId()), LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)));
		if (p.toTotalMonths() == 0)
		{
			int days = p.getDays();
			if (days == 0)
				return String.format("%02d:%02d:%02d %s", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), Localise.format("today"));
			if (days == 1)
				return String.format("%02d:%02d:%02d %s", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), Localise.format("tomorrow"));
			if (days == -1)
				return String.format("%02d:%02d:%02d %s", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), Localise.format("yesterday"));
			if (days > 1 && days < 7)
				return String.format("%02d:%02d:%02d %s", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), Localise.format(calendarDays.get(cal.get(Calendar.DAY_OF_WEEK))));
		}
		// This fallback uses a fixed pattern, not the configured dateTimeFormat.
		return String.format("%02d:%02d:%02d %02d/%02d/%04d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR));
	}

	// timestamp formatters
	public static String formatDateTime(long timestamp, TimeZone timeZone)
	{
		return formatTimestamp(timestamp, timeZone, dateTimeFormat, dateTimeFormat);
	}

	public static String formatDateTime(long timestamp, TimeZone timeZone, String format)
	{
		return formatTimestamp(timestamp, timeZone, format, dateTimeFormat);
	}

	public static String formatDate(long timestamp, TimeZone timeZone)
	{
		return formatTimestamp(timestamp, timeZone, dateFormat, dateFormat);
	}

	public static String formatDate(long timestamp, TimeZone timeZone, String format)
	{
		return formatTimestamp(timestamp, timeZone, format, dateFormat);
	}

	public static String formatTime(long timestamp, TimeZone timeZone)
	{
		return formatTimestamp(timestamp, timeZone, timeFormat, timeFormat);
	}

	public static String formatTime(LocalDateTime localDateTime, TimeZone timeZone)
	{
		return formatTimestamp(getDate(localDateTime, timeZone).getTime(), timeZone, timeFormat, timeFormat);
	}

	public static String formatTime(long timestamp, TimeZone timeZone, String format)
	{
		return formatTimestamp(timestamp, timeZone, format, timeFormat);
	}

	/**
	 * Any exception from the pattern, including a null format, switches to defaultFormat, which is
	 * not checked. A null zone means the JVM default.
	 */
	private static String formatTimestamp(long timestamp, TimeZone timeZone, String format, String defaultFormat)
	{
		SimpleDateFormat sdf;
		try
		{
			sdf = new SimpleDateFormat(format);
		}
		catch (Exception ex)
		{
			Localise.logWarn(logger, "invalid date/time format \"%1$s\" using \"%2$s\" instead", format, defaultFormat);
			sdf = new SimpleDateFormat(defaultFormat);
		}
		sdf.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
		return sdf.format(new Date(timestamp));
	}

	/**
	 * Patterns here follow DateTimeFormatter letters, which differ from SimpleDateFormat in
	 * places. The caller supplies the fallback.
	 */
	public static String formatDateTime(ZonedDateTime timestamp, String format, String defaultFormat)
	{
		DateTimeFormatter dtf;
		try
		{
			dtf = DateTimeFormatter.ofPattern(format);
		}
		catch (Exception ex)
		{
			Localise.logWarn(logger, "Invalid date/time format \"%1$s\" using \"%2$s\" instead", format, defaultFormat);
			dtf = DateTimeFormatter.ofPattern(defaultFormat);
		}
		return timestamp.format(dtf);
	}

	// string parsers
	public static long parseDateTime(String value, TimeZone timeZone) throws ParseException
	{
		LocalDateTime ldt = parseDateTime(value);
		// atZone takes the earlier offset in a DST overlap and shifts forward across a gap.
		ZonedDateTime zdt = ldt.atZone(timeZone.toZoneId());
		// Seconds times 1000, so the result always has zero milliseconds.
		return zdt.toEpochSecond() * 1000;
	}

	/**
	 * The configured regex must match the whole string. Groups 1 and 2 give hour and minute, group
	 * 4 seconds, and groups 6, 7 and 9 give day, month and year.
	 */
	public static LocalDateTime parseDateTime(String value) throws ParseException
	{
		Matcher m = dateTimeRegex.matcher(value);
		if (!m.matches())
			throw new ParseException("invalid date/time", 0);
		LocalDateTime ldt = LocalDateTime.now();
		// Hour and minute wrap rather than fail, so "25:70" becomes 01:10.
		int hour = Integer.parseInt(m.group(1)) % 24;
		int minute = Integer.parseInt(m.group(2)) % 60;
		// The fallbacks given to NumberUtils.parseInt are 0 seconds and today's day, month and
		// year in the JVM default zone.
		int second = NumberUtils.parseInt(m.group(4), 0);
		int day = NumberUtils.parseInt(m.group(6), ldt.getDayOfMonth());
		int month = NumberUtils.parseInt(m.group(7), ldt.getMonthValue());
		int year = NumberUtils.parseInt(m.group(9), ldt.getYear());
		// An impossible day or month makes LocalDateTime.of throw DateTimeException, not
		// ParseException.
		return LocalDateTime.of(year, month, day, hour, minute, second);
	}

	public static long parseTimestamp(String value, TimeZone timeZone, String format) throws ParseException
	{
		// SimpleDateFormat is lenient by default, so out-of-range fields may roll over instead of
		// failing.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(timeZone);
		return sdf.parse(value).getTime();
	}

	public static String formatDuration(long duration)
	{
		return formatDuration(duration, false);
	}

	/**
	 * Example: 3,723,456 ms gives secs 3723, mins 62 and hours 1. full gives "01:02:03.456";
	 * otherwise "1:02:03". 65,000 ms gives "1:05" and 5,000 ms gives "5".
	 */
	public static String formatDuration(long duration, boolean full)
	{
		long secs = duration / 1000;
		long mins = secs / 60;
		long hours = mins / 60;
		if (full)
			return String.format("%02d:%02d:%02d.%03d", hours, mins % 60, secs % 60, duration % 1000);
		if (hours > 0)
			return String.format("%d:%02d:%02d", hours, mins % 60, secs % 60);
		if (mins > 0)
			return String.format("%d:%02d", mins % 60, secs % 60);
		return String.format("%d", secs % 60);
	}

	// date comparison
	public static boolean isSameDay(long date1, long date2)
	{
		return isSameDay(date1, date2, TimeZone.getDefault());
	}

	public static boolean isSameDay(long date1, long date2, TimeZone timeZone)
	{
		return isSameDay(new Date(date1), new Date(date2), timeZone);
	}

	public static boolean isSameDay(Date date1, Date date2)
	{
		return isSameDay(date1, date2, TimeZone.getDefault());
	}

	/**
	 * Only the formatter's calendar and zone matter here. Two instants match when day-of-year and
	 * year agree in that zone.
	 */
	public static boolean isSameDay(Date date1, Date date2, TimeZone timeZone)
	{
		final DateFormat df = new SimpleDateFormat(dateTimeFormat);
		df.setTimeZone(timeZone);
		Calendar cal = df.getCalendar();
		cal.setTime(date1);
		int day1 = cal.get(Calendar.DAY_OF_YEAR);
		int year1 = cal.get(Calendar.YEAR);
		cal.setTime(date2);
		int day2 = cal.get(Calendar.DAY_OF_YEAR);
		int year2 = cal.get(Calendar.YEAR);
		return day1 == day2 && year1 == year2;
	}

	// month sort
	public static String getMonthSortKey(String s)
	{
		final String key = monthKeys.get(s.toLowerCase());
		return key != null ? key : s;
	}

	public static String getMonthSortKey(Name name)
	{
		final String s = name.getName();
		final String key = getMonthSortKey(s);
		// A month name is keyed by its group name plus the month key, so months sort by group and
		// then by month number; other names sort by toString().
		return s.equals(key) ? name.toString() : name.getGroupName() + key;
	}

	public static List<Name> sortMonths(List<Name> months)
	{
		// TreeMap orders keys as strings. Names with equal keys overwrite each other, so only the
		// last one is kept, and the result can be shorter than the input.
		Map<String, Name> ms = new TreeMap<>();
		for (Name month: months)
			ms.put(getMonthSortKey(month), month);
		return new ArrayList<Name>(ms.values());
	}
}
