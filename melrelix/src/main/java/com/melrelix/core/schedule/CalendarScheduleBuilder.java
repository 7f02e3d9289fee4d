package com.melrelix.core.schedule;

import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.core.calendar.ICalendarInstance;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.calendar.Calendar;
import com.hazelcast.core.HazelcastInstance;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.PeriodList;

import org.quartz.ScheduleBuilder;

/**
 * Quartz schedule builder for a {@link CalendarSchedule}: the trigger fires at the start and/or end
 * of each period of the job's calendar, moved by the schedule's offset. A calendar's periods are
 * those of its included iCalendars less those of its excluded ones, read in the job's time zone
 * from the cluster's calendar maps.
 */
public class CalendarScheduleBuilder extends ScheduleTrigger.Builder {

	private static final long DAY = 24L * 60 * 60 * 1000;

	/** Longest look-ahead for the next boundary (about 5.6 years). */
	private static final long MAX_SPAN = 2048 * DAY;

	/**
	 * Shared by every builder and null until setHazelcast is called.
	 */
	private static HazelcastInstance hazelcast = null;

	private final CalendarSchedule schedule;

	private CalendarScheduleBuilder(CalendarSchedule schedule) {
		this.schedule = schedule;
	}

	public static ScheduleBuilder<?> calendarSchedule(CalendarSchedule schedule) {
		return new CalendarScheduleBuilder(schedule);
	}

	/**
	 * Sets the cluster that calendars are read from; needed before calendar triggers fire.
	 */
	public static void setHazelcast(HazelcastInstance hazelcast) {
		CalendarScheduleBuilder.hazelcast = hazelcast;
	}

	/**
	 * Searches windows of growing length after the time given. Only boundaries strictly inside a
	 * window are used, since a period cut by the window's edge has no real boundary there.
	 */
	@Override
	protected Date getTimeAfter(Date after) {
		Calendar calendar = getCalendar();
		if (calendar == null)
			return null;
		TimeZone timeZone = schedule.getTimeZone();
		Map<URI, ICalendarData> icalendars = Hazelcast.getICalendarMap(hazelcast);
		List<ICalendarInstance> included = getInstances(calendar.getInclusiveCalendars(), icalendars, timeZone);
		List<ICalendarInstance> excluded = getInstances(calendar.getExclusiveCalendars(), icalendars, timeZone);

		long offset = schedule.getOffset().getMilliseconds();
		CalendarSchedule.Direction direction = schedule.getOffsetDirection();
		CalendarSchedule.Boundary boundary = schedule.getBoundary();
		// AFTER moves starts and ends later, INSIDE moves both into the period, OUTSIDE moves both
		// out of it, and any other direction moves both earlier.
		long startShift = (direction == CalendarSchedule.Direction.AFTER || direction == CalendarSchedule.Direction.INSIDE) ? offset : -offset;
		long endShift = (direction == CalendarSchedule.Direction.AFTER || direction == CalendarSchedule.Direction.OUTSIDE) ? offset : -offset;

		long time = after.getTime();
		// The window doubles on each pass (1, 2, 4 ... 2048 days), twelve passes in all, then no
		// fire time is given.
		for (long span = DAY; span <= MAX_SPAN; span *= 2) {
			// boundaries at or before windowStart cannot give a time after "after"
			long windowStart = time - offset - 1;
			// The window is widened by the offset on both sides, so a boundary just outside it
			// that the offset shifts into (time, time + span) is still found.
			long windowEnd = time + offset + span;
			PeriodList periods = getPeriods(included, windowStart, windowEnd);
			// Subtraction is skipped when there are no excluded calendars.
			if (!excluded.isEmpty())
				periods = periods.subtract(getPeriods(excluded, windowStart, windowEnd));

			long next = Long.MAX_VALUE;
			for (Period period : periods) {
				long start = period.getStart().getTime();
				long end = period.getEnd().getTime();
				if (boundary != CalendarSchedule.Boundary.END && start > windowStart)
					next = getEarlier(next, start + startShift, time, span);
				if (boundary != CalendarSchedule.Boundary.START && end < windowEnd)
					next = getEarlier(next, end + endShift, time, span);
			}
			// a time at or past time + span may be beaten by a boundary beyond the window
			if (next != Long.MAX_VALUE)
				return new Date(next);
		}
		return null;
	}

	/**
	 * Keeps the candidate only when it is strictly after the given time, before after + span and
	 * earlier than the best found so far.
	 */
	private static long getEarlier(long next, long candidate, long after, long span) {
		return (candidate > after && candidate < after + span && candidate < next) ? candidate : next;
	}

	private Calendar getCalendar() {
		Job job = schedule.getJob();
		Name name = (job != null) ? job.getCalendar() : null;
		if (name == null) {
			Localise.logWarn(Schedule.logger, "Calendar schedule without a calendar");
			return null;
		}
		// An unknown calendar name gives null, so getTimeAfter returns no fire time.
		Calendar calendar = Hazelcast.getCalendarMap(hazelcast).get(name);
		if (calendar == null)
			Localise.logWarn(Schedule.logger, "Calendar %1$s does not exist for %2$s", name, job.getName());
		return calendar;
	}

	private static List<ICalendarInstance> getInstances(Set<URI> uris, Map<URI, ICalendarData> icalendars, TimeZone timeZone) {
		List<ICalendarInstance> instances = new ArrayList<>();
		for (URI uri : uris) {
			// A missing iCalendar is skipped with a warning and the others still count; with no
			// included calendar left there are no periods and no fire time.
			ICalendarData data = icalendars.get(uri);
			if (data == null)
				Localise.logWarn(Schedule.logger, "iCalendar %1$s does not exist", uri);
			else
				instances.add(new ICalendarInstance(data, timeZone));
		}
		return instances;
	}

	private static PeriodList getPeriods(List<ICalendarInstance> instances, long start, long end) {
		DateTime from = new DateTime(start);
		// Both window bounds are marked as UTC instants.
		from.setUtc(true);
		DateTime to = new DateTime(end);
		to.setUtc(true);
		Period window = new Period(from, to);

		PeriodList periods = new PeriodList();
		for (ICalendarInstance instance : instances)
			periods = periods.add(instance.getPeriodList(window));
		return periods;
	}
}
