/*
 * Parses and runs shell-style commands: the class is a listener on the generated command grammar,
 * and its inner CommandParser handles the license, limits, version and updates rules. Handlers
 * either print a result at once or store a Message in `command` for a later server round trip. The
 * same CommandParser is also the error listener, so its error count gates every handler. All
 * printing goes through one final output overload, which hands each CommandOutput to the
 * commandListener or writes it to standard output, and then records it in lastOutput.
 * JobStatusListener streams filtered job status changes from a Hazelcast map, and CommandStack
 * keeps command history and expands recall expressions.
 */
package com.melrelix.cli;

import com.melrelix.cli.antlr.CommandsBaseListener;
import com.melrelix.cli.antlr.CommandsParser;
import com.melrelix.cli.command.LicenseLoadCommand;
import com.melrelix.core.Configs;
import com.melrelix.core.Credit;
import com.melrelix.core.Filter;
import com.melrelix.core.License;
import com.melrelix.core.Limit;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.Result;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TableFormatter;
import com.melrelix.core.Time;
import com.melrelix.core.Updates;
import com.melrelix.core.Usage;
import com.melrelix.core.Usages;
import com.melrelix.core.Version;
import com.melrelix.core.Versions;
import com.melrelix.core.job.Status;
import com.melrelix.core.schedule.CalendarSchedule;
import com.melrelix.core.schedule.CronSchedule;
import com.melrelix.core.schedule.Schedule;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.Connection;
import com.melrelix.messaging.message.LicenseQuery;
import com.melrelix.messaging.message.LimitQuery;
import com.melrelix.messaging.message.LimitReset;
import com.melrelix.messaging.message.ResultMessage;
import com.melrelix.messaging.message.ServerQuery;
import com.hazelcast.core.IMap;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import java.net.URI;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.atn.ATNConfigSet;
import org.antlr.v4.runtime.dfa.DFA;
import org.antlr.v4.runtime.tree.ParseTree;
import org.apache.logging.log4j.Logger;

/**
 * The outer instance holds the connection, output settings and formatters that the inner parser,
 * status listener and command stack all reach through their implicit outer reference.
 */
public class CommandExecutor extends CommandsBaseListener {

    static final Logger logger = LogUtils.getLogger(CommandExecutor.class);

    /**
     * Formats the day header lines in job status output; timeFormatter gives the time prefix on
     * each status line.
     */
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("EEE MMM dd");
    private final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final CommandConnection connection;
    /**
     * Substituted for every "$$" in expressions passed to CommandStack.get.
     */
    private String currentName = "/";
    private final CommandListener commandListener;
    /**
     * Overwritten by every call to the final output overload, so it always holds the most recent
     * output, including errors.
     */
    private CommandOutput lastOutput;
    /**
     * Zone used to turn status epoch-millisecond timestamps into local dates and times.
     */
    private ZoneId zoneId = TimeZone.getDefault().toZoneId();
    private boolean debug = false;
    private CommandStack commands;
    /**
     * When set, standard output skips padding and strips a leading two-space prefix from each
     * line.
     */
    private boolean rawOutput = false;
    /**
     * Set by the limits handlers: true unless the "full" keyword was given.
     */
    private boolean summaryOutput = true;
    /**
     * Switches the store link and the updates table to HTML-marked output.
     */
    private boolean hasHtml = false;

    /*
     * Command parser.
     */

    private class CommandParser extends CommandsBaseListener implements ANTLRErrorListener {
        /**
         * Set by handlers that need a server query (user license, limits, limits reset); handlers
         * that print directly leave it unchanged.
         */
        Message command;
        /**
         * Incremented by syntaxError and parseError.
         */
        int errors;

        /**
         * Store URIs
         */

