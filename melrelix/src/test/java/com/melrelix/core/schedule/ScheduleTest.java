/*
 * Attaches each kind of schedule to a command job in a given zone and compares the fire time its
 * trigger gives after a chosen instant with a date worked out through java.time. The reference
 * instant is a Wednesday noon in UTC a few weeks ahead, so results do not depend on today's
 * weekday. Most cases build the expected value by moving that instant by whole days, hours or
 * minutes. The calendar case starts a local Hazelcast member, stores a weekday calendar in its
 * shared maps, and shuts the member down in finally.
 */
package com.melrelix.core.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hazelcast.config.Config;
import com.hazelcast.config.GlobalSerializerConfig;
import com.hazelcast.core.HazelcastInstance;
import com.melrelix.core.City;
import com.melrelix.core.Day;
import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.core.Time;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.MessageSerializer;
import com.melrelix.messaging.message.calendar.Calendar;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * Next run times of each kind of schedule, read off the Quartz trigger that the schedule builds.
 */
class ScheduleTest {

	private static final ZoneId UTC = ZoneId.of("UTC");
	/** a Wednesday noon some weeks ahead, so every trigger's start time is behind it */
	private static final ZonedDateTime WEDNESDAY = LocalDate.now(UTC).plusWeeks(3)
			.with(TemporalAdjusters.next(DayOfWeek.WEDNESDAY)).atTime(12, 0).atZone(UTC);

	/**
	 * The job carries the zone and receives the schedule before its trigger is read. A null fire
	 * time is returned as null, meaning the trigger will not fire again after that instant.
	 */
	private static ZonedDateTime next(Schedule schedule, ZonedDateTime after, ZoneId zone) {
		Job job = new CommandJob(Name.parse("/test/job")).setTimeZone(TimeZone.getTimeZone(zone));
		job.addSchedule(schedule);
		Date next = schedule.getTrigger().getFireTimeAfter(Date.from(after.toInstant()));
		return next == null ? null : next.toInstant().atZone(zone);
	}

	@Test
	void dailyRunsAtItsTimeOnItsDays() {
		// Runs Monday and Friday at 06:30, so from Wednesday noon the next run is Friday, two days
		// on, at 06:30.
		Schedule daily = new DailySchedule(new Time(6, 30, 0), List.of(Day.MONDAY, Day.FRIDAY));
		assertEquals(WEDNESDAY.plusDays(2).withHour(6).withMinute(30), next(daily, WEDNESDAY, UTC));
	}

	@Test
	void monthlyRunsOnTheNthWeekdayOrDayOfMonth() {
		// The second Sunday of next month at 01:00, searched from 01:00 on the first day of that
		// month.
		ZonedDateTime secondSunday = WEDNESDAY.plusMonths(1).withDayOfMonth(1)
				.with(TemporalAdjusters.dayOfWeekInMonth(2, DayOfWeek.SUNDAY)).withHour(1);
		assertEquals(secondSunday, next(new MonthlySchedule(new Time(1, 0, 0), Day.SUNDAY, 2), secondSunday.withDayOfMonth(1), UTC));
		// Day 15 of next month at 23:15, searched from noon on the first day of that month.
		assertEquals(WEDNESDAY.plusMonths(1).withDayOfMonth(15).withHour(23).withMinute(15),
				next(new MonthlySchedule(new Time(23, 15, 0), 15), WEDNESDAY.plusMonths(1).withDayOfMonth(1), UTC));
	}

	@Test
	void monthlyRunsOnTheNthLastDayOfTheMonth() {
		ZonedDateTime first = WEDNESDAY.plusMonths(1).withDayOfMonth(1).withHour(0);
		// The second-to-last day of the month: in a 30-day month the expected day is 29, at 01:00.
		int secondLast = first.toLocalDate().lengthOfMonth() - 1;
		assertEquals(first.withDayOfMonth(secondLast).withHour(1),
				next(new MonthlySchedule(new Time(1, 0, 0), 0, Day.DAILY, -2, true), first, UTC));
	}

	@Test
	void repeatMonthlyKeepsTheDayOfItsEpoch() {
		// The epoch is 31 January of last year at 09:00, and the monthly repeat must land on the
		// last day of each shorter month, for example the 30th in April.
		LocalDateTime epoch = LocalDateTime.of(LocalDate.now(UTC).getYear() - 1, 1, 31, 9, 0);
		ZonedDateTime next = next(new RepeatSchedule(new Period(1, Period.Unit.MONTH), epoch), ZonedDateTime.now(UTC), UTC);
		assertEquals(next.toLocalDate().lengthOfMonth(), next.getDayOfMonth());
		assertEquals(9, next.getHour());
	}

	@Test
	void repeatRunsEveryPeriodFromItsEpoch() {
		// The epoch is at minute 7, so a 15-minute period fires at :07, :22, :37 and :52. From
		// 12:01 the next run is 12:07.
		LocalDateTime epoch = LocalDateTime.now(UTC).withNano(0).withSecond(0).withMinute(7);
		Schedule repeat = new RepeatSchedule(new Period(15, Period.Unit.MINUTE), epoch);
		ZonedDateTime next = next(repeat, WEDNESDAY.plusMinutes(1), UTC);
		// Setting the minute to 7 on both sides checks only that the date and hour match.
		assertEquals(WEDNESDAY.withMinute(7), next.withMinute(7));
		assertEquals(7, next.getMinute() % 15);
		assertTrue(next.isAfter(WEDNESDAY.plusMinutes(1)) && next.isBefore(WEDNESDAY.plusMinutes(17)));
	}

