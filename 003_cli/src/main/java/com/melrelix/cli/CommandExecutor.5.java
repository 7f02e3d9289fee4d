package com.melrelix.cli;

import com.melrelix.cli.antlr.CommandsBaseListener;
import com.melrelix.cli.antlr.CommandsParser;
import com.melrelix.core.Filter;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Period;
import com.melrelix.core.Result;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.Usage;
import com.melrelix.core.config.Config;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.ContainerJob;
import com.melrelix.core.job.CustomJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.MailJob;
import com.melrelix.core.job.SQLJob;
import com.melrelix.core.job.TriggerJob;
import com.melrelix.core.job.URLJob;
import com.melrelix.core.security.ACL;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.CalendarCommand;
import com.melrelix.messaging.message.ChangeQuery;
import com.melrelix.messaging.message.ConfigCommand;
import com.melrelix.messaging.message.ConfigQuery;
import com.melrelix.messaging.message.ConnectionQuery;
import com.melrelix.messaging.message.DateQuery;
import com.melrelix.messaging.message.GroupQuery;
import com.melrelix.messaging.message.ICalendarCommand;
import com.melrelix.messaging.message.ICalendarQuery;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.JobQuery;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.messaging.message.calendar.ICalendar;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.antlr.v4.runtime.ANTLRErrorListener;

/**
 * Handles the parsed CLI commands and keeps the per-session state they share: current group, time
 * zones, debug flag and output mode.
 */
public class CommandExecutor extends CommandsBaseListener {
	
	/**
	 * Pattern gives output such as "Tue Mar 05 14:07:09 UTC 2024" for the date command.
	 */
	private DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy");
	private CommandConnection connection;
	private User  user;
	private String defaultJobUserName = null;
    private Name currentGroup = Name.ROOT;
	private TimeZone timeZone = TimeZone.getDefault();
	/**
	 * Starts equal to the client time zone; jobs created with "job add" take this zone.
	 */
	private TimeZone jobTimeZone = timeZone;
	/**
	 * Worked out once from the starting time zone and used by "date client".
	 */
	private ZoneId zoneId = timeZone.toZoneId();
	private boolean debug = false;
	/**
	 * True asks for one-line summaries; false asks for full detail. Each list or show command sets
	 * it before building its query.
	 */
	private boolean summaryOutput = true;

	/**
	 * Listener whose exit methods turn one parsed command into a message held in command. They do
	 * nothing once a parse error has been seen, so no partial message is built.
	 */
	private class CommandParser extends CommandsBaseListener implements ANTLRErrorListener {
		Message command;

		@Override
		@Usage(
		name = "calendar",
		args = "(include|exclude) (add|delete) <name> <icalendar> ...",
		description = "Add/delete one or more inclusive or exclusive calendars."
		)
		public void exitCalendarIcalendar(CommandsParser.CalendarIcalendarContext ctx) {
			if (wasError())
				return;
			// The first uri is the calendar name and the rest are icalendar URIs.
			List<CommandsParser.UriContext> uris = ctx.uri();
			Calendar calendar = getCalendar(getName(uris.get(0)));
			// No command is built when the calendar cannot be found.
			if (calendar == null)
				return;
			// Drops the calendar name so only icalendar URIs are applied.
			uris.remove(0);
			List<URI> l = new ArrayList<URI>();
			for (CommandsParser.UriContext uri : uris)
				l.add(NetUtils.parseURI(uri.getText()));
			// Children 0 and 1 are the include/exclude and add/delete keywords.
			boolean include = childEquals(ctx, 0, "include");
			boolean add = childEquals(ctx, 1, "add");
			if (add) {
				if (include) {
					for (URI uri : l)
						calendar.addInclusiveCalendar(uri);
				} else {
					for (URI uri : l)
						calendar.addExclusiveCalendar(uri);
				}				
			} else {
				if (include) {
					for (URI uri : l)
						calendar.removeInclusiveCalendar(uri);
				} else {
					for (URI uri : l)
						calendar.removeExclusiveCalendar(uri);
				}
			}
			// The whole changed calendar is sent as an update, not the single additions or
			// removals.
			command = new CalendarCommand(calendar, CalendarCommand.Action.UPDATE);
		}	

