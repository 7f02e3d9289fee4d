package com.melrelix.cli;

import com.melrelix.cli.antlr.CommandsBaseListener;
import com.melrelix.core.Configs;
import com.melrelix.core.Filter;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TableFormatter;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.job.JobConfirmValidator;
import com.melrelix.core.job.Status;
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
import com.melrelix.messaging.message.Link;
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
import com.hazelcast.core.OperationTimeoutException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Pattern;
import org.apache.logging.log4j.Logger;

public class CommandExecutor extends CommandsBaseListener {

    static final Logger logger = LogUtils.getLogger(CommandExecutor.class);

    private static final String USER_SELF = "self";
    private static final String PASSWORD_MASK = "********";
    /**
     * The lazy first group splits at the first '=', so "a=b=c" gives key "a" and value "b=c". Both
     * sides need at least one character, so "=x" and "x=" do not match.
     */
    static final Pattern PROPERTY_DEFINE_REGEX = Pattern.compile("(.+?)=(.+)");

    /**
     * Maps command tag words to a display label, with singular and plural forms sharing one label,
     * for example "acls" and "acl" both giving "ACL". Static, so every executor reads the same
     * map.
     */
    private static final Map<String, String> tagLabels = new HashMap<String, String>();
    /**
     * Static, but init reassigns it from configuration each time an executor is built, so the
     * latest executor's value is the one every instance sees.
     */
    private static String everyoneRoleName;

    private final DateTimeFormatter dateFormatter;
    private final DateTimeFormatter timeFormatter;
    private final DateTimeFormatter dateTimeFormatter;

    private final CommandConnection connection;
    private User user;
    private String defaultJobUserName;
    private Name currentGroup;
    /**
     * True only when the current group's path is longer than one character, so a single-character
     * root path leaves it false.
     */
    private boolean currentGroupSet;
    private String currentName;
    private final CommandListener commandListener;
    /**
     * Its level code becomes the return value of executeCommand; parseResponse clears it for
     * unrecognised response types, giving a return of 0.
     */
    private CommandOutput lastOutput;

    private TimeZone timeZone;
    private ZoneId zoneId;
    private boolean timestamp;
    private boolean debug;

    private CommandParser parser;
    private CommandStack commands;
    private boolean rawOutput;
    
    private JobConfirmValidator jobConfirmValidator;
    private boolean hasHtml;

    static {
        tagLabels.put("acl", "ACL");
        tagLabels.put("acls", "ACL");
        tagLabels.put("cal", "calendar");
        tagLabels.put("file", "file");
        tagLabels.put("ics", "iCalendar");
        tagLabels.put("job", "job");
        tagLabels.put("property", "property");
        tagLabels.put("properties", "property");
        TableFormatter.setDefaultColumnSeparator("  ");
        TableFormatter.setDefaultHeaderSeparator('-');
        TableFormatter.setDefaultIndent("  ");
    }

    /**
     * Fields are assigned before init runs because init reads connection and commandListener.
     * jobTimeZone starts as the same object as timeZone, but later setTimeZone calls do not change
     * it.
     */
    public CommandExecutor(CommandConnection connection, CommandListener commandListener) {
        this.dateFormatter = DateTimeFormatter.ofPattern("EEE MMM dd");
        this.timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");
        this.dateTimeFormatter = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy");
        this.defaultJobUserName = null;
        this.currentGroup = Name.ROOT;
        this.currentGroupSet = false;
        this.currentName = "/";
        // Boolean.TRUE.equals makes a missing or non-Boolean configuration value count as false
        // rather than throwing.
        this.checkHostsExist = Boolean.TRUE.equals(Configs.get("melrelix.check.hosts.exist"));
        this.jobStatusListener = null;
        this.timeZone = TimeZone.getDefault();
        this.jobTimeZone = timeZone;
        this.zoneId = timeZone.toZoneId();
        this.timestamp = false;
        this.debug = false;
        this.rawOutput = false;
        this.summaryOutput = true;
        this.jobHistoryFilter = new Status.Filter();
        this.hasHtml = false;

        this.connection = connection;
        this.commandListener = commandListener;

        this.init();
    }

    /**
     * hasHtml is true only when a listener exists and reports HTML support; without a listener,
     * output is plain text. If the user lacks read permission on their home group, setCurrentGroup
     * reports an error and the group stays at Name.ROOT.
     */
    private void init() {
        this.hasHtml = commandListener != null && commandListener.supportsHtml();
        this.commands = new CommandStack(100);
        // History is capped at 100 entries by the CommandStack constructor argument.
        everyoneRoleName = (String) Configs.get("melrelix.everyone.role.name");

        this.user = connection.getUser();
        setCurrentGroup(user.getHome());
        this.defaultJobUserName = HostACLValidator.getInstance(connection.getHazelcast()).getDefaultUserName(user);

        this.jobConfirmValidator = JobConfirmValidator.getInstance(connection.getHazelcast());

        initParser();
    }