	@Test
	void dateRunsOnceAndCronFollowsItsExpression() throws Exception {
		LocalDateTime at = WEDNESDAY.plusDays(1).withHour(9).toLocalDateTime();
		// The one-shot date fires on Thursday at 09:00 when asked from Wednesday, and returns null
		// when asked from Friday, after it has passed.
		assertEquals(at, next(new DateSchedule(at), WEDNESDAY, UTC).toLocalDateTime());
		assertNull(next(new DateSchedule(at), WEDNESDAY.plusDays(2), UTC));
		// A six-field expression with seconds first: 04:05:00 on weekdays, so from Wednesday noon
		// the next run is Thursday at 04:05.
		assertEquals(WEDNESDAY.plusDays(1).withHour(4).withMinute(5),
				next(new CronSchedule("0 5 4 ? * MON-FRI"), WEDNESDAY, UTC));
		// A five-field expression is expected to read minute, hour, day, month and weekday with 6
		// meaning Saturday, so from Wednesday the next run is Saturday at 02:30.
		assertEquals(WEDNESDAY.plusDays(3).withHour(2).withMinute(30),
				next(new CronSchedule("30 2 * * 6"), WEDNESDAY, UTC));
	}

	@Test
	void solarRunsAtSunriseOfItsCity() {
		ZoneId sydney = ZoneId.of("Australia/Sydney");
		// June 20 next year, midwinter in Sydney, with a zero offset, so the next run is the
		// following morning's sunrise.
		ZonedDateTime midwinter = ZonedDateTime.of(LocalDate.now(sydney).getYear() + 1, 6, 20, 12, 0, 0, 0, sydney);
		Schedule sunrise = new SolarSchedule(SolarSchedule.Zenith.OFFICIAL, SolarSchedule.Event.SUNRISE, false,
				new Period(0, Period.Unit.MINUTE), City.getCityByName("Sydney"));
		ZonedDateTime next = next(sunrise, midwinter, sydney);
		assertEquals(midwinter.plusDays(1).toLocalDate(), next.toLocalDate());
		// The sunrise is expected within 3 minutes of 07:00, given as minutes after midnight.
		assertEquals(7 * 60, next.getHour() * 60 + next.getMinute(), 3);
	}

	@Test
	void calendarRunsAtTheStartOfItsCalendarsPeriods() {
		// A self-contained member: phone-home is off, ports start at 15701, multicast join is off
		// and the group name is its own. Every stored value goes through MessageSerializer.
		Config config = new Config().setProperty("hazelcast.phone.home.enabled", "false");
		config.getNetworkConfig().setPort(15701).setPortAutoIncrement(true).getJoin().getMulticastConfig().setEnabled(false);
		config.getGroupConfig().setName("schedule-test");
		config.getSerializationConfig().setGlobalSerializerConfig(
				new GlobalSerializerConfig().setImplementation(new MessageSerializer()));
		HazelcastInstance hazelcast = com.hazelcast.core.Hazelcast.newHazelcastInstance(config);
		try {
			// The calendar schedule builder reads calendars from this member's maps, so both
			// entries below must be stored before the trigger is built.
			CalendarScheduleBuilder.setHazelcast(hazelcast);
			Name name = Name.parse("/test/weekdays");
			Hazelcast.getICalendarMap(hazelcast).put(ICalendarData.WEEKDAY.getURI(), ICalendarData.WEEKDAY);
			Hazelcast.getCalendarMap(hazelcast).put(name, new Calendar(name).addInclusiveCalendar(ICalendarData.WEEKDAY.getURI()));

			// computed in a zone other than the JVM's default, which stays as it was
			ZoneId sydney = ZoneId.of("Australia/Sydney");
			// Recorded first so the last assertion can show that building the trigger left the JVM
			// default zone unchanged.
			String defaultZone = TimeZone.getDefault().getID();
			Job job = new CommandJob(Name.parse("/test/job")).setTimeZone(TimeZone.getTimeZone(sydney)).setCalendar(name);
			Schedule start = new CalendarSchedule(CalendarSchedule.Boundary.START);
			job.addSchedule(start);
			// Wednesday noon UTC is Wednesday night in Sydney, and two days on is Friday night.
			// The next weekday start is therefore Monday at midnight, Sydney time.
			ZonedDateTime friday = WEDNESDAY.withZoneSameInstant(sydney).plusDays(2);
			Date next = start.getTrigger().getFireTimeAfter(Date.from(friday.toInstant()));
			assertEquals(friday.plusDays(3).toLocalDate().atStartOfDay(sydney), next.toInstant().atZone(sydney));
			assertEquals(defaultZone, TimeZone.getDefault().getID());
		} finally {
			// Runs even when an assertion fails, so the member does not stay up for later tests.
			hazelcast.shutdown();
		}
	}
}
