/*
 * Executes typed command lines for one client session against the scheduler. executeCommand
 * expands history references through CommandStack and hands the line to the inner CommandParser,
 * an ANTLR parse listener whose exit methods each build at most one request message. That message
 * is sent over the CommandConnection, and parseResponse picks a response method by reply type to
 * print a table or text. State carried between commands includes the current group and last typed
 * name used to resolve names, the display and job time zones, the summary flag each handler sets
 * before its reply is printed, and lastOutput, whose level becomes the exit code. Some handlers
 * query the server synchronously while the line is still being parsed, and JobStatusListener
 * prints job status events from a Hazelcast map outside this request/reply cycle.
 */
package com.melrelix.cli;

import com.melrelix.cli.antlr.CommandsBaseListener;
import com.melrelix.cli.antlr.CommandsLexer;
import com.melrelix.cli.antlr.CommandsParser;
import com.melrelix.cli.command.ImportCommand;
import com.melrelix.cli.command.LicenseLoadCommand;
import com.melrelix.core.BlissUtils;
import com.melrelix.core.BooleanUtils;
import com.melrelix.core.City;
import com.melrelix.core.Configs;
import com.melrelix.core.Credit;
import com.melrelix.core.Day;
import com.melrelix.core.FileUtils;
import com.melrelix.core.Filter;
import com.melrelix.core.IOUtils;
import com.melrelix.core.JSONUtils;
import com.melrelix.core.License;
import com.melrelix.core.Limit;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.MailUtils;
import com.melrelix.core.Name;
import com.melrelix.core.NameUtils;
import com.melrelix.core.NetUtils;
import com.melrelix.core.NumberUtils;
import com.melrelix.core.Period;
import com.melrelix.core.Program;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyList;
import com.melrelix.core.Result;
import com.melrelix.core.Role;
import com.melrelix.core.Service;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TableFormatter;
import com.melrelix.core.Time;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.Usage;
import com.melrelix.core.UsageFormatter;
import com.melrelix.core.Usages;
import com.melrelix.core.config.Config;
import com.melrelix.core.io.AbstractIO;
import com.melrelix.core.io.ExportIO;
import com.melrelix.core.io.ImportIO;
import com.melrelix.core.job.Command;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Condition;
import com.melrelix.core.job.ConsolidatedStatus;
import com.melrelix.core.job.ContainerJob;
import com.melrelix.core.job.CustomJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.JobConfirmValidator;
import com.melrelix.core.job.MailJob;
import com.melrelix.core.job.SQLJob;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.StatusConsolidator;
import com.melrelix.core.job.TriggerJob;
import com.melrelix.core.job.URLJob;
import com.melrelix.core.property.Schema;
import com.melrelix.core.schedule.CalendarSchedule;
import com.melrelix.core.schedule.CronSchedule;
import com.melrelix.core.schedule.DailySchedule;
import com.melrelix.core.schedule.DateSchedule;
import com.melrelix.core.schedule.MonthlySchedule;
import com.melrelix.core.schedule.RepeatSchedule;
import com.melrelix.core.schedule.Schedule;
import com.melrelix.core.schedule.SolarSchedule;
import com.melrelix.core.schedule.cron.Import;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.HostACL;
import com.melrelix.core.security.HostACLValidator;
import com.melrelix.core.security.Protected;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.ACLCommand;
import com.melrelix.messaging.message.ACLQuery;
import com.melrelix.messaging.message.AgentQuery;
import com.melrelix.messaging.message.Announcement;
import com.melrelix.messaging.message.AnnouncementCommand;
import com.melrelix.messaging.message.CalendarCommand;
import com.melrelix.messaging.message.CalendarJobsQuery;
import com.melrelix.messaging.message.CalendarQuery;
import com.melrelix.messaging.message.Change;
import com.melrelix.messaging.message.ChangeQuery;
import com.melrelix.messaging.message.ClusterQuery;
import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.ConfigCommand;
import com.melrelix.messaging.message.ConfigQuery;
import com.melrelix.messaging.message.Connection;
import com.melrelix.messaging.message.ConnectionQuery;
import com.melrelix.messaging.message.DateQuery;
import com.melrelix.messaging.message.Group;
import com.melrelix.messaging.message.GroupQuery;
import com.melrelix.messaging.message.HostACLCommand;
import com.melrelix.messaging.message.HostACLList;
import com.melrelix.messaging.message.HostACLQuery;
import com.melrelix.messaging.message.ICalendarCommand;
import com.melrelix.messaging.message.ICalendarQuery;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.JobControl;
import com.melrelix.messaging.message.JobHistoryClear;
import com.melrelix.messaging.message.JobHistoryQuery;
import com.melrelix.messaging.message.JobOutputQuery;
import com.melrelix.messaging.message.JobQuery;
import com.melrelix.messaging.message.JobStatusQuery;
import com.melrelix.messaging.message.LicenseQuery;
import com.melrelix.messaging.message.LimitQuery;
import com.melrelix.messaging.message.LimitReset;
import com.melrelix.messaging.message.PropertyCommand;
import com.melrelix.messaging.message.PropertyQuery;
import com.melrelix.messaging.message.ProtectedCommand;
import com.melrelix.messaging.message.ProtectedList;
import com.melrelix.messaging.message.ProtectedQuery;
import com.melrelix.messaging.message.Queue;
import com.melrelix.messaging.message.QueueCommand;
import com.melrelix.messaging.message.QueueQuery;
import com.melrelix.messaging.message.ResultList;
import com.melrelix.messaging.message.ResultMessage;
import com.melrelix.messaging.message.RoleCommand;
import com.melrelix.messaging.message.RoleQuery;
import com.melrelix.messaging.message.ServerQuery;
import com.melrelix.messaging.message.ServiceCommand;
import com.melrelix.messaging.message.ServiceQuery;
import com.melrelix.messaging.message.Topic;
import com.melrelix.messaging.message.TopicQuery;
import com.melrelix.messaging.message.UserCommand;
import com.melrelix.messaging.message.UserPassword;
import com.melrelix.messaging.message.UserQuery;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.messaging.message.calendar.ICalendar;
import com.melrelix.messaging.proto.ProtoCalendar;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;
import com.hazelcast.core.IMap;
import com.hazelcast.core.OperationTimeoutException;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ConsoleErrorListener;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.atn.ATNConfigSet;
import org.antlr.v4.runtime.dfa.DFA;
import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTree;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns query responses into formatted tables or text on the CLI. When summaryOutput is true, each
 * list prints as one row per item; when false, each item prints as a block of label/value rows.
 *
 * Command executor that walks the ANTLR generated parse tree and executes the
 * commands configured by the user.
 *
 * Turns parsed command lines into messages sent over one connection. The current group, the last
 * name typed and the summary flag are kept between commands, so the outcome of a command can
 * depend on the ones before it.
 *
 * Handles the parsed CLI commands and keeps the per-session state they share: current group, time
 * zones, debug flag and output mode.
 *
 * Runs parsed CLI commands through the listener callbacks and keeps subscription and output
 * settings between commands.
 *
 * Turns parsed CLI commands into messaging requests; the session time zone, job time zone,
 * timestamp flag and summary/full choice live here so they survive from one command to the next.
 */
public class CommandExecutor extends CommandsBaseListener {
    /**
     * Shared log4j logger; command exceptions and syntax errors are logged at debug level and
     * replies of an unexpected type at trace level.
     */
    final static Logger logger = LogUtils.getLogger(CommandExecutor.class);
    private static final String USER_SELF = "self";
    private static final String PASSWORD_MASK = "********";
    /**
     * Splits an import variable definition at its first '=' because the first group is lazy:
     * "a=b=c" gives name "a" and value "b=c". Both sides need at least one character, so "=x" and
     * "x=" do not match and exitImportCommand rejects them.
     */
    final static Pattern PROPERTY_DEFINE_REGEX = Pattern.compile("(.+?)=(.+)");
    /**
     * Maps the tag of a change entry to the word shown in the Created/Updated/Removed/Other
     * subtables of a full change listing. Plural and singular tags share a label, and a tag
     * missing from this map is shown as null.
     */
    private static Map<String,String> tagLabels = new HashMap<>();

    /**
     * Static, yet assigned from configuration in every instance's init. exitAclSet accepts this
     * role name without asking the server whether such a role exists.
     */
    private static String everyoneRoleName;
    static {
        // Runs once when the class is loaded. The TableFormatter settings are global defaults, so
        // they shape every table printed in the process, not only the tables built in this class.
        tagLabels.put("acl","ACL");
        tagLabels.put("acls","ACL");
        tagLabels.put("cal","calendar");
        tagLabels.put("file", "file");
        tagLabels.put("ics","iCalendar");
        tagLabels.put("job", "job");
        tagLabels.put("property", "property");
        tagLabels.put("properties", "property");
        TableFormatter.setDefaultColumnSeparator("  ");
        TableFormatter.setDefaultHeaderSeparator('-');
        TableFormatter.setDefaultIndent("  ");
    }

    /**
     * Used by JobStatusListener: the date pattern prints the header line written when the day
     * changes, and the time pattern starts each status row.
     */
    private DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("EEE MMM dd");
    private DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * Used by the date command for both server and client time; it prints weekday, month, day,
     * time, zone name and year.
     */
    private DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy");
    /** Scheduler connection. */
    private CommandConnection connection;
    /** User details for the command. */
    private User user;
    /**
     * Filled in init from the host ACL validator for the session user. job add applies it to every
     * new job and job command applies it only when the job has no user yet; a null or empty value
     * leaves the user untouched.
     */
    private String defaultJobUserName = null;
    /**
     * Names that do not start with '/' are resolved against this group in getName, and
     * getPathFilter builds its default filters from its path.
     */
    private Name currentGroup = Name.ROOT;
    /**
     * True only when the current group's path is longer than one character, so "/" gives false and
     * "/ops" gives true. job status without a filter restricts itself to the current group only
     * when this is set.
     */
    private boolean currentGroupSet = false;
    /**
     * Raw text of the last name passed through getName with saving on. CommandStack.get
     * substitutes it for "$$" in the next line typed, so "job add /a/b" followed by "job show $$"
     * shows /a/b.
     */
    private String currentName = "/";
    /**
     * Read once when the executor is created. When true, job host resolves the host name through
     * DNS and refuses names that do not resolve.
     */
    private boolean checkHostsExist = (boolean)Configs.get("melrelix.check.hosts.exist");
    /**
     * When null, output goes to standard output and job start/kill confirmation is asked on the
     * console. When set, output is handed to the listener, confirmation must be given with the
     * confirm word, and import and file export require an admin connection.
     */
    private CommandListener commandListener;
    /**
     * Set by every call of output; executeCommand returns its level code as the exit status of the
     * command.
     */
    private CommandOutput lastOutput;
    /**
     * Created by the first job status subscribe and reused by later ones; unsubscribe stops it and
     * sets it back to null.
     */
    private JobStatusListener jobStatusListener = null;
    /** Time zone specification. */
    private TimeZone timeZone = TimeZone.getDefault();
    /**
     * Job time zone starts as the display zone but is changed separately; setTimeZone does not
     * update it.
     *
     * Starts equal to the client time zone; jobs created with "job add" take this zone.
     */
    private TimeZone jobTimeZone = timeZone;
    /**
     * Kept in step with timeZone by setTimeZone. The date client command and JobStatusListener use
     * it to turn instants into local date and time.
     */
    private ZoneId zoneId = timeZone.toZoneId();
    /**
     * Toggled by the timestamp command. When true, executeCommand prints how long each sent
     * command took, and import prints its own run time.
     */
    private boolean timestamp = false;
    /**
     * Toggled by the debug command. When on, an unexpected exception while running a command also
     * prints its stack trace.
     */
    private boolean debug = false;
    /**
     * Built once by initParser and reused for every line; it stays null if building it failed.
     */
    private CommandParser parser;
    /**
     * History of typed lines, newest first, capped at 100 entries by init.
     */
    private CommandStack commands;
    /**
     * Output aggregated information or summary information.
     *
     * True asks for one-line summaries; false asks for full detail. Each list or show command sets
     * it before building its query.
     */
    private boolean summaryOutput = true;
    /**
     * Answers, per job, whether start and kill must be confirmed before they are sent.
     */
    private JobConfirmValidator jobConfirmValidator;

    /**
     * The connection must already carry its user, because init reads the user's home group and
     * default job user from it.
     */
    public CommandExecutor(CommandConnection connection, CommandListener commandListener) {
        this.connection = connection;
        this.commandListener = commandListener;
        init();
    }

    /**
     * Sets up the session in order: history, the everyone role name, the user, the home group
     * (root when the user has none), the default job user, the confirm validator and finally the
     * parser.
     */
    private void init() {
        commands = new CommandStack(100);
        everyoneRoleName = (String)Configs.get("melrelix.everyone.role.name");
        user = connection.getUser();
        setCurrentGroup(user.getHome());
        // Computed once here, so host ACL changes made later in the session do not change the
        // default job user of this executor.
        defaultJobUserName = HostACLValidator.getInstance(connection.getHazelcast()).getDefaultUserName(user);
        jobConfirmValidator = JobConfirmValidator.getInstance(connection.getHazelcast());
        initParser();
    }