        @Override
        @Usage(
            name = "server license",
            args = "request",
            description = "Get the MelreLix store url for purchasing/upgrading the server license"
        )
        public void exitServerLicenseRequest(CommandsParser.ServerLicenseRequestContext ctx) {
            if (wasError()) return;
            // Jobs never go below minJobs. For example, a license allowing 5 jobs still yields
            // jobs=10.
            long minJobs = 10, jobs = minJobs, servers = 1;
            List<String> params = new ArrayList<>();

            // The instance parameter is added only if the reply is a LicenseQuery.Response; any
            // other reply leaves it out of the URL.
            ResultMessage message = connection.sendReceive(new LicenseQuery(LicenseQuery.Type.INSTANCE));
            if (message instanceof LicenseQuery.Response) {
                params.add("instance=" + ((LicenseQuery.Response)message).getInstance());
            }

            message = connection.sendReceive(new LicenseQuery(LicenseQuery.Type.SERVER));
            // The license is null when the server reply is not a LicenseQuery.Response, and this
            // sends the code to the server limit query below.
            License license = message instanceof LicenseQuery.Response ? ((LicenseQuery.Response)message).getLicense() : null;

            if (license != null) {
                jobs = Math.max(license.getMaxJobs(), minJobs);
                servers = Math.max(license.getMaxServers(), servers);
            }

            // Long.MAX_VALUE is treated as an unlimited job count, so the server's current job
            // limit (floored at minJobs) is used instead.
            if (license == null || jobs == Long.MAX_VALUE) {
                message = connection.sendReceive(new LimitQuery(LimitQuery.Type.SERVER));
                if (message instanceof LimitQuery.Response) {
                    Limit limit = ((LimitQuery.Response)message).getLimit();
                    jobs = Math.max(limit.getJobs(), minJobs);
                }
            }

            // An Integer.MAX_VALUE server limit is replaced by the number of servers the server
            // query reports.
            if (servers == Integer.MAX_VALUE) {
                message = connection.sendReceive(new ServerQuery());
                if (message instanceof ServerQuery.Response) {
                    servers = ((ServerQuery.Response)message).getServers().size();
                }
            }

            // An unlimited job count that survived the fallback is sent as -1.
            params.add("jobs=" + (jobs == Long.MAX_VALUE ? -1 : jobs));
            params.add("servers=" + servers);

            String storeUrl = Configs.get("melrelix.url.store");
            // The parameters are joined with "&" after a "?", for example the configured store URL
            // followed by "?jobs=10&servers=1" when there is no license and no instance reply.
            String storePath = String.format("%1$s?%2$s", storeUrl, StringUtils.join("&", params));
            // In HTML mode the visible link text is the bare store URL plus an icon, while the
            // href carries the full query string.
            if (hasHtml)  {
                String storeLink = String.format("<a href=\"%1$s\" target=\"bc-store\">%2$s %3$s</a>", storePath, storeUrl, "<i class=\"fas fa-external-link-alt\"></i>");
                output(new CommandOutput(CommandOutput.Level.INFO, Localise.format("Store URL: %1$s", storeLink)).setHtml(true), true);
            } else {
                output("Store URL: %1$s", storePath);
            }
        }

        @Override
        @Usage(
            name = "server license",
            args = "load < file>",
            description = "Load a MelreLix license file"
        )
        public void exitServerLicenseLoad(CommandsParser.ServerLicenseLoadContext ctx) {
            if (wasError()) return;

            // The raw URI text is parsed by NetUtils.parseURI with "file" as the second argument;
            // an IllegalArgumentException is reported as an invalid license file name.
            String value = ctx.uri().getText();
            URI uri = null;
            try {
                uri = NetUtils.parseURI(value, "file");
            } catch (IllegalArgumentException e) {
                outputError("Invalid license file name: %s", value);
            }

            // Loading and its reporting are delegated to LicenseLoadCommand, which is given the
            // same connection and listener.
            new LicenseLoadCommand(connection, commandListener).load(uri);
        }

        @Override
        public void exitUserLicense(CommandsParser.UserLicenseContext ctx) {
            if (wasError()) return;

            String userName = null;
            // ctx.name() is null when no name was typed; the caught NullPointerException leaves
            // userName null, and LicenseQuery receives that null.
            try {
                userName = ctx.name().getText();
            } catch (NullPointerException e) {
            }
            command = new LicenseQuery(LicenseQuery.Type.USER, userName);
        }

