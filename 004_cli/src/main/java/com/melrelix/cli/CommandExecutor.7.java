/*
 * Turns parsed job commands into messaging requests. CommandParser is an ANTLR listener whose exit
 * callbacks each read one finished command rule and, on success, leave a JobCommand, JobControl or
 * JobStatusQuery in its command field. Every exit callback first returns if wasError() reports an
 * earlier error. Most then resolve the named job, change that local Job object (description,
 * schedules or properties) and wrap it as an UPDATE. Start, kill and mode send a JobControl by
 * name instead. Subscribe and unsubscribe build no command: they manage the single outer
 * jobStatusListener, while the status query also sets summaryOutput.
 */
package com.melrelix.cli;

import com.melrelix.cli.antlr.CommandsBaseListener;
import com.melrelix.cli.antlr.CommandsParser;
import com.melrelix.core.City;
import com.melrelix.core.Day;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.NumberUtils;
import com.melrelix.core.Period;
import com.melrelix.core.Property;
import com.melrelix.core.StringUtils;
import com.melrelix.core.Time;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.Usage;
import com.melrelix.core.Usages;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.core.property.Schema;
import com.melrelix.core.schedule.DailySchedule;
import com.melrelix.core.schedule.DateSchedule;
import com.melrelix.core.schedule.MonthlySchedule;
import com.melrelix.core.schedule.RepeatSchedule;
import com.melrelix.core.schedule.Schedule;
import com.melrelix.core.schedule.SolarSchedule;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.JobControl;
import com.melrelix.messaging.message.JobStatusQuery;
import java.text.ParseException;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ANTLRErrorListener;

/**
 * Holds the state that the inner CommandParser reads and writes across commands: the current-group
 * flag, the live status subscription and the output style chosen by the last status query.
 */
public class CommandExecutor extends CommandsBaseListener {
	/**
	 * Only read by exitJobStatus: when true, a path filter is applied even if no job name was
	 * typed.
	 */
	private boolean currentGroupSet = false;

	/**
	 * Stays null until the first subscribe command. After that one instance is reused, stopped
	 * before each re-subscribe, and set back to null by unsubscribe.
	 */
	private JobStatusListener jobStatusListener = null;

	/**
	 * Rewritten by every job status command; true unless the full keyword was given.
	 */
	private boolean summaryOutput = true;

	/*
	 * This class subclasses CommandsBaseListener and listens to specific parse
	 * tree traversal events as the command is parsed by the parser.
	 */
	private class CommandParser extends CommandsBaseListener implements ANTLRErrorListener {
		/**
		 * The message built by the latest callback that completed. Callbacks that return early
		 * leave it as it was.
		 */
		Message command;

		/*
		 * Job description, start, kill and mode commands
		 */
		@Usage(name = "job description", args = "<name> [<description>]", description = "Change the specified jobs description.")
		@Override
		public void exitJobDescription(CommandsParser.JobDescriptionContext ctx) {
			if (wasError())
				return;

			// getJob may return null, and the callback then ends without a command. Otherwise the
			// whole job, with its new description, is sent as an update.
			Job job = getJob(getName(ctx.uri()));

			if (job == null)
				return;

			job.setDescription(getString(ctx.token()));

			command = new JobCommand(job, JobCommand.Action.UPDATE);
		}

		@Usages({
			@Usage(name = "job start", args = "<name> [confirm]", description = "Start a job."),
			@Usage(name = "job force start", args = "<name>", description = "Force start a job, even if its start conditions are not met.")
		})
		@Override
		public void exitJobStart(CommandsParser.JobStartContext ctx) {
			if (wasError())
				return;

			// Check to see if user wants confirmation of job control
			// actions and if so, check with user before proceeding.

			Name name = getName(ctx.uri());

			// Typing confirm on the command line skips the prompt. Without it, a false answer from
			// confirmJobAction abandons the start.
			if ((ctx.confirm() == null) && !confirmJobAction(name, Job.Action.START))
				return;

			JobControl control = new JobControl(name, Job.Action.START);

			// The force keyword turns a plain start into a forced start, the "job force start"
			// form.
			control.setForce(ctx.force() != null);

			command = control;
		}

		@Usage(name = "job kill", args = "<name>", description = "Kill a running job.")
		@Override
		public void exitJobKill(CommandsParser.JobKillContext ctx) {
			if (wasError())
				return;

			// Check to see if user wants confirmation of job control
			// actions and if so, check with user before proceeding.

			Name name = getName(ctx.uri());

			// Same confirmation rule as start: the confirm keyword bypasses the prompt, a refusal
			// sends nothing.
			if ((ctx.confirm() == null) && !confirmJobAction(name, Job.Action.KILL))
				return;

			command = new JobControl(name, Job.Action.KILL);
		}