    /**
     * If construction throws, the failure is reported at FATAL level and parser stays null. A
     * later parse then throws, and executeCommand catches that and reports "Unknown command".
     */
    private void initParser() {
        try {
            this.parser = new CommandParser(this);
        } catch (IOException e) {
            this.output(CommandOutput.Level.FATAL, e, "Error creating parser");
        }
    }

    public void setRawOutput(boolean rawOutput) {
        this.rawOutput = rawOutput;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    private final boolean checkHostsExist;
    private JobStatusListener jobStatusListener;
    private TimeZone jobTimeZone;

    /**
     * Independent of the display time zone set by setTimeZone; the value is stored as given,
     * including null.
     */
    public void setJobTimeZone(TimeZone timeZone) {
        jobTimeZone = timeZone;
    }

    public TimeZone getJobTimeZone() {
        return jobTimeZone;
    }

    /**
     * A null argument falls back to the JVM default zone. The comparison is by reference, so a
     * distinct TimeZone object for the same zone still counts as a change and notifies the
     * listener. zoneId is recomputed so the two stay consistent.
     */
    public void setTimeZone(TimeZone timeZone) {
        TimeZone tz = timeZone != null ? timeZone : TimeZone.getDefault();
        if (tz != this.timeZone) {
            this.timeZone = tz;
            this.zoneId = this.timeZone.toZoneId();

            if (commandListener != null) {
                commandListener.timeZoneUpdated(this.timeZone);
            }
        }
    }
    
    /**
     * Changes the global TableFormatter default, affecting all tables created afterwards in the
     * JVM.
     */
    public void setDefaultIndent(String indent) {
        TableFormatter.setDefaultIndent(indent);
    }

    /**
     * Permission is checked on the argument as given, even when it is null, before null is
     * replaced by Name.ROOT. On denial the current group and currentGroupSet are left unchanged.
     */
    private void setCurrentGroup(Name group) {
        if (connection.hasPermission(group, ACL.Permission.READ)) {
            this.currentGroup = group != null ? group : Name.ROOT;
            currentGroupSet = currentGroup.getPath().length() > 1;
        } else {
            this.outputError("%1$s does not have read permission on %2$s", user.getName(), group);
        }
    }

    public Name getCurrentGroup() {
        return currentGroup;
    }

    /**
     * Passes the text to the history stack; a null result is what executeCommand reports as "event
     * not found".
     */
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
     * Steps run in order: history resolution, blank input (returns 0 and is not recorded),
     * stack-handled history commands, then `read`. Only after these is the text parsed and sent.
     * The return is the level code of the last output, or 0 when there was none.
     */
    public int executeCommand(String command) {
        String cmd = commands.get(command);
        if (cmd == null) {
            return outputError("%s : event not found", command).getLevel().getCode();
        } else if (cmd.matches("\\s*")) {
            return 0;
        } else if (commands.historyCommand(cmd)) {
            return 0;
        } else if (cmd.matches("read\\s+\\S.*")) {
            commands.add(cmd);
            importConfig(cmd.substring("read".length()).trim());
            return 0;
        }

        try {
            Message message = parser.parse(cmd);

            // A line that failed to parse is still recorded when a listener is attached, so an
            // interactive user can recall and edit it.
            if (!parser.wasError() || commandListener != null) {
                commands.add(cmd);
            }

            // Parse results that are not CommandMessages are not sent; the parser deals with them
            // itself.
            if (message != null && message instanceof CommandMessage) {
                // The measured runtime covers the round trip and the rendering in parseResponse,
                // not just the server call.
                long time = System.currentTimeMillis();
                parseResponse(connection.sendReceive((CommandMessage) message));
                if (timestamp) {
                    printTimestamp(System.currentTimeMillis() - time);
                }
            }
        } catch (OperationTimeoutException e) {
            outputError("Timeout executing command");
        } catch (Exception e) {
            // The debug log check comes first so the message is only formatted when debug logging
            // is on; the user still gets "Unknown command", plus the stack trace when debug is
            // set.
            if (logger.isDebugEnabled()) {
                Localise.logDebug(logger, e, "Unknown command - %1$s", new Object[]{e.getMessage()});
            }
            outputError(e, "Unknown command");
            if (debug) {
                outputError(e, StringUtils.stackTrace(e));
            }
        }
        return lastOutput != null ? lastOutput.getLevel().getCode() : 0;
    }

    private void printTimestamp(long runtime) {
        output(new CommandOutput(Localise.format("runtime %s", TimeUtils.formatDuration(runtime, true))),
                false, true);
    }

    /**
     * Existence, file type and readability are checked in that order so each case gives its own
     * message. Lines from the file are sent directly and are never added to command history. The
     * reader is closed after the loop, including when a read error ends it early.
     */
    private void importConfig(String configFileName) {
        File configFile = new File(configFileName);
        if (!configFile.exists()) {
            outputError("%s does not exist", configFileName);
        } else if (!configFile.isFile()) {
            outputError("%s is not a file", configFileName);
        } else if (!configFile.canRead()) {
            outputError("Cannot read %s", configFileName);
        } else {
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
                if (command == null) {
                    break;
                }
                // Everything from the first '#' to the end of the line is dropped, wherever it
                // appears; "set x=a#b" becomes "set x=a", and a line that is only a comment
                // becomes blank and is skipped.
                command = command.replaceAll("#.*", "");
                if (!command.matches("\\s*")) {
                    try {
                        // A parse result that is not a CommandMessage makes this cast throw; the
                        // catch below reports it and moves on to the next line.
                        CommandMessage message = (CommandMessage) parser.parse(command);

                        if (message != null) {
                            // Messages that are also Results are treated as already handled and
                            // are not sent to the server.
                            if (!((Object) message instanceof Result)) {
                                parseResponse(connection.sendReceive(message));
                            }
                        } else if (parser.wasError()) {
                            break;
                        }
                    } catch (Exception e) {
                        outputError(e, "Exception parsing %s", command);
                    }
                }
            }
            try {
                in.close();
            } catch (IOException e) {
                outputError(e, "Could not close %s", configFileName);
            }
        }
    }

