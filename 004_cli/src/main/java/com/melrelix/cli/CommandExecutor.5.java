/*
 * Turns parsed command-line commands into server messages or local actions, while keeping
 * per-session state between commands. The outer class holds the connection, the user, the current
 * working group, time zones, the debug flag and the summary/full output choice. The inner
 * CommandParser receives one exit callback per recognised command. Each callback either stores a
 * Message in its command field, or acts at once by printing output, changing the current group,
 * toggling debug or importing cron files. Several callbacks also set summaryOutput, which decides
 * whether results are shown in summary or full form.
 */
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
import com.melrelix.core.job.Job;
import com.melrelix.core.security.ACL;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.CalendarCommand;
import com.melrelix.messaging.message.CalendarJobsQuery;
import com.melrelix.messaging.message.CalendarQuery;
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
import com.melrelix.messaging.proto.ProtoCalendar;
import com.google.protobuf.InvalidProtocolBufferException;
import java.io.File;
import java.net.URI;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.antlr.v4.runtime.ANTLRErrorListener;

public class CommandExecutor extends CommandsBaseListener {
  /**
   * Formats local dates for the date command as weekday, month, day, 24-hour time, zone name and
   * year.
   */
  private final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy");

  private final CommandConnection connection;

  /**
   * Its name is quoted in the permission error raised by cron import.
   */
  private User user;

  /**
   * Null until set; job add copies it onto a new job only when it is non-null and non-empty.
   */
  private String defaultJobUserName = null;

  /**
   * Starts at the root group; cd and group set replace it, ls and group list use it when no name
   * is given, and pwd and group print show it.
   */
  private Name currentGroup = Name.ROOT;

  /**
   * Field initialisers run in order, so this JVM default zone is already set when jobTimeZone and
   * zoneId are derived from it below.
   */
  private TimeZone timeZone = TimeZone.getDefault();

  /**
   * The zone stamped on every job created by job add.
   */
  private TimeZone jobTimeZone = timeZone;

  /**
   * Computed once from timeZone when the object is built; date client formats the current time in
   * this zone.
   */
  private ZoneId zoneId = timeZone.toZoneId();

  /**
   * Switched on or off by the debug command.
   */
  private boolean debug = false;

  /**
   * True means results are shown in summary form; list commands set it to true and show commands
   * set it to false.
   */
  private boolean summaryOutput = true;

  /*
   * Turns each recognised CLI command into a message to send to the server,
   * or handles it locally.
   */
  private class CommandParser extends CommandsBaseListener implements ANTLRErrorListener {
    /**
     * Holds the message built by the most recent callback. Callbacks that act locally, such as pwd
     * or date client, leave it unchanged.
     */
    Message command;

    @Usage(
        name = "calendar jobs",
        args = "<name>",
        description = "List jobs that reference a calendar.")
    @Override
    public void exitCalendarJobs(final CommandsParser.CalendarJobsContext ctx) {
      // Every callback starts with this check, so no command is built after an earlier parse
      // error.
      if (wasError()) return;
      command =
          (Message)new CalendarJobsQuery(getName(ctx.uri()));
    }

    @Usage(
        name = "calendar add",
        args = "<name> [<description>]",
        description = "Add/create the specified calendar.")
    @Override
    public void exitCalendarAdd(final CommandsParser.CalendarAddContext ctx) {
      if (wasError()) return;
      // The new calendar gets only a name and an optional description; its icalendar lists are
      // filled later with the calendar include/exclude command.
      final Calendar calendar = new Calendar(getName(ctx.uri()));
      if (ctx.token().size() > 0)
        calendar.setDescription(getString(ctx.token()));
      command = (Message)new CalendarCommand(calendar, CalendarCommand.Action.CREATE);
    }