		@Usages({
			@Usage(name = "job enable", args = "<name>", description = "Enable a job."),
			@Usage(name = "job disable", args = "<name>", description = "Disable a job."),
			@Usage(name = "job bypass", args = "<name>", description = "Place a job into bypass mode.")
		})
		@Override
		public void exitJobMode(CommandsParser.JobModeContext ctx) {
			if (wasError())
				return;

			Job.Mode mode = null;

			// Child 0 of the rule is the keyword that was typed, and it selects the mode sent for
			// the named job.
			if (childEquals(ctx, 0, "enable"))
				mode = Job.Mode.ENABLED;

			else if (childEquals(ctx, 0, "disable"))
				mode = Job.Mode.DISABLED;

			else if (childEquals(ctx, 0, "bypass"))
				mode = Job.Mode.BYPASS;

			command = new JobControl(getName(ctx.uri()), mode);
		}

		/*
		 * Application status commands
		 */
		@Usage(name = "job status", args = "[<status>] [<filter>]", description = "List the status of all jobs or a specific job.")
		@Override
		public void exitJobStatus(CommandsParser.JobStatusContext ctx) {
			if (wasError())
				return;

			JobStatusQuery query = new JobStatusQuery();

			// The status words become a Status.Filter, so only jobs in those states are listed.
			if (ctx.status() != null)
				query.setStatusFilter(new Status.Filter(getStrings(ctx.status())));

			// A path filter is added when a name was typed, or when currentGroupSet is true even
			// without one. In that second case the name comes from getName with a null uri.
			if ((ctx.uri() != null) || currentGroupSet)
				query.setFilter(getPathFilter(getName(ctx.uri()).toString()));

			// Writes the outer field, so the full keyword affects how this query's results are
			// shown.
			summaryOutput = ctx.full() == null;

			command = query;
		}

		@Usage(name = "job status subscribe", args = "[<status>] [<duration> (seconds|minutes|hours)]? [<filter>]", description = "Subscribe to updates for all or specific jobs, for all or a specific status, optionally for a specific duration.")
		@Override
		public void exitJobStatusSubscribe(CommandsParser.JobStatusSubscribeContext ctx) {
			if (wasError())
				return;

			// The first subscription creates the listener. A later one stops the running listener
			// before reconfiguring it, so this field never drives two subscriptions at once.
			if (jobStatusListener == null)
				jobStatusListener = new JobStatusListener();

			else
				jobStatusListener.stop();

			if (ctx.status() != null)
				jobStatusListener.setStatusFilter(new Status.Filter(getStrings(ctx.status())));

			long expiry;

			// With a number the expiry is now plus that many units. For example "5 minutes" parses
			// NUMBER as 5, and the unit word is resolved by Period.Unit.fromString. Without a
			// number the subscription lasts one minute.
			if (ctx.NUMBER() != null) {
				long time = Long.parseLong(ctx.NUMBER().getText());

				expiry = System.currentTimeMillis() + Period.Unit.fromString(ctx.secondsHours().getText()).getMilliseconds(time);
			}

			else
				expiry = System.currentTimeMillis() + Period.Unit.MINUTE.getMilliseconds(1L);

			jobStatusListener.setExpiry(expiry);

			// The filter here is built from the raw typed text rather than through getName. With
			// no name the listener starts with a null filter.
			jobStatusListener.start(ctx.uri() != null ? getPathFilter(ctx.uri().getText()) : null);
		}

		@Usage(name = "job status unsubscribe", description = "Unsubscribe to job updates.")
		@Override
		public void exitJobStatusUnsubscribe(CommandsParser.JobStatusUnsubscribeContext ctx) {
			if (wasError())
				return;

			// Unsubscribing with no subscription does nothing. Clearing the field makes the next
			// subscribe build a fresh listener.
			if (jobStatusListener != null) {
				jobStatusListener.stop();

				jobStatusListener = null;
			}
		}

