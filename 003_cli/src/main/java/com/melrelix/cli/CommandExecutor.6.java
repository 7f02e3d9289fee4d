package com.melrelix.cli;

import com.melrelix.cli.antlr.CommandsBaseListener;
import com.melrelix.cli.antlr.CommandsParser;
import com.melrelix.core.Configs;
import com.melrelix.core.Day;
import com.melrelix.core.Localise;
import com.melrelix.core.MailUtils;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Period;
import com.melrelix.core.StringUtils;
import com.melrelix.core.Time;
import com.melrelix.core.Usage;
import com.melrelix.core.Usages;
import com.melrelix.core.job.Command;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Condition;
import com.melrelix.core.job.ContainerJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.MailJob;
import com.melrelix.core.job.SQLJob;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.TriggerJob;
import com.melrelix.core.job.URLJob;
import com.melrelix.core.schedule.CalendarSchedule;
import com.melrelix.core.schedule.CronSchedule;
import com.melrelix.core.schedule.DailySchedule;
import com.melrelix.core.schedule.Schedule;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.JobCommand;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ANTLRErrorListener;

public class CommandExecutor extends CommandsBaseListener {
	private String defaultJobUserName = null;
	
	/**
	 * This is read once per executor from configuration, so a later change to the setting does not
	 * affect an executor that already exists.
	 */
	private boolean checkHostsExist = (Boolean)Configs.get("melrelix.check.hosts.exist");
	
	private class CommandParser extends CommandsBaseListener implements ANTLRErrorListener {
		/**
		 * This is the message built by the most recent successful handler. It stays unchanged when
		 * a handler returns early on error or when the job is not found.
		 */
		Message command;

		
		@Override
		@Usage(
			name = "job",
			args = "calendar set <name> <calendar>",
			description = "Set the calendar within which the specified job executes."
		)
		public void exitJobCalendarSet(CommandsParser.JobCalendarSetContext ctx) {
			// Every handler stops once an earlier parse error has been recorded, so a half-parsed
			// command never produces a message.
			if (wasError()) {
				return;
			}
			// A null job means the lookup failed. No command is built in that case.
			Job job = getJob(getName(ctx.uri()));
			if (job != null) {
				job.setCalendar(getName(ctx.token(), false));
				command = new JobCommand(job, JobCommand.Action.UPDATE);
			}
		}

		@Override
		@Usage(
			name = "job",
			args = "calendar clear <name>",
			description = "Clear the specified jobs calendar."
		)
		public void exitJobCalendarClear(CommandsParser.JobCalendarClearContext ctx) {
			if (wasError()) {
				return;
			}
			Job job = getJob(getName(ctx.uri()));
			if (job != null) {
				job.setCalendar(null);
				command = new JobCommand(job, JobCommand.Action.UPDATE);
			}
		}

		@Override
		@Usage(
			name = "job command",
			args = "<name> <command> [<args> ...]",
			description = "Define the job type as command/container, and set its command and arguments"
		)
		public void exitJobCmd(CommandsParser.JobCmdContext ctx) {
			if (wasError()) {
				return;
			}
			// getCommandJob may change the job's type. A null result ends the handler with no
			// command.
			CommandJob job = getCommandJob(getName(ctx.uri()));
			if (job == null) {
				return;
			}
			Command jCommand = job.getCommand();
			if (jCommand == null) {
				// A job without a command gets a START command before its text is set.
				jCommand = new Command(Job.Action.START);
				job.setCommand(jCommand);
			}
			jCommand.setCommand(StringUtils.join(" ", getStrings(ctx.token())));
			// The default user is filled in only when the job has no user yet, so a user set
			// explicitly is never overwritten.
			if (StringUtils.isNullOrEmpty(job.getUserName()) && !StringUtils.isNullOrEmpty(defaultJobUserName)) {
				job.setUserName(defaultJobUserName);
			}
			command = new JobCommand(job, JobCommand.Action.UPDATE);
			
		}

		@Override
		@Usage(
			name = "job host",
			args = "<name> <host>",
			description = "Define the job type as command, and set the host on which to run the jobs command/s."
		)
		public void exitJobHost(CommandsParser.JobHostContext ctx) {
			if (wasError()) {
				return;
			}
			CommandJob job = getCommandJob(getName(ctx.uri()));
			if (job != null) {
				// A container job is rebuilt as a plain CommandJob, because setting a host turns
				// the job into a command job.
				if (job instanceof ContainerJob) {
					job = new CommandJob(job);
				}
				job.setHostName(ctx.word().getText());
				// The host lookup runs only when the configuration flag is set. A failed lookup
				// leaves the host name set on the job but sends no command.
				if (checkHostsExist) {
					try {
						InetAddress.getByName(job.getHostName());
					} catch(UnknownHostException e) {
						parseError(Localise.format("Unknown host: %s", new Object[]{job.getHostName()}));
						return;
					}
				}
				command = new JobCommand(job, JobCommand.Action.UPDATE);
			}
		}

