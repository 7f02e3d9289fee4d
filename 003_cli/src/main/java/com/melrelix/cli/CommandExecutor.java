package com.melrelix.cli;

import com.melrelix.cli.antlr.CommandsBaseListener;
import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TableFormatter;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.job.JobConfirmValidator;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.HostACLValidator;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.ACLQuery;
import com.melrelix.messaging.message.AgentQuery;
import com.melrelix.messaging.message.CalendarJobsQuery;
import com.melrelix.messaging.message.CalendarQuery;
import com.melrelix.messaging.message.ChangeQuery;
import com.melrelix.messaging.message.ClusterQuery;
import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.ConfigQuery;
import com.melrelix.messaging.message.Connection;
import com.melrelix.messaging.message.ConnectionQuery;
import com.melrelix.messaging.message.DateQuery;
import com.melrelix.messaging.message.GroupQuery;
import com.melrelix.messaging.message.HostACLQuery;
import com.melrelix.messaging.message.ICalendarQuery;
import com.melrelix.messaging.message.JobHistoryQuery;
import com.melrelix.messaging.message.JobOutputQuery;
import com.melrelix.messaging.message.JobQuery;
import com.melrelix.messaging.message.JobStatusQuery;
import com.melrelix.messaging.message.LicenseQuery;
import com.melrelix.messaging.message.LimitQuery;
import com.melrelix.messaging.message.PropertyQuery;
import com.melrelix.messaging.message.ProtectedQuery;
import com.melrelix.messaging.message.QueueQuery;
import com.melrelix.messaging.message.ResultList;
import com.melrelix.messaging.message.ResultMessage;
import com.melrelix.messaging.message.RoleQuery;
import com.melrelix.messaging.message.ServerQuery;
import com.melrelix.messaging.message.ServiceQuery;
import com.melrelix.messaging.message.TopicQuery;
import com.melrelix.messaging.message.UserCommand;
import com.melrelix.messaging.message.UserQuery;
import com.melrelix.messaging.message.calendar.Calendar;
import com.hazelcast.core.OperationTimeoutException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import org.apache.logging.log4j.Logger;

public class CommandExecutor extends CommandsBaseListener {
    final static Logger logger = LogUtils.getLogger(CommandExecutor.class);
    private static final String USER_SELF = "self";
    private static final String PASSWORD_MASK = "********";
    final static Pattern PROPERTY_DEFINE_REGEX = Pattern.compile("(.+?)=(.+)");
    private static Map<String,String> tagLables = new HashMap<>();

    /**
     * Static but assigned from config in every constructor call, so all executors share the last
     * value read.
     */
    private static String everyoneRoleName;
    static {
        tagLables.put("acl","ACL");
        tagLables.put("acls","ACL");
        tagLables.put("cal","calendar");
        tagLables.put("file", "file");
        tagLables.put("ics","iCalendar");
        tagLables.put("job", "job");
        tagLables.put("property", "property");
        tagLables.put("properties", "property");
        // These table defaults are global to TableFormatter and affect every table in the process.
        TableFormatter.setDefaultColumnSeparator("  ");
        TableFormatter.setDefaultHeaderSeparator('-');
        TableFormatter.setDefaultIndent("  ");
    }

    private DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("EEE MMM dd");
    private DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");
    private DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy");
    private CommandConnection connection;
    private User user;
    private String defaultJobUserName = null;
    private Name currentGroup = Name.ROOT;
    private boolean currentGroupSet = false;
    private String currentName = "/";
    private boolean checkHostsExist = (boolean)Configs.get("melrelix.check.hosts.exist");
    private CommandListener commandListener;
    private CommandOutput lastOutput;
    private JobStatusListener jobStatusListener = null;
    private TimeZone timeZone = TimeZone.getDefault();
    /**
     * Job time zone starts as the display zone but is changed separately; setTimeZone does not
     * update it.
     */
    private TimeZone jobTimeZone = timeZone;
    private ZoneId zoneId = timeZone.toZoneId();
    private boolean timestamp = false;
    private boolean debug = false;
    private CommandParser parser;
    private CommandStack commands;
    private boolean summaryOutput = true;
    private JobConfirmValidator jobConfirmValidator;

    public CommandExecutor(CommandConnection connection, CommandListener commandListener) {
        this.connection = connection;
        this.commandListener = commandListener;
        init();
    }

    private void init() {
        // History keeps up to 100 commands.
        commands = new CommandStack(100);
        everyoneRoleName = (String)Configs.get("melrelix.everyone.role.name");
        user = connection.getUser();
        setCurrentGroup(user.getHome());
        defaultJobUserName = HostACLValidator.getInstance(connection.getHazelcast()).getDefaultUserName(user);
        jobConfirmValidator = JobConfirmValidator.getInstance(connection.getHazelcast());
        initParser();
    }