		@Usage(name = "job schedule", args = "(add|delete) <name> (mon|tue|wed|thu|fri|sat|sun|daily|weekdays|weekends)+ at <hh>:<mm>[:<ss>]", description = "Add/delete a daily start schedule to the specified job.")
		@Override
		public void exitJobDailySchedule(CommandsParser.JobDailyScheduleContext ctx) {
			if (wasError())
				return;

			Job job = getJob(getName(ctx.uri()));

			if (job == null)
				return;

			// Child 1 is the add/delete keyword; anything other than add is treated as delete.
			boolean add = childEquals(ctx, 1, "add");

			List<String> tokens = getStrings(ctx.word());

			// The last word is the time. Removing it leaves only day names in tokens, and a null
			// from parseTime ends the command.
			Time time = parseTime(tokens.remove(tokens.size() - 1));

			if (time == null)
				return;

			List<Day> days = new ArrayList<Day>();

			for (String day : tokens) {
				try {
					// One unknown day name aborts the whole command, so no partial schedule is
					// added.
					days.add(Day.forName(day));
				}
				
				catch (IllegalArgumentException e) {
					parseError(Localise.format("Invalid day: %s", day));

					return;
				}
			}

			Schedule schedule = new DailySchedule(time, days);

			// A command is only produced when the schedule was actually added or removed.
			if (addRemoveSchedule(job, schedule, add))
				command = new JobCommand(job, JobCommand.Action.UPDATE);
		}

		@Usages({
			@Usage(name = "job schedule", args = "(add|delete) <name> at <hh:mm:mm> [<dd/mm/yyyy>]", description = "Add/delete a date schedule to the specified job."),
			@Usage(name = "job schedule", args = "(add|delete) <name> at <hh:mm:mm> (mon|tue|wed|thu|fri|sat|sun)", description = "Add/delete a date schedule to the specified job.")
		})
		@Override
		public void exitJobDateSchedule(CommandsParser.JobDateScheduleContext ctx) {
			if (wasError())
				return;

			Job job = getJob(getName(ctx.uri()));

			if (job == null)
				return;

			boolean add = childEquals(ctx, 1, "add");

			List<String> words = new ArrayList<String>();

			for (CommandsParser.WordContext word : ctx.word())
				words.add(word.getText());

			String value;

			DayOfWeek day = null;

			// With two or more words, a weekday as the second word means "time plus weekday", and
			// only the first word is parsed. Otherwise all the words are joined and parsed as a
			// time and date together. For example "09:00 fri" sets day to FRIDAY and value to
			// "09:00".
			if (words.size() > 1) {
				switch (words.get(1).toLowerCase()) {
				case "mon":
				case "monday":
					day = DayOfWeek.MONDAY;

					break;

				case "tue":
				case "tuesday":
					day = DayOfWeek.TUESDAY;

					break;

				case "wed":
				case "wednesday":
					day = DayOfWeek.WEDNESDAY;

					break;

				case "thu":
				case "thursday":
					day = DayOfWeek.THURSDAY;

					break;

				case "fri":
				case "friday":
					day = DayOfWeek.FRIDAY;

					break;

				case "sat":
				case "saturday":
					day = DayOfWeek.SATURDAY;

					break;

				case "sun":
				case "sunday":
					day = DayOfWeek.SUNDAY;

					break;
				}

				if (day == null)
					value = StringUtils.join(" ", words);

				else
					value = words.get(0);
			}

			else
				value = words.get(0);

			// The current time in the job's own time zone, used to roll time-only schedules into
			// the future.
			LocalDateTime now = LocalDateTime.now(job.getTimeZone().toZoneId());

			LocalDateTime dateTime;

			try {
				dateTime = TimeUtils.parseDateTime(value);
			}
			
			catch (ParseException e) {
				parseError(Localise.format("Invalid from date/time: %s", value));

				return;
			}

			// Only a bare time or a time with a weekday is adjusted; a full date is used exactly
			// as parsed. A result before now moves forward one day, then the loop steps day by day
			// to the weekday. For example, a parsed value on a Wednesday that is still ahead of
			// now gains two days to reach Friday.
			if ((words.size() == 1) || (day != null)) {
				if (dateTime.isBefore(now))
					dateTime = dateTime.plusDays(1);

				if (day != null) {
					while (dateTime.getDayOfWeek() != day)
						dateTime = dateTime.plusDays(1);
				}
			}

			if (addRemoveSchedule(job, new DateSchedule(dateTime), add))
				command = new JobCommand(job, JobCommand.Action.UPDATE);
		}