		@Override
		@Usage(
			name = "job image",
			args = "<name> <image>",
			description = "Define the container image to run the job within."
		)
		public void exitJobImage(CommandsParser.JobImageContext ctx) {
			if (wasError()) {
				return;
			}
			ContainerJob job = getContainerJob(getName(ctx.uri()));
			if (job != null) {
				job.setImageName(ctx.word().getText());
				command = new JobCommand(job, JobCommand.Action.UPDATE);
			}
		}

		@Override
		@Usage(
			name = "job input",
			args = "clear <name>",
			description = "Clear the jobs input line/s"
		)
		public void exitJobInputClear(CommandsParser.JobInputClearContext ctx) {
			if (wasError()) {
				return;
			}
			Name name = getName(ctx.uri());
			CommandJob job = getCommandJob(name);
			if (job == null) {
				return;
			}
			Command jCommand = job.getCommand();
			// When there is no input to clear, the update is skipped only if the stored job is
			// already a command job. Otherwise getCommandJob has changed the job's type, and that
			// change still has to be sent.
			if (jCommand == null || !jCommand.hasInput()) {
				Job j = getJob(name);
				if (j instanceof CommandJob) {
					return;
				}
			} else {
				jCommand.clearInput();
			}
			command = new JobCommand(job, JobCommand.Action.UPDATE);
		}

		@Override
		@Usage(
			name = "job input",
			args = "(add|set) <name> <line>",
			description = "Set or add to the command jobs input line/s"
		)
		public void exitJobInputAdd(CommandsParser.JobInputAddContext ctx) {
			if (wasError()) {
				return;
			}
			CommandJob job = getCommandJob(getName(ctx.uri()));
			if (job == null) {
				return;
			}
			boolean set = childEquals(ctx, 1, "set");
			// A multi-line argument becomes one entry per line. "set" replaces the existing lines
			// and "add" appends to them.
			String lines[] = getString(ctx.token()).split("\\n");
			
			Command jCommand = job.getCommand();
			if (jCommand == null) {
				jCommand = new Command(Job.Action.START);
				job.setCommand(jCommand);
			}
			if (set) {
				jCommand.setInput(lines);
			} else {
				jCommand.addInput(lines);
			}
			command = new JobCommand(job, JobCommand.Action.UPDATE);
		}

		@Override
		@Usage(
			name = "job sql",
			args = "clear <name>",
			description = "Clear the jobs sql line/s"
		)
		public void exitJobSQLClear(CommandsParser.JobSQLClearContext ctx) {
			if (wasError()) {
				return;
			}
			Name name = getName(ctx.uri());
			SQLJob job = getSQLJob(name);
			if (job == null) {
				return;
			}
			// The same rule as clearing input: an SQL job with no SQL needs no update, but a job
			// whose type changed to SQL must still send one.
			if (!job.hasSQL()) {
				Job j = getJob(name);
				if (j instanceof SQLJob) {
					return;
				}
			}
			job.clearSQL();
			command = new JobCommand(job, JobCommand.Action.UPDATE);
		}

		@Override
		@Usage(
			name = "job sql",
			args = "(add|set) <name> <line>",
			description = "Set or add to the command jobs sql line/s"
		)
		public void exitJobSQLAdd(CommandsParser.JobSQLAddContext ctx) {
			if (wasError()) {
				return;
			}
			SQLJob job = getSQLJob(getName(ctx.uri()));
			if (job == null) {
				return;
			}
			boolean set = childEquals(ctx, 1, "set");
			String lines[] = getString(ctx.token()).split("\\n");
			if (set) {
				job.setSQL(lines);
			} else {
				job.addInput(lines);
			}
			command = new JobCommand(job, JobCommand.Action.UPDATE);
		}

		@Override
		@Usage(
			name = "job user",
			args = "<name> <user>",
			description = "Define the job type as command, and set the user under which to run the jobs command/s as."
		)
		public void exitJobUser(CommandsParser.JobUserContext ctx) {
			if (wasError()) {
				return;
			}
			CommandJob job = getCommandJob(getName(ctx.uri()));
			if (job != null) {
				job.setUserName(ctx.word().getText());
				command = new JobCommand(job, JobCommand.Action.UPDATE);
			}
		}