    @Usage(
        name = "calendar copy",
        args = "<name> <name>",
        description = "Copy the specified calendar")
    @Override
    public void exitCalendarCopy(final CommandsParser.CalendarCopyContext ctx) {
      if (wasError()) return;
      // The source calendar is fetched first. A null result means it could not be found, and then
      // no command is built.
      final Calendar calendar = getCalendar(getName(ctx.uri(0)));
      if (calendar != null) {
        // The copy is made at the protobuf level. Only the name is replaced with the second
        // argument. The builder is then serialised and parsed into a fresh Calendar, so every
        // other field is carried over unchanged.
        ProtoCalendar.Calendar.Builder builder = calendar.toProto();
        builder.setName(getName(ctx.uri(1), false).toProto());
        try {
          command = (Message)new CalendarCommand(new Calendar().fromProto(builder.build().toByteArray()),
              CalendarCommand.Action.CREATE); }
        catch (InvalidProtocolBufferException exception) {
          // A parse failure is reported through parseError, and command keeps its earlier value.
          parseError(Localise.format("Unexpected error copying calendar: %s", exception.getMessage())); }
      }
    }

    @Usage(
        name = "calendar changes",
        args = "<nam>",
        description = "List changes to a specific calendar.")
    @Override
    public void exitCalendarChanges(final CommandsParser.CalendarChangesContext ctx) {
      if (wasError()) return;
      // Change lists are always shown in summary form.
      summaryOutput = true;
      command = (Message)new ChangeQuery(getName(ctx.uri()), ChangeQuery.Type.CALENDAR);
    }

    @Usage(
        name = "calendar diff",
        args = "<name> [<change> [<change>]]",
        description = "Show the difference between two versions of a calendar")
    @Override
    public void exitCalendarDiff(final CommandsParser.CalendarDiffContext ctx) {
      if (wasError()) return;
      // Passes up to two optional change ids, so one version or a pair of versions can be
      // compared.
      command = (Message)new CalendarQuery(getName(ctx.uri()), getChangeIds(ctx.token())); }

    @Usage(
        name = "calendar delete",
        args = "<name>",
        description = "Delete the specified calendar.")
    @Override
    public void exitCalendarDelete(final CommandsParser.CalendarDeleteContext ctx) {
      if (wasError()) return;
      command = (Message)new CalendarCommand(getName(ctx.uri()), CalendarCommand.Action.DELETE); }

    @Usage(
        name = "calendar description",
        args = "<name> [<description>]",
        description = "Change the specified calendars description.")
    @Override
    public void exitCalendarDescription(final CommandsParser.CalendarDescriptionContext ctx) {
      if (wasError()) return;
      // This is a read-modify-write: the whole current calendar is fetched, only its description
      // is changed, and it is sent back as an UPDATE.
      final Calendar calendar = getCalendar(getName(ctx.uri()));
      if (calendar != null) {
        calendar.setDescription(getString(ctx.token()));
        command = (Message)new CalendarCommand(calendar, CalendarCommand.Action.UPDATE);
      }
    }

    @Usage(
        name = "calendar",
        args = "(include|exclude) (add|delete) <name> <icalendar> ...",
        description = "Add/delete one or more inclusive or exclusive calendars.")
    @Override
    public void exitCalendarIcalendar(final CommandsParser.CalendarIcalendarContext ctx) {
      if (wasError()) return;
      // The first uri is the calendar name and the rest are icalendar URIs. The name is removed
      // from the list before the loop so that it is not parsed as an icalendar.
      final List<CommandsParser.UriContext> uris = ctx.uri();
      final Calendar calendar = getCalendar(getName(uris.get(0)));
      if (calendar == null) return;
      uris.remove(0);
      final List<URI> icalendars = new ArrayList<>();
      for(final CommandsParser.UriContext uri : uris) icalendars.add(NetUtils.parseURI(uri.getText()));
      // The first child token chooses the list: include, otherwise exclude. The second child token
      // chooses the action: add, otherwise delete. Together these pick one of the four loops
      // below.
      final boolean include = childEquals(ctx, 0, "include");
      final boolean add = childEquals(ctx, 1, "add");
      if (add) {
        if (include) {
          for(final URI uri : icalendars) calendar.addInclusiveCalendar(uri); }
        else {
          for(final URI uri : icalendars) calendar.addExclusiveCalendar(uri); }
      }
      else {
        if (include) {
          for(final URI uri : icalendars) calendar.removeInclusiveCalendar(uri); }
        else {
          for(final URI uri : icalendars) calendar.removeExclusiveCalendar(uri); }
      }
      // The whole changed calendar is sent as an UPDATE, not just the added or removed URIs.
      command = (Message)new CalendarCommand(calendar, CalendarCommand.Action.UPDATE);
    }