        @Override
        @Usage(
            name = "server limits",
            args = "[full]",
            description = "Display the servers limits"
        )
        public void exitServerLimits(CommandsParser.ServerLimitsContext ctx) {
            if (wasError()) return;

            summaryOutput = ctx.full() == null;
            command = new LimitQuery(LimitQuery.Type.SERVER);
        }

        @Override
        @Usages( {
            @Usage(
                name = "user limits",
                args = "[full] [<name>]",
                description = "Display a users limits"
            ),
            @Usage(
                name = "user limits reset",
                args = "[<name>]",
                description = "Reset a users limits"
            )
        })
        public void exitUserLimits(CommandsParser.UserLimitsContext ctx) {
            if (wasError()) return;

            String userName = null;
            // As in exitUserLicense, a missing name leaves userName null for LimitReset or
            // LimitQuery.
            try {
                userName = ctx.name().getText();
            } catch (NullPointerException e) {
            }
            // The rule's second child reading "reset" selects a reset; any other text, or a
            // missing child, selects a query.
            if (childEquals(ctx, 1, "reset")) {
                command = new LimitReset(userName);
            } else {
                summaryOutput = ctx.full() == null;
                command = new LimitQuery(LimitQuery.Type.USER, userName);
            }
        }

        @Override
        @Usage(
            name = "version [full]",
            description = "Print the program version"
        )
        public void exitVersion(CommandsParser.VersionContext ctx) {
            if (wasError()) return;
            TableFormatter table = new TableFormatter();
            if (ctx.full() != null) {
                table.addColumns(Program.getName(), Program.getVersion().toString(), Program.getCopyright());
                for (Credit credit : Program.getCredits()) {
                    table.addRow(credit.getName(), credit.getVersion(), credit.getLicense());
                }
            } else {
                table.displayHeader(false);
                table.addRow(Program.getName(), Program.getVersion(), Program.getCopyright());
            }
            output(table);
        }

        @Override
        @Usage(
            name = "updates",
            args = "[refresh] [full]",
            description = "List any available MelreLix updates"
        )
        public void exitUpdates(CommandsParser.UpdatesContext ctx) {
            if (wasError()) return;

            // "refresh" forces the version list to be updated before Updates reads it.
            if (ctx.refresh() != null) {
                Versions.Companion.updateVersions(true);
            }

            Updates updates = new Updates(connection);

            // Any error while building Updates ends the command after one error line, and no table
            // is printed.
            Exception error = updates.getError();
            if (error != null) {
                outputError("Could not read versions list - %1$s", error.getMessage());
                return;
            }

            TableFormatter table = new TableFormatter();
            // Without "full", the table holds only the one summary message from Updates.
            if (ctx.full() == null) {
                table.displayHeader(false);
                table.addRow(updates.getMessage(hasHtml));
            } else {
                table.addColumns(
                    Localise.format("Host"),
                    Localise.format("Type"),
                    Localise.format("Current"),
                    Localise.format("Licensed"),
                    Localise.format("Latest"));

                Versions versions = updates.getVersions();

                Version latest = versions.getLatest();
                Version latestLicensed = versions.getLatestLicensed();

                // One row per connected client; the loop variable shadows the outer connection
                // field inside this loop.
                for (Connection connection : updates.getConnections()) {
                    table.startRow();
                    table.addValue(connection.getClientHostName());
                    table.addValue(connection.getClientType().getLabel());
                    table.addValue(connection.getClientVersion());

                    Version version = new Version(connection.getClientVersion());
                    // Version text is marked up in HTML only when the client's version differs
                    // from it. The second argument is the length of the plain version string, not
                    // of the possibly marked-up text.
                    table.addValue(updates.getVersionText(latestLicensed, hasHtml && !version.equals(latestLicensed), false), latestLicensed.toString().length());
                    table.addValue(updates.getVersionText(latest, hasHtml && !version.equals(latest), true), latest.toString().length());
                }
            }

            // The HTML table is sent as one padded INFO output flagged as HTML.
            if (hasHtml) {
                output(new CommandOutput(CommandOutput.Level.INFO, table.toString()).setHtml(true), true);
            } else {
                output(table);
            }
        }

        /**
         * Errors.
         */