		@Usages({
			@Usage(name = "job schedule", args = "(add|delete) <name> (1st|2nd|3rd|4th|5th|last) (mon|tue|wed|thu|fri|sat|sun) of month at <hh>:<mm>[:<ss>]", description = "Add/delete a monthly start schedule to the specified job."),
			@Usage(name = "job schedule", args = "(add|delete) <name> [(2nd|3rd|4th|...)] last day of month at <hh>:<mm>[:<ss>]", description = "Add/delete a monthly start schedule to the specified job."),
			@Usage(name = "job schedule", args = "(add|delete) <name> last weekday of month at <hh>:<mm>[:<ss>]", description = "Add/delete a monthly start schedule to the specified job."),
			@Usage(name = "job schedule", args = "(add|delete) <name> <mday> [or closest weekday] of month at <hh>:<mm>[:<ss>]", description = "Add/delete a monthly start schedule to the specified job.")
		})
		@Override
		public void exitJobMonthlySchedule(CommandsParser.JobMonthlyScheduleContext ctx) {
			if (wasError())
				return;

			Job job = getJob(getName(ctx.uri()));

			if (job == null)
				return;

			boolean add = childEquals(ctx, 1, "add");

			// Lower-casing lets the keyword comparisons below ("last", "day", "or closest
			// weekday") match whatever case was typed.
			List<String> tokens = StringUtils.lowerCaseAll(getStrings(ctx.word()));

			Time time = parseTime(tokens.remove(tokens.size() - 1));

			if (time == null)
				return;

			MonthlySchedule schedule;

			// Branches are chosen by how many words remain after the time is removed. One word is
			// a day of month such as "15th". Four words are that plus "or closest weekday".
			if ((tokens.size() == 1) || (tokens.size() == 4)) { // Day of month, optionally "or closest weekday"
				String s = tokens.remove(0);

				int mdays;

				try {
					mdays = NumberUtils.parseOrdinal(s);
				}

				catch (NumberFormatException e) {
					parseError(Localise.format("Invalid day of month: %s", s));

					return;
				}

				if (tokens.size() == 0)
					schedule = new MonthlySchedule(time, mdays);

				else {
					s = StringUtils.join(" ", tokens);

					if (s.equals("or closest weekday"))
						schedule = new MonthlySchedule(time, mdays, Day.WEEKDAY, 1, false);

					else {
						parseError(Localise.format("\"%s\" unexpected, did you mean \"or closest weekday\"?", s));

						return;
					}
				}
			}

			else if ((tokens.size() == 2) && tokens.get(0).equals("last")) { // last day or last weekday
				String s = tokens.get(1);

				Day day;

				if (!s.equals("day")) {
					try {
						day = Day.forName(s);
					}

					catch (IllegalArgumentException e) {
						parseError(Localise.format("Invalid day: %s", s));

						return;
					}
				}

				else
					day = Day.DAILY;

				// Day of month 0 with the final flag true marks a schedule counted from the end of
				// the month.
				schedule = new MonthlySchedule(time, 0, day, 0, true);
			}

			else if (tokens.size() == 3) {
				String s = tokens.remove(0);

				int n;

				try {
					n = NumberUtils.parseOrdinal(s);
				}
				
				catch (NumberFormatException e) {
					parseError(Localise.format("Invalid number: %s", s));

					return;
				}

				s = StringUtils.join(" ", tokens);

				if (s.equals("last day"))
					schedule = new MonthlySchedule(time, 0, Day.DAILY, -n, true);

				else {
					parseError(Localise.format("\"%s\" unexpected, did you mean \"last day\"?", s));

					return;
				}
			}

			else if (tokens.size() == 2) { // nth day of week of month
				String s = tokens.get(0);

				int ordinal;

				try {
					ordinal = NumberUtils.parseOrdinal(s);
				}
				
				catch (NumberFormatException e) {
					parseError(Localise.format("Invalid number: %s", s));

					return;
				}

				try {
					s = tokens.get(1);

					schedule = new MonthlySchedule(time, Day.forName(s), ordinal);
				}

				catch (IllegalArgumentException e) {
					// Failures from Day.forName or the MonthlySchedule constructor are reported
					// with the exception's own message, through outputError rather than
					// parseError.
					outputError(e, e.getMessage());

					return;
				}
			}

			else {
				parseError(Localise.format("Invalid monthly schedule command"));

				return;
			}

			if (addRemoveSchedule(job, schedule, add))
				command = new JobCommand(job, JobCommand.Action.UPDATE);
		}