    /**
     * A failed result prints its message plus any help references and returns 1; every other path
     * returns 0. Response types that carry two or more change ids show diffs between consecutive
     * versions, and those with fewer show a plain listing. The generic Result case comes last so
     * that more specific response types are matched first.
     */
    private int parseResponse(ResultMessage response) {
        Result result = response.getResult();
        if (!result.wasSuccess()) {
            outputError(result.getMessage());
            List<Link> references = result.getReferences();
            if (!references.isEmpty()) {
                List<String> lines = new ArrayList<String>();
                final String prefix;
                // With several references, a heading line comes first and each reference gets its
                // own bullet line. With one reference, the heading text becomes its prefix. In
                // plain text, two references give "For help see:", then "-  desc: url" twice, the
                // format's space adding to the one in "- ".
                if (references.size() > 1) {
                    lines.add(Localise.format("For help see:"));
                    prefix = hasHtml ? "<span>&bull;</span>" : "- ";
                } else {
                    prefix = Localise.format("For help see: ");
                }
                for (Link reference : references) {
                    if (hasHtml) {
                        // Manual-page links open in a named "bc_docs" window so repeated links
                        // reuse it; other links open a new window each time.
                        lines.add(String.format("%1$s <a href=\"%2$s\" target=\"%4$s\">%3$s %5$s</a>",
                                prefix,
                                reference.getUrl(),
                                reference.getDescription(),
                                reference.getType() == Link.Type.MANPAGE ? "bc_docs" : "_blank",
                                "<i class=\"fas fa-external-link-alt\"></i>"));
                    } else {
                        lines.add(String.format("%1$s %2$s: %3$s",
                                prefix,
                                reference.getDescription(),
                                reference.getUrl().toString()));
                    }
                }
                if (hasHtml) {
                    output(new CommandOutput(CommandOutput.Level.INFO, StringUtils.join("\n", lines)).setHtml(true), true);
                } else {
                    output(StringUtils.join("\n", lines));
                }
            }
            return 1;
        } else if (response instanceof ResultList && ((ResultList) response).isEmpty()) {
            return 0;
        } else if (response instanceof ACLQuery.Response) {
            ACLQuery.Response aclQuery = (ACLQuery.Response) response;
            if (aclQuery.getChangeIds().size() < 2) {
                responseACLQuery(aclQuery);
            } else {
                responseACLDiff(aclQuery);
            }
        } else if (response instanceof AgentQuery.Response) {
            responseAgentQuery((AgentQuery.Response) response);
        } else if (response instanceof CalendarQuery.Response) {
            CalendarQuery.Response calendarQuery = (CalendarQuery.Response) response;
            if (calendarQuery.getChangeIds().size() < 2) {
                responseCalendarQuery(calendarQuery);
            } else {
                responseCalendarDiff(calendarQuery);
            }
        } else if (response instanceof CalendarJobsQuery.Response) {
            responseCalendarJobsQuery((CalendarJobsQuery.Response) response);
        } else if (response instanceof ConfigQuery.Response) {
            ConfigQuery.Response configQuery = (ConfigQuery.Response) response;
            if (configQuery.getChangeIds().size() < 2) {
                responseConfigQuery(configQuery);
            } else {
                responseConfigDiff(configQuery);
            }
        } else if (response instanceof ConnectionQuery.Response) {
            responseConnectionList((ConnectionQuery.Response) response);
        } else if (response instanceof ChangeQuery.Response) {
            responseChangeQuery((ChangeQuery.Response) response);
        } else if (response instanceof ClusterQuery.Response) {
            responseClusterQuery((ClusterQuery.Response) response);
        } else if (response instanceof DateQuery.Response) {
            responseDateQuery((DateQuery.Response) response);
        } else if (response instanceof ICalendarQuery.Response) {
            responseICalendarQuery((ICalendarQuery.Response) response);
        } else if (response instanceof GroupQuery.Response) {
            responseGroupQuery((GroupQuery.Response) response);
        } else if (response instanceof JobQuery.Response) {
            JobQuery.Response jobQuery = (JobQuery.Response) response;
            if (jobQuery.getChangeIds().size() < 2) {
                responseJobQuery(jobQuery);
            } else {
                responseJobDiff(jobQuery);
            }
        } else if (response instanceof JobStatusQuery.Response) {
            responseJobStatus((JobStatusQuery.Response) response);
        } else if (response instanceof JobHistoryQuery.Response) {
            responseJobHistory((JobHistoryQuery.Response) response);
        } else if (response instanceof JobOutputQuery.Response) {
            responseJobOutput((JobOutputQuery.Response) response);
        } else if (response instanceof LicenseQuery.Response) {
            responseLicenseQuery((LicenseQuery.Response) response);
        } else if (response instanceof LimitQuery.Response) {
            responseLimitQuery((LimitQuery.Response) response);
        } else if (response instanceof ProtectedQuery.Response) {
            ProtectedQuery.Response protectedQuery = (ProtectedQuery.Response) response;
            if (protectedQuery.getChangeIds().size() < 2) {
                responseProtectedQuery(protectedQuery);
            } else {
                responseProtectedDiff(protectedQuery);
            }
        } else if (response instanceof QueueQuery.Response) {
            responseQueueQuery((QueueQuery.Response) response);
        } else if (response instanceof RoleQuery.Response) {
            responseRoleQuery((RoleQuery.Response) response);
        } else if (response instanceof ServerQuery.Response) {
            responseServerQuery((ServerQuery.Response) response);
        } else if (response instanceof TopicQuery.Response) {
            responseTopicQuery((TopicQuery.Response) response);
        } else if (response instanceof UserQuery.Response) {
            responseUserQuery((UserQuery.Response) response);
        } else if (response instanceof UserCommand.Response) {
            responseUserCommand((UserCommand.Response) response);
        } else if (response instanceof HostACLQuery.Response) {
            HostACLQuery.Response hostAclQuery = (HostACLQuery.Response) response;
            if (hostAclQuery.getChangeIds().size() < 2) {
                responseHostACLQuery((HostACLQuery.Response) response);
            } else {
                responseHostACLDiff((HostACLQuery.Response) response);
            }
        } else if (response instanceof PropertyQuery.Response) {
            PropertyQuery.Response propertyQuery = (PropertyQuery.Response) response;
            if (propertyQuery.getChangeIds().size() < 2) {
                responsePropertyQuery(propertyQuery);
            } else {
                responsePropertyDiff(propertyQuery);
            }
        } else if (response instanceof ServiceQuery.Response) {
            responseServiceQuery((ServiceQuery.Response) response);
        } else if (response instanceof Result) {
            output(((Result) response).getMessage());
        } else {
            // Logged only at trace level. Clearing lastOutput makes executeCommand return 0 for
            // this command.
            logger.trace("unexpected message received: {} {}", response.getClass().getName(), response.toString());
            lastOutput = null;
        }

        return 0;
    }