    @Usage(
        name = "calendar refresh",
        args = "[<name>]",
        description = "Refresh all calendars or a specific calendar, by ensuring that their underlying icalendars are up to date.")
    @Override
    public void exitCalendarRefresh(final CommandsParser.CalendarRefreshContext ctx) {
      if (wasError()) return;
      final Name name;
      // Without a name, the refresh targets Calendar.ALL_CALENDARS.
      if (ctx.uri() != null) name = getName(ctx.uri());
      else name = Calendar.ALL_CALENDARS;
      command = (Message)new CalendarCommand(name, CalendarCommand.Action.REFRESH);
    }

    @Usage(
        name = "change list",
        args = "[last <int>? (seconds|minutes|hours|days)]",
        description = "List the MelreLix data change history")
    @Override
    public void exitChangeList(final CommandsParser.ChangeListContext ctx) {
      if (wasError()) return;
      // With no arguments the branch below is skipped, so the default is one day back.
      final List<String> tokens = getStrings(ctx);
      int len = tokens.size();
      // negative, so the calendar below is moved back in time
      int duration = -1;
      Period.Unit unit;
      if (len > 1) {
        // The number is negated so that calendar.add moves back in time. If the number is missing
        // or unparsable, the exception is swallowed and the -1 default gives one unit back.
        try { duration = Integer.parseInt(ctx.NUMBER().getText()) * -1; }
        catch(final Exception exception) {}
        len--;
        // The last token is upper-cased and made singular to match a Period.Unit constant. A word
        // that matches none makes valueOf throw IllegalArgumentException. For example, last 3
        // hours gives duration -3 and unit HOUR, which moves the calendar three hours back.
        unit = Period.Unit.valueOf(StringUtils.singular(tokens.get(len).toUpperCase())); }
      else {
        unit = Period.Unit.DAY;
      }
      // Starts from the current time; the switch then shifts it by duration in the chosen unit.
      final GregorianCalendar calendar = new GregorianCalendar();
      switch(unit) {
        case SECOND:calendar.add(GregorianCalendar.SECOND, duration); break;
        case MINUTE:calendar.add(GregorianCalendar.MINUTE, duration); break;
        case HOUR:calendar.add(GregorianCalendar.HOUR, duration); break;
        case DAY:calendar.add(GregorianCalendar.DAY_OF_YEAR, duration); break;
        case WEEK:calendar.add(GregorianCalendar.WEEK_OF_YEAR, duration); break;
        case MONTH:calendar.add(GregorianCalendar.MONTH, duration); break;
        case YEAR:calendar.add(GregorianCalendar.YEAR, duration); break;
        default: break;
      }
      summaryOutput = true;
      // The cut-off is passed in epoch seconds, obtained by dividing the milliseconds by 1000.
      command = (Message)new ChangeQuery(calendar.getTimeInMillis() / 1000L);
    }

    @Usage(
        name = "change show",
        args = "[<change>]",
        description = "Show the details of a data change")
    @Override
    public void exitChangeShow(final CommandsParser.ChangeShowContext ctx) {
      if (wasError()) return;
      summaryOutput = false;
      // With no change id, "0" is sent.
      command = (Message)new ChangeQuery(ctx.token() != null ? ctx.token().getText() : "0");
    }

    @Usage(
        name = "config list",
        args = "[startup] [<filter>]",
        description = "List all or a selection of configuration properties")
    @Override
    public void exitConfigList(final CommandsParser.ConfigListContext ctx) {
      if (wasError()) return;
      final ConfigQuery query = new ConfigQuery();
      // The optional word becomes a substring (CONTAINS) filter; the startup and hidden keywords
      // each turn on a query flag.
      if (ctx.word() != null) query.setFilter(new Filter(ctx.word().getText(), Filter.Type.CONTAINS));
      if (ctx.startup() != null) query.setStartup(true);
      if (ctx.hidden() != null) query.setHidden(true);
      summaryOutput = true;
      command = (Message)query;
    }