		@Usage(name = "job schedule", args = "(add|delete) <name> every <period> (seconds|minutes|hours|days|weeks) [from <hh:mm:mm> [<dd/mm/yyyy>]]", description = "Add/delete a repeating start schedule to the specified job.")
		@Override
		public void exitJobRepeatSchedule(CommandsParser.JobRepeatScheduleContext ctx) {
			if (wasError())
				return;

			Job job = getJob(getName(ctx.uri()));

			if (job == null)
				return;

			boolean add = childEquals(ctx, 1, "add");

			// Child 5 holds the unit word, so "every 10 minutes" gives period "10 minutes".
			String period = ctx.NUMBER().getText() + " " + getChild(ctx, 5);

			RepeatSchedule schedule;

			try {
				schedule = new RepeatSchedule(new Period(period, Period.Unit.YEAR));
			}
			
			catch (IllegalArgumentException e) {
				parseError("Invalid repeat period: %s", period);

				return;
			}

			// Rejects a period that parses but has a value below 1, such as "0 minutes".
			if (schedule.getPeriod().getValue() < 1) {
				parseError(Localise.format("Repeat period must be greater than 0."));

				return;
			}

			// The optional from words are joined and parsed as one date/time. It must not lie
			// after LocalDateTime.now(), which uses the system default zone.
			if (ctx.word().size() > 0) {
				List<String> words = new ArrayList<String>();

				for (CommandsParser.WordContext word : ctx.word())
					words.add(word.getText());

				String s = StringUtils.join(" ", words);

				LocalDateTime epoch;

				try {
					epoch = TimeUtils.parseDateTime(s);

					if (epoch.isAfter(LocalDateTime.now())) {
						parseError(Localise.format("From date/time must be in the past"));

						return;
					}

					schedule.setEpoch(epoch);
				}
				
				catch (ParseException e) {
					parseError(Localise.format("Invalid from date/time: %s", s));

					return;
				}
			}

			if (addRemoveSchedule(job, schedule, add))
				command = new JobCommand(job, JobCommand.Action.UPDATE);
		}

		@Usage(name = "job schedule", args = "(add|delete) <name> [<offset> (seconds|minutes|hours)]? (before|after)? (astronomical|civil|nautical|official)? (sunrise|sunset) <city>", description = "Add/delete a sunrise/sunset start schedule to the specified job.")
		@Override
		public void exitJobSolarSchedule(CommandsParser.JobSolarScheduleContext ctx) {
			if (wasError())
				return;

			Job job = getJob(getName(ctx.uri()));

			if (job == null)
				return;

			boolean add = childEquals(ctx, 1, "add");

			// Defaults: civil zenith, sunrise, offset counted before the event, and a zero-second
			// offset. A bare "sunset <city>" therefore fires at civil sunset itself.
			SolarSchedule.Zenith zenith = SolarSchedule.Zenith.CIVIL;

			SolarSchedule.Event event = SolarSchedule.Event.SUNRISE;
			boolean offsetBefore = true;

			Period offset = new Period(0, Period.Unit.SECOND);

			List<String> tokens = getStrings(ctx);

			// Parsing starts at index 3, past the leading children, which include the add/delete
			// keyword at index 1.
			int i = 3;

			// The index moves past each token as it is read, except an unknown one that ends the loop
			while (i < tokens.size()) {
				// The index is advanced before the switch, so a token that ends the loop is
				// already consumed. The first token that is not a number, unit, zenith or keyword
				// is stepped back over, so the city name starts with it.
				String token = tokens.get(i++).toUpperCase();

				switch (token) {
				case "BEFORE":
					continue;

				case "AFTER":
					offsetBefore = false;

					continue;

				case "SUNRISE":
					event = SolarSchedule.Event.SUNRISE;

					continue;

				case "SUNSET":
					event = SolarSchedule.Event.SUNSET;

					continue;

				// "in" breaks out of the switch and then out of the loop, leaving i just past it,
				// so the city starts at the next token.
				case "IN":
					break;

				default:
					try {
						offset.setValue(Integer.parseInt(token));
					}
					
					catch (NumberFormatException e) {
						try {
							// A plural unit loses its trailing S before the lookup, so "MINUTES"
							// becomes Period.Unit.MINUTE and "HOURS" becomes HOUR.
							offset.setUnit(Period.Unit.valueOf(token.endsWith("S") ? token.substring(0, token.length() - 1) : token));
						}

						catch (IllegalArgumentException e1) {
							try {
								zenith = SolarSchedule.Zenith.valueOf(token);
							}
							
							catch (IllegalArgumentException e2) {
								i--;

								break;
							}
						}

						continue;
					}

					continue;
				}

				// Reached only from "in" or from an unrecognised token. For example "30 minutes
				// before official sunset <city>" sets value 30, unit MINUTE, zenith OFFICIAL and
				// event SUNSET, then stops at the city's first word.
				break;
			}

			String token = StringUtils.join(" ", tokens.subList(i, tokens.size()));

			// Every token left over is joined with spaces as the city name, so names of several
			// words are accepted. A null lookup is reported as an unknown city.
			City city = City.getCity(token);

			if (city == null) {
				parseError(Localise.format("Unknown city %s", token));

				return;
			}

			Schedule schedule = new SolarSchedule(zenith, event, offsetBefore, offset, city);

			if (addRemoveSchedule(job, schedule, add))
				command = new JobCommand(job, JobCommand.Action.UPDATE);
		}