        private void parseError(String format, Object ... args) {
            // Counts toward errors, so the handlers that follow see the failure, and then prints
            // the message.
            errors++;
            outputError(format, args);
        }

        @Override
        public void syntaxError(Recognizer<?,?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg, RecognitionException e) {
            // Every syntax error is counted. An error at character position 0 means the first word
            // was not recognised. An ANTLR "no viable alternative" message quotes the input, so
            // the text between the first two single quotes is echoed back; for example "no viable
            // alternative at input 'foo'" yields "Unsupported argument - foo".
            errors++;
            logger.debug("syntax error: " + msg + " " + offendingSymbol);
            if (charPositionInLine == 0) {
                outputError(e, "Unknown command");
            } else if (msg.startsWith("no viable")) {
                int i = msg.indexOf('\'') + 1;
                int j = msg.indexOf('\'', i);
                outputError(e, "Unsupported argument - %s", msg.substring(i, j));
            } else {
                outputError(e, "Unsupported argument");
            }
        }

        /**
         * Ambiguity and context reports are ignored: only syntax errors count as errors.
         */
        @Override
        public void reportAmbiguity(Parser recognizer, DFA dfa, int startIndex, int stopIndex, boolean exact, BitSet ambigAlts, ATNConfigSet configs) {
        }

        @Override
        public void reportAttemptingFullContext(Parser recognizer, DFA dfa, int startIndex, int stopIndex, BitSet conflictingAlts, ATNConfigSet configs) {
        }

        @Override
        public void reportContextSensitivity(Parser recognizer, DFA dfa, int startIndex, int stopIndex, int prediction, ATNConfigSet configs) {
        }

        /**
         * Utils.
         */

        public boolean childEquals(ParserRuleContext ctx, int child, String value) {
            // Returns false for an absent child, because getChild then returns null and
            // equals(null) is false.
            return value.equals(getChild(ctx, child));
        }

        public String getChild(ParserRuleContext ctx, int child) {
            // Returns null when the context has no child at that index, rather than throwing.
            return ctx.getChildCount() > child ? ctx.getChild(child).getText() : null;
        }
    }

    /**
     * Defaults an empty list to "-1" and "0".
     */
    private static List<String> getChangeIds(List<? extends ParserRuleContext> tokens) {
        return getChangeIds(tokens, "-1", "0");
    }

    /**
     * Pads the token texts to at least two entries. For example, [] becomes [default1, default2]
     * and ["5"] becomes ["5", default2]; two or more entries are returned unchanged.
     */
    private static List<String> getChangeIds(List<? extends ParserRuleContext> tokens, String default1, String default2) {
        List<String> changeIds = new ArrayList<>(getStrings(tokens));
        if (changeIds.isEmpty()) {
            changeIds.add(default1);
            changeIds.add(default2);
        } else if (changeIds.size() == 1){
            changeIds.add(default2);
        }
        return changeIds;
    }

    private static String getString(List<? extends ParserRuleContext> tokens) {
        // Token texts are joined with single spaces.
        return StringUtils.join(" ", getStrings(tokens));
    }

    /**
     * Collects the text of each direct child of the context, in order.
     */
    private static List<String> getStrings(ParserRuleContext parseTree) {
        List<String> strings = new ArrayList<>();
        for (ParseTree child : parseTree.children) {
            strings.add(child.getText());
        }
        return strings;
    }

    private static List<String> getStrings(List<? extends ParserRuleContext> tokens) {
        List<String> strings = new ArrayList<>();
        for (ParserRuleContext token : tokens) {
            strings.add(token.getText());
        }
        return strings;
    }

    /**
     * Accepts "H:M" or "H:M:S", and the seconds default to 0. Each field wraps by modulo, so
     * "25:61" gives 01:01:00 and "7:5:70" gives 07:05:10. A wrong field count or a non-number
     * prints an error and returns null, so callers must check for null.
     */
    private Time parseTime(String value) {
        String[] values = value.split(":");
        if (values.length != 2 && values.length != 3) {
            outputError("Invalid time: %s", value);
            return null;
        }
        int hour, minute, second = 0;
        try {
            hour = Integer.parseInt(values[0]) % 24;
            minute = Integer.parseInt(values[1]) % 60;
            if (values.length == 3) {
                second = Integer.parseInt(values[2]) % 60;
            }
        } catch (NumberFormatException e) {
            outputError("Invalid time: %s", value);
            return null;
        }
        return new Time(hour, minute, second);
    }