    @Usage(
        name = "config show",
        args = "<name> [<change>]",
        description = "Show full details of a configuration property, configuration property change.")
    @Override
    public void exitConfigShow(final CommandsParser.ConfigShowContext ctx) {
      if (wasError()) return;
      final ConfigQuery query = new ConfigQuery(ctx.name().getText());
      // An optional change id asks for that change of the property instead of its current state.
      if (ctx.token() != null) query.addChangeId(ctx.token().getText());
      summaryOutput = false;
      command = (Message)query;
    }

    @Usage(
        name = "config set",
        args = "<name> [<value>]",
        description = "Set the value of configuration property")
    @Override
    public void exitConfigSet(final CommandsParser.ConfigSetContext ctx) {
      if (wasError()) return;
      final String name = ctx.name().getText();
      // With no value tokens, an empty string is sent. This keeps set with no value apart from
      // unset, which sends null.
      final String value = ctx.token().size() > 0 ? getString(ctx.token()) : "";
      command = (Message)new ConfigCommand(name, value);
    }

    @Usage(
        name = "config unset",
        args = "<name>",
        description = "Unset a configuration property")
    @Override
    public void exitConfigUnset(final CommandsParser.ConfigUnsetContext ctx) {
      if (wasError()) return;
      final String name = ctx.name().getText();
      command = (Message)new ConfigCommand(name, null);
    }

    @Usage(
        name = "config changes",
        args = "<name>",
        description = "List changes to a configuration property.")
    @Override
    public void exitConfigChanges(final CommandsParser.ConfigChangesContext ctx) {
      if (wasError()) return;
      summaryOutput = true;
      // The property name is turned into its config path, because change queries are keyed by path
      // and type.
      command = (Message)new ChangeQuery(Config.getPath(ctx.name().getText()), ChangeQuery.Type.CONFIG);
    }

    @Usage(
        name = "config diff",
        args = "<name> [<change> [<change>]]",
        description = "Show the difference between two versions of a configuration property")
    @Override
    public void exitConfigDiff(final CommandsParser.ConfigDiffContext ctx) {
      if (wasError()) return;
      // Takes the same up to two change ids as calendar diff.
      command = (Message)new ConfigQuery(ctx.name().getText(), getChangeIds(ctx.token())); }

    @Usage(
        name = "connection list",
        args = "[full] [<filter>]",
        description = "List all or specific open connections on the MelreLix server.")
    @Override
    public void exitConnectionList(final CommandsParser.ConnectionListContext ctx) {
      if (wasError()) return;
      final ConnectionQuery query = new ConnectionQuery();
      if (ctx.word() != null) query.setFilter(new Filter(ctx.word().getText(), Filter.Type.CONTAINS));
      // Adding full switches the output to full form.
      summaryOutput = ctx.full() == null;
      command = (Message)query;
    }

    @Usage(
        name = "cron",
        args = "import [raw] [enable] <root> <host> (< file>|<directory>) [<timezone>]",
        description = "Import a single users cron file or a directory of cron files for the specified host. Optionally enabling the jobs.")
    @Override
    public void exitCronImport(final CommandsParser.CronImportContext ctx) {
      if (wasError()) return;
      final List<CommandsParser.UriContext> uris = ctx.uri();
      // Write permission on the target root is checked before any file is read. On failure an
      // error is reported and no command is set.
      final Name root = getName(uris.get(0), false);
      if (!connection.hasPermission(root, ACL.Permission.WRITE)) {
        parseError(Localise.format("User %s does not have %s access to %s",
            user.getName(), ACL.Permission.WRITE.toString().toLowerCase(), root));
        return;
      }
      final String hostName = ctx.word(0).getText();
      // The optional second word is a time zone id; otherwise the id of getTimeZone() is used.
      // TimeUtils.getTimeZone returns null for an unknown id, and that stops the import.
      final String id = ctx.word().size() > 1 ? ctx.word(1).getText() : getTimeZone().getID();
      final TimeZone timeZone = TimeUtils.getTimeZone(id);
      if (timeZone == null) {
        parseError(Localise.format("Unknown timezone: %s", id));
        return;
      }
      boolean raw = false;
      boolean enable = false;
      // Flags are matched without regard to case, and any other flag text is ignored.
      for(final CommandsParser.CronFlagContext flag : ctx.cronFlag()) {
        final String s = flag.getText().toLowerCase();
        if (s.equals("raw")) raw = true;
        else if (s.equals("enable")) enable = true;
      }
      // The import runs here, during parsing. command is then set to a new Result rather than a
      // query.
      cronImport(root, hostName, new File(uris.get(1).getText()), timeZone, raw, enable);
      command = (Message)new Result();
    }