		/**
		 * Changes the job's schedule list in place and prints a plain message, not an error, when
		 * nothing changed. The false result tells callers to skip building an update command.
		 */
		private boolean addRemoveSchedule(Job job, Schedule schedule, boolean add) {
			boolean success;

			if (add) {
				success = job.addSchedule(schedule);

				if (!success)
					output("Duplicate schedule");
			}

			else {
				success = job.removeSchedule(schedule);

				if (!success)
					output("Non-existant schedule");
			}

			return success;
		}

		@Usage(name = "job property set", args = "<name> [secret] [environment|header|parameter|resource|variable] <property> <value>", description = "Set an environment variable on the specified job.")
		@Override
		public void exitJobPropertySet(CommandsParser.JobPropertySetContext ctx) {
			if (wasError())
				return;

			Job job = getJob(getName(ctx.uri()));

			if (job == null)
				return;

			// Secret flag and type are optional words. Without a type word the property keeps
			// whatever type the Property constructor gives it.
			Property property = new Property(ctx.propertyName().getText(), getString(ctx.token()));

			if (ctx.propertySecret() != null)
				property.setSecret(true);

			if (ctx.propertyType() != null)
				property.setType(Property.Type.getType(ctx.propertyType().getText()));

			// A non-null result from validate is the error text, and it stops the command before
			// the job is touched.
			String message = property.validate(Schema.Scope.JOB);

			if (message != null) {
				outputError(message);

				return;
			}

			Property.Type propertyType = property.getType();

			// System properties must have a schema in job scope. Other types, apart from DEFAULT,
			// must be one of the job's own supported property types, and DEFAULT is accepted for
			// any job.
			if (propertyType == Property.Type.SYSTEM) {
				if (!property.getSchema().inScope(Schema.Scope.JOB)) {
					outputError("System property %s is not supported in jobs", property.getName());

					return;
				}
			}

			else if ((propertyType != Property.Type.DEFAULT) && !job.getPropertyTypes().contains(propertyType)) {
				outputError("%s jobs do not support %s properties", job.getType().getLabel(), property.getType().getLabel());

				return;
			}
				
			job.setProperty(property);

			command = new JobCommand(job, JobCommand.Action.UPDATE);
		}

		@Usage(name = "job property delete", args = "<name> <property>", description = "Delete a property from the specified job.")
		@Override
		public void exitJobPropertyDelete(CommandsParser.JobPropertyDeleteContext ctx) {
			if (wasError())
				return;

			Job job = getJob(getName(ctx.uri()));

			if (job == null)
				return;

			// An update is sent whether or not the job had a property with that name.
			job.removeProperty(ctx.propertyName().getText());

			command = new JobCommand(job, JobCommand.Action.UPDATE);
		}

		@Usage(name = "job property unset", args = "<name> <property>", description = "Unset an inherited property in the specified job")
		@Override
		public void exitJobPropertyUnset(CommandsParser.JobPropertyUnsetContext ctx) {
			if (wasError())
				return;

			Job job = getJob(getName(ctx.uri()));

			if (job == null)
				return;

			String name = ctx.propertyName().getText();

			// Only a name that isGroupProperty reports for this job can be unset. Anything else is
			// rejected before a Property is built.
			if (!isGroupProperty(job.getName(), name)) {
				outputError("Property %s is not inherited by %s", name, job.getName());

				return;
			}

			// Stored on the job as an UNSET-typed entry with an empty value, not removed. It must
			// still pass canUnset before the job is changed.
			Property property = new Property(name, "");

			property.setType(Property.Type.UNSET);

			if (!property.canUnset()) {
				outputError("Cannot unset property");

				return;
			}

			job.setProperty(property);

			command = new JobCommand(job, JobCommand.Action.UPDATE);
		}
	}
}
