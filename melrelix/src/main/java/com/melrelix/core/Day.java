/*
 * Lists the seven single days and three groups (DAILY, WEEKDAY, WEEKEND), each carrying the
 * three-letter cron tokens it covers. Sets of days are converted by flattening them to those
 * tokens: consolidateDays collapses them to a group when the tokens match one exactly, and
 * expandDays lists the single days instead. forName parses user text, and dayMap converts to and
 * from the protobuf ProtoTime.Day.
 */
package com.melrelix.core;

import com.melrelix.messaging.proto.ProtoTime;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public enum Day {
	/**
	 * Declaration order is the ordinal order used by TreeSet<Day> and by range, so Sunday sorts
	 * before Monday and the groups after every single day.
	 */
	SUNDAY("Sunday", "Sun", "SUN"), MONDAY("Monday", "Mon", "MON"), TUESDAY("Tuesday", "Tue", "TUE"), WEDNESDAY(
			"Wednesday", "Wed", "WED"), THURSDAY("Thursday", "Thu", "THU"), FRIDAY("Friday", "Fri", "FRI"), SATURDAY(
					"Saturday", "Sat", "SAT"), DAILY("Daily", "Daily", "MON", "TUE", "WED", "THU", "FRI", "SAT",
							"SUN"), WEEKDAY("Weekday", "Wkday", "MON", "TUE", "WED", "THU", "FRI"), WEEKEND("Weekend",
									"Wkend", "SAT", "SUN");

	/**
	 * These tokens must match the ones passed to the constructors, because consolidateDays and
	 * expandDays test membership against them.
	 */
	public static String CRON_MONDAY = "MON";
	public static String CRON_TUESDAY = "TUE";
	public static String CRON_WEDNESDAY = "WED";
	public static String CRON_THURSDAY = "THU";
	public static String CRON_FRIDAY = "FRI";
	public static String CRON_SATURDAY = "SAT";
	public static String CRON_SUNDAY = "SUN";

	/**
	 * A TreeSet keeps the tokens in alphabetical order with no duplicates.
	 */
	private Set<String> cronDays = new TreeSet<String>();
	private String name;
	private String abbreviation;

	private Day(String name, String abbreviation, String... cronDays) {
		this.name = name;
		this.abbreviation = abbreviation;
		for (String cronDay : cronDays)
			this.cronDays.add(cronDay);
	}

	public Set<String> getCronDays() {
		return Collections.unmodifiableSet(cronDays);
	}

	public static Set<Day> consolidateDays(Set<Day> days) {
		Set<Day> consolidated = new TreeSet<Day>();
		Set<String> cronDays = new HashSet<String>();
		for (Day day : days)
			cronDays.addAll(day.getCronDays());
		int size = cronDays.size();
		// Only seven distinct tokens exist, so five tokens without SAT and SUN can only be Monday
		// to Friday; e.g. {MONDAY, WEEKDAY} gives {WEEKDAY}.
		if (size == 7)
			consolidated.add(DAILY);
		else if ((size == 5) && (!cronDays.contains(CRON_SATURDAY)) && (!cronDays.contains(CRON_SUNDAY)))
			consolidated.add(WEEKDAY);
		else if ((size == 2) && (cronDays.contains(CRON_SATURDAY)) && (cronDays.contains(CRON_SUNDAY)))
			consolidated.add(WEEKEND);
		else {
			// Falls back to single days; an empty input reaches here and gives an empty set.
			if (cronDays.contains(CRON_MONDAY))
				consolidated.add(MONDAY);
			if (cronDays.contains(CRON_TUESDAY))
				consolidated.add(TUESDAY);
			if (cronDays.contains(CRON_WEDNESDAY))
				consolidated.add(WEDNESDAY);
			if (cronDays.contains(CRON_THURSDAY))
				consolidated.add(THURSDAY);
			if (cronDays.contains(CRON_FRIDAY))
				consolidated.add(FRIDAY);
			if (cronDays.contains(CRON_SATURDAY))
				consolidated.add(SATURDAY);
			if (cronDays.contains(CRON_SUNDAY))
				consolidated.add(SUNDAY);
		}
		return consolidated;
	}

	public static Set<Day> expandDays(Set<Day> days) {
		Set<Day> expanded = new TreeSet<Day>();
		Set<String> cronDays = new HashSet<String>();
		for (Day day : days)
			cronDays.addAll(day.getCronDays());
		if (cronDays.contains(CRON_MONDAY))
			expanded.add(MONDAY);
		if (cronDays.contains(CRON_TUESDAY))
			expanded.add(TUESDAY);
		if (cronDays.contains(CRON_WEDNESDAY))
			expanded.add(WEDNESDAY);
		if (cronDays.contains(CRON_THURSDAY))
			expanded.add(THURSDAY);
		if (cronDays.contains(CRON_FRIDAY))
			expanded.add(FRIDAY);
		if (cronDays.contains(CRON_SATURDAY))
			expanded.add(SATURDAY);
		if (cronDays.contains(CRON_SUNDAY))
			expanded.add(SUNDAY);
		return expanded;
	}

	public static Set<Day> range(Day start, Day end) {
		// Adds constants in declaration order from start to end inclusive; range(MONDAY,
		// WEDNESDAY) gives Monday, Tuesday and Wednesday. When end is declared before start, the
		// walk runs to the last constant, WEEKEND, and includes the groups.
		Set<Day> days = new TreeSet<Day>();

		boolean started = false;
		for (Day day : values()) {
			if (!started) {
				if (day == start) {
					started = true;
					days.add(day);
					if (day == end)
						break;
				}
			} else {
				days.add(day);
				if (day == end)
					break;
			}
		}
		return days;
	}

	/**
	 * The single days this day stands for, e.g. WEEKEND gives SATURDAY and SUNDAY.
	 */
	public Set<Day> getDays() {
		return expandDays(Collections.singleton(this));
	}

	public String getName() {
		return name;
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	public static Day forName(String value) throws IllegalArgumentException {
		// Matching ignores case and accepts the three-letter, singular and plural forms; "daily"
		// has no plural. A null value throws NullPointerException here.
		switch (value.toLowerCase()) {
		case "mon":
		case "monday":
		case "mondays":
			return Day.MONDAY;
		case "tue":
		case "tuesday":
		case "tuesdays":
			return Day.TUESDAY;
		case "wed":
		case "wednesday":
		case "wednesdays":
			return Day.WEDNESDAY;
		case "thu":
		case "thursday":
		case "thursdays":
			return Day.THURSDAY;
		case "fri":
		case "friday":
		case "fridays":
			return Day.FRIDAY;
		case "sat":
		case "saturday":
		case "saturdays":
			return Day.SATURDAY;
		case "sun":
		case "sunday":
		case "sundays":
			return Day.SUNDAY;
		case "daily":
			return Day.DAILY;
		case "weekday":
		case "weekdays":
			return Day.WEEKDAY;
		case "weekend":
		case "weekends":
			return Day.WEEKEND;
		default:
			throw new IllegalArgumentException(Localise.format("%s is not a valid day", value));
		}
	}

	/**
	 * Pairs each constant with a ProtoTime.Day value; fromProto and toProto are its two lookup
	 * directions.
	 */
	static EnumMap<Day, ProtoTime.Day> dayMap = new EnumMap<Day, ProtoTime.Day>(Day.class, ProtoTime.Day.class);

	public static Day fromProto(ProtoTime.Day day) {
		return dayMap.getA(day);
	}

	public ProtoTime.Day toProto() {
		return dayMap.getB(this);
	}
}