    @Usage(
        name = "date",
        args = "(client|server|<timezone>)",
        description = "Print the data and time of MelreLix client/server.")
    @Override
    public void exitDate(final CommandsParser.DateContext ctx) {
      if (wasError()) return;
      final String id = ctx.token().getText();
      // Only "server" asks the server. "client" prints the local time in zoneId. Any other token
      // is taken as a time zone id and printed locally, or reported if the zone is unknown.
      if (id.equals("server"))
        command = (Message)new DateQuery();
      else if (id.equals("client")) {
        output(ZonedDateTime.now(zoneId).format(dateTimeFormatter)); }
      else {
        final TimeZone timeZone = TimeUtils.getTimeZone(id);
        if (timeZone == null) {
          parseError(Localise.format("Unknown timezone: %s", id));
          return;
        }
        output(ZonedDateTime.now(timeZone.toZoneId()).format(dateTimeFormatter));
      }
    }

    @Override
    public void exitDebugOnOff(final CommandsParser.DebugOnOffContext ctx) {
      if (wasError()) return;
      // Only the exact lowercase text "on" enables debug; anything else disables it.
      debug = ctx.onOff().getText().equals("on");
    }

    @Usage(
        name = "icalendar list",
        args = "[full] [<filter>]",
        description = "List details of all ical(endar)s or specific ical(endar)s.")
    @Override
    public void exitIcalendarList(final CommandsParser.IcalendarListContext ctx) {
      if (wasError()) return;
      final ICalendarQuery query = new ICalendarQuery();
      // Unlike the other list commands, the filter here is built by Filter.getFilter from the raw
      // uri text.
      if (ctx.uri() != null)
        query.setFilter(Filter.getFilter(ctx.uri().getText()));
      summaryOutput = ctx.full() == null;
      command = (Message)query;
    }

    @Usage(
        name = "icalendar add",
        args = "<url>",
        description = "Add/create the specified icalendar.")
    @Override
    public void exitIcalendarAdd(final CommandsParser.IcalendarAddContext ctx) {
      if (wasError()) return;
      command = (Message)new ICalendarCommand(NetUtils.parseURI(ctx.uri().getText()), ICalendarCommand.Action.CREATE);
    }

    @Usage(
        name = "icalendar delete",
        args = "<urL>",
        description = "Delete the specified icalendar.")
    @Override
    public void exitIcalendarDelete(final CommandsParser.IcalendarDeleteContext ctx) {
      if (wasError()) return;
      command = (Message)new ICalendarCommand(NetUtils.parseURI(ctx.uri().getText()), ICalendarCommand.Action.DELETE);
    }

    @Usage(
        name = "icalendar refresh",
        args = "[<url>]",
        description = "Refresh all icalendars or a specific icalendar.")
    @Override
    public void exitIcalendarRefresh(final CommandsParser.IcalendarRefreshContext ctx) {
      if (wasError()) return;
      // Without a URL, ICalendar.ALL_CALENDARS is refreshed.
      final URI uri = ctx.uri() != null ? NetUtils.parseURI(ctx.uri().getText()) : ICalendar.ALL_CALENDARS;
      command = (Message)new ICalendarCommand(uri, ICalendarCommand.Action.REFRESH);
    }