		@Override
		@Usage(
			name = "job email",
			args = "<name> <address>",
			description = "Define the job type as email, and set the email address."
		)
		public void exitJobEmail(CommandsParser.JobEmailContext ctx) {
			if (wasError()) {
				return;
			}
			MailJob job = getMailJob(getName(ctx.uri()));
			if (job != null) {
				String address = ctx.token().getText();
				if (!MailUtils.isValidAddress(address)) {
					// An invalid address is reported and the recipient stays unchanged. Unlike
					// parseError, this does not go through the parse error path.
					outputError("Invalid email address: %s", address);
				} else {
					job.setRecipient(address);
					command = new JobCommand(job, JobCommand.Action.UPDATE);
				}
			}
		}

		@Override
		@Usage(
			name = "job subject",
			args = "<name> <subject>",
			description = "Define the job type as email, and set the email subject."
		)
		public void exitJobSubject(CommandsParser.JobSubjectContext ctx) {
			if (wasError()) {
				return;
			}
			MailJob job = getMailJob(getName(ctx.uri()));
			if (job != null) {
				job.setSubject(getString(ctx.token()));
				command = new JobCommand(job, JobCommand.Action.UPDATE);
			}
		}

		@Override
		@Usage(
			name = "job message",
			args = "<name> <message>",
			description = "Define the job type as email, and set the email message."
		)
		public void exitJobMessage(CommandsParser.JobMessageContext ctx) {
			if (wasError()) {
				return;
			}
			MailJob job = getMailJob(getName(ctx.uri()));
			if (job != null) {
				// A space followed by a literal backslash-n in the argument is turned into a real
				// newline in the message.
				job.setMessage(getString(ctx.token()).replace(" \\n", "\n"));
				command = new JobCommand(job, JobCommand.Action.UPDATE);
			}
		}

