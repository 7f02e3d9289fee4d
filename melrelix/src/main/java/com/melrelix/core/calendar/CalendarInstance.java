package com.melrelix.core.calendar;

import com.melrelix.core.Name;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;

import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.PeriodList;

/**
 * A calendar (messaging.message.calendar.Calendar) in one time zone: the iCalendar instances it
 * includes less those it excludes.
 */
public class CalendarInstance implements Comparable<CalendarInstance>, Serializable {
	/**
	 * Needed explicitly as we implement Serializable
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Holds "path-zoneId"; e.g. path /cal/work in UTC gives "/cal/work-UTC". equals, hashCode,
	 * compareTo and toString use only this.
	 */
	private String name;
	private TimeZone timeZone;
	private List<ICalendarInstance> includes;
	private List<ICalendarInstance> excludes;

	/**
	 * @param name calendar name
	 * @param timeZone timezone used to interpret the calendar
	 * @param includes instances of the included iCalendars in the same timezone
	 * @param excludes instances of the excluded iCalendars in the same timezone
	 */
	public CalendarInstance(Name name, TimeZone timeZone, Collection<ICalendarInstance> includes,
			Collection<ICalendarInstance> excludes) {
		// As for ICalendarInstance, the zone id is part of the name, which alone gives equality.
		// The path is kept rather than the Name, which is not Serializable.
		this.name = String.format("%s-%s", name.getPath(), timeZone.getID());
		this.timeZone = timeZone;
		// Copied so that later changes to the caller's collections do not alter this instance.
		this.includes = new ArrayList<>(includes);
		this.excludes = new ArrayList<>(excludes);
	}

	public String getName() {
		return name;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	/**
	 * @param period the period to look in
	 * @return the periods within the given one that the included iCalendars hold and the
	 *         excluded ones do not
	 */
	public PeriodList getPeriodList(Period period) {
		// All includes are merged first and every exclude is then subtracted, so an exclude
		// removes time whichever include it overlaps. With no includes the result is empty.
		// normalise() merges overlapping periods.
		PeriodList periods = new PeriodList();
		for (ICalendarInstance include : includes)
			periods = periods.add(include.getPeriodList(period));
		for (ICalendarInstance exclude : excludes)
			periods = periods.subtract(exclude.getPeriodList(period));
		return periods.normalise();
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof CalendarInstance))
			return false;
		// Two instances with the same calendar path and zone are equal even when their includes or
		// excludes differ.
		return compareTo((CalendarInstance) obj) == 0;
	}

	@Override
	public int compareTo(CalendarInstance that) {
		return this.name.compareTo(that.name);
	}

	@Override
	public String toString() {
		return name;
	}
}