    @Usage(
        name = "cd",
        args = "[<name>]",
        description = "Set/change/clear the current working group.")
    @Override
    public void exitDirectorySet(final CommandsParser.DirectorySetContext ctx) {
      if (wasError()) return;
      // With no name, the current group returns to the home group of the connection's user, or to
      // root when that user has no home.
      if (ctx.uri() == null) {
        final Name home = connection.getUser().getHome();
        setCurrentGroup(home != null ? home : Name.ROOT);
      }
      else setCurrentGroup(getName(ctx.uri()));
    }

    @Usage(
        name = "ls",
        args = "[<filter>]",
        description = "List the contents of a group.")
    @Override
    public void exitDirectoryList(final CommandsParser.DirectoryListContext ctx) {
      if (wasError()) return;
      // Defaults to the current working group when no name is given.
      command = (Message)new GroupQuery(ctx.uri() != null ? getName(ctx.uri()) : currentGroup);
    }

    @Usage(
        name = "pwd",
        description = "Print the current working group name.")
    @Override
    public void exitDirectoryPrint(final CommandsParser.DirectoryPrintContext ctx) {
      if (wasError()) return;
      // Printed locally; no message is sent.
      output(currentGroup.toString());
    }

    @Usage(
        name = "group list",
        args = "[<filter>]",
        description = "List the contents of a group.")
    @Override
    public void exitGroupList(final CommandsParser.GroupListContext ctx) {
      if (wasError()) return;
      // The same as ls.
      command = (Message)new GroupQuery(ctx.uri() != null ? getName(ctx.uri()) : currentGroup);
    }

    @Usage(
        name = "group print",
        description = "Print the current working group name.")
    @Override
    public void exitGroupPrint(final CommandsParser.GroupPrintContext ctx) {
      if (wasError()) return;
      // The same as pwd.
      output(currentGroup.toString());
    }

    @Usage(
        name = "group set",
        args = "[<name>]",
        description = "Set/change/clear the current working group.")
    @Override
    public void exitGroupSet(final CommandsParser.GroupSetContext ctx) {
      if (wasError()) return;
      // The same as cd.
      if (ctx.uri() == null) {
        final Name home = connection.getUser().getHome();
        setCurrentGroup(home != null ? home : Name.ROOT);
      }
      else setCurrentGroup(getName(ctx.uri()));
    }

    @Usage(
        name = "job list",
        args = "[<filter>]",
        description = "List summary details of all jobs, or specific job/s.")
    @Override
    public void exitJobList(final CommandsParser.JobListContext ctx) {
      if (wasError()) return;
      final JobQuery query = new JobQuery(true);
      // A given filter matches by substring. Otherwise the filter comes from getPathFilter with an
      // empty string.
      if (ctx.uri() != null) query.setFilter(new Filter(ctx.uri().getText(), Filter.Type.CONTAINS));
      else query.setFilter(getPathFilter(""));
      command = (Message)query;
    }

    @Usage(
        name = "job show",
        args = "[full] <name> [<change>]",
        description = "Show details of a job, or job change.")
    @Override
    public void exitJobShow(final CommandsParser.JobShowContext ctx) {
      if (wasError()) return;
      // The job is fetched and printed here rather than sent as a command. Adding full switches
      // from summary to full output.
      final Job job = getJob(getName(ctx.uri()));
      if (job != null) outputJobs(Collections.singletonList(job), ctx.full() == null);
    }

    @Usage(
        name = "job add",
        args = "<name> [<description>]",
        description = "Add/create the specified job.")
    @Override
    public void exitJobAdd(final CommandsParser.JobAddContext ctx) {
      if (wasError()) return;
      final CommandJob job = new CommandJob(getName(ctx.uri()));
      // Besides the default user, the new job takes its description from any trailing tokens and
      // always gets jobTimeZone.
      if (!StringUtils.isNullOrEmpty(defaultJobUserName)) job.setUserName(defaultJobUserName);
      if (ctx.token().size() > 0) job.setDescription(getString(ctx.token()));
      job.setTimeZone(jobTimeZone);
      command = (Message)new JobCommand(job, JobCommand.Action.CREATE);
    }
  }
}