    /**
     * Calendar and cron schedules get their lower-cased type as a prefix before the definition;
     * other schedules show the definition alone.
     */
    private static String toString(Schedule schedule, TimeZone timeZone) {
        return (schedule instanceof CalendarSchedule || schedule instanceof CronSchedule) ?
            schedule.getType().toString().toLowerCase() + " " + schedule.getDefinition(timeZone) :
            schedule.getDefinition(timeZone);
    }

    /**
     * Output
     */

    public CommandOutput output(String message, boolean localise) {
        // With localise set, the message goes through Localise.format with no arguments; otherwise
        // it is wrapped unchanged and printed padded.
        if (localise) {
            return output(message);
        }
        return output(new CommandOutput(CommandOutput.Level.INFO, message, null), true);
    }

    public CommandOutput output(String message, Object ... args) {
        return output(CommandOutput.Level.INFO, message, args);
    }

    /**
     * The whole rendered table is one INFO output, so it is padded.
     */
    public CommandOutput output(TableFormatter table) {
        return output(CommandOutput.Level.INFO, table.toString());
    }

    public CommandOutput outputError(String message, Object ... args) {
        return output(CommandOutput.Level.ERROR, message, args);
    }

    public CommandOutput outputError(Exception exception, String message, Object ... args) {
        return output(CommandOutput.Level.ERROR, exception, message, args);
    }

    public CommandOutput output(CommandOutput.Level level, String message) {
        // Only INFO output is padded; errors print without surrounding blank lines.
        return output(new CommandOutput(level, message, null), level == CommandOutput.Level.INFO);
    }

    public CommandOutput output(CommandOutput.Level level, String message, Object ... args) {
        return output(new CommandOutput(level, Localise.format(message, args), null), level == CommandOutput.Level.INFO);
    }

    public CommandOutput output(CommandOutput.Level level, Exception exception, String message, Object ... args) {
        return output(new CommandOutput(level, Localise.format(message, args), exception), level == CommandOutput.Level.INFO);
    }

    public CommandOutput output(CommandOutput output, boolean pad) {
        return output(output, pad, pad);
    }

    /**
     * The single sink for all output. A present commandListener takes the output, and nothing is
     * printed. Otherwise raw mode splits on any line break and strips the two-space prefix from
     * each line. Padded mode adds a blank line before and/or after, skipping the trailing blank
     * line when the message already ends in a newline. Unpadded mode uses print for
     * newline-terminated text so the newline is not doubled.
     */
    public CommandOutput output(CommandOutput output, boolean padStart, boolean padEnd) {
        if (commandListener != null) {
            commandListener.commandOutput(output);
        } else {
            String message = output.getOutput();
            if (!StringUtils.isNullOrEmpty(message)) {
                if (rawOutput) {
                    for (String line : message.split("\\R")) {
                        System.out.println(StringUtils.stripPrefix(line, "  "));
                    }
                } else if (padStart || padEnd) {
                    if (padStart) {
                        System.out.println();
                    }
                    System.out.println(message);
                    if (padEnd && !message.endsWith("\n")) {
                        System.out.println();
                    }
                } else if (message.endsWith("\n")) {
                    System.out.print(message);
                } else {
                    System.out.println(message);
                }
            }
        }

        // Exceptions are logged at debug level whether the output went to the listener or to the
        // console.
        if (output.hasException()) {
            logger.debug(output.getOutput(), output.getException());
        }

        lastOutput = output;
        return output;
    }

    /**
     * Job status listener.
     */