		@Override
		@Usage(
		name = "calendar refresh",
		args = "[<name>]",
		description = "Refresh all calendars or a specific calendar, by ensuring that their underlying icalendars are up to date."
		)
		public void exitCalendarRefresh(CommandsParser.CalendarRefreshContext ctx) {
			if (wasError())
				return;
			Name name;
			if (ctx.uri() != null)
				name = getName(ctx.uri());
			else
				name = Calendar.ALL_CALENDARS;
			command = new CalendarCommand(name, CalendarCommand.Action.REFRESH);
		}
		
		@Override
		@Usage(
		name = "change list",
		args = "[last <int>? (seconds|minutes|hours|days)]",
		description = "List the MelreLix data change history"
		)		
		@SuppressWarnings("static-access")
		public void exitChangeList(CommandsParser.ChangeListContext ctx) {
			if (wasError())
				return;
			List<String> tokens = getStrings(ctx);
			int len = tokens.size();
			// Negative because the period counts back from now. If no number is given it stays -1,
			// so "last hours" means one hour back.
			int duration = -1;
			Period.Unit unit;
			// With more than one token the last one is the unit. The plural is reduced to its
			// singular, so "hours" becomes HOUR. With no period the default is one day back.
			if (len > 1) {
				try {
					// "last 3 hours" gives -3. A number that fails to parse is ignored and the -1
					// default is kept.
					duration = (Integer.parseInt(ctx.NUMBER().getText()) * -1);
				} catch (Exception ignore) {}
				--len;
				unit = Period.Unit.valueOf(StringUtils.singular(tokens.get(len).toUpperCase()));
			} else {
				unit = Period.Unit.DAY;
			}
			// Start of the queried period, counted back from now
			GregorianCalendar calendar = new GregorianCalendar();
			switch (unit) {
				case SECOND:
					calendar.add(calendar.SECOND, duration);
					break;
				case MINUTE:
					calendar.add(calendar.MINUTE, duration);
					break;
				case HOUR:
					calendar.add(calendar.HOUR, duration);
					break;
				case DAY:
					calendar.add(calendar.DAY_OF_YEAR, duration);
					break;
				case WEEK:
					calendar.add(calendar.WEEK_OF_YEAR, duration);
					break;
				case MONTH:
					calendar.add(calendar.MONTH, duration);
					break;
				case YEAR:
					calendar.add(calendar.YEAR, duration);
					break;
				default:
					break;
			}
			summaryOutput = true;
			// The server takes the start time in epoch seconds, so the milliseconds are divided by
			// 1000.
			command = new com.melrelix.messaging.message.ChangeQuery(calendar.getTimeInMillis() / 1000L);		
		}
		
		@Override
		@Usage(
		name = "change show",
		args = "[<change>]",
		description = "Show the details of a data change"
		)
		public void exitChangeShow(CommandsParser.ChangeShowContext ctx) {
			if (wasError())
				return;
			summaryOutput = false;
			// With no change id, "0" is sent.
			command = new ChangeQuery(ctx.token() != null ? ctx.token().getText() : "0");
		}

		@Override
		@Usage(
		name = "config list",
		args = "[startup] [<filter>]",
		description = "List all or a selection of configuration properties"
		)
		public void exitConfigList(CommandsParser.ConfigListContext ctx) {
			if (wasError())
				return;
			ConfigQuery query = new ConfigQuery();
			if (ctx.word() != null)
				query.setFilter(new Filter(ctx.word().getText(), Filter.Type.CONTAINS));
			if (ctx.startup() != null)
				query.setStartup(true);
			if (ctx.hidden() != null)
				query.setHidden(true);
			summaryOutput = true;
			command = query;
		}

		
		@Override
		@Usage(
		name = "config show",
		args = "<name> [<change>]",
		description = "Show full details of a configuration property, configuration property change."
		)
		public void exitConfigShow(CommandsParser.ConfigShowContext ctx) {
			if (wasError())
				return;
			ConfigQuery query = new ConfigQuery(ctx.name().getText());
			if (ctx.token() != null)
				query.addChangeId(ctx.token().getText());
			summaryOutput = false;
			command = query;
		}

		@Override
		@Usage(
		name = "config set",
		args = "<name> [<value>]",
		description = "Set the value of configuration property"
		)
		public void exitConfigSet(CommandsParser.ConfigSetContext ctx) {
			if (wasError())
				return;
			String name =  ctx.name().getText();
			// A missing value is sent as an empty string, which keeps set apart from unset, where
			// the value is null.
			String value = ctx.token().size() > 0 ? getString(ctx.token()) : "";
			command = new ConfigCommand(name, value);
		}
		
