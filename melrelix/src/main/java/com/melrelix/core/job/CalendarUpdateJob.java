/*
 * On a start, marks the job running and then, in a task handed to ThreadUtils.submit, walks the
 * cluster's URI-keyed iCalendar map and asks each entry to update itself. Entries that report a
 * change are written back and counted. The final status is SUCCESS with that count, or ERROR with
 * one line for each calendar that threw. Actions other than START do nothing.
 */
package com.melrelix.core.job;

import com.melrelix.core.BlissUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.core.Property;
import com.melrelix.core.StringUtils;
import com.melrelix.core.ThreadUtils;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.core.schedule.RepeatSchedule;
import com.melrelix.messaging.Hazelcast;
import com.hazelcast.core.IMap;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fortuna.ical4j.model.CalendarException;
import org.apache.logging.log4j.Logger;

/**
 * The internal job that refreshes the iCalendars from their sources, once a day by default. It
 * runs where it is executed, in the background.
 */
public class CalendarUpdateJob extends Job {

	static final Logger logger = LogUtils.getLogger(CalendarUpdateJob.class);

	/**
	 * The hash of the fixed class-name string; String.hashCode is defined by the language, so
	 * every node computes the same value.
	 */
	private static final int MESSAGE_TYPE = "com.melrelix.core.job.CalendarUpdateJob".hashCode();

	/**
	 * Every instance gets this one name from the constructor.
	 */
	public static final Name NAME = Name.parse(BlissUtils.CALENDAR_DIR, "update");

	public CalendarUpdateJob() {
		super(NAME);
		addAction(Job.Action.START);
		addSchedule(new RepeatSchedule(new Period(1, Period.Unit.DAY)));
	}

	@Override
	public Job.Type getType() {
		return Job.Type.CALENDAR_UPDATE;
	}

	@Override
	public boolean isEchoJob() {
		return false;
	}

	@Override
	public Property.Type getDefaultPropertyType() {
		return Property.Type.VARIABLE;
	}

	@Override
	public List<Property.Type> getPropertyTypes() {
		// The job accepts no property types of its own.
		return Collections.emptyList();
	}

	/**
	 * A start updates every iCalendar in the cluster and stores those that changed; the run fails
	 * with the errors of the calendars that could not be read.
	 */
	@Override
	public void execute(Action action, long startTimestamp, Trigger trigger, Status triggerStatus) {
		// Any other action returns without touching the status.
		if (action != Action.START)
			return;
		final Name name = getName();
		// Set before the task is submitted, so the job already shows RUNNING while the task waits
		// to start.
		setStatus(new Status(name, Status.State.RUNNING));
		ThreadUtils.submit(() -> {
			IMap<URI, ICalendarData> calendars = Hazelcast.getICalendarMap(hazelcast);
			List<String> errors = new ArrayList<String>();
			int updated = 0;
			for (URI uri : calendars.keySet()) {
				ICalendarData calendar = calendars.get(uri);
				// A calendar removed between keySet and get comes back null and is skipped.
				if (calendar == null)
					continue;
				try {
					if (calendar.update()) {
						// IMap.get hands back a copy, so an updated calendar reaches the cluster
						// only through this put; unchanged ones are not rewritten.
						calendars.put(uri, calendar);
						updated++;
					}
				} catch (CalendarException e) {
					// A failing calendar is logged and recorded, and the loop goes on with the
					// rest.
					Localise.logWarn(logger, "Could not update calendar %1$s - %2$s", uri, e.getMessage());
					errors.add(Localise.format("%1$s - %2$s", uri, e.getMessage()));
				}
			}
			// With three calendars, two changed and none failing, the status is SUCCESS with "2
			// calendars updated". If any one fails, the status is ERROR with only the "uri -
			// message" lines, and the count is dropped.
			Status status = errors.isEmpty()
					? new Status(name, Status.Result.SUCCESS).setMessage(Localise.format("%d calendars updated", updated))
					: new Status(name, Status.Result.ERROR).setMessage(StringUtils.join("\n", errors));
			setStatus(status);
		});
	}

	@Override
	public int getMessageType() {
		return MESSAGE_TYPE;
	}
}