    private class JobStatusListener {
        /**
         * A null map means not subscribed; start and stop use it as the subscription flag.
         */
        private IMap<Name, Status> statuses = null;
        /**
         * The registration ids returned by addEntryListener, which stop needs to remove the
         * listeners.
         */
        private String entryAddedListener;
        private String entryUpdatedListener;
        /**
         * Epoch-millisecond deadline for the subscription; 0 means no expiry.
         */
        private long expiry = 0;
        private boolean filterNames = false;
        private Filter nameFilter = null;
        private boolean filterStatus = false;
        private Status.Filter statusFilter = new Status.Filter();

        /**
         * Starting count at dateRows does not delay the first header, because dayOfYear starts at
         * -1 and forces one.
         */
        private final int dateRows = Configs.get("melrelix.status.subscribe.date.rows");
        private int dayOfYear = -1;
        private int count = dateRows;

        /**
         * Clears the expiry and both filters; called by stop.
         */
        private void reset() {
            expiry = 0;

            filterNames = false;
            nameFilter = null;

            filterStatus = false;
            statusFilter = null;
        }

        public JobStatusListener setStatusFilter(Status.Filter filter) {
            // An empty filter turns status filtering off.
            this.filterStatus = !filter.isEmpty();
            this.statusFilter = filter;
            return this;
        }

        public JobStatusListener setExpiry(long expiry) {
            this.expiry = expiry;
            return this;
        }

        public void start() {
            start(null);
        }

        /**
         * A null filter turns name filtering off. The map listeners are registered only once, so
         * calling start while already subscribed just replaces the name filter. The true argument
         * asks Hazelcast to include entry values, which statusReceived needs.
         */
        public void start(Filter nameFilter) {
            this.filterNames = nameFilter != null;
            this.nameFilter = nameFilter;

            if (statuses == null) {
                statuses = Hazelcast.getJobStatusMap(connection.getHazelcast());
                entryAddedListener = statuses.addEntryListener(
                    (EntryAddedListener<Name, Status>) event -> statusReceived(event.getValue()), true);
                entryUpdatedListener = statuses.addEntryListener(
                    (EntryUpdatedListener<Name, Status>) event -> statusReceived(event.getValue()), true);
            }
        }

        /**
         * Removes both listeners and clears the map, so the next start subscribes again.
         */
        public void stop() {
            if (statuses != null) {
                statuses.removeEntryListener(entryAddedListener);
                statuses.removeEntryListener(entryUpdatedListener);
                statuses = null;
            }
            reset();
        }

        /**
         * Synchronized because both the added and the updated listener call in here, and the
         * header state (dayOfYear, count) must not interleave.
         */
        public synchronized void statusReceived(Status status) {
            // Expiry is checked only when a status arrives, so the subscription ends on the first
            // event after the deadline, and that event is not shown.
            if (expiry > 0 && expiry < System.currentTimeMillis()) {
                output(CommandOutput.Level.INFO, Localise.format("job status subscription completed"));
                stop();
                return;
            }

            if (filterNames && !nameFilter.matches(status.getName().toString())) {
                return;
            }

            if (filterStatus && !statusFilter.matches(status)) {
                return;
            }

            StringBuilder sb = new StringBuilder();
            ZonedDateTime date = Instant.ofEpochMilli(status.getTimestamp()).atZone(zoneId);
            // A day header is printed when the day changes or count passes dateRows. With dateRows
            // 3, statuses 1 and 6 of one day each get a header, and statuses 2 to 5 do not.
            if (dayOfYear != date.getDayOfYear() || count++ > dateRows) {
                output(CommandOutput.Level.INFO, date.format(dateFormatter));
                dayOfYear = date.getDayOfYear();
                count = 0;
            }

            // Active jobs show their state label; finished jobs show their result, exit value and
            // any message.
            if (status.isActive()) {
                sb.append(String.format(" %s %9s %s",
                    date.format(timeFormatter), status.getState().getLabel(), status.getName()));
            } else {
                sb.append(String.format(" %s %9s %s (%d) %s",
                    date.format(timeFormatter), status.getResult().getLabel(), status.getName(), status.getExitValue(),
                    (status.getMessage() != null ? status.getMessage() : "")));
            }

            // Finished jobs whose result is not SUCCESS are output at ERROR level.
            output((status.isInactive() && status.getResult() != Status.Result.SUCCESS) ?
                    CommandOutput.Level.ERROR : CommandOutput.Level.INFO, sb.toString());
        }