		@Override
		@Usage(
		name = "config unset",
		args = "<name>",
		description = "Unset a configuration property"
		)
		public void exitConfigUnset(CommandsParser.ConfigUnsetContext ctx) {
			if (wasError())
				return;
			String name =  ctx.name().getText();
			// A null value means unset.
			command = new ConfigCommand(name, null);
		}
		
		@Override
		@Usage(
		name = "config changes",
		args = "<name>",
		description = "List changes to a configuration property."
		)
		public void exitConfigChanges(CommandsParser.ConfigChangesContext ctx) {
			if (wasError())
				return;
			summaryOutput = true;
			command = new com.melrelix.messaging.message.ChangeQuery(Config.getPath(ctx.name().getText()), ChangeQuery.Type.CONFIG);
		}

		@Override
		@Usage(
		name = "config diff", 
		args = "<name> [<change> [<change>]]",
		description = "Show the difference between two versions of a configuration property"
		)
		public void exitConfigDiff(CommandsParser.ConfigDiffContext ctx) {
			if (wasError())
				return;
			command = new ConfigQuery(ctx.name().getText(), getChangeIds(ctx.token()));
		}
		
		@Override
		@Usage(
		name = "connection list",
		args = "[full] [<filter>]",
		description = "List all or specific open connections on the MelreLix server."
		)			
		public void exitConnectionList(CommandsParser.ConnectionListContext ctx) {
			if (wasError())
				return;
			ConnectionQuery query = new ConnectionQuery();
			if (ctx.word() != null)
				query.setFilter(new Filter(ctx.word().getText(), Filter.Type.CONTAINS));
			// Summary output unless "full" is given.
			summaryOutput = ctx.full() == null;
			command = query;
		}
	
		@Override
		@Usage(
		name = "cron",
		args = "import [raw] [enable] <root> <host> (< file>|<directory>) [<timezone>]",
		description = "Import a single users cron file or a directory of cron files for the specified host."
				+ " Optionally enabling the jobs."
		)
		public void exitCronImport(CommandsParser.CronImportContext ctx) {
			if (wasError())
				return;
			List<CommandsParser.UriContext> uris = ctx.uri();
			// The root is checked for write permission before anything is imported. If the check
			// fails, an error is raised and nothing is imported.
			Name root = getName(uris.get(0), false) ;
			if (!connection.hasPermission(root, ACL.Permission.WRITE))
			{
				parseError(Localise.format("User %s does not have %s access to %s", user.getName(), ACL.Permission.WRITE.toString().toLowerCase(), root));
				return;
			}
			String hostName = ctx.word(0).getText();
			// The optional second word is the time zone. Without it the client time zone is used.
			String id = ctx.word().size() > 1  ? ctx.word(1).getText() : getTimeZone().getID();
			TimeZone timeZone = TimeUtils.getTimeZone(id);
			if (timeZone == null) {
				parseError(Localise.format("Unknown timezone: %s", id));
				return;
			}
			boolean raw = false;
			boolean enable = false;
			// Flags are matched case-insensitively. Unknown flags are ignored.
			for (CommandsParser.CronFlagContext flag : ctx.cronFlag()) {
				String s = flag.getText().toLowerCase();
				if (s.equals("raw"))
					raw = true;
				else if (s.equals("enable"))
					enable = true;
			}
			// The import runs here in the client, and only an empty Result is kept as the command.
			cronImport(root, hostName, new File(uris.get(1).getText()), timeZone, raw, enable);
			command =  new Result();
		}

		@Override
		@Usage(
		name = "date",
		args = "(client|server|<timezone>)",
		description = "Print the data and time of MelreLix client/server."
		)		
		public void exitDate(CommandsParser.DateContext ctx) {
			if (wasError())
				return;
			String id = ctx.token().getText();
			// "server" asks the server for its time. "client" and time zone ids are answered
			// locally without a message.
			if (id.equals("server")) {
				command = new DateQuery();
			} else if (id.equals("client")) {
				output(ZonedDateTime.now(zoneId).format(dateTimeFormatter));
			} else {
				TimeZone timeZone = TimeUtils.getTimeZone(id);
				if (timeZone == null) {
					parseError(Localise.format("Unknown timezone: %s", id));
					return;
				}
				output(ZonedDateTime.now(timeZone.toZoneId()).format(dateTimeFormatter));
			}
		}

		@Override
		public void exitDebugOnOff(CommandsParser.DebugOnOffContext ctx) {
			if (wasError())
				return;
			// Any value other than "on" turns debug off.
			debug = ctx.onOff().getText().equals("on");
		}
		