    /**
     * Only the first version's ACLs (index 0) are listed, sorted by ACL ordering. The name is
     * printed only on the first row of a run of equal names, so this relies on that ordering
     * keeping one name's entries together. ACLs that compare as equal collapse into one row.
     */
    private void responseACLQuery(ACLQuery.Response response) {
        TableFormatter table = new TableFormatter();
        table.addColumns(Localise.format("Name"), Localise.format("User/Role"), Localise.format("Permissions"));
        Name currentName = null;

        for (ACL acl : new TreeSet<ACL>(response.getACLs(0))) {
            table.startRow();
            Name name = acl.getName();
            if (!name.equals(currentName)) {
                table.addValue(acl.getName());
                currentName = name;
            } else {
                table.addValue("");
            }
            table.addValue(acl.getUserRole());
            // Value above 1 with value+1 a power of two means the low bits are all set, so 7 (111,
            // and 8 has one bit) is shown as the highest held permission plus "+". 5 (101, 6 has
            // two bits) is listed in full. The checks go ADMIN, WRITE, ENABLE, EXECUTE and the
            // first match wins; if none matches, the permission cell gets no value.
            if (acl.getValue() > 1 && Integer.bitCount(acl.getValue() + 1) == 1) {
                if (acl.hasPermission(ACL.Permission.ADMIN)) {
                    table.addValue((ACL.Permission.ADMIN.toString() + "+").toLowerCase());
                } else if (acl.hasPermission(ACL.Permission.WRITE)) {
                    table.addValue((ACL.Permission.WRITE.toString() + "+").toLowerCase());
                } else if (acl.hasPermission(ACL.Permission.ENABLE)) {
                    table.addValue((ACL.Permission.ENABLE.toString() + "+").toLowerCase());
                } else if (acl.hasPermission(ACL.Permission.EXECUTE)) {
                    table.addValue((ACL.Permission.EXECUTE.toString() + "+").toLowerCase());
                }
            } else {
                table.addValue(StringUtils.join(" ", acl.getPermissions()).toLowerCase());
            }
        }

        output(table);
    }