    /**
     * A failure to build the parser is reported at FATAL level instead of being thrown, so
     * construction still completes.
     */
    private void initParser() {
        try {
            parser = new CommandParser(this);
        } catch (IOException e) {
            output(CommandOutput.Level.FATAL, e, "Error creating parser");
        }
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setJobTimeZone(TimeZone timeZone) {
        this.jobTimeZone = timeZone;
    }

    public TimeZone getJobTimeZone() {
        return jobTimeZone;
    }

    /**
     * A null zone falls back to the JVM default zone. zoneId is recomputed together with timeZone
     * so the two never disagree.
     */
    public void setTimeZone(TimeZone timeZone) {
        TimeZone tz = timeZone != null ? timeZone : TimeZone.getDefault();
        // The check compares references, so passing a different TimeZone object, even one for the
        // same zone, still counts as a change and notifies the listener.
        if (tz != this.timeZone) {
            this.timeZone = tz;
            this.zoneId = this.timeZone.toZoneId();
            if (commandListener != null) commandListener.timeZoneUpdated(this.timeZone);
        }
    }

    /**
     * Changes the global TableFormatter indent, which every later table in the process uses,
     * including tables printed by other executors.
     */
    public void setDefaultIndent(String indent) {
        TableFormatter.setDefaultIndent(indent);
    }

    public String getDefaultIndent() {
        return TableFormatter.getDefaultIndent();
    }

    /**
     * Null means the root group. currentGroupSet is derived from the path length rather than
     * stored separately by callers, so the two cannot drift apart.
     */
    private void setCurrentGroup(Name group) {
        this.currentGroup = group != null ? group : Name.ROOT;
        this.currentGroupSet = currentGroup.getPath().length() > 1;
    }

    public Name getCurrentGroup() {
        return currentGroup;
    }

    /**
     * Returns the line after history expansion, or null when a history reference such as "!-5" or
     * "!foo" matches no stored line.
     */
    public String getCommand(String command) {
        return commands.get(command);
    }

    /**
     * Adds a line to history, masking a user password and skipping it when it repeats the newest
     * entry.
     */
    public void addCommand(String command) {
        commands.add(command);
    }

    public String maskPassword(String command) {
        return commands.maskPassword(command);
    }

    /**
     * Runs one typed line and returns an exit code taken from the level of the last output printed
     * while it ran. Expansion happens first, so "!!" reruns the previous line; blank lines and
     * history listings return 0 without reaching the parser.
     */
    public int executeCommand(String command) {
        // A command that prints nothing ends with status 0, not the status of the one before.
        lastOutput = null;
        String cmd = commands.get(command);
        if (cmd == null) {
            // An unmatched history reference prints an error and returns the ERROR level code
            // without touching history.
            return outputError("%s : event not found", command).getLevel().getCode();
        }
        // Whitespace-only input is ignored and is not stored in history.
        if (cmd.matches("\\s*")) return 0;
        // "history" and "history N" are handled entirely by CommandStack, which prints the list
        // and records the line itself.
        if (commands.historyCommand(cmd)) return 0;
        // read needs a file name after it. The line is recorded in history before the file runs,
        // and every command in the file is parsed and sent by importConfig; a bare "read" falls
        // through to the parser.
        if (cmd.matches("read\\s+\\S.*")) {
            commands.add(cmd);
            importConfig(cmd.substring("read".length()).trim());
            return 0;
        }
        try {
            // Handlers may already print output or query the server while the line is parsed.
            // parse returns null when any syntax error or parseError call was counted.
            Message message = parser.parse(cmd);
            // Lines with counted errors are kept out of console history so mistyped commands do
            // not pile up; with a listener attached every line is kept.
            if (!parser.wasError() || commandListener != null) {
                commands.add(cmd);
            }
            // Only CommandMessage instances travel to the server. Handlers that only print
            // locally, such as pwd or date client, leave no message and nothing is sent.
            if (message != null && message instanceof CommandMessage) {
                // The measured time covers the round trip and the printing of the reply.
                long time = System.currentTimeMillis();
                parseResponse(connection.sendReceive((CommandMessage) message));
                if (timestamp) printTimestamp(System.currentTimeMillis()-time);
            }
        } catch (OperationTimeoutException e) {
            outputError("Timeout executing command");
        } catch (Exception e) {
            if (logger.isDebugEnabled()) Localise.logDebug(logger, e, "Unknown command - %1$s", e.getMessage());
            outputError(e, "Unknown command");
            if (debug) outputError(e, StringUtils.stackTrace(e));
        }
        // Example: a command whose last printed line is an error returns the ERROR code even if
        // earlier lines were informational; a command that printed nothing returns 0.
        return lastOutput != null ? lastOutput.getLevel().getCode() : 0;
    }

    /**
     * Printed with a blank line after it but none before, so the run time sits directly under the
     * command's own output.
     */
    private void printTimestamp(long runtime) {
        output(new CommandOutput(Localise.format("runtime %s", TimeUtils.formatDuration(runtime, true))),
                false, true);
    }

    /**
     * Runs each line of a command file as if typed, but without history expansion or history
     * recording. The file is checked for existence, type and readability first, each with its own
     * error, and reading stops at the first line whose parse fails with a counted error.
     */
    private void importConfig(String configFileName) {
        File configFile = new File(configFileName);
        if (!configFile.exists()) {
            outputError("%s does not exist", configFileName);
            return;
        }
        if (!configFile.isFile()) {
            outputError("%s is not a file", configFileName);
            return;
        }
        if (!configFile.canRead()) {
            outputError("Cannot read %s", configFileName);
            return;
        }
        BufferedReader in;
        try {
            in = new BufferedReader(new FileReader(configFile));
        } catch (FileNotFoundException e) {
            outputError("Could not open %1$s - %2$s", configFileName, e.getMessage());
            return;
        }
        while (true) {
            String command;
            try {
                command = in.readLine();
            } catch (IOException e) {
                outputError("Could not read line from %1$s - %2$s", configFileName, e.getMessage());
                break;
            }
            if (command == null) break;
            // Everything from the first '#' is dropped, so "job add /a  # nightly" becomes "job
            // add /a  "; a '#' inside an argument cuts the line there too.
            command = command.replaceAll("#.*", "");
            if (command.matches("\\s*")) continue;
            try {
                // Exceptions from parsing, the cast or sending are caught below and reported for
                // this line, and reading continues with the next one.
                CommandMessage message = (CommandMessage) parser.parse(command);
                if (message != null) {
                    // Result messages mark commands already carried out while parsing, such as
                    // cron import and file export, and are not sent again.
                    if (!(message instanceof Result)) parseResponse(connection.sendReceive(message));
                } else if (parser.wasError()) {
                    break;
                }
            } catch (Exception e) {
                outputError(e, "Exception parsing %s", command);
            }
        }
        // Closed after the loop ends normally or after a read error; a failure to close is
        // reported but changes nothing else.
        try {
            in.close();
        } catch (IOException e) {
            outputError(e, "Could not close %s", configFileName);
        }
    }

    /**
     * Prints a reply. A failed result prints its message as an error and returns 1, an empty list
     * reply prints nothing, and every other reply goes to a response method chosen by runtime
     * type, returning 0.
     */
    private int parseResponse(ResultMessage response) {
        if (!response.getResult().wasSuccess()) {
            outputError(response.getResult().getMessage());
            return 1;
        }
        // Returning here leaves lastOutput as executeCommand reset it, so an empty result gives
        // exit code 0.
        if (response instanceof ResultList && ((ResultList)response).isEmpty()) return 0;

        if (response instanceof ACLQuery.Response) {
            ACLQuery.Response r = (ACLQuery.Response)response;
            // Versioned replies carry the change ids that were asked for: zero or one id shows
            // that single version, two or more show differences. The diff commands always supply
            // at least two ids through getChangeIds.
            if (r.getChangeIds().size() < 2) responseACLQuery(r);
            else responseACLDiff(r);
        } else if (response instanceof AgentQuery.Response) {
            responseAgentQuery((AgentQuery.Response)response);
        } else if (response instanceof CalendarQuery.Response) {
            CalendarQuery.Response r = (CalendarQuery.Response)response;
            if (r.getChangeIds().size() < 2) responseCalendarQuery(r);
            else responseCalendarDiff(r);
        } else if (response instanceof CalendarJobsQuery.Response) {
            responseCalendarJobsQuery((CalendarJobsQuery.Response)response);
        } else if (response instanceof ConfigQuery.Response) {
            ConfigQuery.Response r = (ConfigQuery.Response)response;
            if (r.getChangeIds().size() < 2) responseConfigQuery(r);
            else responseConfigDiff(r);
        } else if (response instanceof ConnectionQuery.Response) {
            responseConnectionList((ConnectionQuery.Response)response);
        } else if (response instanceof ChangeQuery.Response) {
            responseChangeQuery((ChangeQuery.Response)response);
        } else if (response instanceof ClusterQuery.Response) {
            responseClusterQuery((ClusterQuery.Response)response);
        } else if (response instanceof DateQuery.Response) {
            responseDateQuery((DateQuery.Response)response);
        } else if (response instanceof ICalendarQuery.Response) {
            responseICalendarQuery((ICalendarQuery.Response)response);
        } else if (response instanceof GroupQuery.Response) {
            responseGroupQuery((GroupQuery.Response)response);
        } else if (response instanceof JobQuery.Response) {
            JobQuery.Response r = (JobQuery.Response)response;
            if (r.getChangeIds().size() < 2) responseJobQuery(r);
            else responseJobDiff(r);
        } else if (response instanceof JobStatusQuery.Response) {
            responseJobStatus((JobStatusQuery.Response) response);
        } else if (response instanceof JobHistoryQuery.Response) {
            responseJobHistory((JobHistoryQuery.Response)response);
        } else if (response instanceof JobOutputQuery.Response) {
            responseJobOutput((JobOutputQuery.Response)response);
        } else if (response instanceof LicenseQuery.Response) {
            responseLicenseQuery ((LicenseQuery.Response)response);
        } else if (response instanceof LimitQuery.Response) {
            responseLimitQuery((LimitQuery.Response) response);
        } else if (response instanceof ProtectedQuery.Response) {
            ProtectedQuery.Response r = (ProtectedQuery.Response)response;
            if (r.getChangeIds().size() < 2) responseProtectedQuery(r);
            else responseProtectedDiff(r);
        } else if (response instanceof QueueQuery.Response) {
            responseQueueQuery((QueueQuery.Response)response);
        } else if (response instanceof RoleQuery.Response) {
            responseRoleQuery((RoleQuery.Response)response);
        } else if (response instanceof ServerQuery.Response) {
            responseServerQuery((ServerQuery.Response)response);
        } else if (response instanceof TopicQuery.Response) {
            responseTopicQuery((TopicQuery.Response)response);
        } else if (response instanceof UserQuery.Response) {
            responseUserQuery((UserQuery.Response)response);
        } else if (response instanceof UserCommand.Response) {
            responseUserCommand((UserCommand.Response)response);
        } else if (response instanceof HostACLQuery.Response) {
            HostACLQuery.Response r = (HostACLQuery.Response) response;
            if (r.getChangeIds().size() < 2) responseHostACLQuery(r);
            else responseHostACLDiff(r);
        } else if (response instanceof PropertyQuery.Response) {
            PropertyQuery.Response r = (PropertyQuery.Response)response;
            if (r.getChangeIds().size() < 2) responsePropertyQuery(r);
            else responsePropertyDiff(r);
        } else if (response instanceof ServiceQuery.Response) {
            responseServiceQuery((ServiceQuery.Response)response);
        } else if (response instanceof Result) {
            output(((Result)response).getMessage());
        } else {
            // A reply of an unknown type prints nothing and clears lastOutput, so the exit code is
            // 0.
            logger.trace("unexpected message received: {} {}", response.getClass().getName(), response.toString());
            lastOutput = null;
        }
        return 0;
    }

    /**
     * Lists ACLs sorted through a TreeSet, which also drops entries that compare equal. The name
     * column is filled only on the first row of each run of equal names, which sorting makes
     * adjacent.
     */
    private void responseACLQuery(ACLQuery.Response response) {
        TableFormatter table = new TableFormatter();
        table.addColumns(Localise.format("Name"), Localise.format("User/Role"), Localise.format("Permissions"));
        Name currentName = null;
        for (ACL acl : new TreeSet<>(response.getACLs(0))) {
            table.startRow();
            Name name = acl.getName();
            if (!name.equals(currentName)) {
                table.addValue(acl.getName());
                currentName = name;
            } else {
                table.addValue("");
            }
            table.addValue(acl.getUserRole());
            // A value above 1 whose value+1 is a power of two is a solid run of low bits, such as
            // 7 (7+1=8, one bit set) or 15. It is shown as the highest permission held plus '+',
            // the same shorthand acl set accepts. A value such as 5 (5+1=6, two bits) or 1 lists
            // each permission instead.
            if (acl.getValue() > 1 && Integer.bitCount(acl.getValue()+1) == 1) {
                if (acl.hasPermission(ACL.Permission.ADMIN)) {
                    table.addValue((ACL.Permission.ADMIN.toString()+"+").toLowerCase());
                } else if (acl.hasPermission(ACL.Permission.WRITE)) {
                    table.addValue((ACL.Permission.WRITE.toString()+"+").toLowerCase());
                } else if (acl.hasPermission(ACL.Permission.ENABLE)) {
                    table.addValue((ACL.Permission.ENABLE.toString()+"+").toLowerCase());
                } else if (acl.hasPermission(ACL.Permission.EXECUTE)) {
                    table.addValue((ACL.Permission.EXECUTE.toString()+"+").toLowerCase());
                }
            } else {
                table.addValue(StringUtils.join(" ", acl.getPermissions()).toLowerCase());
            }
        }
        output(table);
    }

    /**
     * Prints one table for each later version whose ACL set differs from the first set: '-' rows
     * for entries only in the first, '+' rows for entries only in the later one. Identical sets
     * print nothing.
     */
    private void responseACLDiff(ACLQuery.Response response) {
        Iterator<List<ACL>> acls = response.getACLs().iterator();
        if (acls.hasNext()) {
            TableFormatter table = new TableFormatter(false).setColumnSeparator(" ");
            Set<ACL> acls1 = new TreeSet<>(acls.next());
            while (acls.hasNext()) {
                Set<ACL> acls2 = new TreeSet<>(acls.next());
                if (!acls1.equals(acls2)) {
                    // The same table object is cleared before each comparison, so each printed
                    // table holds only that pair's rows.
                    table.clear();
                    for (ACL acl : acls1) {
                        if (!acls2.contains(acl)) table.addRow("-", acl.getUserRole(), StringUtils.join(" ", acl.getPermissions()));
                    }
                    for (ACL acl : acls2) {
                        if (!acls1.contains(acl)) table.addRow("+", acl.getUserRole(), StringUtils.join(" ", acl.getPermissions()));
                    }
                    output(table);
                }
            }
        }
    }

    /**
     * Summary shows host, state and type; full adds user names, version, OS, address and last
     * update time in the session time zone. Agents are sorted by their natural order through a
     * TreeSet.
     */
    private void responseAgentQuery(AgentQuery.Response response) {
        TableFormatter table = new TableFormatter();
        if (summaryOutput) {
            table.addColumns(Localise.format("Host"), Localise.format("State"), Localise.format("Type"));
        } else {
            table.addColumns(Localise.format("Host"), Localise.format("State"),
                    Localise.format("%s User","bc".toUpperCase()), Localise.format("OS User"), Localise.format("Version"),
                    Localise.format("Type"), Localise.format("OS"), Localise.format("Address"),
                    Localise.format("Connected/disconnected"));
            // Columns are found by their localised header text, so the label given here must match
            // the one passed to addColumns.
            table.alignColumn(Localise.format("Connected/disconnected"), TableFormatter.Column.Align.RIGHT);
        }
        // State is right-aligned in both layouts; this runs after either set of columns exists.
        table.alignColumn(Localise.format("State"), TableFormatter.Column.Align.RIGHT);
        for (Connection agent : new TreeSet<>(response.getAgents())) {
            table.startRow();
            table.addValue(agent.getClientHostName());
            table.addValue(StringUtils.capitalise(agent.getClientState()));
            if (summaryOutput) {
                table.addValue(agent.getClientType().getLabel());
            } else {
                table.addValue(agent.getClientUserName());
                table.addValue(agent.getOsUserName());
                table.addValue(agent.getClientVersion());
                table.addValue(agent.getClientType().getLabel());
                table.addValue(agent.getOS());
                table.addValue(agent.getClientAddress());
                table.addValue(TimeUtils.format(agent.getUpdateTime(), timeZone));
            }
        }
        output(table);
    }

    /**
     * Sorts calendars by the key TimeUtils.getMonthSortKey builds from each name. Two calendars
     * with the same key keep only the later one, because TreeMap.put replaces the earlier value.
     */
    private void responseCalendarQuery(CalendarQuery.Response response) {
        TableFormatter table = new TableFormatter();
        Map<String, Calendar> calendars = new TreeMap<>();
        for (Calendar calendar : response.getCalendars()) {
            calendars.put(TimeUtils.getMonthSortKey(calendar.getName()), calendar);
        }
        if (summaryOutput) {
            table.addColumns(Localise.format("Name"), Localise.format("Jobs"), Localise.format("Description"));
            for (Calendar calendar : calendars.values()) {
                table.addRow(calendar.getName(), calendar.getJobReferenceCount(), calendar.getDescription());
            }
        } else {
            // Full layout: one label/value block per calendar, with a blank row between blocks and
            // a left-aligned value column.
            int row = 0;
            table.alignColumn(1, TableFormatter.Column.Align.LEFT);
            for (Calendar calendar : calendars.values()) {
                if (row++ > 0) table.addRow("", "");
                table.addRow(Localise.format("Name"), calendar.getName());
                table.addRow(Localise.format("Description"), calendar.getDescription());
                // The URI lists are copied before remove(0), so the first URI fills the labelled
                // row and the rest go on rows with an empty label, without changing the calendar
                // object.
                List<URI> uris = new ArrayList<>(calendar.getInclusiveCalendars());
                table.addRow(Localise.format("iCal include"), uris.isEmpty() ? "" : uris.remove(0));
                for (URI uri : uris) table.addRow("", uri);
                uris = new ArrayList<>(calendar.getExclusiveCalendars());
                table.addRow(Localise.format("iCal exclude"), uris.isEmpty() ? "" : uris.remove(0));
                for (URI uri : uris) table.addRow("", uri);
                // References and last update time appear only for the current version; a reply for
                // a past change carries change ids and skips both rows.
                if (response.getChangeIds().isEmpty()) {
                    table.addRow(Localise.format("References"), calendar.getJobReferenceCount());
                    table.addRow(Localise.format("Last updated"), TimeUtils.format(calendar.getLastUpdated(), timeZone));
                }
            }
        }
        output(table);
    }

    /**
     * Prints the difference between each pair of neighbouring versions: with versions A, B and C
     * it prints A to B, then B to C.
     */
    private void responseCalendarDiff(CalendarQuery.Response response) {
        Iterator<Calendar> calendars = response.getCalendars().iterator();
        if (calendars.hasNext()) {
            Calendar calendar1 = calendars.next();
            while (calendars.hasNext()) {
                Calendar calendar2 = calendars.next();
                outputDiff(calendar1.diff(calendar2));
                calendar1 = calendar2;
            }
        }
    }

    /**
     * The first job fills the Job row and every other job goes on a row with an empty label; an
     * empty list prints only the label.
     */
    private void responseCalendarJobsQuery(CalendarJobsQuery.Response response) {
        TableFormatter table = new TableFormatter();
        List<Name> jobs = new ArrayList<>(response.getJobs());
        table.addRow(Localise.format("Job"), jobs.isEmpty() ? "" : jobs.remove(0));
        for (Name job : jobs) {
            table.addRow("", job);
        }
        output(table);
    }

    /**
     * Summary lists one row per change; full prints one block per change with its entries grouped
     * by action. A COMMIT query asks each change action for a different label form than other
     * queries do.
     */
    private void responseChangeQuery(ChangeQuery.Response response) {
        boolean commit = response.getType() == ChangeQuery.Type.COMMIT;
        TableFormatter table = new TableFormatter();
        if (summaryOutput) {
            table.addColumns(Localise.format("Time"), Localise.format("Change"), "",
                Localise.format("Action"), Localise.format("User"), Localise.format("Host"));
            table.alignColumn(2, TableFormatter.Column.Align.RIGHT);
            int index = 0;
            for (Change change : response.getChanges()) {
                // A change holding more than one entry is labelled Import instead of its single
                // action.
                String action = change.getEntryCount() > 1 ? Localise.format("Import")
                    : StringUtils.capitalise(change.getAction().getLabel(!commit));
                // Outside COMMIT queries, removed changes get an empty position column and do not
                // use up an index. Other rows count down from 0, so changes updated, removed,
                // updated show 0, blank, -1.
                if (change.getAction() == Change.Action.REMOVED && !commit) {
                    table.addRow(TimeUtils.format(change.getTimestamp(), timeZone), change.getId(), "",
                        action, change.getUser(), change.getHost());
                } else {
                    table.addRow(TimeUtils.format(change.getTimestamp(), timeZone), change.getId(),
                        Integer.toString(index--), action, change.getUser(), change.getHost());
                }
            }

        } else {
            int row = 0;
            table.alignColumn(1, TableFormatter.Column.Align.LEFT);
            for (Change change : response.getChanges()) {
                if (row++ > 0) {
                    table.addRow("", "");
                }
                table.addRow(Localise.format("Change"), change.getId());
                String s = change.getReference();
                if (!s.isEmpty()) {
                    table.addRow(Localise.format("Reference"), s);
                }
                table.addRow(Localise.format("Time"), TimeUtils.format(change.getTimestamp(), timeZone));
                table.addRow(Localise.format("Author"), change.getAuthor());
                table.addRow(Localise.format("User"), change.getUser());
                table.addRow(Localise.format("Host"), change.getHost());
                table.addRow(Localise.format("Client"), change.getClient(false));
                table.addRow(Localise.format("Changes"), change.getEntryCount());
                // Holds tag+name keys of entries already listed as created or updated in this
                // change, so an item updated several times, or created and then updated, appears
                // only once.
                Set<String> logged = new HashSet<>();
                TableFormatter createTable = new TableFormatter(false).setIndent("")
                    .alignColumn(0, TableFormatter.Column.Align.RIGHT);
                TableFormatter updateTable = new TableFormatter(false).setIndent("");
                TableFormatter removeTable = new TableFormatter(false).setIndent("");
                TableFormatter unknownTable = new TableFormatter(false).setIndent("");
                List<String> data = new ArrayList<>();
                for (Change.Entry entry : change.getEntries()) {
                    String tag = entry.getTag();
                    data.clear();
                    data.add(tagLabels.get(tag));
                    Name name = entry.getName();
                    s = name.toString();
                    // An entry named "/_" is shown as "/"; the key below still uses the stored
                    // text.
                    data.add(s.equals("/_") ? "/" : s);
                    String id = tag + s;
                    switch (entry.getAction()) {
                        case CREATED:
                            createTable.addRow(data.toArray());
                            logged.add(id);
                            break;
                        case UPDATED:
                            // Set.add returns false for a repeat, so only the first update of an
                            // item is listed and updates of created items are left out.
                            if (logged.add(id)) {
                                updateTable.addRow(data.toArray());
                            }
                            break;
                        case REMOVED:
                            removeTable.addRow(data.toArray());
                            break;
                        case UNKNOWN:
                            unknownTable.addRow(data.toArray());
                            break;
                    }
                }
                // Empty subtables are left out; each non-empty one is nested as the value of its
                // labelled row.
                if (createTable.getRowCount() > 0) {
                    table.addRow(Localise.format("Created"), createTable);
                }
                if (updateTable.getRowCount() > 0) {
                    table.addRow(Localise.format("Updated"), updateTable);
                }
                if (removeTable.getRowCount() > 0) {
                    table.addRow(Localise.format("Removed"), removeTable);
                }
                if (unknownTable.getRowCount() > 0) {
                    table.addRow(Localise.format("Other"), unknownTable);
                }
            }
        }
        output(table);
    }

    private void responseConfigQuery(ConfigQuery.Response response) {
        // Secret values are shown only to users with write permission on the configuration
        // directory; everyone else sees eight asterisks.
        boolean showSecrets = connection.hasPermission(BlissUtils.ACL_DIR_CONFIGURATION, ACL.Permission.WRITE);
        TableFormatter table = new TableFormatter();
        if (summaryOutput) {
            // Type column: INTERNAL configs show default or custom depending on whether the value
            // is still the default, the other types show their own word, and anything else shows
            // unknown.
            table.addColumns("Type", "Name", "Value");
            for (Config config : response.getConfigs()) {
                String type;
                switch (config.getType()) {
                    case INTERNAL:
                        type = config.isDefault() ? "default" : "custom";
                        break;
                    case EXTERNAL:
                        type = "external";
                        break;
                    case USER:
                        type = "user";
                        break;
                    default:
                        type = "unknown";
                }
                table.addRow(type, config.getName(), config.isSecret() && !showSecrets ?
                    "********" : config.getValue());
            }
        } else {
            // Full layout: description wrapped at 60 columns, the default when one exists, the
            // value only when it is not the default, and a Secret row with no value for secret
            // configs.
            int row = 0;
            table.alignColumn(1, TableFormatter.Column.Align.LEFT);
            for (Config config : response.getConfigs()) {
                if (row++ > 0) {
                    table.addRow("", "");
                }
                table.addRow(Localise.format("Name"), config.getName());
                if (config.hasDescription()) {
                    table.addRow(Localise.format("Description"), StringUtils.wrap(60, config.getDescription()));
                }
                if (config.hasDefault()) {
                    table.addRow(Localise.format("Default"), config.getDefault());
                }
                if (!config.isDefault()) {
                    table.addRow(Localise.format("Value"), config.isSecret() && !showSecrets ?
                        "********" : config.getValue());
                }
                if (config.isSecret()) {
                    table.addRow(Localise.format("Secret"));
                }
            }
        }
        output(table);
    }

    /**
     * Write permission is checked once, on the first version's path, and decides secret display
     * for every pair; neighbouring versions are compared in turn.
     */
    private void responseConfigDiff(ConfigQuery.Response response) {
        Iterator<Config> configs = response.getConfigs().iterator();
        if (configs.hasNext()) {
            Config config1 = configs.next();
            boolean showSecrets = connection.hasPermission(config1.getPath(), ACL.Permission.WRITE);
            while (configs.hasNext()) {
                Config config2 = configs.next();
                outputDiff(config1.diff(config2, showSecrets));
                config1 = config2;
            }
        }
    }

    /**
     * Summary shows host, user, type and client; full adds OS and Java details, address,
     * connection id, authentication and update time. The session's own connection is marked with
     * "> " in front of its id.
     */
    private void responseConnectionList(ConnectionQuery.Response response) {
        TableFormatter table = new TableFormatter();
        if (summaryOutput) {
            table.addColumns(Localise.format("Host"), Localise.format("%s User", "bc".toUpperCase()),
                Localise.format("Type"), Localise.format("Client"));
            table.alignColumn(Localise.format("Client"), TableFormatter.Column.Align.RIGHT);
        } else {
            table.addColumns(Localise.format("Host"), Localise.format("%s User", "bc".toUpperCase()),
                Localise.format("OS User"), Localise.format("Client"), Localise.format("Type"), Localise.format("OS"),
                Localise.format("Java"), Localise.format("Address"), Localise.format("Connection"),
                Localise.format("Authenticated"), Localise.format("Connected/disconnected"));
            table.alignColumn(Localise.format("Client"), TableFormatter.Column.Align.RIGHT);
            table.alignColumn(Localise.format("Connection"), TableFormatter.Column.Align.RIGHT);
            table.alignColumn(Localise.format("Authenticated"), TableFormatter.Column.Align.RIGHT);
            table.alignColumn(Localise.format("Connected/disconnected"), TableFormatter.Column.Align.RIGHT);
        }
        // Read before the loop because the loop variable below is also named connection and hides
        // the field inside the loop.
        String connectionId = connection.getConnection().getId();
        for (Connection connection : new TreeSet<>(response.getConnections())) {
            table.startRow();
            table.addValue(connection.getClientHostName());
            table.addValue(connection.getClientUserName());
            if (summaryOutput) {
                table.addValue(connection.getClientType().getLabel());
                table.addValue(connection.getClient());
            } else {
                table.addValue(connection.getOsUserName());
                table.addValue(connection.getClient());
                table.addValue(connection.getClientType().getLabel());
                table.addValue(connection.getOS());
                table.addValue(connection.getJava());
                table.addValue(connection.getClientAddress());
                String id = connection.getId();
                if (id.equals(connectionId)) {
                    table.addValue("> " + connection.getId());
                } else {
                    table.addValue(id);
                }
                table.addValue(BooleanUtils.toYesNo(connection.isAuthenticated()));
                table.addValue(TimeUtils.format(connection.getUpdateTime(), timeZone));
            }
        }
        output(table);
    }

    /**
     * Formats the server's date with the shared date/time pattern; the session time zone is not
     * applied here.
     */
    private void responseDateQuery(DateQuery.Response response) {
        output(response.getDate().format(dateTimeFormatter));
    }

    /**
     * Sorted by the same month sort key as calendars. The description is asked for in summary or
     * full form, and full adds the reference count and the modification and refresh times.
     */
    private void responseICalendarQuery(ICalendarQuery.Response response) {
        TableFormatter table = new TableFormatter();
        if (summaryOutput) {
            table.addColumns(Localise.format("Name"), Localise.format("Description"), Localise.format("URI"));
        } else {
            table.addColumns(Localise.format("Name"), Localise.format("Description"), Localise.format("URI"),
                Localise.format("References"), Localise.format("Last modified"), Localise.format("Last refreshed"));
            table.alignColumn(Localise.format("References"), TableFormatter.Column.Align.RIGHT);
            table.alignColumn(Localise.format("Last modified"), TableFormatter.Column.Align.RIGHT);
            table.alignColumn(Localise.format("Last refreshed"), TableFormatter.Column.Align.RIGHT);
        }
        Map<String, ICalendar> calendars = new TreeMap<>();
        for (ICalendar calendar : response.getICalendars()) {
            calendars.put(TimeUtils.getMonthSortKey(calendar.getName()), calendar);
        }
        for (ICalendar calendar : calendars.values()) {
            table.startRow();
            table.addValue(calendar.getName());
            table.addValue(calendar.getDescription(summaryOutput));
            table.addValue(calendar.getURI());
            if (!summaryOutput) {
                table.addValue(calendar.getListenerCount());
                table.addValue(TimeUtils.format(calendar.getLastModified(), timeZone));
                table.addValue(TimeUtils.format(calendar.getLastRefreshed(), timeZone));
            }
        }
        output(table);
    }

    /**
     * Entries sharing a name arrive next to each other and become one row. When the name changes,
     * the collected entries are flushed through addGroupEntry, and the last batch is flushed after
     * the loop; a name seen again later starts a new row.
     */
    private void responseGroupQuery(GroupQuery.Response response) {
        TableFormatter table = new TableFormatter();
        table.addColumns(Localise.format("Type"), Localise.format("Name"), Localise.format("Description"));
        String name = null;
        TreeSet<Group.Entry> entries = new TreeSet<>();
        for (Group.Entry entry : response.getEntries()) {
            if (!entry.getName().equals(name)) {
                if (!entries.isEmpty()) {
                    addGroupEntry(table, entries);
                    entries.clear();
                }
                name = entry.getName();
            }
            entries.add(entry);
        }
        if (!entries.isEmpty()) {
            addGroupEntry(table, entries);
        }
        output(table);
    }

    /**
     * The type column joins the tags of all entries for the name, greatest entry first, and the
     * greatest entry supplies name and description. Group names other than "." get a trailing '/'.
     */
    private void addGroupEntry(TableFormatter table, TreeSet<Group.Entry> entries) {
        StringBuilder type = new StringBuilder();
        for (Group.Entry e : entries.descendingSet()) {
            type.append(e.getType().getTag());
        }
        Group.Entry entry = entries.last();
        String name = entry.getName();
        if (entry.getType() == Group.Entry.Type.GROUP && !name.equals(".")) {
            name += "/";
        }
        table.addRow(type.toString(), name, entry.getDescription());
    }

    /**
     * The layout follows the reply's own summary flag, which job list sets on the query, rather
     * than summaryOutput. Full shows one block per job with rows only for the fields its job type
     * has.
     */
    private void responseJobQuery(JobQuery.Response response) {
        TableFormatter table = new TableFormatter();
        if (response.isSummary()) {
            table.addColumns(Localise.format("Job"), Localise.format("Type"), Localise.format("Mode"),
                Localise.format("Description"));
            table.alignColumn(Localise.format("Job"), TableFormatter.Column.Align.LEFT);
            table.alignColumn(Localise.format("Description"), TableFormatter.Column.Align.LEFT);
            for (Job job : response.getJobs()) {
                table.addRow(job.getName().toString(), job.getType().getLabel(),
                    StringUtils.capitalise(job.getMode()), job.getDescription());
            }
        } else {
            int row = 0;
            table.alignColumn(1, TableFormatter.Column.Align.LEFT);
            for (Job job : response.getJobs()) {
                Name name = job.getName();
                // cJob also covers container jobs, which the container checks below single out for
                // different rows.
                CommandJob cJob = job instanceof CommandJob ? (CommandJob)job : null;
                MailJob mJob = job instanceof MailJob ? (MailJob)job : null;
                SQLJob sJob = job instanceof SQLJob ? (SQLJob)job : null;
                TriggerJob tJob = job instanceof TriggerJob ? (TriggerJob)job : null;
                URLJob uJob = job instanceof URLJob ? (URLJob)job : null;
                if (row++ > 0) {
                    table.addRow("", "");
                }
                table.addRow(Localise.format("Name"), name);
                table.addRow(Localise.format("Description"), job.getDescription());
                table.addRow(Localise.format("Mode"), StringUtils.capitalise(job.getMode()));
                table.addRow(Localise.format("Type"), job.getType().getLabel());
                if (cJob != null) {
                    // Container jobs show an image instead of a host and have no input rows.
                    boolean container = cJob instanceof ContainerJob;
                    if (!container) {
                        table.addRow(Localise.format("Host"), cJob.getHostName());
                    } else {
                        table.addRow(Localise.format("Image"), ((ContainerJob)job).getImageName());
                    }
                    table.addRow(Localise.format("User"), cJob.getUserName());
                    Command command = cJob.getCommand();
                    if (command != null) {
                        table.addRow(Localise.format("Command"), command.getCommand());
                        if (!container) {
                            table.addRow(Localise.format("Input"), command.hasInput()?
                                StringUtils.join("\n", command.getInput()) : "");
                        }
                    } else {
                        table.addRow(Localise.format("Command"));
                        if (!container) {
                            table.addRow(Localise.format("Input"));
                        }
                    }
                }
                if (mJob != null) {
                    table.addRow(Localise.format("Email"), mJob.getRecipient());
                    table.addRow(Localise.format("Subject"), mJob.getSubject());
                    table.addRow(Localise.format("Message"), mJob.getMessage());
                }
                if (sJob != null) {
                    // SQL job URLs are stored with braces encoded, as exitJobSql does, and are
                    // decoded again here for display.
                    table.addRow(Localise.format("URL"), sJob.getURL() != null ? NetUtils.decodeBraces(sJob.getURL().toString()) : "");
                    table.addRow(Localise.format("SQL"), sJob.hasSQL() ?
                        StringUtils.join("\n", sJob.getSQL()) : "");
                }
                if (tJob != null) {
                    table.addRow(Localise.format("Delay"), tJob.getDelay().toString(true));
                }
                if (uJob != null) {
                    table.addRow(Localise.format("URL"), uJob.getURL() != null ? uJob.getURL().toString() : "");
                    table.addRow(Localise.format("Method"), uJob.getMethod().getLabel());
                }
                // && binds tighter than ||, so the Output row shows for non-container command
                // jobs, SQL jobs and URL jobs.
                if (cJob != null && !(job instanceof ContainerJob) || sJob != null || uJob != null) {
                    URL output = job.getOutput();
                    table.addRow(Localise.format("Output"), output != null ? output.getPath() : "");
                }
                table.addRow(Localise.format("Calendar"), job.getCalendar());
                table.addRow(Localise.format("Timezone"), job.getTimeZone().getID());
                // Conditions of type ALL are listed as Conditions; every other type is listed as
                // Triggers.
                List<Condition> conditions = new ArrayList<>();
                List<Condition> triggers = new ArrayList<>();
                for (Condition condition : job.getConditions()) {
                    if (condition.getType() == Condition.Type.ALL) {
                        conditions.add(condition);
                    } else {
                        triggers.add(condition);
                    }
                }
                table.addRow(Localise.format("Conditions"), conditions.isEmpty() ? "" : conditions.remove(0));
                for (Condition condition : conditions) {
                    table.addRow("", condition.toString());
                }
                table.addRow(Localise.format("Triggers"), triggers.isEmpty() ? "" : triggers.remove(0));
                for (Condition trigger : triggers) {
                    table.addRow("", trigger.toString());
                }
                // Schedules are copied before remove(0); the first fills the Schedules row and the
                // rest follow with empty labels, each printed in the job's own time zone.
                List<Schedule> schedules = new ArrayList<>(job.getSchedules());
                table.addRow(Localise.format("Schedules"), schedules.isEmpty() ? "" :
                    CommandExecutor.toString(schedules.remove(0), job.getTimeZone()));
                for (Schedule schedule : schedules) {
                    table.addRow("", CommandExecutor.toString(schedule, job.getTimeZone()));
                }
                // Merges the job's own properties with those returned by a property query on the
                // job's name, limited to the types the job supports plus SYSTEM and UNSET. This
                // costs one extra server round trip per job shown.
                PropertyList propertyList = new PropertyList(name, connection.getACLValidator());
                propertyList.setDefaultType(job.getDefaultPropertyType());
                propertyList.setSupportedTypes(job.getPropertyTypes());
                propertyList.addSupportedType(Property.Type.SYSTEM);
                propertyList.addSupportedType(Property.Type.UNSET);
                propertyList.addProperties(job.getProperties());
                propertyList.addProperties(getGroupProperties(name));
                // The first property line shares the Properties row; later lines get new rows with
                // an empty label. A job with no properties leaves the row with only its label.
                table.startRow();
                table.addValue(Localise.format("Properties"));
                if (!propertyList.getProperties().isEmpty()) {
                    TableFormatter propertiesTable = propertyList.asTable();
                    propertiesTable.alignColumn(0, TableFormatter.Column.Align.LEFT);
                    propertiesTable.setIndent("");
                    Iterator<String> properties = propertiesTable.iterator();
                    if (properties.hasNext()) {
                        table.addValue(properties.next(), false);
                    }
                    while (properties.hasNext()) {
                        table.startRow().addValue("").addValue(properties.next());
                    }
                }
            }
        }
        output(table);
    }

    /**
     * Print aggregated status information for one or more jobs.
     * @param response Job status response.
     */
    private void responseJobStatus(JobStatusQuery.Response response) {
        // Summary shows job, state and result; full adds the status time, exit code, message and
        // next execution. A negative next execution prints '-'.
        TableFormatter table = new TableFormatter();
        table.addColumns(new String[] {
            Localise.format("Job"), Localise.format("State"),
            Localise.format("Result") });
        if (!summaryOutput) {
            table.addColumns(new String[] {
                Localise.format("Time"), Localise.format("Code"),
                Localise.format("Message"),
                Localise.format("Next Execution") });
            table.alignColumn(Localise.format("Code"),
                TableFormatter.Column.Align.RIGHT);
            table.alignColumn(Localise.format("Time"),
                TableFormatter.Column.Align.RIGHT);
            table.alignColumn(Localise.format("Next Execution"),
                TableFormatter.Column.Align.RIGHT);
        }
        for(Status status : response.getStatuses()) {
            table.startRow();
            table.addValue(status.getName());
            table.addValue(StringUtils.capitalise(status.getState()));
            table.addValue(StringUtils.capitalise(status.getResult()));
            if (!summaryOutput) {
                table.addValue(TimeUtils.format(status.getTimestamp(),
                    timeZone));
                table.addValue(status.getExitValue());
                table.addValue(status.getMessage());
                long next = status.getNextExecution();
                table.addValue(next >= 0 ? TimeUtils.format(
                    next, timeZone) : "-");
            }
        }
        output(table);
    }

    /**
     * Print job history.
     * @param response Job history response.
     */
    private void responseJobHistory(JobHistoryQuery.Response response) {
        // Columns are added in display order and differ by mode: full puts a raw timestamp column
        // first and adds trigger, code, output and message columns.
        TableFormatter table = new TableFormatter();
        if (!summaryOutput) {
            table.addColumn(Localise.format("Timestamp"));
        }
        table.addColumns(new String[] {
            Localise.format("Start time"), Localise.format("Run time") });
        if (!summaryOutput) {
            table.addColumn(Localise.format("Trigger"));
        }
        table.addColumn(Localise.format("Result"));
        if (!summaryOutput) {
            table.addColumns(new String[] {
                    Localise.format("Code"), Localise.format("Output"),
                    Localise.format("Message") });
        }
        table.alignColumn(Localise.format("Run time"),
            TableFormatter.Column.Align.RIGHT);
        table.alignColumn(Localise.format("Result"),
                TableFormatter.Column.Align.RIGHT);
        if (!summaryOutput) {
            table.alignColumn(Localise.format("Code"),
                    TableFormatter.Column.Align.RIGHT);
            table.alignColumn(Localise.format("Output"),
                    TableFormatter.Column.Align.RIGHT);
        }
        // Rows come from StatusConsolidator.consolidate rather than straight from the reply's
        // statuses.
        for(ConsolidatedStatus status : StatusConsolidator.consolidate(
            response.getStatuses())) {
            table.startRow();
            if (!summaryOutput) {
                // Full mode shows the raw timestamp number beside the formatted start time.
                table.addValue(status.getTimestamp());
            }
            table.addValue(TimeUtils.format(status.getTimestamp(), timeZone,
                !summaryOutput));
            table.addValue(TimeUtils.formatDuration(status.getRunTime(),
                !summaryOutput));
            if (!summaryOutput) {
                table.addValue(status.getTriggersText());
            }
            table.addValue(status.getResult().getLabel());
            if (!summaryOutput) {
                table.addValue(status.getExitValue());
                table.addValue(BooleanUtils.toYesNo(status.hasOutput()));
                table.addValue(status.getMessage());
            }
        }
        output(table);
    }

    /**
     * Print job output.
     * @param response Job output response.
     */
    private void responseJobOutput(JobOutputQuery.Response response) {
        // Prints nothing when the reply holds no stored output.
        if (response.hasOutput()) {
            output(response.getOutput().toString());
        }
    }

    /**
     * Print job differences.
     * @param response Job query response.
     */
    private void responseJobDiff(JobQuery.Response response) {
        // Write permission on the first version's job name decides whether secret values appear in
        // every pair's diff; neighbouring versions are compared in turn.
        Iterator<Job> i = response.getJobs().iterator();
        if (i.hasNext()) {
            Job job1 = i.next();
            boolean showSecrets = connection.hasPermission(job1.getName(),
                ACL.Permission.WRITE);
            while (i.hasNext()) {
                Job job2 = i.next();
                outputDiff(job1.diff(job2, showSecrets));
                job1 = job2;
            }
        }
    }

    /**
     * Print differences.
     * @param diffs Differences.
     */
    private void outputDiff(final JSONObject diffs) {
        // Each key of the diff object is a field name, printed as a capitalised header, and its
        // value is a two-element array of old and new. Single values print inline or as -/+ lines;
        // arrays of lines print a '-' line for each old line and a '+' line for each new one.
        TableFormatter table = new TableFormatter(false);
        for (String name : diffs.keySet()) {
            table.addRow(StringUtils.capitalise(name));
            JSONArray array = diffs.getJSONArray(name);
            // A String first element means a single value; otherwise both elements are read as
            // arrays of lines.
            if (array.get(0) instanceof String) {
                String oldValue = (String) array.get(0);
                String newValue = (String) array.get(1);
                // Short values, both under 20 characters, print on one line such as "  5 -> 10";
                // longer ones print as separate '-' and '+' lines, leaving out an empty side.
                if (oldValue.length() < 20 && newValue.length() < 20) {
                    table.startRow().addValue(String.format("  %s -> %s",
                        oldValue, newValue), false);
                } else {
                    if (!StringUtils.isNullOrEmpty(oldValue)) {
                        table.startRow().addValue(String.format("  - %s", oldValue),
                            false);
                    }
                    if (!StringUtils.isNullOrEmpty(newValue)) {
                        table.startRow().addValue(String.format("  + %s", newValue),
                            false);
                    }
                }
            } else {
                JSONArray oldLines = array.getJSONArray(0);
                for (int i=0; i<oldLines.length(); i++) {
                    String text = oldLines.getString(i);
                    if (!StringUtils.isNullOrEmpty(text)) {
                        table.startRow().addValue(String.format("  - %s", text),
                            false);
                    }
                }
                JSONArray newLines = array.getJSONArray(1);
                for (int i=0; i<newLines.length(); i++) {
                    String text = newLines.getString(i);
                    if (!StringUtils.isNullOrEmpty(text)) {
                        table.startRow().addValue(String.format("  + %s", text),
                            false);
                    }
                }
            }
        }
        output(table);
    }

    /**
     * Print license response.
     * @param response License query response.
     */
    private void responseLicenseQuery(LicenseQuery.Response response) {
        // The INSTANCE form prints only the instance text; the other forms print the license as a
        // table, or an error naming the license type in lower case when there is none.
        if (response.getType() == LicenseQuery.Type.INSTANCE) {
            output(response.getInstance());
        } else {
            License license = response.getLicense();
            if (license == null) {
                outputError("No %s license",
                    response.getType().toString().toLowerCase());
            } else {
                output(license.toTable());
            }
        }
    }

    /**
     * Print limit information.
     * @param response Limit response.
     */
    private void responseLimitQuery(LimitQuery.Response response) {
        // Limits are shown as used against maximum through Limit.format. With no limit object at
        // all, the calendar, job and jobs/day rows all show '*'.
        Limit limit = response.getLimit();
        // The reset time column is hidden when there is no limit or when executions are unlimited,
        // marked by Integer.MAX_VALUE.
        boolean hideResetTime = limit == null ||
            limit.getMaxExecutions() == Integer.MAX_VALUE;
        TableFormatter table;
        if (summaryOutput || hideResetTime) {
            table = new TableFormatter();
        } else {
            table = new TableFormatter(new String[] { "", "",
                Localise.format("Counter reset time") });
        }
        table.alignColumn(1, TableFormatter.Column.Align.RIGHT);
        if (limit != null) {
            table.addRow(Localise.format("maxCalendars"),
                Limit.format(limit.getCalendars(), limit.getMaxCalendars()));
            table.addRow(Localise.format("maxJobs"),
                Limit.format(limit.getJobs(), limit.getMaxJobs()));
            // A positive execution limit gets its own row, plus an estimated hourly rate in full
            // mode; zero or a negative limit shows Jobs/day as '*'.
            if (limit.getMaxExecutions() > 0) {
                if (summaryOutput || hideResetTime) {
                    table.addRow(Localise.format("maxExecutions"),
                        Limit.format(limit.getExecutions(),
                            limit.getMaxExecutions()));
                } else {
                    table.addRow(Localise.format("maxExecutions"),
                        Limit.format(limit.getExecutions(),
                            limit.getMaxExecutions()),
                        new Date(limit.getExecutionsEpoch()));
                }
                if (!summaryOutput) {
                    // Estimate an hourly rate from the executions since the counter was reset
                    long seconds = Period.Unit.DAY.getUnitInSeconds();
                    // Worked example: if the counter epoch is 12 hours ahead of now, (epoch -
                    // now)/1000 is 43200, so seconds = 86400 - 43200 = 43200 and hours =
                    // 43200/86400*24 = 12; 30 executions then give a rate of 2.5, printed as
                    // "2.5/-".
                    seconds -= (limit.getExecutionsEpoch() -
                        System.currentTimeMillis()) / 1000;
                    double hours = ((double)seconds / (double)
                        Period.Unit.DAY.getUnitInSeconds()) * 24;
                    double rate = limit.getExecutions() / hours;
                    // Precision drops as the rate grows: below 1 two decimals, below 10 one
                    // decimal, otherwise the rate truncated to a whole number.
                    if (rate < 1.0) {
                        table.addRow(Localise.format("maxExecutionsHour"),
                            String.format("%.2f/-", rate));
                    } else if (rate < 10) {
                        table.addRow(Localise.format("maxExecutionsHour"),
                            String.format("%.1f/-", rate));
                    } else {
                        table.addRow(Localise.format("maxExecutionsHour"),
                            String.format("%d/-", (long)rate));
                    }
                }
            } else {
                table.addRow(Localise.format("Jobs/day"), Localise.format("*"));
            }
        } else {
            table.addRow(Localise.format("Calendars"), Localise.format("*"));
            table.addRow(Localise.format("Jobs"), Localise.format("*"));
            table.addRow(Localise.format("Jobs/day"), Localise.format("*"));
        }
        output(table);
    }

    /**
     * Print properties.
     * @param response Property query response.
     */
    private void responsePropertyQuery(PropertyQuery.Response response) {
        // Only the first property list in the reply is shown; PropertyList formats it using the
        // connection's ACL validator.
        PropertyList list = new PropertyList(response.getName(),
            connection.getACLValidator());
        list.addProperties(response.getProperties(0));
        output(list.asTable());
    }

    /**
     * Print property differences.
     * @param response Property query response.
     */
    private void responsePropertyDiff(PropertyQuery.Response response) {
        // Secrets are shown only with write permission on the group. Each later version is
        // compared with the first one held in prev, printing '-' for properties only in prev and
        // '+' for properties only in the later set.
        Iterator<List<Property>> i = response.getProperties().iterator();
        if (i.hasNext()) {
            boolean showSecrets = connection.hasPermission(response.getName(),
                ACL.Permission.WRITE);
            TableFormatter table = new TableFormatter(false);
            Set<Property> prev = new TreeSet<Property>(i.next());
            while (i.hasNext()) {
                Set<Property> next = new TreeSet<Property>(i.next());
                if (! prev.equals(next)) {
                    table.clear();
                    for (Property property : prev) {
                        if (! next.contains(property)) {
                            table.startRow().addValue(
                                String.format("- %s",
                                    property.toString(showSecrets)), false);
                        }
                    }
                    for (Property property : next) {
                        if (! prev.contains(property)) {
                            table.startRow().addValue(
                                String.format("+ %s",
                                    property.toString(showSecrets)), false);
                        }
                    }
                    output(table);
                }
            }
        }
    }

    /**
     * Print protected values.
     * @param response Protected query response.
     */
    private void responseProtectedQuery(ProtectedQuery.Response response) {
        // Single column headed Host or User according to the protected type, listing the values of
        // the first version.
        TableFormatter table = new TableFormatter();
        table.addColumns(new String[] {
            response.getType() == Protected.Type.HOST ? Localise.format("Host")
                : Localise.format("User") });
        for (Protected value : response.getValues().get(0)) {
            table.addRow(value.getValue());
        }
        output(table);
    }

    /**
     * Print protected value differences.
     * @param response Protected query response.
     */
    private void responseProtectedDiff(ProtectedQuery.Response response) {
        // Same -/+ comparison against the first version as the other set diffs, using each
        // protected value's text.
        Iterator<List<Protected>> i = response.getValues().iterator();
        if (i.hasNext()) {
            TableFormatter table = new TableFormatter(false);
            Set<Protected> prev = new TreeSet<Protected>(i.next());
            while (i.hasNext()) {
                Set<Protected> next = new TreeSet<Protected>(i.next());
                if (! prev.equals(next)) {
                    table.clear();
                    for (Protected p : prev) {
                        if (! next.contains(p)) {
                            table.startRow().addValue(
                                String.format("- %s", p.getValue()));
                        }
                    }
                    for (Protected p : next) {
                        if (! prev.contains(p)) {
                            table.startRow().addValue(
                                String.format("+ %s", p.getValue()));
                        }
                    }
                    output(table);
                }
            }
        }
    }

    /**
     * Print queues.
     * @param response Queue query response.
     */
    private void responseQueueQuery(QueueQuery.Response response) {
        TableFormatter table = new TableFormatter();
        // Every column is right-aligned by default, then Name is switched back to left once the
        // columns exist.
        table.alignColumns(TableFormatter.Column.Align.RIGHT);
        if (summaryOutput) {
            table.addColumns(new String[] { Localise.format("Name"),
                Localise.format("Messages") });
        } else {
            table.addColumns(new String[] { Localise.format("Name"),
                Localise.format("Messages"),
                Localise.format("Received"),
                Localise.format("Minimum age"),
                Localise.format("Maximum age"),
                Localise.format("Average age") });
        }
        table.alignColumn(Localise.format("Name"),
            TableFormatter.Column.Align.LEFT);
        // Summary shows name and pending message count; full adds the received count and the
        // minimum, maximum and average age.
        for(Queue queue : response.getQueues()) {
            table.startRow();
            table.addValue(queue.getName());
            table.addValue(queue.getPending());
            if (!summaryOutput) {
                table.addValue(queue.getReceived());
                table.addValue(queue.getMinimumAge());
                table.addValue(queue.getMaximumAge());
                table.addValue(queue.getAverageAge());
            }
        }
        output(table);
    }

    /**
     * Print roles.
     * @param response Role query response.
     */
    private void responseRoleQuery(RoleQuery.Response response) {
        TableFormatter table = new TableFormatter();
        table.addColumns(new String[] { Localise.format("Role"),
            Localise.format("Description") });
        for (Role role : response.getRoles()) {
            table.addRow(role.getName(), role.getDescription());
        }
        output(table);
    }

    /**
     * Print information on servers connected to the scheduler.
     * @param response Server query response.
     */
    private void responseServerQuery(ServerQuery.Response response) {
        // Servers are sorted through a TreeSet; summary shows host and state, full adds user
        // names, version, OS, address and update time.
        TableFormatter table = new TableFormatter();
        if (summaryOutput) {
            table.addColumns(new String[] {
                Localise.format("Host"), Localise.format("State") });
        } else {
            table.addColumns(new String[] {
                Localise.format("Host"), Localise.format("State"),
                Localise.format("%s User", "bc".toUpperCase()),
                Localise.format("OS User"), Localise.format("Version"),
                Localise.format("OS"), Localise.format("Address"),
                Localise.format("Connected/disconnected") });
            table.alignColumn(Localise.format("Connected/disconnected"),
                TableFormatter.Column.Align.RIGHT);
        }
        table.alignColumn(Localise.format("State"),
            TableFormatter.Column.Align.RIGHT);
        Set<Connection> connections = new TreeSet<Connection>(
            response.getServers());
        for(Connection c : connections) {
            table.startRow();
            table.addValue(c.getClientHostName());
            table.addValue(StringUtils.capitalise(c.getClientState()));
            if (!summaryOutput) {
                table.addValue(c.getClientUserName());
                table.addValue(c.getOsUserName());
                table.addValue(c.getClientVersion());
                table.addValue(c.getOS());
                table.addValue(c.getClientAddress());
                table.addValue(TimeUtils.format(c.getUpdateTime(), timeZone));
            }
        }
        output(table);
    }

    /**
     * Print cluster information.
     * @param response Cluster query response.
     */
    private void responseClusterQuery(ClusterQuery.Response response) {
        // The reply's JSON is filtered by the selectors that were sent with cluster info and
        // printed with two-space indentation; an empty result prints nothing.
        JSONObject info = JSONUtils.filter(response.getInfo(),
            response.getFilters());
        if (info.length() > 0) {
            output(info.toString(2));
        }
    }

    /**
     * Print topics.
     * @param response Topic query response.
     */
    private void responseTopicQuery(TopicQuery.Response response) {
        // Laid out like queues: right-aligned counts and a left-aligned name; full adds the
        // received count.
        TableFormatter table = new TableFormatter();
        table.alignColumns(TableFormatter.Column.Align.RIGHT);
        if (summaryOutput) {
            table.addColumns(new String[] { Localise.format("Name"),
                Localise.format("Messages") });
        } else {
            table.addColumns(new String[] { Localise.format("Name"),
                Localise.format("Messages"),
                Localise.format("Received") });
        }
        table.alignColumn(Localise.format("Name"),
            TableFormatter.Column.Align.LEFT);
        for(Topic topic : response.getTopics()) {
            table.startRow();
            table.addValue(topic.getName());
            table.addValue(topic.getPending());
            if (!summaryOutput) {
                table.addValue(topic.getReceived());
            }
        }
        output(table);
    }

    /**
     * Print users and their associated roles.
     * @param response User query response.
     */
    private void responseUserQuery(UserQuery.Response response) {
        // Summary shows user and description; full adds the user type and the roles joined with
        // spaces.
        TableFormatter table = new TableFormatter();
        if (summaryOutput) {
            table.addColumns(new String[] {
                Localise.format("User"), Localise.format("Description") });
        } else {
            table.addColumns(new String[] {
                Localise.format("User"), Localise.format("Service"),
                Localise.format("Description"), Localise.format("Roles") });
        }
        for(User user : response.getUsers()) {
            table.startRow();
            table.addValue(user.getName());
            if (!summaryOutput) {
                table.addValue(user.getUserType());
            }
            table.addValue(user.getDescription());
            if (!summaryOutput) {
                table.addValue(StringUtils.join(" ", user.getRoles()));
            }
        }
        output(table);
    }

    /**
     * Print user command response.
     * @param response User command response.
     */
    private void responseUserCommand(UserCommand.Response response) {
        // Confirms a create, delete or update by user name; any other action prints nothing.
        switch (response.getAction()) {
            case CREATE:
                output("User %s added", response.getName());
                break;
            case DELETE:
                output("User %s deleted", response.getName());
                break;
            case UPDATE:
                output("User %s updated", response.getName());
                break;
            default:
                break;
        }
    }

    /**
     * Print host ACLs.
     * @param response Host ACL query response.
     */
    private void responseHostACLQuery(HostACLQuery.Response response) {
        // Lists the first version of the host ACLs, one row per user/role and pattern.
        TableFormatter table = new TableFormatter();
        table.addColumns(new String[] {
            Localise.format("User/Role"), Localise.format("Pattern") });
        for (HostACL ha : response.getValues().get(0)) {
            table.addRow(ha.getUserRole(), ha.getPattern());
        }
        output(table);
    }

    /**
     * Print host ACL differences.
     * @param response Host ACL query response.
     */
    private void responseHostACLDiff(HostACLQuery.Response response) {
        // Same -/+ comparison against the first version, using each host ACL's text form.
        Iterator<List<HostACL>> i = response.getValues().iterator();
        if (i.hasNext()) {
            TableFormatter table = new TableFormatter(false);
            Set<HostACL> prev = new TreeSet<HostACL>(i.next());
            while (i.hasNext()) {
                Set<HostACL> next = new TreeSet<HostACL>(i.next());
                if (! prev.equals(next)) {
                    table.clear();
                    for (HostACL ha : prev) {
                        if (! next.contains(ha)) {
                            table.startRow().addValue(
                                String.format("- %s", ha.toString()));
                        }
                    }
                    for (HostACL ha : next) {
                        if (! prev.contains(ha)) {
                            table.startRow().addValue(
                                String.format("+ %s", ha.toString()));
                        }
                    }
                    output(table);
                }
            }
        }
    }

    /**
     * Print an information message about a service.
     * @param response Service response.
     */
    private void responseServiceQuery(ServiceQuery.Response response) {
        // A reply without a service name means no service of that type is configured. Otherwise a
        // headerless two-column table shows the connection state, then the description and any
        // error message when present.
        String name = response.getName();
        if (!StringUtils.isNullOrEmpty(name)) {
            TableFormatter table = new TableFormatter();
            table.displayHeader(false);
            table.alignColumn(0, TableFormatter.Column.Align.RIGHT);
            String text;
            if (response.isConnected()) {
                text = Localise.format("%1$s - connected %2$s", name,
                    TimeUtils.format(response.getConnected()));
            } else {
                text = Localise.format("%1$s - connecting", name);
            }
            table.addRow(Localise.format("%1$s service",
                response.getType().getSuffix()), text);
            text = response.getDescription();
            if (!StringUtils.isNullOrEmpty(text)) {
                table.addRow("", text);
            }
            text = response.getMessage();
            if (!StringUtils.isNullOrEmpty(text)) {
                table.addRow("Error", text);
            }
            output(table);
        } else {
            output("No %1$s service configured",
                response.getType().getSuffix().toLowerCase());
        }
    }

    /**
     * Builds jobs from cron files and creates them one by one. Every file is parsed before
     * anything is created, so a read or parse error in any file aborts the whole import with no
     * job created.
     */
    private void cronImport(Name root, String hostName, File name, TimeZone timeZone, boolean raw, boolean enable) {
        List<File> files = new ArrayList<>();
        List<Job> jobs = new ArrayList<>();
        if (!name.exists()) {
            outputError("%s is not a file or directory", name);
            return;
        }
        if (name.isFile()) {
            files.add(name);
        } else {
            // Only regular files directly inside the directory are read, skipping names that start
            // with '.'; subdirectories are not searched. listFiles returns null when the directory
            // cannot be listed, which leaves nothing to import.
            File[] fa = name.listFiles();
            if (fa != null) {
                for (File file : fa) {
                    if (file.isFile() && !file.getName().startsWith(".")) {
                        files.add(file);
                    }
                }
            }
        }
        boolean hasErrors = false;
        // One importer places every job under root and is given the raw flag as typed.
        Import importer = new Import(connection, root, raw);
        for (File file : files) {
            try {
                jobs.addAll(importer.parse(file, hostName, timeZone));
            } catch (IOException e) {
                outputError("Error importing %s - %s", file, e.getMessage());
                hasErrors = true;
                continue;
            }
            if (importer.hasErrors()) {
                outputError("Errors importing %s", file);
                for (Import.Error error : importer.getErrors()) {
                    outputError("- " + error.toString());
                }
                hasErrors = true;
            }
        }
        if (hasErrors) {
            return;
        }
        // Enabling is decided per job: a job that cannot be enabled gets an error with the reason
        // and is still created in its parsed mode.
        if (enable) {
            for (Job job : jobs) {
                if (job.canEnable()) {
                    job.setMode(Job.Mode.ENABLED);
                } else {
                    outputError("Cannot enable %s - %s", job.getName(), job.canEnableReason());
                }
            }
        }
        TableFormatter results = new TableFormatter(false);
        for (Job job : jobs) {
            // Errors are not printed here; each job's outcome becomes a row instead: created,
            // error with the server's message, or fatal when no reply came back.
            ResultMessage response = executeCommand(new JobCommand(job, JobCommand.Action.CREATE), false);
            if (response != null) {
                Result result = response.getResult();
                if (result.wasSuccess()) {
                    results.addRow(job.getName(), Localise.format("created"));
                } else {
                    results.addRow(job.getName(), Localise.format("error"), result.getMessage());
                }
            } else {
                results.addRow(job.getName(), Localise.format("fatal"), Localise.format("unexpected error"));
            }
        }
        output(results);
    }

    /**
     * Returns true when the job needs no confirmation. With a listener the action is refused with
     * a warning asking for 'confirm'; on the console the user is asked until the answer is yes or
     * no, in any case and ignoring surrounding spaces.
     */
    private boolean confirmJobAction(Name name, Job.Action action) {
        // The job's confirm setting is read from the Hazelcast job map by name, not through a
        // request to the server.
        if (!jobConfirmValidator.getJobConfirm(Hazelcast.getJobMap(connection.getHazelcast()).get(name)).isConfirm()) {
            return true;
        }
        if (commandListener != null) {
            output(CommandOutput.Level.WARN, "Append 'confirm' to command to %s job.", action.toString().toLowerCase());
            return false;
        }
        while (true) {
            String response = IOUtils.readLine(Localise.format("%s job (Yes/No): ", StringUtils.capitalise(action.toString())));
            // End of input answers no.
            if (response == null) {
                return false;
            } else {
                switch (response.trim().toLowerCase()) {
                    case "yes":
                        return true;
                    case "no":
                        return false;
                }
            }
        }
    }

    /**
     * Returns the ACL entry for role on name, or null. With exact set, a reply whose first ACL
     * belongs to another name counts as none, so exitAclSet sends CREATE rather than UPDATE when
     * that name has no ACL of its own.
     */
    private ACL getACL(Name name, String role, boolean exact) {
        List<ACL> acls = (((ACLQuery.Response) executeCommand(new ACLQuery(name))).getACLs(0));
        if (acls.size() > 0 && (!exact || acls.get(0).getName().equals(name))) {
            for (ACL acl : acls) {
                if (acl.getUserRole().equals(role)) {
                    return acl;
                }
            }
        }
        return null;
    }

    /**
     * Exactly one job must come back; an empty or multi-job reply is reported as a missing job and
     * gives null. A failed query also prints the server's error through executeCommand.
     */
    private Job getJob(Name name) {
        List<Job> jobs = (((JobQuery.Response) executeCommand(new JobQuery(name))).getJobs());
        if (jobs.size() != 1) {
            outputError("Job %s does not exist", name);
            return null;
        }
        return jobs.get(0);
    }

    /**
     * Fetches the job and converts it with the CommandJob copy constructor when it is of another
     * type, so commands such as job user change the job's type once the update is sent. Returns
     * null when the job is missing.
     */
    private CommandJob getCommandJob(Name name) {
        Job job = getJob(name);
        if (job != null && !(job instanceof CommandJob)) {
            job = new CommandJob(job);
        }
        return (CommandJob) job;
    }

    /**
     * Same conversion into a ContainerJob, used by job image.
     */
    private ContainerJob getContainerJob(Name name) {
        Job job = getJob(name);
        if (job != null && !(job instanceof ContainerJob)) {
            job = new ContainerJob(job);
        }
        return (ContainerJob) job;
    }

    /**
     * Same conversion into a MailJob, used by the email, subject and message commands.
     */
    private MailJob getMailJob(Name name) {
        Job job = getJob(name);
        if (job != null && !(job instanceof MailJob)) {
            job = new MailJob(job);
        }
        return (MailJob) job;
    }

    /**
     * Same conversion into a TriggerJob, used by job delay.
     */
    private TriggerJob getTriggerJob(Name name) {
        Job job = getJob(name);
        if (job != null && !(job instanceof TriggerJob)) {
            job = new TriggerJob(job);
        }
        return (TriggerJob) job;
    }

    /**
     * Same conversion into an SQLJob, used by the sql commands.
     */
    private SQLJob getSQLJob(Name name) {
        Job job = getJob(name);
        if (job != null && !(job instanceof SQLJob)) {
            job = new SQLJob(job);
        }
        return (SQLJob) job;
    }

    /**
     * Same conversion into a URLJob, used by job url.
     */
    private URLJob getURLJob(Name name) {
        Job job = getJob(name);
        if (job != null && !(job instanceof URLJob)) {
            job = new URLJob(job);
        }
        return (URLJob) job;
    }

    /**
     * Returns the calendar, or null after printing an error when it does not exist.
     */
    private Calendar getCalendar(Name name) {
        Calendar calendar = ((CalendarQuery.Response) executeCommand(new CalendarQuery(name))).getCalendar();
        if (calendar == null) {
            outputError("Calendar %s does not exist", name);
        }
        return calendar;
    }

    /**
     * The name "self" returns the session's own User object without a query, so role and
     * description changes made through the user commands also change this.user.
     */
    private User getUser(String name) {
        if (name.equals("self")) {
            return this.user;
        }
        User user = ((UserQuery.Response) executeCommand(new UserQuery(name))).getUser();
        if (user == null) {
            outputError("User %s does not exist", name);
        }
        return user;
    }

    /**
     * With includeUsers the lookup also matches user names and the error says user/role; either
     * way a missing name prints an error and returns null.
     */
    private Role getRole(String name, boolean includeUsers) {
        Role role = ((RoleQuery.Response) executeCommand(new RoleQuery(name, includeUsers))).getRole();
        if (role == null) {
            if (includeUsers) {
                outputError("User/role %s does not exist", name);
            } else {
                outputError("Role %s does not exist", name);
            }
            return null;
        }
        return role;
    }

    /**
     * True when a group query on the name succeeds; the failure message is not printed.
     */
    private boolean isGroup(Name group) {
        return executeCommand(new GroupQuery(group), false).getResult().wasSuccess();
    }

    /**
     * A failed property query prints its error and yields an empty list, so callers treat the name
     * as having no properties.
     */
    private List<Property> getGroupProperties(Name group) {
        PropertyQuery.Response propertiesResponse = (PropertyQuery.Response) executeCommand(new PropertyQuery(group, false));
        return propertiesResponse.getResult().wasSuccess() ? propertiesResponse.getProperties(0) : new ArrayList<>();
    }

    /**
     * Returns the first property with that name, or null when none matches.
     */
    private Property getGroupProperty(Name group, String name) {
        for (Property property : getGroupProperties(group)) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    private boolean isGroupProperty(Name group, String name) {
        return getGroupProperty(group, name) != null;
    }

    private ResultMessage executeCommand(CommandMessage command) {
        return executeCommand(command, true);
    }

    /**
     * Sends synchronously and always returns the reply; outputErrors decides whether a failed
     * result is printed.
     */
    private ResultMessage executeCommand(CommandMessage command, boolean outputErrors) {
        ResultMessage response = connection.sendReceive(command);
        if (outputErrors && !response.getResult().wasSuccess()) {
            outputError(response.getResult().getMessage());
        }
        return response;
    }

    /**
     * Listener whose exit methods turn one parsed command into a message held in command. They do
     * nothing once a parse error has been seen, so no partial message is built.
     *
     * Turns one parsed command into a message for the server, reporting its own parse errors.
     *
     * Listener for a single parse: each exit method builds at most one Message into command and
     * leaves it null when an earlier parse error happened or validation failed.
     */
    private class CommandParser extends CommandsBaseListener implements ANTLRErrorListener {
        CommandsBaseListener listener;
        /**
         * One ANTLR parser reused for every line; parse swaps in a new token stream each time.
         */
        CommandsParser parser;
        /**
         * Prints command help for the help command; it is built from this parser object.
         */
        UsageFormatter usage;
        /**
         * This is the message built by the most recent successful handler. It stays unchanged when
         * a handler returns early on error or when the job is not found.
         *
         * Set only when a handler succeeds. It stays null after any error or when the command only
         * prints output.
         */
        Message command;
        /**
         * Counts syntax errors and parseError calls during one parse; parse resets it at the start
         * of each line.
         */
        int errors;

        /**
         * The parser starts with no input, since parse supplies tokens per line. The listener
         * field keeps the constructor argument.
         */
        public CommandParser(CommandsBaseListener listener) throws IOException {
            this.listener = listener;
            usage = new UsageFormatter(this);
            parser = new CommandsParser(null);
            parser.setTrimParseTree(true);
            // Removing the console listener means parser syntax errors are reported only through
            // syntaxError, not printed by ANTLR.
            parser.removeErrorListener(ConsoleErrorListener.INSTANCE);
            // As a parse listener this object receives each exit call as its rule finishes during
            // parsing, so handlers run while the line is still being read; each one checks
            // wasError first to skip work after an error.
            parser.addParseListener(this);
            parser.addErrorListener(this);
        }

        /**
         * A missing pattern means the default filter for the current group.
         */
        private Filter getPathFilter(ParserRuleContext pattern) {
            return getPathFilter(pattern != null ? pattern.getText() : "");
        }

        /**
         * Builds a job name filter from a pattern typed relative to the current group. An empty
         * pattern gives a STARTS_WITH filter on the group, with a trailing '/' unless the group is
         * root; an empty group path gives a filter with no condition. Any other pattern becomes a
         * regex.
         */
        private Filter getPathFilter(String pattern) {
            String regex;
            String group = currentGroup.getPath();
            if (pattern.length() < 1) {
                if (group.length() < 1) {
                    return new Filter();
                }
                if (group.length() > 1) {
                    return new Filter(group + "/", Filter.Type.STARTS_WITH);
                }
                return new Filter(group, Filter.Type.STARTS_WITH);
            }
            // Examples with current group /a: "/x" becomes "^/x.*"; "^b" becomes "^/a/b.*"; "b"
            // becomes "/a/.*b.*", matching b anywhere below /a. A pattern already ending in "$" or
            // ".*" gets no extra ".*".
            if (pattern.startsWith("/")) {
                regex = "^" + pattern;
            } else {
                if (pattern.startsWith("^")) {
                    regex = "^" + group + "/" + pattern.substring(1);
                } else {
                    regex = group + "/.*" + pattern;
                }
            }
            if (!regex.endsWith("$") && !regex.endsWith(".*")) {
                regex += ".*";
            }
            // Doubled slashes from joining the root group are collapsed, so group "/" with "^b"
            // gives "^//b.*" and then "^/b.*".
            return new Filter(regex.replaceAll("//", "/"), Filter.Type.REGEX);
        }

        private Name getName(ParserRuleContext name) {
            return getName(name, true);
        }

        /**
         * A leading '/' makes the text absolute; anything else is resolved against the current
         * group, and the result is canonicalised. With saveCurrent the raw text, not the resolved
         * name, becomes the "$$" value.
         */
        private Name getName(ParserRuleContext name, boolean saveCurrent) {
            String value = name.getText();
            if (saveCurrent) {
                currentName = value;
            }
            return NameUtils.getCanonicalName(value.startsWith("/") ? Name.parse(value) : Name.parse(currentGroup, value));
        }

        /**
         * Parses one line and returns the message a handler built, or null when any error was
         * counted, even if a handler had already set a message. Each call starts with a fresh
         * lexer and token stream.
         */
        public Message parse(String commandLine) {
            command = null;
            errors = 0;
            ANTLRInputStream input = new ANTLRInputStream(commandLine);
            CommandsLexer lexer = new CommandsLexer(input);
            CommonTokenStream tokens = new CommonTokenStream(lexer);
            parser.setInputStream(tokens);
            // command is the grammar's start rule; the handlers fire while it runs.
            parser.command();
            return errors == 0 ? command : null;
        }

        public boolean wasError() {
            return errors != 0;
        }

        @Override
        @Usage(name = "acl changes", args = "<name>", description = "List changes to a specific acl.")
        public void exitAclChanges(CommandsParser.AclChangesContext ctx) {
            if (wasError()) { return; }
            // Change listings print in the one-row-per-change layout.
            summaryOutput = true;
            command = new ChangeQuery(getName(ctx.uri()), ChangeQuery.Type.ACLS);
        }

        @Override
        @Usage(name = "acl diff", args = "<name> [<change> [<change>]]", description = "Show the difference between two versions of an acl")
        public void exitAclDiff(CommandsParser.AclDiffContext ctx) {
            if (wasError()) { return; }
            // With no change ids the diff compares "-1" with "0"; with one id the second defaults
            // to "0".
            command = new ACLQuery(getName(ctx.uri()), getChangeIds(ctx.token()));
        }

        @Override
        @Usage(name = "acl list", args = "[self] [<name>]", description = "list all acls or acls for a specific user and/or group.")
        public void exitAclList(CommandsParser.AclListContext ctx) {
            if (wasError()) { return; }
            ACLQuery query = new ACLQuery();
            // self limits the list to the session user's ACLs and a name limits it to that name;
            // both can be combined, and neither lists every ACL.
            if (ctx.self() != null) {
                query.setUserName(user.getName());
            }
            if (ctx.uri() != null) {
                query.setName(getName(ctx.uri()));
            }
            command = query;
        }

        @Override
        @Usage(name = "acl list", args = "<name> <change>", description = "List details of an acl for specific change.")
        public void exitAclListChange(CommandsParser.AclListChangeContext ctx) {
            if (wasError()) { return; }
            ACLQuery query = new ACLQuery();
            query.setName(getName(ctx.uri()));
            // A single change id shows that version as a plain ACL list rather than a diff.
            query.addChangeId(ctx.token().getText());
            command = query;
        }

        @Override
        @Usage(name = "acl set", args = "<name> <user/role> (read|execute|enable|write|admin) ...", description = "Add/update a user/role acl on the specified name.")
        public void exitAclSet(CommandsParser.AclSetContext ctx) {
            if (wasError()) { return; }
            Name name = getName(ctx.uri());
            String role = ctx.role().getText();
            ACL acl = new ACL(name, role);
            // The everyone role is accepted without a lookup; any other name must exist as a role
            // or user, otherwise getRole prints an error and no message is built.
            if (!role.equals(everyoneRoleName) &&
                    getRole(role, true) == null) {
                return;
            }
            // Each child from the fourth onward is read as a permission word, optionally ending in
            // '+'.
            for (int i = 3; i < ctx.getChildCount(); i++) {
                String s = ctx.getChild(i).getText();
                boolean plus = s.endsWith("+");
                if (plus) {
                    s = s.substring(0, s.length() - 1);
                }
                int perms = ACL.Permission.valueOf(s.toUpperCase()).getValue();
                // a trailing '+' also adds the bits of every lower permission
                if (plus) {
                    // Example: a permission worth 4 becomes 4+3 = 7, and one worth 8 becomes 15;
                    // acl list shows such runs back in the '+' form.
                    perms += (perms - 1);
                }
                acl.addPermissions(perms);
            }
            // UPDATE when this exact name already has an entry for the role, otherwise CREATE;
            // finding out costs one ACL query.
            command = new ACLCommand(acl, getACL(name, role, true) != null ? ACLCommand.Action.UPDATE : ACLCommand.Action.CREATE);
        }

        @Override
        @Usage(name = "acl delete", args = "<name> [<user/role>]", description = "Delete an acl or an acls user/role from the specified name.")
        public void exitAclDelete(CommandsParser.AclDeleteContext ctx) {
            if (wasError()) { return; }
            CommandsParser.RoleContext role = ctx.role();
            // Without a role an empty user/role string is sent.
            ACL acl = new ACL(getName(ctx.uri()), role != null ? ctx.role().getText() : "");
            command = new ACLCommand(acl, ACLCommand.Action.DELETE);
        }

        @Override
        @Usage(name = "agent list", args = "[full] [<filter>]", description = "List details of all or specific agents.")
        public void exitAgentList(CommandsParser.AgentListContext ctx) {
            if (wasError()) { return; }
            AgentQuery query = new AgentQuery();
            if (ctx.word() != null) {
                // The filter keeps agents whose text contains the typed word.
                query.setFilter(new Filter(ctx.word().getText(), Filter.Type.CONTAINS));
            }
            summaryOutput = ctx.full() == null;
            command = query;
        }

        @Override
        @Usage(name = "announce", args = "(info|warn|error) <message>", description = "Make an announcement to all users")
        public void exitAnnouncement(CommandsParser.AnnouncementContext ctx) {
            if (wasError()) { return; }
            // The first child (info, warn or error) picks the level by its upper-cased enum name;
            // the message words are joined with single spaces.
            command = new AnnouncementCommand(getString(ctx.word()), Announcement.Level.valueOf(getChild(ctx, 0).toUpperCase()));
        }

        @Override
        @Usage(name = "calendar list", args = "[<filter>]", description = "List summary details of all calendars, or specific calendars.")
        public void exitCalendarList(CommandsParser.CalendarListContext ctx) {
            if (wasError()) { return; }
            CalendarQuery query = new CalendarQuery();
            if (ctx.uri() != null) {
                // A typed filter is matched as a plain substring and is not resolved against the
                // current group; without one, calendars under the current group are listed.
                query.setFilter(new Filter(ctx.uri().getText(), Filter.Type.CONTAINS));
            } else {
                query.setFilter(getPathFilter(""));
            }
            summaryOutput = true;
            command = query;
        }

        @Override
        @Usage(name = "calendar show", args = "<name> [<change>]", description = "Show the details of a calendar, or calendar change.")
        public void exitCalendarShow(CommandsParser.CalendarShowContext ctx) {
            if (wasError()) { return; }
            CalendarQuery query = new CalendarQuery();
            // Exact match on the resolved name; an optional change id shows that past version in
            // the full layout.
            query.setFilter(new Filter(getName(ctx.uri())));
            if (ctx.token() != null) {
                query.addChangeId(ctx.token().getText());
            }
            summaryOutput = false;
            command = query;
        }

        @Override
        @Usage(name = "calendar jobs", args = "<name>", description = "List jobs that reference a calendar.")
        public void exitCalendarJobs(CommandsParser.CalendarJobsContext ctx) {
            if (wasError()) { return; }
            command = new CalendarJobsQuery(getName(ctx.uri()));
        }

        @Override
        @Usage(name = "calendar add", args = "<name> [<description>]", description = "Add/create the specified calendar.")
        public void exitCalendarAdd(CommandsParser.CalendarAddContext ctx) {
            if (wasError()) { return; }
            Calendar calendar = new Calendar(getName(ctx.uri()));
            // Description words are joined with single spaces, so extra spacing between them is
            // lost.
            if (ctx.token().size() > 0) {
                calendar.setDescription(getString(ctx.token()));
            }
            command = new CalendarCommand(calendar, CalendarCommand.Action.CREATE);
        }

        @Override
        @Usage(name = "calendar copy", args = "<name> <name>", description = "Copy the specified calendar")
        public void exitCalendarCopy(CommandsParser.CalendarCopyContext ctx) {
            if (wasError()) { return; }
            // Copies by serialising the source to protobuf with the new name and parsing it back,
            // which yields an independent calendar. The target name is not saved for "$$".
            Calendar calendar = getCalendar(getName(ctx.uri(0)));
            if (calendar != null) {
                ProtoCalendar.Calendar.Builder builder = calendar.toProto();
                builder.setName(getName(ctx.uri(1), false).toProto());
                try {
                    command = new CalendarCommand(new Calendar().fromProto(builder.build().toByteArray()), CalendarCommand.Action.CREATE);
                } catch (InvalidProtocolBufferException e) {
                    parseError(Localise.format("Unexpected error copying calendar: %s", e.getMessage()));
                }
            }
        }

        @Override
        @Usage(name = "calendar changes", args = "<nam>", description = "List changes to a specific calendar.")
        public void exitCalendarChanges(CommandsParser.CalendarChangesContext ctx) {
            if (wasError()) { return; }
            summaryOutput = true;
            command = new ChangeQuery(getName(ctx.uri()), ChangeQuery.Type.CALENDAR);
        }

        @Override
        @Usage(name = "calendar diff", args = "<name> [<change> [<change>]]", description = "Show the difference between two versions of a calendar")
        public void exitCalendarDiff(CommandsParser.CalendarDiffContext ctx) {
            if (wasError()) { return; }
            command = new CalendarQuery(getName(ctx.uri()), getChangeIds(ctx.token()));
        }

        @Override
        @Usage(name = "calendar delete", args = "<name>", description = "Delete the specified calendar.")
        public void exitCalendarDelete(CommandsParser.CalendarDeleteContext ctx) {
            if (wasError()) { return; }
            command = new CalendarCommand(getName(ctx.uri()), CalendarCommand.Action.DELETE);
        }

        @Override
        @Usage(name = "calendar description", args = "<name> [<description>]", description = "Change the specified calendars description.")
        public void exitCalendarDescription(CommandsParser.CalendarDescriptionContext ctx) {
            if (wasError()) { return; }
            // The whole calendar is fetched, its description replaced and the calendar sent back
            // as an UPDATE.
            Calendar calendar = getCalendar(getName(ctx.uri()));
            if (calendar != null) {
                calendar.setDescription(getString(ctx.token()));
                command = new CalendarCommand(calendar, CalendarCommand.Action.UPDATE);
            }
        }

		@Override
		@Usage(
		name = "calendar",
		args = "(include|exclude) (add|delete) <name> <icalendar> ...",
		description = "Add/delete one or more inclusive or exclusive calendars."
		)
		public void exitCalendarIcalendar(CommandsParser.CalendarIcalendarContext ctx) {
			if (wasError())
				return;
			// The first URI names the calendar and the rest are iCalendar URIs; the calendar must
			// exist before its lists are changed.
			List<CommandsParser.UriContext> uris = ctx.uri();
			Calendar calendar = getCalendar(getName(uris.get(0)));
			if (calendar == null)
				return;
			uris.remove(0);
			List<URI> icalendars = new ArrayList<URI>();
			for (CommandsParser.UriContext uri : uris)
				icalendars.add(NetUtils.parseURI(uri.getText()));
			// Child 0 chooses the inclusive or exclusive list and child 1 whether URIs are added
			// or removed; the whole calendar is then sent back as an update.
			boolean include = childEquals(ctx, 0, "include");
			boolean add = childEquals(ctx, 1, "add");
			if (add) {
				if (include) {
					for (URI uri : icalendars)
						calendar.addInclusiveCalendar(uri);
				} else {
					for (URI uri : icalendars)
						calendar.addExclusiveCalendar(uri);
				}				
			} else {
				if (include) {
					for (URI uri : icalendars)
						calendar.removeInclusiveCalendar(uri);
				} else {
					for (URI uri : icalendars)
						calendar.removeExclusiveCalendar(uri);
				}
			}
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
			// No name means every calendar, marked by Calendar.ALL_CALENDARS.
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
			// All children of the rule are read as text; with more than one, a count and a unit
			// word are expected at the end.
			List<String> tokens = getStrings(ctx);
			int len = tokens.size();
			int duration = -1;
			Period.Unit unit;
			if (len > 1) {
				try {
					// The count is negated to step back from now. If NUMBER is absent the
					// NullPointerException is swallowed and the count stays -1, so a unit without
					// a count means one unit.
					duration = (Integer.parseInt(ctx.NUMBER().getText()) * -1);
				} catch (Exception ignore) {}
				--len;
				// The unit word is made singular and upper-cased to match Period.Unit, so "hours"
				// becomes HOUR.
				unit = Period.Unit.valueOf(StringUtils.singular(tokens.get(len).toUpperCase()));
			} else {
				unit = Period.Unit.DAY;
			}
			// Start of the queried period, counted back from now
			GregorianCalendar calendar = new GregorianCalendar();
			// Example: "last 3 hours" moves the calendar back three hours; with no arguments it
			// moves back one day. The query receives that start time in epoch seconds.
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
			// No change id asks for change "0".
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
			// startup and hidden are passed as flags; the word filter matches by substring.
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
			// Looks up by the exact property name; summaryOutput false picks the label/value
			// layout.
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
			// A set with no value sends an empty string, while config unset sends null, so the two
			// stay distinct.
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
			// Config.getPath turns the property name into the path its changes are recorded under.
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
			// The root must be writable by the session user before any file is read; checking here
			// makes a refusal a counted parse error.
			Name root = getName(uris.get(0), false) ;
			if (!connection.hasPermission(root, ACL.Permission.WRITE))
			{
				parseError(Localise.format("User %s does not have %s access to %s", user.getName(), ACL.Permission.WRITE.toString().toLowerCase(), root));
				return;
			}
			String hostName = ctx.word(0).getText();
			// The second word, when given, is the time zone; otherwise the session time zone is
			// used.
			String id = ctx.word().size() > 1  ? ctx.word(1).getText() : getTimeZone().getID();
			TimeZone timeZone = TimeUtils.getTimeZone(id);
			if (timeZone == null) {
				parseError(Localise.format("Unknown timezone: %s", id));
				return;
			}
			boolean raw = false;
			boolean enable = false;
			// raw and enable may appear in either order; other flag words are ignored.
			for (CommandsParser.CronFlagContext flag : ctx.cronFlag()) {
				String s = flag.getText().toLowerCase();
				if (s.equals("raw"))
					raw = true;
				else if (s.equals("enable"))
					enable = true;
			}
			// The import runs here, during parsing, and prints its own results.
			cronImport(root, hostName, new File(uris.get(1).getText()), timeZone, raw, enable);
			// A Result is left as the message so parse returns non-null; importConfig does not
			// send Result messages.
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
			// server asks the server for its time; client and a zone id print locally and build no
			// message, and an unknown zone id is a parse error.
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
			// The URL text is parsed by NetUtils.parseURI; add, delete and refresh all send an
			// ICalendarCommand with their action.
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
			// No URL means every iCalendar, marked by ICalendar.ALL_CALENDARS.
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
			// Without a name the group returns to the home of the connection's current user, or
			// root when there is none; a given name is resolved but not checked for existence.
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
			// Lists the named group, or the current one when no name is given.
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
			// Printed locally from the session's current group; nothing is sent.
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
			// Same behaviour as cd: home or root without a name, otherwise the resolved name,
			// unchecked.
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
			// The summary flag goes into the query, and the reply's own flag later picks the
			// layout.
			summaryOutput = true;
			JobQuery query = new JobQuery(summaryOutput);
			// A typed filter matches by substring anywhere in the job name; without one, jobs
			// under the current group are listed.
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
			// With a change id the job is not looked up first, so a past version can be shown by
			// id; without one an extra query checks that the job exists.
			JobQuery query = new JobQuery(getName(ctx.uri()));
			if (ctx.token() != null)
				query.addChangeId(ctx.token().getText());
			// a job that does not exist is reported, as the other job commands report it
			else if (getJob(query.getName()) == null)
				return;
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
			// New jobs start as command jobs, take the default job user when one is known, and
			// take jobTimeZone, which job timezone and setJobTimeZone change.
			CommandJob job = new CommandJob(getName(ctx.uri()));
			if (!StringUtils.isNullOrEmpty(defaultJobUserName))
				job.setUserName(defaultJobUserName);
			if (ctx.token().size() > 0)
				job.setDescription(getString(ctx.token()));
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
			Job job = getJob(getName(ctx.uri(0)));
			if (job != null) {
				ProtoJob.Job.Builder builder = job.toProto();
				// The copy's name is saved for "$$", unlike calendar copy.
				builder.setName(getName(ctx.uri(1)).toProto());
				// Copies are always created disabled, whatever the source's mode.
				builder.setMode(ProtoJob.Job.Mode.DISABLED);
				try {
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
		args = "<name> (command|container|custom|mail|sql|trigger|url)",
		description = "Set the job type."
		)	
		public void exitJobType(CommandsParser.JobTypeContext ctx) {
			if (wasError())
				return;
			Job job = getJob(getName(ctx.uri()));
			if (job == null)
				return;
			// The third child names the type; upper-casing it gives the Job.Type constant.
			Job.Type type = Job.Type.valueOf(getChild(ctx, 2).toUpperCase());
			// Asking for the type the job already has sends nothing.
			if (job.getType() == type)
				return;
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
			command = new JobCommand(job, JobCommand.Action.UPDATE);		
		}		

		
		@Override
		@Usage(
			name = "job",
			args = "calendar set <name> <calendar>",
			description = "Set the calendar within which the specified job executes."
		)
		public void exitJobCalendarSet(CommandsParser.JobCalendarSetContext ctx) {
			if (wasError()) {
				return;
			}
			Job job = getJob(getName(ctx.uri()));
			if (job != null) {
				// The calendar name is resolved relative to the current group and is not saved for
				// "$$".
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
				// A null calendar clears it; the whole job is sent back as an update.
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
			// A job of another type is converted to a command job by this update.
			CommandJob job = getCommandJob(getName(ctx.uri()));
			if (job == null) {
				return;
			}
			Command jCommand = job.getCommand();
			// A job without a command gets a new one bound to the START action.
			if (jCommand == null) {
				jCommand = new Command(Job.Action.START);
				job.setCommand(jCommand);
			}
			// Command words are joined with single spaces, so original spacing between arguments
			// is not kept.
			jCommand.setCommand(StringUtils.join(" ", getStrings(ctx.token())));
			// The default job user is filled in only when the job has no user, so a user already
			// set on the job is kept.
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
				// A container job becomes a plain command job, since the host applies to command
				// jobs.
				if (job instanceof ContainerJob) {
					job = new CommandJob(job);
				}
				job.setHostName(ctx.word().getText());
				// With host checking on, a name DNS cannot resolve is a parse error and no update
				// is sent.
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
			// Nothing to clear: a job that already is a command job sends no update, but a job
			// that getCommandJob converted is still sent so the type change takes effect. The
			// second getJob call fetches the job again to learn its stored type.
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
			// Child 1 is add or set: set replaces every input line, add appends to the existing
			// ones.
			boolean set = childEquals(ctx, 1, "set");
			// The joined words are split at newline characters into separate input lines.
			String lines[] = getString(ctx.token()).split("\\n");
			
			Command jCommand = job.getCommand();
			// A job without a command gets one bound to START so the input has a command to belong
			// to.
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
			// Same rule as input clear: an SQL job with no SQL sends nothing, while a converted
			// job is still sent.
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
			// set replaces all SQL lines with the given ones.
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
				// An invalid address is printed through outputError, so the error is not counted
				// and the line still reaches console history.
				if (!MailUtils.isValidAddress(address)) {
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
				// A space followed by the two characters backslash and n becomes a real newline,
				// so "Hi \n there" stores "Hi", a line break and " there".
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
				// The URL must parse as a java.net.URL; the third child names the method,
				// upper-cased to the enum constant.
				job.setURL(new URL(url));
			} catch (MalformedURLException e) {
				outputError("Invalid URL: %s", url);
				return;
			}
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
				// Braces are encoded before the text is parsed as a URI and decoded again for
				// display in job show.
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
			
			// The period text joins the count and the unit word, such as "30 minutes"; Period
			// rejects text it cannot read with IllegalArgumentException, which becomes a parse
			// error.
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
			// Both names are resolved before parseConditionTrigger checks wasError, and the target
			// name is not saved for "$$". A period exists only when the rule has more than eight
			// children.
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
			// Triggers use type ANY and never carry a period.
			parseConditionTrigger(
				getName(ctx.uri(0)), getName(ctx.uri(1), false),
				Condition.Type.ANY,
				getChild(ctx, 3), null,
				childEquals(ctx, 1, "add")
			);
		}

		/**
		 * Adds or removes a start condition or trigger on source. The state/result word fills
		 * exactly one of state and result; an unknown word is a parse error.
		 */
		private void parseConditionTrigger(Name source, Name target, Condition.Type type, String stateResult, String period, boolean addCondition) {
			if (wasError()) {
				return;
			}
			Job job = getJob(source);
			if (job == null) {
				return;
			}
			
			// Triggers are refused for jobs that have schedules; conditions are not restricted
			// this way.
			if (type == Condition.Type.ANY && job.hasSchedule()) {
				parseError("Job cannot have both triggers and schedules.");
				return;
			}
			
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
			// The period must parse and be at least 1; zero or negative values are parse errors.
			if (period != null) {
				try {
					maxAge = new Period(period);
				} catch(IllegalArgumentException e) {
					parseError("Invalid condition period: %s", period);
					return;
				}
				if (maxAge.getValue() < 1) {
					parseError("Condition period must be greater than 0.");
					return;
				}
			}
			Condition condition = new Condition(type, target, state, result, maxAge);
			if (addCondition) {
				// Removal looks for an existing condition equal to the one built here.
				job.addCondition(condition, type);
			} else {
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
			// Defaults: start boundary, before, zero seconds.
			CalendarSchedule.Boundary boundary = CalendarSchedule.Boundary.START;
			CalendarSchedule.Direction offsetDirection = CalendarSchedule.Direction.BEFORE;
			Period offset = new Period(0, Period.Unit.SECOND);
			
			Job job = getJob(getName(ctx.uri()));
			if (job == null) {
				return;
			}
			boolean add = childEquals(ctx, 1, "add");
			
			List<String> tokens = getStrings(ctx);
			// Tokens from the fifth child on are read in any order. Each is tried as a boundary, a
			// direction, a unit with a trailing S dropped, and a number; a token matching none is
			// ignored. Example: "30 minutes after end" gives offset 30 MINUTE, AFTER, END.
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
			
			// inside and outside always apply to both boundaries, whatever boundary was typed.
			if (offsetDirection == CalendarSchedule.Direction.INSIDE || offsetDirection == CalendarSchedule.Direction.OUTSIDE) {
				boundary = CalendarSchedule.Boundary.BOTH;
			}
			
	        Schedule schedule = new CalendarSchedule(boundary, offsetDirection, offset);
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
	        // Five fields mean no seconds field was typed, so "0" is put in front: "30 2 * * *"
	        // becomes "0 30 2 * * *".
	        if (tokens.size() < 6) {
	        	tokens.add(0, "0");
	        }
	        String expression = StringUtils.join(" ", tokens);
	        // Checked by isValidExpression and again by the constructor; either failure is a parse
	        // error.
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
			// The last word is the time and the words before it are day names such as mon or
			// weekdays; an unknown day is a parse error.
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

        @Override
        @Usages(value = {
            @Usage(name = "job schedule",
                   args = "(add|delete) <name> at <hh:mm:mm> [<dd/mm/yyyy>]",
                   description = "Add/delete a date schedule to the specified job." ),
            @Usage(name = "job schedule",
                   args = "(add|delete) <name> at <hh:mm:mm> (mon|tue|wed|thu|fri|sat|sun)",
                   description = "Add/delete a date schedule to the specified job." )
        })
        public void exitJobDateSchedule(
            CommandsParser.JobDateScheduleContext ctx )
        {
            if( wasError() )
                return;

            Job job = getJob( getName( ctx.uri() ) );
            if( job == null )
                return;

            boolean add = childEquals( ctx, 1, "add" );

            List<String> words = new ArrayList<>();
            for( CommandsParser.WordContext word : ctx.word() )
                words.add( word.getText() );

            String value;
            DayOfWeek day = null;
            // With two or more words, a weekday name as the second word means a time plus a day;
            // otherwise all words together are one date/time value.
            if( words.size() > 1 )
            {
                switch( words.get( 1 ).toLowerCase() )
                {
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

                if( day == null )
                    value = StringUtils.join( " ", words );
                else
                    value = words.get( 0 );
            }
            else
                value = words.get( 0 );

            // Now is taken in the job's time zone, which decides whether the time has already
            // passed today.
            LocalDateTime now = LocalDateTime.now(
                job.getTimeZone().toZoneId() );

            LocalDateTime dateTime;
            try
            {
                dateTime = TimeUtils.parseDateTime( value );
            }
            catch( ParseException e )
            {
                parseError( Localise.format(
                    "Invalid from date/time: %s", value ) );
                return;
            }

            // Only the time-only and time-plus-weekday forms roll forward; a full date is kept
            // even when it lies in the past.
            if( (words.size() == 1)
                || (day != null) )
            {
                // If we are passed an absolute time, but it was before now
                // then it must have been intended for the following day
                if( dateTime.isBefore( now ) )
                    dateTime = dateTime.plusDays( 1 );

                // If we are waiting for a particular day of the week
                // advance the date time until we find the correct day
                if( day != null )
                {
                    // Advances at most six days to reach the requested weekday.
                    while( dateTime.getDayOfWeek() != day )
                        dateTime = dateTime.plusDays( 1 );
                }
            }

            if( addRemoveSchedule( job, new DateSchedule( dateTime ), add ) )
                command = new JobCommand( job, JobCommand.Action.UPDATE );
        }

        @Override
        @Usages(value = {
            @Usage(name = "job schedule",
                   args = "(add|delete) <name> (1st|2nd|3rd|4th|5th|last) (mon|tue|wed|thu|fri|sat|sun) of month at <hh>:<mm>[:<ss>]",
                   description = "Add/delete a monthly start schedule to the specified job." ),
            @Usage(name = "job schedule",
                   args = "(add|delete) <name> [(2nd|3rd|4th|...)] last day of month at <hh>:<mm>[:<ss>]",
                   description = "Add/delete a monthly start schedule to the specified job." ),
            @Usage(name = "job schedule",
                   args = "(add|delete) <name> last weekday of month at <hh>:<mm>[:<ss>]",
                   description = "Add/delete a monthly start schedule to the specified job." ),
            @Usage(name = "job schedule",
                   args = "(add|delete) <name> <mday> [or closest weekday] of month at <hh>:<mm>[:<ss>]",
                   description = "Add/delete a monthly start schedule to the specified job." )
        })
        public void exitJobMonthlySchedule(
            CommandsParser.JobMonthlyScheduleContext ctx )
        {
            if( wasError() )
                return;

            Job job = getJob( getName( ctx.uri() ) );
            if( job == null )
                return;

            boolean add = childEquals( ctx, 1, "add" );

            // Words are lower-cased and the last one is the time; the number of words left picks
            // the form.
            List<String> tokens = StringUtils.lowerCaseAll(
                getStrings( ctx.word() ) );

            Time time = parseTime( tokens.remove( tokens.size() - 1 ) );
            if( time == null )
                return;

            MonthlySchedule schedule;
            // One word is a day of month, so "15th" gives day 15; four words must be that day
            // followed by "or closest weekday".
            if( (tokens.size() == 1) || (tokens.size() == 4) )
            {
                String s = tokens.remove( 0 );

                int i;
                try
                {
                    i = NumberUtils.parseOrdinal( s );
                }
                catch( NumberFormatException e )
                {
                    parseError( Localise.format( "Invalid day of month: %s", s ) );
                    return;
                }

                if( tokens.size() == 0 )
                    schedule = new MonthlySchedule( time, i );
                else
                {
                    s = StringUtils.join( " ", tokens );
                    if( s.equals( "or closest weekday" ) )
                        schedule = new MonthlySchedule( time, i, Day.WEEKDAY,
                            1, false );
                    else
                    {
                        parseError( Localise.format(
                            "\"%s\" unexpected, did you mean \"or closest weekday\"?",
                            s ) );
                        return;
                    }
                }
            }
            else if( (tokens.size() == 2) && (tokens.get( 0 ).equals( "last" )) )
            {
                // Two words starting with last: "last day" is the month's last day and "last fri"
                // its last Friday. This test must come before the general two-word form, which
                // would try to read "last" as an ordinal.
                String s = tokens.get( 1 );

                Day day;
                if( !s.equals( "day" ) )
                {
                    try
                    {
                        day = Day.forName( s );
                    }
                    catch( IllegalArgumentException e )
                    {
                        parseError( Localise.format(
                            "Invalid day: %s", s ) );
                        return;
                    }
                }
                else
                    day = Day.DAILY;

                schedule = new MonthlySchedule( time, 0, day, 0, true );
            }
            else if( tokens.size() == 3 )
            {
                // Three words must be an ordinal followed by "last day"; "2nd last day" passes an
                // offset of -2.
                String s = tokens.remove( 0 );
                int i;
                try
                {
                    i = NumberUtils.parseOrdinal( s );
                }
                catch( NumberFormatException e )
                {
                    parseError( Localise.format(
                        "Invalid number: %s", s ) );
                    return;
                }

                s = StringUtils.join( " ", tokens );
                if( !s.equals( "last day" ) )
                {
                    parseError( Localise.format(
                        "\"%s\" unexpected, did you mean \"last day\"?", s ) );
                    return;
                }

                schedule = new MonthlySchedule( time, 0, Day.DAILY, -i, true );
            }
            else if( tokens.size() == 2 )
            {
                // Any other two words are an ordinal and a day name, such as "1st mon"; a bad day
                // name is printed from the exception rather than counted as a parse error.
                String s = tokens.get( 0 );
                int i;
                try
                {
                    i = NumberUtils.parseOrdinal( s );
                }
                catch( NumberFormatException e )
                {
                    parseError( Localise.format(
                        "Invalid number: %s", s ) );
                    return;
                }

                try
                {
                    s = tokens.get( 1 );
                    schedule = new MonthlySchedule( time, Day.forName( s ), i );
                }
                catch( IllegalArgumentException e )
                {
                    outputError( e, e.getMessage() );
                    return;
                }
            }
            else
            {
                parseError( Localise.format(
                    "Invalid monthly schedule command" ) );
                return;
            }

            if( addRemoveSchedule( job, schedule, add ) )
                command = new JobCommand( job, JobCommand.Action.UPDATE );
        }

        @Override
        @Usage(name = "job schedule",
               args = "(add|delete) <name> every <period> (seconds|minutes|hours|days|weeks) [from <hh:mm:mm> [<dd/mm/yyyy>]]",
               description = "Add/delete a repeating start schedule to the specified job." )
        public void exitJobRepeatSchedule(
            CommandsParser.JobRepeatScheduleContext ctx )
        {
            if( wasError() )
                return;

            Job job = getJob( getName( ctx.uri() ) );
            if( job == null )
                return;

            boolean add = childEquals( ctx, 1, "add" );

            String period = ctx.NUMBER().getText() + " "
                + getChild( ctx, 5 );

            RepeatSchedule schedule;
            try
            {
                // The count and the unit word after it form the period text; Period rejects text
                // it cannot read, and a period below 1 is refused next.
                schedule = new RepeatSchedule( new Period( period,
                    Period.Unit.YEAR  ) );
            }
            catch( IllegalArgumentException e )
            {
                parseError( "Invalid repeat period: %s", period );
                return;
            }

            if( schedule.getPeriod().getValue() < 1 )
            {
                parseError( Localise.format( "Repeat period "
                    + "must be greater than 0." ) );
                return;
            }

            if( ctx.word().size() > 0 )
            {
                List<String> words = new ArrayList<>();
                for( CommandsParser.WordContext word : ctx.word() )
                    words.add( word.getText() );

                // The from words form one date/time that must not lie in the future, compared with
                // the JVM's local clock rather than the job's zone.
                String s = StringUtils.join( " ", words );
                try
                {
                    LocalDateTime epoch = TimeUtils.parseDateTime( s );
                    if( epoch.isAfter( LocalDateTime.now() ) )
                    {
                        parseError( Localise.format(
                            "From date/time must be in the past" ) );
                        return;
                    }

                    schedule.setEpoch( epoch );
                }
                catch( ParseException e )
                {
                    parseError( Localise.format(
                        "Invalid from date/time: %s", s ) );
                    return;
                }
            }

            if( addRemoveSchedule( job, schedule, add ) )
                command = new JobCommand( job, JobCommand.Action.UPDATE );
        }

        @Override
        @Usage(name = "job schedule",
               args = "(add|delete) <name> [<offset> (seconds|minutes|hours)]? (before|after)? (astronomical|civil|nautical|official)? (sunrise|sunset) in <city>",
               description = "Add/delete a sunrise/sunset start schedule to the specified job." )
        public void exitJobSolarSchedule(
            CommandsParser.JobSolarScheduleContext ctx )
        {
            if( wasError() )
                return;

            Job job = getJob( getName( ctx.uri() ) );
            if( job == null )
                return;

            boolean add = childEquals( ctx, 1, "add" );

            // Defaults: civil zenith, sunrise, offset before, zero seconds.
            SolarSchedule.Zenith zenith = SolarSchedule.Zenith.CIVIL;
            SolarSchedule.Event event = SolarSchedule.Event.SUNRISE;
            boolean offsetBefore = true;
            Period offset = new Period( 0, Period.Unit.SECOND );

            List<String> tokens = getStrings( ctx );
            // Tokens are read from the fourth child onward until "in", which leaves i at the first
            // word of the city; each other token is tried as a keyword, a number, a unit with its
            // trailing S dropped, or a zenith.
            int i = 3;
            tokenLoop:
            while( i < tokens.size() )
            {
                String token = tokens.get( i++ ).toUpperCase();
                switch( token )
                {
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
                    case "IN":
                        // The city name follows
                        break tokenLoop;
                }

                try
                {
                    offset.setValue( Integer.parseInt( token ) );
                    continue;
                }
                catch( NumberFormatException e )
                {
                    // Continue on
                }

                try
                {
                    offset.setUnit( Period.Unit.valueOf(
                        (token.endsWith( "S" )
                            ? token.substring( 0, token.length() - 1 )
                            : token) ) );
                    continue;
                }
                catch( IllegalArgumentException e )
                {
                    // Continue on
                }

                try
                {
                    zenith = SolarSchedule.Zenith.valueOf( token );
                    continue;
                }
                catch( IllegalArgumentException e )
                {
                    // Continue on
                }

                // A token matching nothing ends the loop with i already past it, so the city is
                // taken from the words after that token.
                break;
            }

            // Multi-word city names are joined back with single spaces before lookup; an unknown
            // city is a parse error.
            String token = StringUtils.join(
                " ", tokens.subList( i, tokens.size() ) );

            City city = City.getCity( token );
            if( city == null )
            {
                parseError( Localise.format( "Unknown city %s", token ) );
                return;
            }

            Schedule schedule = new SolarSchedule(
                zenith, event, offsetBefore, offset, city );

            if( addRemoveSchedule( job, schedule, add ) )
                command = new JobCommand( job, JobCommand.Action.UPDATE );
        }

        /**
         * Returns false for a duplicate add or for deleting a schedule the job lacks, printing a
         * plain message; no update is built and, since the message is INFO, the exit code stays 0.
         */
        private boolean addRemoveSchedule( Job job,
            Schedule schedule, boolean add )
        {
            boolean success;

            if( add )
            {
                success = job.addSchedule( schedule );
                if( !success )
                    output( "Duplicate schedule" );
            }
            else
            {
                success = job.removeSchedule( schedule );
                if( !success )
                    output( "Non-existant schedule" );
            }

            return success;
        }

        @Override
        @Usage(name = "job property set",
               args = "<name> [secret] [environment|header|parameter|resource|variable] <property> <value>",
               description = "Set an environment variable on the specified job." )
        public void exitJobPropertySet(
            CommandsParser.JobPropertySetContext ctx )
        {
            if( wasError() )
                return;

            Job job = getJob( getName( ctx.uri() ) );
            if( job == null )
                return;

            Property property = new Property(
                ctx.propertyName().getText(), getString( ctx.token() ) );

            if( ctx.propertySecret() != null )
                property.setSecret( true );

            if( ctx.propertyType() != null )
                property.setType( Property.Type
                    .getType( ctx.propertyType().getText() ) );

            // Validation for job scope comes first; its message, when there is one, is printed and
            // stops the command.
            String message = property.validate( Schema.Scope.JOB );
            if( message != null )
            {
                outputError( message );
                return;
            }

            Property.Type propertyType = property.getType();
            // System properties must be allowed in job scope; other types, except DEFAULT, must be
            // among the types the job supports.
            if( propertyType != Property.Type.SYSTEM )
            {
                if( (propertyType != Property.Type.DEFAULT)
                    && !job.getPropertyTypes().contains( propertyType ) )
                {
                    outputError( "%s jobs do not support %s properties",
                        job.getType().getLabel(),
                        property.getType().getLabel() );
                    return;
                }
            }
            else if( !property.getSchema().inScope( Schema.Scope.JOB ) )
            {
                outputError( "System property %s is not supported "
                    + "in jobs", property.getName() );
                return;
            }

            job.setProperty( property );

            command = new JobCommand( job, JobCommand.Action.UPDATE );
        }

        @Override
        @Usage(name = "job property delete",
               args = "<name> <property>",
               description = "Delete a property from the specified job." )
        public void exitJobPropertyDelete(
            CommandsParser.JobPropertyDeleteContext ctx )
        {
            if( wasError() )
                return;

            Job job = getJob( getName( ctx.uri() ) );
            if( job == null )
                return;

            // The update is sent whether or not the job had the property.
            job.removeProperty( ctx.propertyName().getText() );

            command = new JobCommand( job, JobCommand.Action.UPDATE );
        }

        @Override
        @Usage(name = "job property unset",
               args = "<name> <property>",
               description = "Unset an inherited property in the "
                   + "specified job" )
        public void exitJobPropertyUnset(
            CommandsParser.JobPropertyUnsetContext ctx )
        {
            if( wasError() )
                return;

            Job job = getJob( getName( ctx.uri() ) );
            if( job == null )
                return;

            String name = ctx.propertyName().getText();
            // Only a property the group hierarchy passes down can be unset; the lookup is a
            // property query on the job's own name.
            if( !isGroupProperty( job.getName(), name ) )
            {
                outputError( "Property %s is not inherited by %s",
                    name, job.getName() );
                return;
            }

            // An UNSET-typed property with an empty value is stored on the job in place of the
            // inherited one.
            Property property = new Property( name, "" );
            property.setType( Property.Type.UNSET );

            if( !property.canUnset() )
            {
                outputError( "Cannot unset property" );
                return;
            }

            job.setProperty( property );
            command = new JobCommand( job, JobCommand.Action.UPDATE );
        }

        @Override
        @Usage(name = "job description",
               args = "<name> [<description>]",
               description = "Change the specified jobs description." )
        public void exitJobDescription(
            CommandsParser.JobDescriptionContext ctx )
        {
            if( wasError() )
                return;

            Job job = getJob( getName( ctx.uri() ) );
            if( job != null )
            {
                job.setDescription( getString( ctx.token() ) );

                command = new JobCommand( job, JobCommand.Action.UPDATE );
            }
        }

        @Override
        @Usages(value = {
            @Usage(name = "job start",
                   args = "<name> [confirm]",
                   description = "Start a job." ),
            @Usage(name = "job force start",
                   args = "<name>",
                   description = "Force start a job, even "
                       + "if its start conditions are not met." )
        })
        public void exitJobStart(
            CommandsParser.JobStartContext ctx )
        {
            if( wasError() )
                return;

            Name name = getName( ctx.uri() );
            // Confirmation is skipped when the line includes confirm; a refused or unanswered
            // prompt builds no message.
            if( (ctx.confirm() == null)
                && !confirmJobAction( name, Job.Action.START ) )
                return;

            JobControl command = new JobControl( name, Job.Action.START );
            // Set when the force word was typed.
            command.setForce( ctx.force() != null );

            this.command = command;
        }

        @Override
        @Usage(name = "job kill",
               args = "<name>",
               description = "Kill a running job." )
        public void exitJobKill(CommandsParser.JobKillContext ctx)
        {
            if( wasError() )
                return;

            Name name = getName( ctx.uri() );
            if( (ctx.confirm() == null)
                && !confirmJobAction( name, Job.Action.KILL ) )
                return;

            command = new JobControl( name, Job.Action.KILL );
        }

        @Override
        @Usages(value = {
            @Usage(name = "job enable",
                   args = "<name>",
                   description = "Enable a job." ),
            @Usage(name = "job disable",
                   args = "<name>",
                   description = "Disable a job." ),
            @Usage(name = "job bypass",
                   args = "<name>",
                   description = "Place a job into bypass mode." )
        })
        public void exitJobMode(
            CommandsParser.JobModeContext ctx )
        {
            if( wasError() )
                return;

            Job.Mode mode = null;
            // The first child picks the mode; JobControl carries the mode without fetching the
            // job.
            if( childEquals( ctx, 0, "enable" ) )
                mode = Job.Mode.ENABLED;
            else if( childEquals( ctx, 0, "disable" ) )
                mode = Job.Mode.DISABLED;
            else if( childEquals( ctx, 0, "bypass" ) )
                mode = Job.Mode.BYPASS;

            command = new JobControl( getName( ctx.uri() ), mode );
        }

        @Override
        @Usage(name = "job status",
               args = "[<status>] [<filter>]",
               description = "List the status of all jobs or a specific job.")
        public void exitJobStatus(CommandsParser.JobStatusContext ctx)
        {
            if( wasError() )
                return;

            JobStatusQuery query = new JobStatusQuery();

            // Status words become a status filter on the query.
            if( ctx.status() != null )
                query.setStatusFilter( new Status.Filter(
                    getStrings( ctx.status() ) ) );

            // A path filter is added when one is typed or when the current group is not root; at
            // root with no filter every job is listed.
            if( (ctx.uri() != null) || currentGroupSet )
                query.setFilter( getPathFilter( ctx.uri() ) );

            summaryOutput = ctx.full() == null;

            command = query;
        }

        @Override
        @Usage(name = "job status subscribe",
               args = "[<status>] [<duration> (seconds|minutes|hours)]? [<filter>]",
               description = "Subscribe to updates for all or specific jobs, "
                   + "for all or a specific status, optionally for a "
                   + "specific duration." )
        public void exitJobStatusSubscribe(CommandsParser.JobStatusSubscribeContext ctx)
        {
            if( wasError() )
                return;

            // An existing subscription is stopped first, which removes its Hazelcast listeners and
            // clears its filters and expiry before the new settings apply.
            if( jobStatusListener == null )
                jobStatusListener = new JobStatusListener();
            else
                jobStatusListener.stop();
            
            if( ctx.status() != null )
                jobStatusListener.setStatusFilter( new Status.Filter(
                    getStrings( ctx.status() ) ) );

            long expiry;
            // Expiry is now plus the typed duration, so "2 hours" adds 7,200,000 ms; without a
            // duration it is one minute. No message is built; statuses print as they arrive.
            if( ctx.NUMBER() != null )
            {
                long l = Long.parseLong( ctx.NUMBER().getText() );

                expiry = System.currentTimeMillis()
                    + Period.Unit.fromString(
                        ctx.secondsHours().getText() )
                        .getMilliseconds( l );
            }
            else
                expiry = System.currentTimeMillis()
                    + Period.Unit.MINUTE.getMilliseconds( 1 );

            jobStatusListener.setExpiry( expiry );
            jobStatusListener.start( ctx.uri() != null
                ? getPathFilter( ctx.uri().getText() ) : null );
        }

        @Override
        @Usage(name = "job status unsubscribe",
               description = "Unsubscribe to job updates." )
        public void exitJobStatusUnsubscribe(
            CommandsParser.JobStatusUnsubscribeContext ctx )
        {
            if( wasError() )
                return;

            // Unsubscribing without a subscription does nothing.
            if( jobStatusListener != null )
            {
                jobStatusListener.stop();
                jobStatusListener = null;
            }
        }

    @Override
    @Usage(name="job changes", args="<name>", description="List changes to a specific job.")
    public void exitJobChanges(CommandsParser.JobChangesContext ctx)
    {
      if (wasError())
        return;

      summaryOutput = true;
      command = new ChangeQuery(getName(ctx.uri()), ChangeQuery.Type.JOB);
    }

    @Override
    @Usage(name="job diff", args="<name> [<change> [<change>]]", description="Show the difference between two versions of a job")
    public void exitJobDiff(CommandsParser.JobDiffContext ctx)
    {
      if (wasError())
        return;

      command = new JobQuery(getName(ctx.uri()), getChangeIds(ctx.token()));
    }

    @Override
    @Usage(name="job history", args="[full] <name> [last <int>? (seconds|minutes|hours|days)]", description="List the status history of a job.")
    public void exitJobHistory(CommandsParser.JobHistoryContext ctx)
    {
      if (wasError())
        return;

      Name name = getName(ctx.uri());
      // The job must exist before a history query is sent.
      Job job = getJob(name);
      if (job == null)
        return;

      long startTimestamp = System.currentTimeMillis();

      List<String> tokens = getStrings(ctx);

      // The second child decides the layout; "full" shifts the later words one place, which is why
      // index starts at 2 or 3.
      summaryOutput = !tokens.get(1).equalsIgnoreCase("full");

      int index = summaryOutput ? 2 : 3;
      // Example: "last 3 hours" moves the start back 3 × 3,600,000 ms. When NUMBER is missing,
      // index is not advanced, so the word after "last" is taken as the unit; without "last" the
      // window is one day.
      if ((index < tokens.size()) && (tokens.get(index++).equals("last")))
      {
        long i = 1;

        // the count is optional; without it a single unit is used
        try
        {
          i = Integer.parseInt(ctx.NUMBER().getText());
          index++;
        }
        catch (Exception e)
        {
        }

        startTimestamp -= Period.Unit.valueOf(StringUtils.singular(tokens.get(index)).toUpperCase()).getMilliseconds(i);
      }
      else
        startTimestamp -= Period.Unit.DAY.getMilliseconds(1);

      command = new JobHistoryQuery(name, startTimestamp);
    }

    @Override
    @Usage(name="job history", args="clear <name>", description="Clear the status history of a job.")
    public void exitJobHistoryClear(CommandsParser.JobHistoryClearContext ctx)
    {
      if (wasError())
        return;

      command = new JobHistoryClear(getName(ctx.uri()));
    }

    @Override
    @Usage(name="job output", args="<name> [<timestamp>]", description="List the output of a job.")
    public void exitJobOutput(CommandsParser.JobOutputContext ctx)
    {
      if (wasError())
        return;

      Name name = getName(ctx.uri());
      Job job = getJob(name);
      if (job == null)
        return;

      long timestamp;
      try
      {
        // Without a timestamp, or when it does not parse, -1 is sent.
        timestamp = Long.parseLong(ctx.NUMBER().getText());
      }
      catch (Exception e)
      {
        timestamp = -1L;
      }

      command = new JobOutputQuery(name, timestamp);
    }

    @Override
    @Usage(name="job output", args="set <name> <path>", description="Set a job specific output path.")
    public void exitJobOutputSet(CommandsParser.JobOutputSetContext ctx)
    {
      if (wasError())
        return;

      Name name = getName(ctx.uri());
      Job job = getJob(name);
      if (job == null)
        return;

      File file = new File(getString(ctx.token()));
      // Relative paths are refused; the file is stored as a file: URL and job show prints its
      // path.
      if (!FileUtils.isAbsolute(file))
      {
        outputError("Path must be absolute: %s", file.getPath());
        return;
      }

      try
      {
        job.setOutput(file.toURI().toURL());
      }
      catch (Exception e)
      {
        outputError("Invalid path: %s", file.getPath());
        return;
      }

      command = new JobCommand(job, JobCommand.Action.UPDATE);
    }

    @Override
    @Usage(name="job output", args="clear <name>", description="Clear a job specific output path.")
    public void exitJobOutputClear(CommandsParser.JobOutputClearContext ctx)
    {
      if (wasError())
        return;

      Name name = getName(ctx.uri());
      Job job = getJob(name);
      if (job == null)
        return;

      job.setOutput(null);

      command = new JobCommand(job, JobCommand.Action.UPDATE);
    }

    @Override
    @Usage(name="job timezone", args="<name> (<timezone>|current)", description="Set the timezone for the job schedule/s.")
    public void exitJobTimeZoneSet(CommandsParser.JobTimeZoneSetContext ctx)
    {
      if (wasError())
        return;

      Job job = getJob(getName(ctx.uri()));
      if (job != null)
      {
        String id =  ctx.token().getText();
        // current means the session time zone.
        TimeZone timeZone = id.equals("current") ? getTimeZone() : TimeUtils.getTimeZone(id);
        if (timeZone == null)
        {
          parseError(Localise.format("Unknown timezone: %s", id));
          return;
        }

        // The zone also becomes jobTimeZone, so jobs added later in the session take it.
        jobTimeZone = timeZone;
        job.setTimeZone(timeZone);
        command = new JobCommand(job, JobCommand.Action.UPDATE);
      }
    }

    @Override
    @Usages(value={
       @Usage(name="queue delete", args="<name>", description="Delete the specified queue."),
       @Usage(name="queue flush", args="<name>", description="Flush all messages from the specified queue.")
     })
    public void exitQueueAction(CommandsParser.QueueActionContext ctx)
    {
      if (wasError())
        return;

      // delete deletes the queue; any other action word flushes it.
      command = new QueueCommand(ctx.name().getText(), childEquals(ctx, 0, "delete") ? QueueCommand.Action.DELETE : QueueCommand.Action.FLUSH);
    }

    @Override
    @Usage(name="queue list", args="[full] [<filter>]", description="List details (summary or full) of all queues or a specific queue.")
    public void exitQueueList(CommandsParser.QueueListContext ctx)
    {
      if (wasError())
        return;

      QueueQuery query = new QueueQuery();
      if (ctx.name() != null)
        query.setFilter(Filter.getFilter(ctx.name().getText()));

      summaryOutput = ctx.full() == null;
      command = query;
    }

    @Override
    @Usage(name="property changes", args="<name>", description="List changes to a specific groups properties.")
    public void exitPropertyChanges(CommandsParser.PropertyChangesContext ctx)
    {
      if (wasError())
        return;

      summaryOutput = true;
      command = new ChangeQuery(getName(ctx.uri()), ChangeQuery.Type.PROPERTIES);
    }

    @Override
    @Usage(name="property diff", args="<name> [<change> [<change>]]", description="Show the difference between two versions of a groups properties")
    public void exitPropertyDiff(CommandsParser.PropertyDiffContext ctx)
    {
      if (wasError())
        return;

      command = new PropertyQuery(getName(ctx.uri()), getChangeIds(ctx.token()));
    }

    @Override
    @Usage(name="property list", args="[full] <name>", description="List the effective properties a job or group")
    public void exitPropertyList(CommandsParser.PropertyListContext ctx)
    {
      if (wasError())
        return;

      Name name = getName(ctx.uri());
      // The second argument is true only when full was not typed and the name is a group; isGroup,
      // and its extra query, runs only when full is absent.
      command = new PropertyQuery(name, ((ctx.full() == null) && isGroup(name)));
    }

    @Override
    @Usage(name="property list", args="<group> <change>", description="List properties a of group for a specific change")
    public void exitPropertyListChange(CommandsParser.PropertyListChangeContext ctx)
    {
      if (wasError())
        return;

      PropertyQuery query = new PropertyQuery(getName(ctx.uri()));
      query.addChangeId(ctx.token().getText());

      command = query;
    }

    @Override
    @Usage(name="property set", args="<name> [secret] [environment|header|parameter|resource|system|variable] <property> <value>", description="Set a property on the specified group.")
    public void exitPropertySet(CommandsParser.PropertySetContext ctx)
    {
      if (wasError())
        return;

      String name = ctx.propertyName().getText();
      Property property = new Property(name, getString(ctx.token()));

      Name group = getName(ctx.uri());
      // The property records its group, and validation runs in group scope before anything is
      // sent.
      property.setGroup(group);

      if (ctx.propertySecret() != null)
        property.setSecret(true);

      if (ctx.propertyType() != null)
        property.setType(Property.Type.getType(ctx.propertyType().getText()));

      String message = property.validate(Schema.Scope.GROUP);
      if (message != null)
      {
        outputError(message);
        return;
      }

      command = new PropertyCommand(group, property, PropertyCommand.Action.SET);
    }

    @Override
    @Usage(name="property delete", args="<name> [<property>]", description="Delete a property or all properties on the specified group.")
    public void exitPropertyDelete(CommandsParser.PropertyDeleteContext ctx)
    {
      if (wasError())
        return;

      Name group = getName(ctx.uri());

      // With a property name only that property is deleted; without one every property on the
      // group is.
      Property property = (ctx.propertyName() != null) ? new Property(ctx.propertyName().getText(), "") : null;
      if (property != null)
      {
        property.setGroup(group);
        command = new PropertyCommand(group, property, PropertyCommand.Action.DELETE);
      }
      else
        command = new PropertyCommand(group, PropertyCommand.Action.DELETE);
    }

    @Override
    @Usage(name="property unset", args="<name> <property>", description="Unset an inherited property")
    public void exitPropertyUnset(CommandsParser.PropertyUnsetContext ctx)
    {
      if (wasError())
        return;

      Name group = getName(ctx.uri());
      String name = ctx.propertyName().getText();

      Property property = new Property(name, "");
      property.setGroup(group);
      property.setType(Property.Type.UNSET);

      // An UNSET property must be allowed, the root group itself is refused, and the property must
      // be inherited from the parent group, or from root when isRootGroup is true.
      if (!property.canUnset())
      {
        outputError("Cannot unset property");
        return;
      }

      if (group.equals(Name.ROOT))
      {
        outputError("Cannon unset properties in %s", group.toString());
        return;
      }

      if (!isGroupProperty(group.isRootGroup() ?  Name.ROOT : group.getGroup(), name))
      {
        outputError("Property %s is not inherited by %s", name, group);
        return;
      }

      command = new PropertyCommand(group, property, PropertyCommand.Action.SET);
    }

    @Override
    @Usage(name="protected", args="(host|user) changes", description="List changes to protected hosts or users.")
    public void exitProtectedChanges(CommandsParser.ProtectedChangesContext ctx)
    {
      if (wasError())
        return;

      // host or user, upper-cased, gives the protected type; its changes are recorded under the
      // list's persist name as ACL changes.
      Protected.Type type = Protected.Type.valueOf(ctx.hostUser().getText().toUpperCase());

      summaryOutput = true;
      command = new ChangeQuery(ProtectedList.getPersistName(type), ChangeQuery.Type.ACLS);
    }

    @Override
    @Usage(name="protected", args="(host|user) list [<change>]", description="List all protected hosts/users.")
    public void exitProtectedList(CommandsParser.ProtectedListContext ctx)
    {
      if (wasError())
        return;

      Protected.Type type = Protected.Type.valueOf(ctx.hostUser().getText().toUpperCase());

      ProtectedQuery query = new ProtectedQuery(type);
      if (ctx.token() != null)
        query.addChangeId(ctx.token().getText());

      command = query;
    }

    @Override
    @Usage(name="protected", args="(host|user) add <name>", description="Add a protected host/user.")
    public void exitProtectedAdd(CommandsParser.ProtectedAddContext ctx)
    {
      if (wasError())
        return;

      Protected.Type type = Protected.Type.valueOf(ctx.hostUser().getText().toUpperCase());
      command = new ProtectedCommand(type, ctx.token().getText(), ProtectedCommand.Action.ADD);
    }

    @Override
    @Usage(name="protected", args="(host|user) delete <name>", description="Delete a protected host/user.")
    public void exitProtectedDelete(CommandsParser.ProtectedDeleteContext ctx)
    {
      if (wasError())
        return;

      Protected.Type type = Protected.Type.valueOf(ctx.hostUser().getText().toUpperCase());
      command = new ProtectedCommand(type, ctx.token().getText(), ProtectedCommand.Action.DELETE);
    }

    @Override
    @Usage(name="protected", args="(host|user) diff [<change> [<change>]]", description="Show the differences between two versions of protected hosts/users")
    public void exitProtectedDiff(CommandsParser.ProtectedDiffContext ctx)
    {
      if (wasError())
        return;

      Protected.Type type = Protected.Type.valueOf(ctx.hostUser().getText().toUpperCase());
      command = new ProtectedQuery(type, getChangeIds(ctx.token()));
    }

    @Override
    @Usage(name="role list", args="[<filter>]", description="List details of all user roles or a specific role.")
    public void exitRoleList(CommandsParser.RoleListContext ctx)
    {
      if (wasError())
        return;

      RoleQuery command = new RoleQuery();
      // Filter.getFilter builds the filter from the typed name.
      if (ctx.name() != null)
        command.setFilter(Filter.getFilter(ctx.name().getText()));

      this.command = command;
    }

    @Override
    @Usage(name="role add", args="<name> [<description>]", description="Add/create the specified role.")
    public void exitRoleAdd(CommandsParser.RoleAddContext ctx)
    {
      if (wasError())
        return;

      Role role = new Role(ctx.name().getText());
      if (ctx.token().size() > 0)
        role.setDescription(getString(ctx.token()));

      command = new RoleCommand(role, RoleCommand.Action.CREATE);
    }

    @Override
    @Usage(name="role delete", args="<name>", description="Delete the specified role")
    public void exitRoleDelete(CommandsParser.RoleDeleteContext ctx)
    {
      if (wasError())
        return;

      command = new RoleCommand(ctx.name().getText(), RoleCommand.Action.DELETE);
    }

    @Override
    @Usage(name="role description", args="<name> [<description>]", description="Change the specified roles description")
    public void exitRoleDescription(CommandsParser.RoleDescriptionContext ctx)
    {
      if (wasError())
        return;

      Role role = getRole(ctx.name().getText(), false);
      if (role != null)
      {
        role.setDescription(getString(ctx.token()));
        command = new RoleCommand(role, RoleCommand.Action.UPDATE);
      }
    }

    @Override
    @Usage(name="cluster info", args="[<selector> ...]", description="List detailed MelreLix information")
    public void exitClusterInfo(CommandsParser.ClusterInfoContext ctx)
    {
      if (wasError())
        return;

      List<String> filter = new ArrayList<>();
      for (CommandsParser.WordContext word : ctx.word())
        filter.add(word.getText());

      // The selectors come back with the reply and filter the JSON on the client.
      command = new ClusterQuery(filter);
    }

    @Override
    @Usage(name="server list", args="[full]", description="List server details.")
    public void exitServerList(CommandsParser.ServerListContext ctx)
    {
      if (wasError())
        return;

      summaryOutput = ctx.full() == null;
      command = new ServerQuery();
    }

    @Override
    @Usage(name="timezone list [<filter>]", description="List (all or a subset of) available timezones.")
    public void exitTimezoneList(CommandsParser.TimezoneListContext ctx)
    {
      if (wasError())
        return;

      // Runs locally: zone ids and display names are matched case-insensitively against the filter
      // and sorted by id through the TreeMap.
      String filter = (ctx.name() != null) ? ctx.name().getText().toLowerCase() : null;

      Map<String,String> timezones = new TreeMap<>();

      TableFormatter table = new TableFormatter();
      table.addColumn("Timezone");
      table.addColumn("Description");

      for (String id : TimeZone.getAvailableIDs())
      {
        String name = TimeZone.getTimeZone(id).getDisplayName();

        if ((filter == null) || id.toLowerCase().contains(filter) || name.toLowerCase().contains(filter))
          timezones.put(id, name);
      }

      for (String id : timezones.keySet())
        table.addRow(id, timezones.get(id));

      output(table);
    }

    @Override
    @Usage(name="timezone print", description="Print the current timezone.")
    public void exitTimezonePrint(CommandsParser.TimezonePrintContext ctx)
    {
      // Prints the session zone's display name and id; no message is built.
      output("%s (%s)", timeZone.getDisplayName(), timeZone.getID());
    }

    @Override
    @Usage(name="timezone set", description="Set the local/default timezone.")
    public void exitTimezoneSet(CommandsParser.TimezoneSetContext ctx)
    {
      String id = ctx.token().getText();
      TimeZone timeZone = TimeUtils.getTimeZone(id);

      if (timeZone == null)
      {
        parseError("Unknown timezone: %s", id);
        return;
      }

      setTimeZone(timeZone);
    }

    @Override
    @Usage(name="timestamp (on|off)", description="Show the execution time of each command")
    public void exitTimestampOnOff(CommandsParser.TimestampOnOffContext ctx)
    {
      if (wasError())
        return;

      timestamp = ctx.onOff().getText().equals("on");
    }

    @Override
    @Usage(name="topic list", args="[full] [<filter>]", description="List details (summary or full) of all topcis or a specific queue.")
    public void exitTopicList(CommandsParser.TopicListContext ctx)
    {
      if (wasError())
        return;

      TopicQuery query = new TopicQuery();
      if (ctx.name() != null)
        query.setFilter(Filter.getFilter(ctx.name().getText()));

      summaryOutput = ctx.full() == null;
      command = query;
    }

    @Override
    @Usage(name="user list", args="[full] [<filter>|self]", description="List details (summary or full) of all users or a specific user.")
    public void exitUserList(CommandsParser.UserListContext ctx)
    {
      if (wasError())
        return;

      UserQuery command = new UserQuery();
      if (ctx.name() != null)
      {
        String name = ctx.name().getText();
        // Both the localised word self and the user's own name select an exact filter on the
        // session user.
        if (name.equals(Localise.format("self")) || name.equals(user.getName()))
          command.setFilter(new Filter(user.getName()));
        else
          command.setFilter(Filter.getFilter(name));
      }

      summaryOutput = ctx.full() == null;
      this.command = command;
    }

        @Override
        @Usage(name = "user add", args = "<name> [<description>]",
                description = "Add/create the specified user.")
        public void exitUserAdd(CommandsParser.UserAddContext ctx) {
            if (wasError()) return;

            User user = new User(ctx.name().getText());
            if (ctx.token().size() > 0)
                user.setDescription(getString(ctx.token()));
            command = new UserCommand(user, UserCommand.Action.CREATE);
        }

        @Override
        @Usage(name = "user role add", args = "<name> <role> ...",
                description = "Add one or more roles to the specified user.")
        public void exitUserAddRole(CommandsParser.UserAddRoleContext ctx) {
            if (wasError()) return;

            // For "self" this edits the session's own User object before the update is sent.
            User user = getUser(ctx.name().getText());
            if (user != null) {
                for (CommandsParser.RoleContext role : ctx.role())
                    user.addRole(role.getText());
                command = new UserCommand(user, UserCommand.Action.UPDATE);
            }
        }

        @Override
        @Usage(name = "user delete", args = "<name>",
                description = "Delete the specified user.")
        public void exitUserDelete(CommandsParser.UserDeleteContext ctx) {
            if (wasError()) return;

            command = new UserCommand(ctx.name().getText(), UserCommand.Action.DELETE);
        }

        @Override
        @Usage(name = "user role delete", args = "<name> <role> ...",
                description = "Delete one more roles from the specified user.")
        public void exitUserDeleteRole(CommandsParser.UserDeleteRoleContext ctx) {
            if (wasError()) return;

            User user = getUser(ctx.name().getText());
            if (user != null) {
                for (CommandsParser.RoleContext role : ctx.role())
                    user.removeRole(role.getText());
                command = new UserCommand(user, UserCommand.Action.UPDATE);
            }
        }

        @Override
        @Usage(name = "user description", args = "<name> [<description>]",
                description = "Change the specified users description.")
        public void exitUserDescription(CommandsParser.UserDescriptionContext ctx) {
            if (wasError()) return;

            User user = getUser(ctx.name().getText());
            if (user != null) {
                user.setDescription(getString(ctx.token()));
                command = new UserCommand(user, UserCommand.Action.UPDATE);
            }
        }

        @Override
        @Usage(name = "user password", args = "[<name>] <password>",
                description = "Change the specified users password")
        public void exitUserPassword(CommandsParser.UserPasswordContext ctx) {
            if (wasError()) return;

            User user = getUser(ctx.name() != null ? ctx.name().getText() : "self");
            if (user == null) return;

            String password = ctx.password().getText();
            // History stores this command with the password replaced by the mask, so rerunning it
            // from history would try to set the mask itself; that value is refused.
            if (password.equals("********")) {
                outputError("Invalid password");
                return;
            }
            command = new UserPassword(user.getName(), password);
        }

        @Override
        @Usages({
                @Usage(name = "user service show",
                        description = "show details of the user service"),
                @Usage(name = "user service refresh",
                        description = "refresh the user cache"),
                @Usage(name = "user service reload",
                        description = "reload the user service")
        })
        public void exitUserService(CommandsParser.UserServiceContext ctx) {
            if (wasError()) return;

            // Any word other than refresh and reload asks for the service details.
            String action = ctx.showReloadRefresh().getText();
            if (action.equals("refresh"))
                command = new ServiceCommand(Service.Type.USER, ServiceCommand.Action.REFRESH);
            else if (action.equals("reload"))
                command = new ServiceCommand(Service.Type.USER, ServiceCommand.Action.RELOAD);
            else
                command = new ServiceQuery(Service.Type.USER);
        }

        @Override
        @Usages({
                @Usage(name = "status service show",
                        description = "show details of the status service"),
                @Usage(name = "status service reload",
                        description = "reload the status service")
        })
        public void exitStatusService(CommandsParser.StatusServiceContext ctx) {
            if (wasError()) return;

            String action = ctx.showReload().getText();
            if (action.equals("reload"))
                command = new ServiceCommand(Service.Type.STATUS, ServiceCommand.Action.RELOAD);
            else
                command = new ServiceQuery(Service.Type.STATUS);
        }

        @Override
        @Usage(name = "host acl changes",
                description = "List host acl changes.")
        public void exitHostAclChanges(CommandsParser.HostAclChangesContext ctx) {
            if (wasError()) return;

            summaryOutput = true;
            // An empty host ACL list supplies the name its changes are recorded under.
            command = new ChangeQuery(new HostACLList(null).getPersistName(), ChangeQuery.Type.ACLS);
        }

        @Override
        @Usage(name = "host acl diff", args = "[<change> [<change>]]",
                description = "Show the differences between two versions of the host acls")
        public void exitHostAclDiff(CommandsParser.HostAclDiffContext ctx) {
            if (wasError()) return;

            command = new HostACLQuery(getChangeIds(ctx.token()));
        }

        @Override
        @Usage(name = "host acl list", args = "[<change>|<userRole>|self]",
                description = "List all host acls of all users/roles or a specific user/role.")
        public void exitHostAclList(CommandsParser.HostAclListContext ctx) {
            if (wasError()) return;

            HostACLQuery command = new HostACLQuery();
            if (ctx.token() != null) {
                String s = ctx.token().getText();
                // A token shaped like a change id lists that version; anything else is a
                // user/role, with self meaning the session user.
                if (Change.isChangeId(s))
                    command.addChangeId(s);
                else {
                    if (s.equals(Localise.format("self")))
                        s = user.getName();
                    command.setUserRole(s);
                }
            }
            this.command = command;
        }

        @Override
        @Usage(name = "host acl set", args = "<userRole> [regex:][<userPattern>@]?<hostPattern>",
                description = "Add/update a job user acl for the specified user/role.")
        public void exitHostAclSet(CommandsParser.HostAclSetContext ctx) {
            if (wasError()) return;

            try {
                // HostACL rejects bad patterns with IllegalArgumentException, which becomes a
                // capitalised parse error.
                this.command = new HostACLCommand(
                        new HostACL(
                                ctx.name().getText(),
                                ctx.token().getText()
                        ),
                        HostACLCommand.Action.SET
                );
            } catch (IllegalArgumentException e) {
                parseError(StringUtils.capitalise(e.getMessage()));
            }
        }

        @Override
        @Usage(name = "host acl delete", args = "<userRole> [[<userPattern>@]<hostPattern>]",
                description = "Clear a job user acl for the specified user/role.")
        public void exitHostAclDelete(CommandsParser.HostAclDeleteContext ctx) {
            if (wasError()) return;

            String userRole = ctx.name().getText();
            CommandsParser.TokenContext pattern = ctx.token();
            // With no pattern, the delete is sent by user/role name alone. A bad pattern becomes a
            // parse error, as in host acl set.
            try {
                HostACL acl = pattern != null ?
                        new HostACL(userRole, pattern.getText())
                        : null;
                if (acl != null)
                    this.command = new HostACLCommand(acl, HostACLCommand.Action.DELETE);
                else
                    this.command = new HostACLCommand(userRole, HostACLCommand.Action.DELETE);
            } catch (IllegalArgumentException e) {
                parseError(StringUtils.capitalise(e.getMessage()));
            }
        }

        @Override
        @Usages({
                @Usage(name = "export", args = "[(acls|calendars|configs|hosts|jobs|properties|protected|all)*] <name> [(json|yaml|yml)] [relative]",
                        description = "Export MelreLix configuration to the console as json or yaml."),
                @Usage(name = "export", args = "[(acls|calendars|configs|hosts|jobs|properties|protected|all)*] <name> " +
                        "< file>.(json|yaml|yml) [relative] [verbose]",
                        description = "Export MelreLix configuration file as json or yaml.")
        })
        public void exitExportCommand(CommandsParser.ExportCommandContext ctx) {
            if (wasError()) return;

            List<CommandsParser.UriContext> uris = ctx.uri();
            Name name = getName(uris.get(0));
            String fileName;
            // A second name is the output file; without one the export is printed as YAML.
            if (uris.size() > 1)
                fileName = uris.get(1).getText();
            else
                fileName = "yaml";
            boolean relative = !ctx.relative().isEmpty();
            Name group = null;
            // relative exports names relative to a group: the name itself when it is a group,
            // otherwise its parent, or root when isRootGroup is true.
            if (relative)
                group = isGroup(name)?
                    name
                    : name.isRootGroup()?
                        Name.ROOT
                        : name.getGroup();
            // verbose lists each exported item instead of counts per type.
            boolean summary = ctx.verbose().isEmpty();
            ExportIO data = new ExportIO(connection, group);
            // The export stops with an error if the name does not exist.
            if (!data.exists(name)) {
                outputError("%s does not exist", name.toString());
                return;
            }
            Set<AbstractIO.DataType> types = new HashSet<>();
            for (CommandsParser.DataTypeContext type : ctx.dataType())
                types.add(
                        AbstractIO.DataType.getDataType(type.getText())
                );
            // No type words select the default types, and the set is consolidated before items are
            // collected.
            if (types.isEmpty())
                types.addAll(
                        AbstractIO.DataType.getDefaultTypes()
                );
            data.add(name, AbstractIO.DataType.consolidateTypes(types));
            // a bare format name instead of a file name writes to the console
            boolean stdout = false;
            // A bare json, yaml or yml in place of a file name prints the export instead of
            // writing a file, and needs no admin check.
            switch (fileName.toLowerCase()) {
                case "json":
                case "yaml":
                case "yml":
                    stdout = true;
                    break;
            }
            if (stdout) {
                ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
                PrintStream out = new PrintStream(outBuffer);
                switch (fileName.toLowerCase()) {
                    case "json":
                        data.writeJSON(out);
                        break;
                    case "yaml":
                    case "yml":
                        data.writeYAML(out);
                }
                output(outBuffer.toString(), false);
                return;
            }
            // File exports through a listener require an admin connection; console exports do not.
            if (commandListener != null)
                if (!connection.isAdmin()) {
                    outputError("Insufficient permission to export using %s", Program.getName());
                    return;
                }
            File file = new File(fileName);
            // The lower-cased suffix picks the format; an existing file must be writable, and a
            // new one needs an existing, writable directory.
            String suffix = FileUtils.getSuffix(file, "").toLowerCase();
            switch (suffix) {
                case "json":
                case "yaml":
                case "yml":
                    if (file.exists()) {
                        if (!file.canWrite()) {
                            parseError("Cannot overwrite file %s (Permission denied)", file);
                            return;
                        }
                    } else {
                        File dir = file.getAbsoluteFile().getParentFile();
                        if (!dir.exists()) {
                            parseError("Directory %s does not exist", dir);
                            return;
                        }
                        if (!dir.canWrite()) {
                            parseError("Cannot create file %s (Permission denied)", file);
                            return;
                        }
                    }
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        switch (suffix) {
                            case "json":
                                data.writeJSON(out);
                                break;
                            case "yaml":
                            case "yml":
                                data.writeYAML(out);
                        }
                        // Summary mode counts exported items per type, such as 3 jobs and 1
                        // calendar. Verbose lists users, roles, configs, protected values and host
                        // ACLs first, then ACLs, calendars and jobs sorted together.
                        if (!data.isEmpty()) {
                            if (summary) {
                                int count;
                                List<String> items = new ArrayList<>();
                                for (AbstractIO.DataType type : data.getTypes()) {
                                    count = 0;
                                    switch (type) {
                                        case ACL:
                                            count = data.getACLs().size();
                                            break;
                                        case CALENDAR:
                                            count = data.getCalendars().size();
                                            break;
                                        case CONFIG:
                                            count = data.getConfigs().size();
                                            break;
                                        case HOST:
                                            count = data.getHostAcls().size();
                                            break;
                                        case JOB:
                                            count = data.getJobs().size();
                                            break;
                                        case PROPERTY:
                                            count = data.getProperties().size();
                                            break;
                                        case PROTECTED:
                                            count = data.getProtected(Protected.Type.HOST).size() +
                                                    data.getProtected(Protected.Type.USER).size();
                                            break;
                                        case ROLE:
                                            count = data.getRoles().size();
                                            break;
                                        case USER:
                                            count = data.getUsers().size();
                                            break;
                                    }
                                    if (count > 0)
                                        items.add(Localise.format("%d %s", count,
                                                StringUtils.plural(type.getLabel(), count)));
                                }
                                output("Exported %1$s.", StringUtils.join(", ", " & ", items));
                            } else {
                                output("Exported:");
                                for (User user : data.getUsers())
                                    output("- %1$s (%2$s)", user.getName(), AbstractIO.DataType.USER);
                                for (Role role : data.getRoles())
                                    output("- %1$s (%2$s)", role.getName(), AbstractIO.DataType.ROLE);
                                for (Config config : data.getConfigs())
                                    output("- %1$s (%2$s)", config.getName(), AbstractIO.DataType.CONFIG);
                                for (String value : data.getProtected(Protected.Type.HOST))
                                    output("- %1$s (%2$s host)", value, AbstractIO.DataType.PROTECTED);
                                for (String value : data.getProtected(Protected.Type.USER))
                                    output("- %1$s (%2$s user)", value, AbstractIO.DataType.PROTECTED);
                                for (HostACL acl : data.getHostAcls())
                                    output("- %1$s (%2$s)", acl.getUserRole(), AbstractIO.DataType.HOST);
                                Set<String> items = new TreeSet<>();
                                for (ACL acl : data.getACLs())
                                    items.add(Localise.format("- %1$s (%2$s)", acl.getName(), AbstractIO.DataType.ACL));
                                for (Calendar calendar : data.getCalendars())
                                    items.add(Localise.format("- %1$s (%2$s)", calendar.getName(), AbstractIO.DataType.CALENDAR));
                                for (Job job : data.getJobs())
                                    items.add(Localise.format("- %1$s (%2$s)", job.getName(), AbstractIO.DataType.JOB));
                                if (!items.isEmpty())
                                    output(StringUtils.join("\n", new ArrayList<String>(items)));
                            }
                        } else
                            output("Nothing selected/readable to export");
                        // A Result is left as the message only after the file was written.
                        command = new Result();
                    } catch (IOException e) {
                        parseError("Error creating %1$s - %2$s", file, e.getMessage());
                    }
                    break;
                case "":
                    parseError("File type missing, expected .json, .yaml or .yml");
                    break;
                default:
                    parseError("Unsupported file type .%s, expected .json, .yaml, or .yml", suffix);
            }
        }

        @Override
        @Usage(name = "import",
                args = "(acls|calendars|configs|hosts|jobs|properties|protected|all)* <name> < file>.(json|yaml|yml) " +
                        "[(insert|replace|update)] [confirm] [quiet] [timestamp] [<name>=<value>] ...[-- <reference>]",
                description = "Import a json or yaml MelreLix configuration file.")
        public void exitImportCommand(CommandsParser.ImportCommandContext ctx) {
            if (wasError()) return;

            Name name = getName(ctx.uri(0));
            File file = new File(ctx.uri(1).getText());
            ImportIO.Mode mode = ctx.updateReplace().isEmpty()?
                    ImportIO.Mode.INSERT
                    : ImportIO.Mode.valueOf(
                            ctx.updateReplace().get(0).getText().toUpperCase()
                );
            // confirm is true when the confirm word is absent, and verbose is true unless quiet
            // was typed; both go to ImportCommand as they are.
            boolean confirm = ctx.confirm().isEmpty();
            boolean verbose = ctx.quiet().isEmpty();
            List<String> tokens = getStrings(ctx.token());
            Map<String, String> variables = new HashMap<>();
            // Words before "--" must be name=value pairs and the words after it form the change
            // reference. Example: "env=prod team=ops -- nightly load" gives two variables and the
            // reference "nightly load".
            while (!tokens.isEmpty()) {
                String token = tokens.remove(0);
                if (token.equals("--"))
                    break;
                Matcher m = PROPERTY_DEFINE_REGEX.matcher(token);
                if (!m.matches()) {
                    outputError("Invalid property definition - %1$s", token);
                    return;
                }
                variables.put(m.group(1), m.group(2));
            }
            String reference = !tokens.isEmpty()?
                    StringUtils.join(" ", tokens)
                    : "";

            // Through a listener only admin connections may import.
            if (commandListener != null)
                if (!connection.isAdmin()) {
                    outputError("Insufficient permission to import using %s", Program.getName());
                    return;
                }
            Set<AbstractIO.DataType> types = new HashSet<>();
            for (CommandsParser.DataTypeContext type : ctx.dataType())
                types.add(
                        AbstractIO.DataType.getDataType(type.getText())
                );
            if (types.isEmpty())
                types.addAll(
                        AbstractIO.DataType.getDefaultTypes()
                );
            types = AbstractIO.DataType.consolidateTypes(types);
            long time = System.currentTimeMillis();
            // The import runs here and prints its own output; no message is built for the server.
            new ImportCommand(connection, commandListener).execute(
                    name,
                    file,
                    types,
                    mode,
                    variables,
                    reference,
                    confirm,
                    verbose
            );
            // The time is printed when the session timestamp setting is on or timestamp was typed
            // on this command.
            if (timestamp || !ctx.timestamp().isEmpty())
                printTimestamp(System.currentTimeMillis() - time);
        }

        @Override
        @Usage(name = "clear",
                description = "Clear terminal")
        public void exitClear(CommandsParser.ClearContext ctx) {
            // clear only works through a listener, so the console reports it unsupported; quit
            // below is the reverse.
            if (!wasError())
                if (commandListener == null)
                    outputError("command not supported in %s", Program.getName());
        }

        @Override
        @Usages({
                @Usage(name = "exit",
                        description = "Exit program"),
                @Usage(name = "quit",
                        description = "Exit program")
        })
        public void exitQuit(CommandsParser.QuitContext ctx) {
            if (!wasError())
                if (commandListener != null)
                    outputError("command not supported in %s", Program.getName());
        }

        @Override
        @Usages({
                @Usage(name = "help",
                        description = "Print this message"),
                @Usage(name = "?",
                        description = "Print this message")
        })
        public void exitHelp(CommandsParser.HelpContext ctx) {
            if (wasError()) return;

            // Help text is collected in a buffer and printed only when some was produced; an
            // unknown topic prints an error.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (ctx.name() == null)
                usage.printUsage(out, true);
            else if (!(usage.printUsage(out, ctx.name().getText(), getStrings(ctx.token()))))
                outputError("Unknown command/s: %s", ctx.name().getText());
            if (out.size() > 0)
                output(out.toString());
        }

        @Override
        @Usage(name = "server license", description = "Display the servers license")
        public void exitServerLicense(CommandsParser.ServerLicenseContext ctx)
        {
            if (wasError())
                return;

            command = new LicenseQuery(LicenseQuery.Type.SERVER);
        }

        @Override
        @Usage(name = "server license", args = "instance", description = "Get the current server license instance")
        public void exitServerLicenseInstance(CommandsParser.ServerLicenseInstanceContext ctx)
        {
            if (wasError())
                return;

            command = new LicenseQuery(LicenseQuery.Type.INSTANCE);
        }

        @Override
        @Usage(name = "server license", args = "request", description = "Get the MelreLix store url for purchasing/upgrading the server license")
        public void exitServerLicenseRequest(CommandsParser.ServerLicenseRequestContext ctx)
        {
            if (wasError())
                return;

            // The store request asks for at least 10 jobs and 1 server, raised by the license
            // values: a 5-job license still asks for 10, a 50-job one for 50.
            long minJobs = 10;
            long jobs = minJobs;
            long servers = 1;

            List<String> params = new ArrayList<String>();

            ResultMessage message = connection.sendReceive(new LicenseQuery(LicenseQuery.Type.INSTANCE));

            if (message instanceof LicenseQuery.Response)
                params.add("instance=" + ((LicenseQuery.Response)message).getInstance());

            message = connection.sendReceive(new LicenseQuery(LicenseQuery.Type.SERVER));

            License license = message instanceof LicenseQuery.Response ? ((LicenseQuery.Response)message).getLicense() : null;

            if (license != null)
            {
                jobs = Math.max(license.getMaxJobs(), minJobs);
                servers = Math.max(license.getMaxServers(), servers);
            }

            // fall back to the server limits when there is no license or it has no job limit
            if (license == null || jobs == Long.MAX_VALUE)
            {
                // The limits reply then supplies the job count used, still raised to at least 10.
                message = connection.sendReceive(new LimitQuery(LimitQuery.Type.SERVER));

                if (message instanceof LimitQuery.Response)
                {
                    Limit limit = ((LimitQuery.Response)message).getLimit();
                    jobs = Math.max(limit.getJobs(), minJobs);
                }
            }

            // An unlimited job count is sent as -1.
            params.add("jobs=" + (jobs == Long.MAX_VALUE ? -1L : jobs));
            params.add("servers=" + servers);

            String storeUrl = (String)Configs.get("melrelix.url.store");
            String storePath = String.format("%1$s?%2$s", storeUrl, StringUtils.join("&", params));

            // A listener that renders HTML gets a link; otherwise the full URL is printed as text.
            if (commandListener != null && commandListener.supportsHtml())
            {
                String storeLink = String.format("<a href=\"%1$s\" target=\"bc-store\">%2$s <i class=\"fa fa-external-link\"></i></a>",
                                                 storePath, storeUrl);
                output(new CommandOutput(CommandOutput.Level.INFO, Localise.format("Store URL: %1$s", storeLink)).setHtml(true), true);
            }
            else
                output("Store URL: %1$s", storePath);
        }

        @Override
        @Usage(name = "server license", args = "load < file>", description = "Load a MelreLix license file")
        public void exitServerLicenseLoad(CommandsParser.ServerLicenseLoadContext ctx)
        {
            if (wasError())
                return;

            String value = ctx.uri().getText();

            URI uri = null;

            try
            {
                // A bare path is read as a file: URI.
                uri = NetUtils.parseURI(value, "file");
            }
            catch (IllegalArgumentException e)
            {
                outputError("Invalid license file name: %s", value);
            }

            new LicenseLoadCommand(connection, commandListener).load(uri);
        }

        @Override
        @Usage(name = "user license", args = "[full] [<name>]", description = "Display a users license")
        public void exitUserLicense(CommandsParser.UserLicenseContext ctx)
        {
            if (wasError())
                return;

            String userName = null;

            // An absent name makes ctx.name() null; the NullPointerException is swallowed and a
            // null user name is sent.
            try
            {
                userName = ctx.name().getText();
            }
            catch(NullPointerException e)
            {
            }

            summaryOutput = (ctx.full() == null);
            command = new LicenseQuery(LicenseQuery.Type.USER, userName);
        }

        @Override
        @Usage(name = "server limits", args = "[full]", description = "Display the servers limits")
        public void exitServerLimits(CommandsParser.ServerLimitsContext ctx)
        {
            if (wasError())
                return;

            summaryOutput = (ctx.full() == null);
            command = new LimitQuery(LimitQuery.Type.SERVER);
        }

        @Override
        @Usages({@Usage(name = "user limits", args = "[full] [<name>]", description = "Display a users limits"),
                 @Usage(name = "user limits reset", args = "[<name>]", description = "Reset a users limits")})
        public void exitUserLimits(CommandsParser.UserLimitsContext ctx)
        {
            if (wasError())
                return;

            String userName = null;

            try
            {
                userName = ctx.name().getText();
            }
            catch(NullPointerException e)
            {
            }

            // reset builds a limit reset; otherwise a limits query in the layout chosen by full.
            if (childEquals(ctx, 1, "reset"))
                command = new LimitReset(userName);
            else
            {
                summaryOutput = (ctx.full() == null);
                command = new LimitQuery(LimitQuery.Type.USER, userName);
            }
        }

        @Override
        @Usage(name = "version [full]", description = "Print the program version")
        public void exitVersion(CommandsParser.VersionContext ctx)
        {
            if (wasError())
                return;

            TableFormatter table = new TableFormatter();

            // full prints a headed table with one row per credit; otherwise a single row with no
            // header.
            if (ctx.full() != null)
            {
                table.addColumns(new String[] {Program.getName(), Program.getVersion().toString(), Program.getCopyright()});

                for(Credit credit : Program.getCredits())
                    table.addRow(new Object[] {credit.getName(), credit.getVersion(), credit.getLicense()});
            }
            else
            {
                table.addRow(new Object[] {Program.getName(), Program.getVersion(), Program.getCopyright()});

                table.displayHeader(false);
            }

            output(table);
        }

        /**
         * Counts the error before printing it, so parse returns null and the line stays out of
         * console history.
         */
        private void parseError(String format, Object ... args)
        {
            errors++;

            outputError(format, args);
        }

        @Override
        public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                                int charPositionInLine, String msg, RecognitionException e)
        {
            // Every syntax error is counted, so parse returns null for the line.
            errors++;

            logger.debug("syntax error: " + msg + " " + offendingSymbol);

            // An error at position 0 is reported as an unknown command.
            if (charPositionInLine == 0)
                outputError(e, "Unknown command");
            else
            if (msg.startsWith("no viable"))
            {
                // the offending input is quoted within the parser message
                int i = msg.indexOf('\'') + 1;
                int j = msg.indexOf('\'', i);

                // Example: "no viable alternative at input 'job frob'" prints "Unsupported
                // argument - job frob".
                outputError(e, "Unsupported argument - %s", msg.substring(i, j));
            }
            else
                outputError(e, "Unsupported argument");
        }

        /**
         * Ambiguity, full-context and context-sensitivity reports are part of ANTLRErrorListener
         * and are ignored; they do not count as errors.
         */
        @Override
        public void reportAmbiguity(@NotNull Parser arg0, DFA arg1, int arg2, int arg3, boolean exact, @NotNull BitSet arg4,
                                    @NotNull ATNConfigSet arg5)
        {
        }

        @Override
        public void reportAttemptingFullContext(@NotNull Parser arg0, @NotNull DFA arg1, int arg2, int arg3, BitSet conflictingAlts, @NotNull ATNConfigSet arg4)
        {
        }

        @Override
        public void reportContextSensitivity(@NotNull Parser arg0, @NotNull DFA arg1, int arg2, int arg3, int prediction, @NotNull ATNConfigSet arg4)
        {
        }

        /**
         * False when the child does not exist, since value.equals(null) is false.
         */
        public boolean childEquals(ParserRuleContext ctx, int child, String value)
        {
            return value.equals(getChild(ctx, child));
        }

        /**
         * Text of the child at that index, or null past the end.
         */
        public String getChild(ParserRuleContext ctx, int child)
        {
            return ctx.getChildCount() > child ? ctx.getChild(child).getText() : null;
        }

    }

    /**
     * Ids typed for a diff, padded with "-1" and "0" as needed: none gives [-1, 0], one id x gives
     * [x, 0], and two stay as typed.
     */
    private static List<String> getChangeIds(List<? extends ParserRuleContext> list)
    {
        return getChangeIds(list, "-1", "0");
    }

    private static List<String> getChangeIds(List<? extends ParserRuleContext> list, String default1, String default2)
    {
        List<String> changeIds = new ArrayList<>(getStrings(list));

        if (changeIds.isEmpty())
        {
            changeIds.add(default1);
            changeIds.add(default2);
        }
        else
        if (changeIds.size() == 1)
            changeIds.add(default2);

        return changeIds;
    }

    /**
     * Joins token texts with single spaces; the original spacing between words is lost.
     */
    private static String getString(List<? extends ParserRuleContext> list)
    {
        return StringUtils.join(" ", getStrings(list));
    }

    /**
     * Text of every direct child, keywords included, which is why handlers index into the list by
     * position.
     */
    private static List<String> getStrings(ParserRuleContext parseTree)
    {
        List<String> strings = new ArrayList<>();

        for(ParseTree child : parseTree.children)
            strings.add(child.getText());

        return strings;
    }

    private static List<String> getStrings(List<? extends ParserRuleContext> list)
    {
        List<String> strings = new ArrayList<>();

        for(ParserRuleContext context : list)
            strings.add(context.getText());

        return strings;
    }

    /**
     * Accepts h:m or h:m:s; values wrap by modulo, so "25:70" gives 1:10 and "24:00" gives 0:00.
     * Errors are printed but not counted, so the calling handler just returns without a message.
     */
    private Time parseTime(String value)
    {
        int hour;
        int minute;
        int second = 0;

        String[] values = value.split(":");

        if (values.length != 2 && values.length != 3)
        {
            outputError("Invalid time: %s", value);
            return null;
        }

        try
        {
            hour = Integer.parseInt(values[0]) % 24;
            minute = Integer.parseInt(values[1]) % 60;

            if (values.length == 3)
                second = Integer.parseInt(values[2]) % 60;
        }
        catch(NumberFormatException e)
        {
            outputError("Invalid time: %s", value);
            return null;
        }

        return new Time(hour, minute, second);
    }

    /**
     * Calendar and cron definitions are prefixed with their type in lower case, as in "cron "
     * followed by the expression; other schedules print their definition alone.
     */
    private static String toString(Schedule schedule, TimeZone timeZone)
    {
        if (schedule instanceof CalendarSchedule || schedule instanceof CronSchedule)
            return schedule.getType().toString().toLowerCase() + " " + schedule.getDefinition(timeZone);
        else
            return schedule.getDefinition(timeZone);
    }

    /**
     * localise true formats the text as a localised pattern with no arguments; false prints it
     * unchanged at INFO with blank lines around it on the console.
     */
    public CommandOutput output(String message, boolean localise)
    {
        return localise ? output(message) : output(new CommandOutput(CommandOutput.Level.INFO, message, null), true);
    }

    public CommandOutput output(String message, Object ... args)
    {
        return output(CommandOutput.Level.INFO, message, args);
    }

    /**
     * Tables go through the literal-message overload, so text in cells is never read as a format
     * pattern.
     */
    public CommandOutput output(TableFormatter table)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        table.print(out);

        return output(CommandOutput.Level.INFO, out.toString());
    }

    /**
     * Errors are printed without blank-line padding; only INFO output is padded.
     */
    public CommandOutput outputError(String message, Object ... args)
    {
        return output(CommandOutput.Level.ERROR, message, args);
    }

    public CommandOutput outputError(Exception exception, String message, Object ... args)
    {
        return output(CommandOutput.Level.ERROR, exception, message, args);
    }

    /**
     * The message is used as given, not localised.
     */
    public CommandOutput output(CommandOutput.Level level, String message)
    {
        return output(new CommandOutput(level, message, null), level == CommandOutput.Level.INFO);
    }

    public CommandOutput output(CommandOutput.Level level, String message, Object ... args)
    {
        return output(new CommandOutput(level, Localise.format(message, args), null), level == CommandOutput.Level.INFO);
    }

    public CommandOutput output(CommandOutput.Level level, Exception exception, String message, Object ... args)
    {
        return output(new CommandOutput(level, Localise.format(message, args), exception), level == CommandOutput.Level.INFO);
    }

    public CommandOutput output(CommandOutput output, boolean pad)
    {
        return output(output, pad, pad);
    }

    /**
     * With a listener the output object is handed over and padding is ignored. On the console an
     * empty message prints nothing; padding adds a blank line before and after, skipping the one
     * after when the text already ends in a newline.
     */
    public CommandOutput output(CommandOutput output, boolean padStart, boolean padEnd)
    {
        if (commandListener != null)
            commandListener.commandOutput(output);
        else
        {
            String message = output.getOutput();

            if (!StringUtils.isNullOrEmpty(message))
            {
                if (padStart || padEnd)
                {
                    if (padStart)
                        System.out.println();

                    System.out.println(message);

                    if (padEnd && !message.endsWith("\n"))
                        System.out.println();
                }
                else
                {
                    if (message.endsWith("\n"))
                        System.out.print(message);
                    else
                        System.out.println(message);
                }
            }
        }

        // Either way lastOutput is set, also when called from JobStatusListener's Hazelcast event
        // threads.
        if (output.hasException())
            logger.debug(output.getOutput(), output.getException());

        lastOutput = output;
        return output;
    }

    /**
     * Prints job status changes from the Hazelcast job status map as they happen, filtered by name
     * and status, until it expires or is stopped.
     */
    private class JobStatusListener
    {
        /**
         * Null when not subscribed; set by start and cleared by stop.
         */
        private IMap<Name, Status> statuses = null;
        /**
         * Registration ids returned by addEntryListener, needed to remove the listeners again.
         */
        private String entryAddedListener;
        private String entryUpdatedListener;
        /**
         * Absolute time in ms after which the next event ends the subscription; 0 means no expiry.
         */
        private long expiry = 0L;
        private boolean filterNames = false;
        private Filter nameFilter = null;
        private boolean filterStatus = false;
        private Status.Filter statusFilter = new Status.Filter();
        /**
         * Number of rows printed before the date header is repeated, read from configuration.
         */
        private int dateRows = (Integer)Configs.get("melrelix.status.subscribe.date.rows");
        /**
         * -1 makes the first status always print a date header.
         */
        private int dayOfYear = -1;
        private int count = dateRows;

        /**
         * Clears expiry and both filters; statusFilter becomes null, which statusReceived never
         * reads because filterStatus is false.
         */
        private void reset()
        {
            expiry = 0L;
            filterNames = false;
            nameFilter = null;
            filterStatus = false;
            statusFilter = null;
        }

        public JobStatusListener setStatusFilter(Status.Filter filter)
        {
            // An empty filter turns status filtering off.
            filterStatus = !filter.isEmpty();
            statusFilter = filter;

            return this;
        }

        public JobStatusListener setExpiry(long expiry)
        {
            this.expiry = expiry;

            return this;
        }

        public void start()
        {
            start(null);
        }

        public void start(Filter nameFilter)
        {
            filterNames = (nameFilter != null);
            this.nameFilter = nameFilter;

            // Listeners are registered only once per subscription; a second start only changes the
            // name filter.
            if (statuses == null)
            {
                statuses = Hazelcast.getJobStatusMap(connection.getHazelcast());

                // Both new and updated entries go to statusReceived; true asks Hazelcast to
                // include the value in each event.
                entryAddedListener = statuses.addEntryListener((EntryAddedListener<Name, Status>)event ->
                {
                    statusReceived(event.getValue());
                }, true);

                entryUpdatedListener = statuses.addEntryListener((EntryUpdatedListener<Name, Status>)event ->
                {
                    statusReceived(event.getValue());
                }, true);

            }
        }

        public void stop()
        {
            // Removing both listeners and dropping the map means the next start registers again.
            if (statuses != null)
            {
                statuses.removeEntryListener(entryAddedListener);
                statuses.removeEntryListener(entryUpdatedListener);
                statuses = null;
            }

            reset();
        }

        /**
         * Synchronized because Hazelcast calls it from its own event threads. Expiry is checked
         * only when an event arrives, so completion is announced by the first event after expiry.
         */
        public synchronized void statusReceived(Status status)
        {
            if (expiry > 0 && expiry < System.currentTimeMillis())
            {
                output(CommandOutput.Level.INFO, Localise.format("job status subscription completed"));
                stop();
                return;
            }

            if (filterNames && !nameFilter.matches(status.getName().toString()))
                return;

            if (filterStatus && !statusFilter.matches(status))
                return;

            StringBuilder sb = new StringBuilder();
            ZonedDateTime date = Instant.ofEpochMilli(status.getTimestamp()).atZone(zoneId);

            // repeat the date header on a new day or after every dateRows rows
            if (dayOfYear != date.getDayOfYear() || count++ > dateRows)
            {
                // count is reset to 0 at each header and grows only while the day is unchanged;
                // with dateRows 20 the header repeats on the 22nd status after the one that
                // printed it.
                output(CommandOutput.Level.INFO, date.format(dateFormatter));
                dayOfYear = date.getDayOfYear();
                count = 0;
            }

            // Active statuses show time, the state padded to nine characters and the name;
            // finished ones show result, name, exit value in parentheses and message.
            if (status.isActive())
                sb.append(String.format(" %s %9s %s", date.format(timeFormatter),
                                        status.getState().getLabel(), status.getName()));
            else
                sb.append(String.format(" %s %9s %s (%d) %s", date.format(timeFormatter), status.getResult().getLabel(), status.getName(),
                          status.getExitValue(), status.getMessage() != null ? status.getMessage() : ""));

            // Finished statuses whose result is not SUCCESS print at ERROR level.
            output(status.isInactive() && status.getResult() != Status.Result.SUCCESS ? CommandOutput.Level.ERROR : CommandOutput.Level.INFO,
                   sb.toString());
        }

        private void output(CommandOutput.Level level, String message)
        {
            // Unpadded so status rows follow each other without blank lines.
            CommandExecutor.this.output(new CommandOutput(level, message).addStyle("bc-status"), false);
        }
    }

    /**
     * Keeps typed lines newest first and expands shell-like history references before parsing.
     */
    private class CommandStack
    {
        /**
         * "!-n" with n from 1: the nth newest line.
         */
        private Pattern nthCommandPattern     = Pattern.compile("^!-([1-9][0-9]*)$");
        /**
         * "!text": the newest line starting with text.
         */
        private Pattern commandPattern        = Pattern.compile("^!(.+)$");
        /**
         * "history" or "history n", with n from 1.
         */
        private Pattern historyPattern        = Pattern.compile("^history( +([1-9][0-9]*))?$");
        private Pattern helpPattern           = Pattern.compile("^help");
        /**
         * A line ending in whitespace and '?', turned into a help hint.
         */
        private Pattern hintPattern           = Pattern.compile("^(\\S.*?)\\s+\\?$");
        /**
         * Whole-line match: group 1 keeps "user password", an optional user name and the spaces,
         * and group 3 is the password. "user password pw" has no name, because the optional group
         * backtracks when nothing follows it.
         */
        private Pattern passwordCommandPattern = Pattern.compile("(user\\s+password(\\s+\\S+)?\\s+)(\\S+)");
        private int maxSize;
        private LinkedList<String> commands = new LinkedList<String>();

        public CommandStack(int maxSize)
        {
            this.maxSize = maxSize;
        }

        public void add(String command)
        {
            // Compared with the newest stored entry, which is already masked.
            if (!commands.isEmpty() && command.equals(commands.getFirst()))
                return;

            // Stored newest first; the oldest line is dropped once the list passes maxSize.
            commands.addFirst(maskPassword(command));

            if (commands.size() > maxSize)
                commands.removeLast();
        }

        public String maskPassword(String command)
        {
            Matcher m = passwordCommandPattern.matcher(command);

            // Example: "user password u1 pw" is stored as "user password u1 ********".
            return m.matches() ? m.group(1) + "********" : command;
        }

        // expands history references (!!, !-n, !prefix), $$ and trailing "?" hints
        public String get(String expression)
        {
            // "!!" returns the newest line, or null when history is empty.
            if (expression.equals("!!"))
            {
                if (commands.size() > 0)
                    return commands.getFirst();
                else
                    return null;
            }

            Matcher m = nthCommandPattern.matcher(expression);

            if (m.matches())
            {
                // "!-1" is the newest line and "!-2" the one before it; a count past the end gives
                // null.
                int i = Integer.parseInt(m.group(1)) - 1;

                if (i < commands.size())
                    return commands.get(i);
                else
                    return null;
            }

            m = commandPattern.matcher(expression);

            if (m.matches())
            {
                String s = m.group(1);

                // Searches from newest to oldest and returns the first match.
                for(String command : commands)
                {
                    if (command.startsWith(s))
                        return command;
                }

                return null;
            }

            // "$$" becomes the last saved name before the hint check.
            expression = expression.replace("$$", currentName);

            m = hintPattern.matcher(expression);

            // Example: "job add ?" becomes "? job add"; lines starting with help are left alone.
            if (m.matches() && !helpPattern.matcher(expression).matches())
                return "? " + m.group(1);

            return expression;
        }

        public boolean historyCommand(String expression)
        {
            Matcher m = historyPattern.matcher(expression);

            if (!m.matches())
                return false;

            // Without a count every entry is listed. The loop runs from the i-th newest line down
            // to the newest, so output is oldest first.
            int i = m.group(2) != null ?  Integer.parseInt(m.group(2)) : commands.size();

            i = Math.min(i, commands.size());

            TableFormatter table = new TableFormatter(false);

            while(i-- > 0)
                table.addRow(new Object[] {commands.get(i)});

            if (table.getRowCount() > 0)
                CommandExecutor.this.output(table);

            // The history line itself is then recorded.
            add(expression);

            return true;
        }
    }
}