		@Override
		@Usage(
		name = "icalendar list",
		args = "[full] [<filter>]",
		description = "List details of all ical(endar)s or specific ical(endar)s."
		)
		public void exitIcalendarList(CommandsParser.IcalendarListContext ctx) {
			if (wasError())
				return;
			ICalendarQuery query = new ICalendarQuery();
			if (ctx.uri() != null)
				query.setFilter(Filter.getFilter(ctx.uri().getText()));
			// Summary output unless "full" is given.
			summaryOutput = ctx.full() == null;		
			command = query;
		}
		
		@Override
		@Usage(
		name = "icalendar add",
		args = "<url>",
		description = "Add/create the specified icalendar."
		)		
		public void exitIcalendarAdd(CommandsParser.IcalendarAddContext ctx) {
			if (wasError())
				return;
			command = new ICalendarCommand(NetUtils.parseURI(ctx.uri().getText()), ICalendarCommand.Action.CREATE);
		}

		@Override
		@Usage(
		name = "icalendar delete",
		args = "<urL>",
		description = "Delete the specified icalendar."
		)
		public void exitIcalendarDelete(CommandsParser.IcalendarDeleteContext ctx) {
			if (wasError())
				return;
			command = new ICalendarCommand(NetUtils.parseURI(ctx.uri().getText()), ICalendarCommand.Action.DELETE);
		}

		@Override
		@Usage(
		name = "icalendar refresh",
		args = "[<url>]",
		description = "Refresh all icalendars or a specific icalendar."
		)
		public void exitIcalendarRefresh(CommandsParser.IcalendarRefreshContext ctx) {
			if (wasError())
				return;
			// With no URL, every icalendar is refreshed.
			URI uri = ctx.uri() != null ? NetUtils.parseURI(ctx.uri().getText()) : ICalendar.ALL_CALENDARS;
			command = new ICalendarCommand(uri, ICalendarCommand.Action.REFRESH);
		}
		
		@Override
		@Usage(
		name = "cd",
		args = "[<name>]",
		description = "Set/change/clear the current working group."
		)
		public void exitDirectorySet(CommandsParser.DirectorySetContext ctx) {
			if (wasError())
				return;
			// With no name, the group becomes the user's home, or ROOT if there is no home.
			if (ctx.uri() == null) {
				Name home = connection.getUser().getHome();
				setCurrentGroup(home != null ? home : Name.ROOT);
			} else {
				setCurrentGroup(getName(ctx.uri()));
			}
		}
		
		@Override
		@Usage(
		name = "ls",
		args = "[<filter>]",
		description = "List the contents of a group."
		)
		public void exitDirectoryList(CommandsParser.DirectoryListContext ctx) {
			if (wasError())
				return;
			// With no name, the current group is listed.
			command = new com.melrelix.messaging.message.GroupQuery(ctx.uri() != null ? getName(ctx.uri()) : currentGroup);
		}
		
		@Override
		@Usage(
		name = "pwd",
		description = "Print the current working group name."
		)
		public void exitDirectoryPrint(CommandsParser.DirectoryPrintContext ctx) {
			if (wasError())
				return;
			output(currentGroup.toString());
		}

		@Override
		@Usage(
		name = "group list",
		args = "[<filter>]",
		description = "List the contents of a group."
		)
		public void exitGroupList(CommandsParser.GroupListContext ctx) {
			if (wasError())
				return;
			// With no name, the current group is listed.
			command = new com.melrelix.messaging.message.GroupQuery(ctx.uri() != null ? getName(ctx.uri()) : currentGroup);
		}

		@Override
		@Usage(
		name = "group print",
		description = "Print the current working group name."
		)
		public void exitGroupPrint(CommandsParser.GroupPrintContext ctx) {
			if (wasError())
				return;
			output(currentGroup.toString());
		}
		
		@Override
		@Usage(
		name = "group set",
		args = "[<name>]",
		description = "Set/change/clear the current working group."
		)
		public void exitGroupSet(CommandsParser.GroupSetContext ctx) {
			if (wasError())
				return;
			// With no name, the group becomes the user's home, or ROOT if there is no home.
			if (ctx.uri() == null) {
				Name home = connection.getUser().getHome();
				setCurrentGroup(home != null ? home : Name.ROOT);
			} else {
				setCurrentGroup(getName(ctx.uri()));
			}
		}