		@Override
		@Usage(
			name = "job url",
			args = "<name> (get|post|json|sql) <url>",
			description = "Define the job type as webhook/sql, and set its URL."
		)
		public void exitJobUrl(CommandsParser.JobUrlContext ctx) {
			if (wasError()) {
				return;
			}
			URLJob job = getURLJob(getName(ctx.uri()));
			if (job == null) {
				return;
			}
			
			String url = getString(ctx.token());
			try {
				job.setURL(new URL(url));
			} catch (MalformedURLException e) {
				outputError("Invalid URL: %s", url);
				return;
			}
			// Child 2 is the method word (get/post/json/sql); it is upper-cased to match the enum
			// constant names.
			job.setMethod(URLJob.Method.valueOf(getChild(ctx, 2).toUpperCase()));
			command = new JobCommand(job, JobCommand.Action.UPDATE);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void exitJobSql(CommandsParser.JobSqlContext ctx) {
			if (wasError()) {
				return;
			}
			SQLJob job = getSQLJob(getName(ctx.uri()));
			if (job == null) {
				return;
			}
			
			String url = getString(ctx.token());
			try {
				// Braces are encoded before the URI is built, because java.net.URI rejects raw
				// braces.
				job.setURL(new URI(NetUtils.encodeBraces(url)));
			} catch (URISyntaxException e) {
				outputError("Invalid URL: %s", url);
				return;
			}
			command = new JobCommand(job, JobCommand.Action.UPDATE);
		}

		@Override
		@Usage(
			name = "job delay",
			args = "<name> <period> (seconds|minutes|hours)",
			description = "Define the job type as trigger, and set its delay period."
		)
		public void exitJobDelay(CommandsParser.JobDelayContext ctx) {
			if (wasError()) {
				return;
			}
			TriggerJob job = getTriggerJob(getName(ctx.uri()));
			if (job == null) {
				return;
			}
			
			// The number and unit word are joined, for example "15 minutes". The Period is built
			// with HOUR as the unit argument.
			String period = ctx.NUMBER().getText() + " " + getChild(ctx, 3);
			try {
				job.setDelay(new Period(period, Period.Unit.HOUR));
			} catch(IllegalArgumentException e) {
				parseError("Invalid delay period: %s", period);
				return;
			}
			command = new JobCommand(job, JobCommand.Action.UPDATE);
		}

		@Override
		@Usage(
			name = "job condition",
			args = "(add|delete) <name> (running|stopped|success|failed|error|exception|missed|killed) <name> [in last <period> (seconds|minutes|hours|days)]",
			description = "Add/delete a job start condition."
		)
		public void exitJobCondition(CommandsParser.JobConditionContext ctx) {
			// With more than eight children the optional "in last <period> <unit>" clause is
			// present, and child 8 is its unit. ALL marks this as a condition, while
			// exitJobTrigger uses ANY.
			parseConditionTrigger(
				getName(ctx.uri(0)), getName(ctx.uri(1), false),
				Condition.Type.ALL,
				getChild(ctx, 3), ctx.getChildCount() > 8 ? ctx.NUMBER().getText() + " " + ctx.getChild(8) : null,
				childEquals(ctx, 1, "add")
			);
		}

		@Override
		@Usage(
			name = "job trigger",
			args = "(add|delete) <name> (running|stopped|success|failed|error|exception|missed|killed) <name>",
			description = "Add/delete a job start condition."
		)
		public void exitJobTrigger(CommandsParser.JobTriggerContext ctx) {
			parseConditionTrigger(
				getName(ctx.uri(0)), getName(ctx.uri(1), false),
				Condition.Type.ANY,
				getChild(ctx, 3), null,
				childEquals(ctx, 1, "add")
			);
		}

		private void parseConditionTrigger(Name source, Name target, Condition.Type type, String stateResult, String period, boolean addCondition) {
			if (wasError()) {
				return;
			}
			Job job = getJob(source);
			if (job == null) {
				return;
			}
			
			// Triggers (ANY) cannot go on a job that already has a schedule. Conditions (ALL) are
			// allowed alongside schedules.
			if (type == Condition.Type.ANY && job.hasSchedule()) {
				parseError("Job cannot have both triggers and schedules.");
				return;
			}
			
			// Each keyword sets either a state or a result, and the other stays null in the
			// Condition.
			Status.State state = null;
			Status.Result result = null;
			switch(stateResult) {
			case "running":
				state = Status.State.RUNNING;
				break;
			case "stopped":
				state = Status.State.STOPPED;
				break;
			case "success":
				result = Status.Result.SUCCESS;
				break;
			case "failed":
				result = Status.Result.FAILED;
				break;
			case "error":
				result = Status.Result.ERROR;
				break;
			case "exception":
				result = Status.Result.EXCEPTION;
				break;
			case "missed":
				result = Status.Result.MISSED;
				break;
			case "killed":
				result = Status.Result.KILLED;
				break;
			default:
				parseError("Unsupported condition: %s", stateResult);
				return;
			}
			Period maxAge = null;
			if (period != null) {
				try {
					maxAge = new Period(period);
				} catch(IllegalArgumentException e) {
					parseError("Invalid condition period: %s", period);
					return;
				}
				// The period has to be at least 1, so "in last 0 minutes" is rejected.
				if (maxAge.getValue() < 1) {
					parseError("Condition period must be greater than 0.");
					return;
				}
			}
			Condition condition = new Condition(type, target, state, result, maxAge);
			if (addCondition) {
				job.addCondition(condition, type);
			} else {
				// Removal relies on the new Condition matching the stored one by type, target,
				// state, result and period.
				job.removeCondition(condition);
			}
			command = new JobCommand(job, JobCommand.Action.UPDATE);
		}

		@Override
		@Usages(value = {
			@Usage(
				name = "job schedule",
				args = "(add|delete) <name> calendar (<offset> (seconds|minutes|hours))? (before|after)? (start|end|both)?",
				description = "Add/delete a calendar start schedule to the specified job."
			),
			@Usage(
				name = "job schedule",
				args = "(add|delete) <name> calendar <offset> (seconds|minutes|hours) (inside|outside)",
				description = "Add/delete a calendar start schedule to the specified job."
	        )
		})
		public void exitJobCalendarSchedule(CommandsParser.JobCalendarScheduleContext ctx) {
			if (wasError()) {
				return;
			}
			// Defaults when no option tokens follow "calendar": start boundary, before direction,
			// zero-second offset.
			CalendarSchedule.Boundary boundary = CalendarSchedule.Boundary.START;
			CalendarSchedule.Direction offsetDirection = CalendarSchedule.Direction.BEFORE;
			Period offset = new Period(0, Period.Unit.SECOND);
			
			Job job = getJob(getName(ctx.uri()));
			if (job == null) {
				return;
			}
			boolean add = childEquals(ctx, 1, "add");
			
			List<String> tokens = getStrings(ctx);
			// Tokens before index 4 are the action, job name and the "calendar" keyword; only the
			// rest are options, and they may come in any order. Each token is tried as a boundary,
			// then a direction, then a unit, then an integer offset, and the first match wins. A
			// token that matches nothing is ignored, and a later token of the same kind overrides
			// an earlier one.
			for(String token : tokens.subList(4, tokens.size())) {
				token = token.toUpperCase();
				try {
					boundary = CalendarSchedule.Boundary.valueOf(token);
					continue;
				} catch(IllegalArgumentException e) {
					//Do nothing...
				}
				try {
					offsetDirection = CalendarSchedule.Direction.valueOf(token);
					continue;
				} catch(IllegalArgumentException e) {
					//Do nothing...
				}
				try {
					// A trailing S is dropped so "seconds", "minutes" and "hours" map to the
					// singular unit names; a bare singular token is also tried as is.
					offset.setUnit(Period.Unit.valueOf(token.endsWith("S") ? token.substring(0, token.length()-1) : token));
					continue;
				} catch(IllegalArgumentException e) {
					//Do nothing...
				}
				try {
					offset.setValue(Integer.parseInt(token));
					continue;
				} catch(NumberFormatException e) {
					//Do nothing...
				}
			}
			
			// INSIDE and OUTSIDE describe the whole calendar window, so the boundary is forced to
			// BOTH whatever start/end token was given.
			if (offsetDirection == CalendarSchedule.Direction.INSIDE || offsetDirection == CalendarSchedule.Direction.OUTSIDE) {
				boundary = CalendarSchedule.Boundary.BOTH;
			}
			
	        Schedule schedule = new CalendarSchedule(boundary, offsetDirection, offset);
	        // The job is sent only when addRemoveSchedule reports a change.
	        if (addRemoveSchedule(job, schedule, add)) {
	        	command = new JobCommand(job, JobCommand.Action.UPDATE);
	        }
		}

		@Override
		@Usage(
			name = "job schedule",
			args = "(add|delete) <name> cron [<second>] <minute> <hour> <mday> <mon> <wday> [<year>]",
			description = "Add/delete a cron start schedule to the specified job."
		)
		public void exitJobCronSchedule(CommandsParser.JobCronScheduleContext ctx) {
			if (wasError()) {
				return;
			}
			Job job = getJob(getName(ctx.uri()));
			if (job == null) {
				return;
			}
			boolean add = childEquals(ctx, 1, "add");
			List<String> tokens = getStrings(ctx.token());
	        // A five-field cron expression has no seconds field, so "0" is put first to make it
	        // six fields. For example "30 2 * * *" becomes "0 30 2 * * *". Expressions with six or
	        // seven fields pass through unchanged.
	        if (tokens.size() < 6) {
	        	tokens.add(0, "0");
	        }
	        String expression = StringUtils.join(" ", tokens);
	        // The expression is checked up front and again by the constructor; both failures
	        // report the same message.
	        if (!CronSchedule.isValidExpression(expression)) {
	        	parseError(Localise.format("Invalid cron expression: %s", new Object[]{expression}));
	        	return;
	        }
	        CronSchedule schedule;
			try {
				schedule = new CronSchedule(expression);
			} catch (ParseException e) {
				parseError(Localise.format("Invalid cron expression: %s", new Object[]{expression}));
				return;
			}
	        if (addRemoveSchedule(job, schedule, add)) {
	        	command = new JobCommand(job, JobCommand.Action.UPDATE);
	        }
		}

		@Override
		@Usage(
			name = "job schedule",
			args = "(add|delete) <name> (mon|tue|wed|thu|fri|sat|sun|daily|weekdays|weekends)+ at <hh>:<mm>[:<ss>]",
			description = "Add/delete a daily start schedule to the specified job."
		)
		public void exitJobDailySchedule(CommandsParser.JobDailyScheduleContext ctx) {
			if (wasError()) {
				return;
			}
			Job job = getJob(getName(ctx.uri()));
			if (job == null) {
				return;
			}
			
			boolean add = childEquals(ctx, 1, "add");
			List<String> tokens = getStrings(ctx.word());
			// The last word is always the time; every word before it must be a day name. The time
			// is parsed before the days so a bad time is reported first.
			Time time = parseTime(tokens.remove(tokens.size()-1));
			if (time == null) {
				return;
			}
			List<Day> days = new ArrayList<>();
			for(String day : tokens) {
				try {
					days.add(Day.forName(day));
				} catch(IllegalArgumentException e) {
					parseError(Localise.format("Invalid day: %s", new Object[]{day}));
					return;
				}
			}
	        Schedule schedule = new DailySchedule(time, days);
	        if (addRemoveSchedule(job, schedule, add)) {
	        	command = new JobCommand(job, JobCommand.Action.UPDATE);
	        }
		}

	}

}