    /**
     * Compares each consecutive pair of versions and prints a table only when they differ: "-"
     * rows for entries only in the older set, "+" rows for entries only in the newer. One version
     * alone produces no output.
     */
    private void responseACLDiff(ACLQuery.Response response) {
        Iterator<List<ACL>> acls = response.getACLs().iterator();
        if (acls.hasNext()) {
            TableFormatter table = new TableFormatter(false).setColumnSeparator(" ");
            Set<ACL> previous = new TreeSet<ACL>(acls.next());
            while (acls.hasNext()) {
                Set<ACL> next = new TreeSet<ACL>(acls.next());
                if (!previous.equals(next)) {
                    // The one table is reused for each changed pair, so it is cleared before each
                    // batch of rows.
                    table.clear();
                    for (ACL acl : previous) {
                        if (!next.contains(acl)) {
                            table.addRow("-", acl.getUserRole(), StringUtils.join(" ", acl.getPermissions()));
                        }
                    }
                    for (ACL acl : next) {
                        if (!previous.contains(acl)) {
                            table.addRow("+", acl.getUserRole(), StringUtils.join(" ", acl.getPermissions()));
                        }
                    }
                    output(table);
                }
                // Moving the window forward means version n is always compared with version n+1,
                // not with the first version.
                previous = next;
            }
        }
    }

    /**
     * summaryOutput, true after construction, picks three columns; otherwise nine are shown. State
     * is right-aligned in both layouts, and agents are listed in sorted Connection order, with
     * equal entries collapsed.
     */
    private void responseAgentQuery(AgentQuery.Response response) {
        TableFormatter table = new TableFormatter();
        if (summaryOutput) {
            table.addColumns(Localise.format("Host"), Localise.format("State"), Localise.format("Type"));
        } else {
            table.addColumns(Localise.format("Host"), Localise.format("State"), Localise.format("%s User", "bc".toUpperCase()),
                    Localise.format("OS User"), Localise.format("Version"), Localise.format("Type"), Localise.format("OS"),
                    Localise.format("Address"), Localise.format("Connected/disconnected"));
            table.alignColumn(Localise.format("Connected/disconnected"), TableFormatter.Column.Align.RIGHT);
        }
        table.alignColumn(Localise.format("State"), TableFormatter.Column.Align.RIGHT);

        for (Connection agent : new TreeSet<Connection>(response.getAgents())) {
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
                // Shown in the display time zone set by setTimeZone, not the job time zone.
                table.addValue(TimeUtils.format(agent.getUpdateTime(), timeZone));
            }
        }

        output(table);
    }

    /**
     * Chooses the compact column set in responseAgentQuery; the constructor sets it to true.
     */
    private boolean summaryOutput;
    private final Status.Filter jobHistoryFilter;
}
