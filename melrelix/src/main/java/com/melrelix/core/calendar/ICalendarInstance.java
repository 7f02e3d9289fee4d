package com.melrelix.core.calendar;

import java.io.Serializable;
import java.util.TimeZone;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.util.TimeZones;

/**
 * Class that stores an ICalendarInstance. This combines calendar data with
 * timezone information. 
 */
public class ICalendarInstance implements Comparable<ICalendarInstance>, Serializable {
    /**
     * Needed explicitly as we implement Serializable
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private TimeZone timeZone;
    private Calendar icalendar;

    /**
     * Create a new calendar instance.
     * 
     * @param calendar calendar data
     * @param timeZone timezone used to interpret the calendar
     */
    public ICalendarInstance(ICalendarData calendar, TimeZone timeZone) {
        // The name combines the calendar URI with the zone id, so the same calendar in two zones
        // gives two distinct instances. Equality and hashing use only this name.
        this.name = String.format("%s-%s", calendar.getURI(), timeZone.getID());
        this.timeZone = timeZone;
        update(calendar);
    }

    public String getName() {
        return name;
    }

    /**
     * @returns the Java TimeZone used
     */
    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Return a list of Period objects contained within the ICalendarInstance.
     * 
     * @param period
     * @return list of Period objects contained within the ICalendarInstance 
     */
    @SuppressWarnings("rawtypes")
    public PeriodList getPeriodList(Period period) {
        PeriodList periods = new PeriodList();
        // Recurrence expansion reads the JVM's default time zone: it is set to this instance's
        // zone under the lock that ICalendarData.getICalendar() holds for the same, and restored
        // once the periods are computed.
        synchronized (ICalendarData.builder) {
            TimeZone previous = TimeZone.getDefault();
            TimeZone.setDefault(timeZone);
            try {
                // Add the recurrences of all VEVENTs to the period list 
                for (Object event: icalendar.getComponents("VEVENT")) 
                    for (Object p: ((VEvent) event).calculateRecurrenceSet(period))
                        periods.add((Period) p);

                // Return a normalised set of periods
                return periods.normalise();
            } finally {
                TimeZone.setDefault(previous);
            }
        }
    }

    /**
     * Update the calendar instance. Note that the updated calendar commences
     * being used the next time getPeriodList() is called. A thread that calls
     * getPeriodList() but is in process of enumerating the returned PeriodSet
     * will continue to use the previous calendar.
     * 
     * @param calendar
     * @return this calendar instance
     */
    public ICalendarInstance update(ICalendarData calendar) {
        // Parses the data again for this instance's zone; the field is replaced by a single
        // reference assignment, so callers see either the old or the new calendar.
        icalendar = calendar.getICalendar(timeZone);
        return this;
    }

    //
    // Java shtuff
    //

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ICalendarInstance))
            return false;
        return compareTo((ICalendarInstance) obj) == 0;
    }

    @Override
    public int compareTo(ICalendarInstance that) {
        // Instances with the same URI and zone compare equal even if their calendars differ.
        return this.name.compareTo(that.name);
    }

    @Override
    public String toString() {
        return String.format("%s: %s", timeZone, icalendar);
    }
}