		@Override
		@Usage(
		name = "job list",
		args = "[<filter>]",
		description = "List summary details of all jobs, or specific job/s."
		)	
		public void exitJobList(CommandsParser.JobListContext ctx) {
			if (wasError())
				return;
			summaryOutput = true;
			// The query asks for summary data because summaryOutput was just set to true.
			JobQuery query = new JobQuery(summaryOutput);
			if (ctx.uri() != null)
				query.setFilter(new Filter(ctx.uri().getText(), Filter.Type.CONTAINS));
			else
				query.setFilter(getPathFilter(""));
			command = query;
		}
		
		@Override
		@Usage(
		name = "job show",
		args = "<name> [<change>]",
		description = "Show full details of a job, or job change."
		)	
		public void exitJobShow(CommandsParser.JobShowContext ctx) {
			if (wasError())
				return;
			JobQuery query = new JobQuery(getName(ctx.uri()));
			if (ctx.token() != null)
				query.addChangeId(ctx.token().getText());
			summaryOutput = false;
			command = query;
		}

		@Override
		@Usage(
		name = "job add",
		args = "<name> [<description>]",
		description = "Add/create the specified job."
		)	
		public void exitJobAdd(CommandsParser.JobAddContext ctx) {
			if (wasError())
				return;
			CommandJob job = new CommandJob(getName(ctx.uri()));
			// The default job user is set only when it is non-empty. Otherwise the job keeps its
			// own default.
			if (!StringUtils.isNullOrEmpty(defaultJobUserName))
				job.setUserName(defaultJobUserName);
			if (ctx.token().size() > 0)
				job.setDescription(getString(ctx.token()));
			// New jobs take the session's job time zone, not the server's.
			job.setTimeZone(jobTimeZone);
			command = new JobCommand(job, JobCommand.Action.CREATE);		
		}

		@Override
		@Usage(
		name = "job copy",
		args = "<name> <name>",
		description = "Copy the specified job."
		)	
		public void exitJobCopy(CommandsParser.JobCopyContext ctx) {
			if (wasError())
				return;
			// uri(0) is the source job and uri(1) is the new name. Nothing is sent if the source
			// cannot be found.
			Job job = getJob(getName(ctx.uri(0)));
			if (job != null) {
				ProtoJob.Job.Builder builder = job.toProto();
				builder.setName(getName(ctx.uri(1)).toProto());
				// The copy always starts disabled.
				builder.setMode(ProtoJob.Job.Mode.DISABLED);
				try {
					// The copy goes through bytes and back, giving the new job its own parsed Job
					// built from the changed proto.
					command = new JobCommand(Job.parseFromProto(builder.build().toByteArray()), JobCommand.Action.CREATE);
				} catch (InvalidProtocolBufferException e) {
					parseError(Localise.format("Unexpected error copying job: %s", e.getMessage()));
				}
			}
		}
		
		@Override
		@Usage(
		name = "job delete",
		args = "<name>",
		description = "Delete the specified job."
		)	
		public void exitJobDelete(CommandsParser.JobDeleteContext ctx) {
			if (wasError())
				return;
			command = new JobCommand(getName(ctx.uri()), JobCommand.Action.DELETE);		
		}
		
		@Override
		@Usage(
		name = "job type",
		args = "<name> (command|container|custom|email|sql|trigger|webhook)",
		description = "Set the job type."
		)	
		public void exitJobType(CommandsParser.JobTypeContext ctx) {
			if (wasError())
				return;
			Job job = getJob(getName(ctx.uri()));
			if (job == null)
				return;
			// Child 2 is the type keyword. Its upper-case form must match a Job.Type constant, or
			// valueOf throws.
			Job.Type type = Job.Type.valueOf(getChild(ctx, 2).toUpperCase());
			// Asking for the current type sends no update.
			if (job.getType() == type)
				return;
			// Each constructor builds the new job type from the existing job.
			switch (type) {
				case COMMAND:
					job = new CommandJob(job);
					break;
				case CONTAINER:
					job = new ContainerJob(job);
					break;
				case CUSTOM:
					job = new CustomJob(job);
					break;
				case URL:
					job = new URLJob(job);
					break;
				case MAIL:
					job = new MailJob(job);
					break;
				case SQL:
					job = new SQLJob(job);
					break;
				case TRIGGER:
					job = new TriggerJob(job);
					break;
			}
			// The job of the new type is sent as an update under the same name.
			command = new JobCommand(job, JobCommand.Action.UPDATE);		
		}		
	}
}
