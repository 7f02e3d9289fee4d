/*
 * Sends messages through MessageSerializer, writing them to bytes and reading them back, and
 * checks that the copies keep their content. It covers a command job with four kinds of schedule,
 * a condition and a property; a status with its trigger and output; and a query response with a
 * list and a non-default Result.
 */
package com.melrelix.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.Day;
import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.core.Property;
import com.melrelix.core.Result;
import com.melrelix.core.Time;
import com.melrelix.core.job.Command;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Condition;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Output;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.Trigger;
import com.melrelix.core.schedule.CronSchedule;
import com.melrelix.core.schedule.DailySchedule;
import com.melrelix.core.schedule.MonthlySchedule;
import com.melrelix.core.schedule.RepeatSchedule;
import com.melrelix.messaging.message.JobStatusQuery;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class MessageSerializerTest {

	private final MessageSerializer serializer = new MessageSerializer();

	/**
	 * Writes the message and reads it back. The unchecked cast is checked only where the caller
	 * assigns the result, so a wrong target type fails there with ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	private <T> T roundTrip(Message<?> message) {
		return (T) serializer.read(serializer.write(message));
	}

	@Test
	void commandJobKeepsSchedulesConditionsAndProperties() throws Exception {
		CommandJob job = new CommandJob(Name.parse("/demo/hello"));
		job.setHostName("localhost").setUserName("demo").setCommand(new Command("echo hi"));
		job.setDescription("says hi").setTimeZone(TimeZone.getTimeZone("Australia/Sydney")).setMode(Job.Mode.DISABLED);
		job.addSchedule(new DailySchedule(new Time(6, 30, 0), Arrays.asList(Day.MONDAY, Day.FRIDAY)));
		job.addSchedule(new MonthlySchedule(new Time(1, 0, 0), Day.SUNDAY, 2));
		job.addSchedule(new RepeatSchedule(new Period(15, Period.Unit.MINUTE)));
		job.addSchedule(new CronSchedule("0 5 4 ? * MON-FRI"));
		job.addCondition(new Condition(Condition.Type.ALL, Name.parse("/demo/first"), Status.State.STOPPED,
				Status.Result.SUCCESS, new Period(1, Period.Unit.HOUR)));
		job.setProperty(new Property("GREETING", "hello", Property.Type.ENVIRONMENT, false));

		CommandJob copy = roundTrip(job);

		// Both jobs are rendered to JSON and compared as text, so every field that the JSON
		// includes must survive the round trip.
		assertEquals(job.toJSON(true).toString(), copy.toJSON(true).toString());
		// Four distinct schedule kinds were added, and all four must still be there after
		// decoding.
		assertEquals(4, copy.getSchedules().size());
		assertEquals(job, copy);
	}

	@Test
	void statusKeepsStateResultOutputAndTrigger() {
		Status status = new Status(Name.parse("/demo/hello"), Status.State.STOPPED).setResult(Status.Result.FAILED)
				.setExitValue(3).setMessage("exit 3").setTrigger(new Trigger(Name.parse("/demo/first")))
				.setStartTimestamp(1000L).setOutput(new Output.Builder(10, 10).addLine("hi").build());

		Status copy = roundTrip(status);

		assertEquals(status, copy);
		assertEquals(3, copy.getExitValue());
		// The trigger comes back holding the name's path as its text.
		assertEquals("/demo/first", copy.getTrigger().getText());
		// The single line added to the output must come back in its head.
		assertEquals(List.of("hi"), copy.getOutput().getHead());
	}

	@Test
	void queryResponseKeepsItsListAndResult() {
		JobStatusQuery.Response response = new JobStatusQuery.Response()
				.addStatuses(List.of(new Status(Name.parse("/a"), Status.State.RUNNING),
						new Status(Name.parse("/b"), Status.Result.SUCCESS)))
				.setResult(new Result(false, "partial"));

		JobStatusQuery.Response copy = roundTrip(response);

		assertEquals(2, copy.getStatuses().size());
		// containsAll checks that both statuses came back without depending on their order in the
		// list.
		assertTrue(copy.getStatuses().containsAll(response.getStatuses()));
		// The message of a Result built with false must survive the round trip, not only the
		// status list.
		assertEquals("partial", copy.getResult().getMessage());
	}
}