    private void initParser() {
        try {
            // If the parser cannot be built the error is reported as fatal and parser stays null,
            // so later commands fail in executeCommand's catch.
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
     * Null falls back to the system default; the listener is told only when the zone object
     * actually changes, compared by reference.
     */
    public void setTimeZone(TimeZone timeZone) {
        TimeZone tz = timeZone != null ? timeZone : TimeZone.getDefault();
        if (tz != this.timeZone) {
            this.timeZone = tz;
            this.zoneId = this.timeZone.toZoneId();
            if (commandListener != null) commandListener.timeZoneUpdated(this.timeZone);
        }
    }

    public void setDefaultIndent(String indent) {
        TableFormatter.setDefaultIndent(indent);
    }

    private void setCurrentGroup(Name group) {
        this.currentGroup = group != null ? group : Name.ROOT;
        // Only a group path longer than "/" counts as set, so the root group leaves the flag
        // false.
        this.currentGroupSet = currentGroup.getPath().length() > 1;
    }

    public Name getCurrentGroup() {
        return currentGroup;
    }

    public String getCommand(String command) {
        return commands.get(command);
    }

    public void addCommand(String command) {
        commands.add(command);
    }

    public String maskPassword(String command) {
        return commands.maskPassword(command);
    }

    /**
     * Returns the level code of the last output, or 0 when nothing was output or the line was
     * empty, a history command or a read.
     */
    public int executeCommand(String command) {
        // The stack resolves history references; null means the referenced event does not exist.
        String cmd = commands.get(command);
        if (cmd == null) {
            return outputError("%s : event not found", command).getLevel().getCode();
        }
        if (cmd.matches("\\s*")) return 0;
        if (commands.historyCommand(cmd)) return 0;
        // "read" is handled here before parsing: the file name after it is taken verbatim and its
        // lines are run as commands.
        if (cmd.matches("read\\s+\\S.*")) {
            commands.add(cmd);
            importConfig(cmd.substring("read".length()).trim());
            return 0;
        }
        try {
            Message message = parser.parse(cmd);
            // Lines with parse errors are still kept in history when a listener is attached.
            if (!parser.wasError() || commandListener != null) {
                commands.add(cmd);
            }
            if (message != null && message instanceof CommandMessage) {
                // Runtime covers send, receive and formatting of the response.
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
        // lastOutput may be stale from an earlier command if this one output nothing.
        return lastOutput != null ? lastOutput.getLevel().getCode() : 0;
    }

    private void printTimestamp(long runtime) {
        output(new CommandOutput(Localise.format("runtime %s", TimeUtils.formatDuration(runtime, true))),
                false, true);
    }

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
            // Everything from "#" to end of line is a comment, including a "#" inside a value.
            command = command.replaceAll("#.*", "");
            if (command.matches("\\s*")) continue;
            try {
                CommandMessage message = (CommandMessage) parser.parse(command);
                if (message != null) {
                    // Messages that are themselves a Result are not sent to the server.
                    if (!(message instanceof Result)) parseResponse(connection.sendReceive(message));
                } else if (parser.wasError()) {
                    break;
                }
            } catch (Exception e) {
                outputError(e, "Exception parsing %s", command);
            }
        }
        try {
            in.close();
        } catch (IOException e) {
            outputError(e, "Could not close %s", configFileName);
        }
    }

    private int parseResponse(ResultMessage response) {
        // A failed result is reported and returns 1 before any type-specific handling.
        if (!response.getResult().wasSuccess()) {
            outputError(response.getResult().getMessage());
            return 1;
        }
        // An empty list response prints nothing at all, not even table headers.
        if (response instanceof ResultList && ((ResultList)response).isEmpty()) return 0;

        if (response instanceof ACLQuery.Response) {
            ACLQuery.Response r = (ACLQuery.Response)response;
            // Fewer than two change ids means a plain listing; two or more means the response
            // holds successive versions to compare.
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
            if (r.getChangeIds().size() < 2) responseHostACLQuery((HostACLQuery.Response) response);
            else responseHostACLDiff((HostACLQuery.Response) response);
        } else if (response instanceof PropertyQuery.Response) {
            PropertyQuery.Response r = (PropertyQuery.Response)response;
            if (r.getChangeIds().size() < 2) responsePropertyQuery(r);
            else responsePropertyDiff(r);
        } else if (response instanceof ServiceQuery.Response) {
            responseServiceQuery((ServiceQuery.Response)response);
        } else if (response instanceof Result) {
            output(((Result)response).getMessage());
        } else {
            logger.trace("unexpected message received: {} {}", response.getClass().getName(), response.toString());
            // Cleared so an unexpected message does not leave the previous command's level as this
            // one's exit code.
            lastOutput = null;
        }
        return 0;
    }

    private void responseACLQuery(ACLQuery.Response response) {
        TableFormatter table = new TableFormatter();
        table.addColumns(Localise.format("Name"), Localise.format("User/Role"), Localise.format("Permissions"));
        Name currentName = null;
        // Sorting into a TreeSet groups ACLs with the same name together, which the blank-name
        // rows below depend on.
        for (ACL acl : new TreeSet<>(response.getACLs(0))) {
            table.startRow();
            Name name = acl.getName();
            // The name is printed only on the first row of each group; later rows for the same
            // name get an empty cell.
            if (!name.equals(currentName)) {
                table.addValue(acl.getName());
                currentName = name;
            } else {
                table.addValue("");
            }
            table.addValue(acl.getUserRole());
            // Only a value of the form 2^n-1 above 1 (every bit up to the highest set) is shown as
            // the top permission plus "+", e.g. 7 becomes one word instead of three; 1 and mixed
            // sets fall through to the full list.
            if (acl.getValue() > 1 && Integer.bitCount(acl.getValue()+1) == 1) {
                // Checked from the highest permission down, so the first match names the top bit
                // of the contiguous run.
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

    private void responseACLDiff(ACLQuery.Response response) {
        // Each list is one version; every version is compared with the first, not with the one
        // before it.
        Iterator<List<ACL>> acls = response.getACLs().iterator();
        if (acls.hasNext()) {
            TableFormatter table = new TableFormatter(false).setColumnSeparator(" ");
            Set<ACL> acls1 = new TreeSet<>(acls.next());
            while (acls.hasNext()) {
                Set<ACL> acls2 = new TreeSet<>(acls.next());
                // Identical versions print nothing; otherwise rows removed since the first version
                // are marked "-" and added ones "+".
                if (!acls1.equals(acls2)) {
                    // The one table is reused, so it is cleared before each differing pair to
                    // avoid carrying over earlier rows.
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

    private void responseAgentQuery(AgentQuery.Response response) {
        TableFormatter table = new TableFormatter();
        if (summaryOutput) {
            table.addColumns(Localise.format("Host"), Localise.format("State"), Localise.format("Type"));
        } else {
            table.addColumns(Localise.format("Host"), Localise.format("State"),
                    Localise.format("%s User","bc".toUpperCase()), Localise.format("OS User"), Localise.format("Version"),
                    Localise.format("Type"), Localise.format("OS"), Localise.format("Address"),
                    Localise.format("Connected/disconnected"));
            table.alignColumn(Localise.format("Connected/disconnected"), TableFormatter.Column.Align.RIGHT);
        }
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

    private void responseCalendarQuery(CalendarQuery.Response response) {
        TableFormatter table = new TableFormatter();
        Map<String, Calendar> calendars = new TreeMap<>();
        for (Calendar calendar : response.getCalendars()) {
            // Calendars are keyed by a month-aware sort key so the TreeMap orders them by that
            // key, not by raw name; two calendars with the same key keep only the last one.
            calendars.put(TimeUtils.getMonthSortKey(calendar.getName()), calendar);
        }
        if (summaryOutput) {
            table.addColumns(Localise.format("Name"), Localise.format("Jobs"), Localise.format("Description"));
            for (Calendar calendar : calendars.values()) {
                table.addRow(calendar.getName(), calendar.getJobReferenceCount(), calendar.getDescription());
            }
        } else {
            int row = 0;
            table.alignColumn(1, TableFormatter.Column.Align.LEFT);
            for (Calendar calendar : calendars.values()) {
                // A blank row separates each calendar's block from the one before, but not before
                // the first.
                if (row++ > 0) table.addRow("", "");
                table.addRow(Localise.format("Name"), calendar.getName());
                table.addRow(Localise.format("Description"), calendar.getDescription());
                List<URI> uris = new ArrayList<>(calendar.getInclusiveCalendars());
                // The first URI goes beside the label and the rest follow on rows with an empty
                // label; with no URIs the label still shows with an empty value.
                table.addRow(Localise.format("iCal include"), uris.isEmpty() ? "" : uris.remove(0));
                for (URI uri : uris) table.addRow("", uri);
                uris = new ArrayList<>(calendar.getExclusiveCalendars());
                table.addRow(Localise.format("iCal exclude"), uris.isEmpty() ? "" : uris.remove(0));
                for (URI uri : uris) table.addRow("", uri);
                // References and last-updated time are shown only for a plain query, not when
                // change ids select past versions.
                if (response.getChangeIds().isEmpty()) {
                    table.addRow(Localise.format("References"), calendar.getJobReferenceCount());
                    table.addRow(Localise.format("Last updated"), TimeUtils.format(calendar.getLastUpdated(), timeZone));
                }
            }
        }
        output(table);
    }

}