        private void output(CommandOutput.Level level, String message) {
            // Status lines carry the "bc-status" style and are never padded.
            CommandExecutor.this.output(new CommandOutput(level, message).addStyle("bc-status"), false);
        }
    }

    /*
     * Command stack.
     */

    private class CommandStack {
        /**
         * The recall syntax: "!-N" is the Nth most recent command, "!text" is the newest command
         * starting with text, "history [N]" lists history, and "cmd ?" asks for a hint unless the
         * line starts with "help".
         */
        private final Pattern nthCommandPattern = Pattern.compile("^!-([1-9][0-9]*)$");
        private final Pattern commandPattern = Pattern.compile("^!(.+)$");
        private final Pattern historyPattern = Pattern.compile("^history( +([1-9][0-9]*))?$");
        private final Pattern helpPattern = Pattern.compile("^help");
        private final Pattern hintPattern = Pattern.compile("^(\\S.*?)\\s+\\?$");

        /**
         * Matches a user password command; group 1 keeps everything before the last word, for
         * example "user password bob secret" is stored as "user password bob ********".
         */
        private final Pattern passwordCommandPattern = Pattern.compile("(user\\s+password(\\s+\\S+)?\\s+)(\\S+)");

        private final int maxSize;
        private final LinkedList<String> commands = new LinkedList<>();

        public CommandStack(int maxSize) {
            this.maxSize = maxSize;
        }

        /**
         * The newest command goes first, a command equal to the current newest entry is not added
         * again, and the oldest entry is dropped once maxSize is exceeded.
         */
        public void add(String command) {
            if (!commands.isEmpty() && command.equals(commands.getFirst())) {
                return;
            }
            commands.addFirst(maskPassword(command));
            if (commands.size() > maxSize) {
                commands.removeLast();
            }
        }

        public String maskPassword(String command) {
            Matcher m = passwordCommandPattern.matcher(command);
            return m.matches() ? (m.group(1) + "********") : command;
        }

        public String get(String expression) {
            // "!!" is checked first because commandPattern would otherwise read it as a prefix
            // search for "!".
            if (expression.equals("!!")) {
                if (commands.size() > 0) {
                    return commands.getFirst();
                }
                return null;
            }

            // Checked before commandPattern, which would otherwise treat "-2" as a prefix. N is
            // 1-based: "!-1" is the newest command and "!-2" reads index 1. Returns null past the
            // end of history.
            Matcher m = nthCommandPattern.matcher(expression);
            if (m.matches()) {
                int i = Integer.parseInt(m.group(1)) - 1;
                if (i < commands.size()) {
                    return commands.get(i);
                }
                return null;
            }

            m = commandPattern.matcher(expression);
            if (m.matches()) {
                String s = m.group(1);
                // Searches from newest to oldest, so the most recent match wins.
                for (String command : commands) {
                    if (command.startsWith(s)) {
                        return command;
                    }
                }
                return null;
            }

            // replace '$$' with current job name
            expression = expression.replace("$$", currentName);
            // A trailing " ?" becomes a leading "? ", for example "job status ?" returns "? job
            // status", unless the expression starts with "help".
            m = hintPattern.matcher(expression);
            if (m.matches() && !helpPattern.matcher(expression).matches()) {
                return "? " + m.group(1);
            }

            return expression;
        }

        public boolean historyCommand(String expression) {
            Matcher m = historyPattern.matcher(expression);
            if (!m.matches()) {
                return false;
            }
            // N defaults to the whole history and is capped at its size. The loop reads indexes
            // N-1 down to 0, so the N most recent commands are printed with the oldest of them
            // first. The history command itself is then recorded.
            int i = m.group(2) != null ? Integer.parseInt(m.group(2)) : commands.size();
            i = Math.min(i, commands.size());
            TableFormatter table = new TableFormatter(false);
            while (i-- > 0) {
                table.addRow(commands.get(i));
            }
            if (table.getRowCount() > 0) {
                output(table);
            }
            add(expression);
            return true;
        }
    }
}
