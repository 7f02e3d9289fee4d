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
import com.melrelix.core.StringUtils;
import com.melrelix.core.TableFormatter;
import com.melrelix.core.Time;
import com.melrelix.core.Usage;
import com.melrelix.core.Usages;
import com.melrelix.core.job.Status;
import com.melrelix.core.schedule.CalendarSchedule;
import com.melrelix.core.schedule.CronSchedule;
import com.melrelix.core.schedule.Schedule;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.LicenseQuery;
import com.melrelix.messaging.message.LimitQuery;
import com.melrelix.messaging.message.LimitReset;
import com.melrelix.messaging.message.ResultMessage;
import com.hazelcast.core.IMap;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import java.io.ByteArrayOutputStream;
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
import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTree;
import org.apache.logging.log4j.Logger;

public class CommandExecutor extends CommandsBaseListener
{
    static final Logger logger = LogUtils.getLogger(CommandExecutor.class);

    private DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("EEE MMM dd");
    private DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");

    private CommandConnection connection;
    private String currentName = "/";
    private CommandListener commandListener;
    private CommandOutput lastOutput;
    private ZoneId zoneId = timeZone.toZoneId();

    private boolean debug = false;

    private CommandStack commands;
    private boolean summaryOutput = true;

    private class CommandParser extends CommandsBaseListener implements ANTLRErrorListener
    {
        Message command;
        int errors;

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

            long minJobs = 10;
            long jobs = minJobs;
            long servers = 1;

            List<String> params = new ArrayList<String>();

            // Each query's reply is used only if it is the expected response type; any other reply
            // leaves the defaults in place.
            ResultMessage message = connection.sendReceive(new LicenseQuery(LicenseQuery.Type.INSTANCE));

            if (message instanceof LicenseQuery.Response)
                params.add("instance=" + ((LicenseQuery.Response)message).getInstance());

            message = connection.sendReceive(new LicenseQuery(LicenseQuery.Type.SERVER));

            License license = message instanceof LicenseQuery.Response ? ((LicenseQuery.Response)message).getLicense() : null;

            if (license != null)
            {
                // A license below the minimum is raised to 10 jobs, and servers is at least 1.
                jobs = Math.max(license.getMaxJobs(), minJobs);
                servers = Math.max(license.getMaxServers(), servers);
            }

            // fall back to the server limits when there is no license or it has no job limit
            if (license == null || jobs == Long.MAX_VALUE)
            {
                message = connection.sendReceive(new LimitQuery(LimitQuery.Type.SERVER));

                if (message instanceof LimitQuery.Response)
                {
                    Limit limit = ((LimitQuery.Response)message).getLimit();
                    jobs = Math.max(limit.getJobs(), minJobs);
                }
            }

            // An unlimited job count (Long.MAX_VALUE) is sent to the store as -1.
            params.add("jobs=" + (jobs == Long.MAX_VALUE ? -1L : jobs));
            params.add("servers=" + servers);

            String storeUrl = (String)Configs.get("melrelix.url.store");
            String storePath = String.format("%1$s?%2$s", storeUrl, StringUtils.join("&", params));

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
                uri = NetUtils.parseURI(value, "file");
            }
            catch (IllegalArgumentException e)
            {
                outputError("Invalid license file name: %s", value);
            }

            // The load is still attempted after an invalid name is reported, with uri left null.
            new LicenseLoadCommand(connection, commandListener).load(uri);
        }

        @Override
        @Usage(name = "user license", args = "[full] [<name>]", description = "Display a users license")
        public void exitUserLicense(CommandsParser.UserLicenseContext ctx)
        {
            if (wasError())
                return;

            // name() returns null when no name was given; the caught NullPointerException leaves
            // userName null, which the query treats as no user named.
            String userName = null;

            try
            {
                userName = ctx.name().getText();
            }
            catch(NullPointerException e)
            {
            }

            // summaryOutput is an outer-class field, so this choice persists until another command
            // sets it.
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

            // Child 1 is the word after the command keyword; "reset" selects a reset instead of a
            // query, and the full flag is then ignored.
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

        private void parseError(String format, Object ... args)
        {
            errors++;

            outputError(format, args);
        }

        @Override
        public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                                int charPositionInLine, String msg, RecognitionException e)
        {
            errors++;

            logger.debug("syntax error: " + msg + " " + offendingSymbol);

            // An error at position 0 means the first word was not recognised, so it is reported as
            // an unknown command rather than a bad argument.
            if (charPositionInLine == 0)
                outputError(e, "Unknown command");
            else
            if (msg.startsWith("no viable"))
            {
                // the offending input is quoted within the parser message
                int i = msg.indexOf('\'') + 1;
                // Assumes the message contains a quoted token; without a closing quote j is -1 and
                // substring throws.
                int j = msg.indexOf('\'', i);

                outputError(e, "Unsupported argument - %s", msg.substring(i, j));
            }
            else
                outputError(e, "Unsupported argument");
        }

        @Override
        public void reportAmbiguity(@NotNull Parser arg0, DFA arg1, int arg2, int arg3, @NotNull BitSet arg4,
                                    @NotNull ATNConfigSet arg5)
        {
        }

        @Override
        public void reportAttemptingFullContext(@NotNull Parser arg0, @NotNull DFA arg1, int arg2, int arg3, @NotNull ATNConfigSet arg4)
        {
        }

        @Override
        public void reportContextSensitivity(@NotNull Parser arg0, @NotNull DFA arg1, int arg2, int arg3, @NotNull ATNConfigSet arg4)
        {
        }

        public boolean childEquals(ParserRuleContext ctx, int child, String value)
        {
            return value.equals(getChild(ctx, child));
        }

        public String getChild(ParserRuleContext ctx, int child)
        {
            return ctx.getChildCount() > child ? ctx.getChild(child).getText() : null;
        }
    }

    private static List<String> getChangeIds(List<? extends ParserRuleContext> list)
    {
        // A missing first id defaults to -1 and a missing second to 0; e.g. a single id "5" yields
        // ["5", "0"].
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

    private static String getString(List<? extends ParserRuleContext> list)
    {
        return StringUtils.join(" ", getStrings(list));
    }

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

        for(Object obj : list)
            strings.add(((ParserRuleContext)obj).getText());

        return strings;
    }

    private Time parseTime(String value)
    {
        int hour;
        int minute;
        int second = 0;

        String[] values = value.split(":");

        // Accepts only hh:mm or hh:mm:ss; seconds default to 0.
        if (values.length != 2 && values.length != 3)
        {
            outputError("Invalid time: %s", value);
            return null;
        }

        try
        {
            // Out-of-range fields wrap instead of failing; e.g. "25:61:70" becomes 01:01:10.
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

    private static String toString(Schedule schedule, TimeZone timeZone)
    {
        // Calendar and cron schedules are prefixed with their type name in lower case, so the text
        // names the schedule kind; other schedules print only their definition.
        if (schedule instanceof CalendarSchedule || schedule instanceof CronSchedule)
            return schedule.getType().toString().toLowerCase() + " " + schedule.getDefinition(timeZone);
        else
            return schedule.getDefinition(timeZone);
    }

    public CommandOutput output(String message, boolean localise)
    {
        // With localise false the message is printed verbatim, without format substitution, and
        // padded as INFO output.
        return localise ? output(message) : output(new CommandOutput(CommandOutput.Level.INFO, message, null), true);
    }

    public CommandOutput output(String message, Object ... args)
    {
        return output(CommandOutput.Level.INFO, message, args);
    }

    public CommandOutput output(TableFormatter table)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        table.print(out);

        return output(CommandOutput.Level.INFO, out.toString());
    }

    public CommandOutput outputError(String message, Object ... args)
    {
        return output(CommandOutput.Level.ERROR, message, args);
    }

    public CommandOutput outputError(Exception exception, String message, Object ... args)
    {
        return output(CommandOutput.Level.ERROR, exception, message, args);
    }

    public CommandOutput output(CommandOutput.Level level, String message)
    {
        // Only INFO output is padded with blank lines; errors print without padding.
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

    public CommandOutput output(CommandOutput output, boolean padStart, boolean padEnd)
    {
        // When a listener is attached it receives all output and nothing is written to standard
        // output.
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

                    // A message already ending in a newline gets no extra trailing blank line,
                    // avoiding a double gap.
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

        // Exceptions are logged at debug level whichever destination received the output.
        if (output.hasException())
            logger.debug(output.getOutput(), output.getException());

        // lastOutput always holds the most recent output, including errors and empty messages.
        lastOutput = output;
        return output;
    }

    private class JobStatusListener
    {
        private IMap<Name, Status> statuses = null;
        private String entryAddedListener;
        private String entryUpdatedListener;
        private long expiry = 0L;
        private boolean filterNames = false;
        private Filter nameFilter = null;
        private boolean filterStatus = false;
        private Status.Filter statusFilter = new Status.Filter();
        private int dateRows = (Integer)Configs.get("melrelix.status.subscribe.date.rows");
        private int dayOfYear = -1;
        private int count = dateRows;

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

            // Listeners are registered once per map; calling start again only replaces the name
            // filter and never adds a second pair of listeners.
            if (statuses == null)
            {
                statuses = Hazelcast.getJobStatusMap(connection.getHazelcast());

                // The true flag asks Hazelcast to include the entry value in the event, which
                // statusReceived reads through getValue.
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
            if (statuses != null)
            {
                statuses.removeEntryListener(entryAddedListener);
                statuses.removeEntryListener(entryUpdatedListener);
                statuses = null;
            }

            reset();
        }

        /**
         * Synchronized because entry-added and entry-updated events can arrive on different
         * Hazelcast threads, and dayOfYear and count are shared between them.
         */
        public synchronized void statusReceived(Status status)
        {
            // An expiry of 0 or less means the subscription never ends. The check runs only when a
            // status arrives, so an expired subscription is stopped by the first event after its
            // expiry, not at the moment it passes.
            if (expiry > 0 && expiry < System.currentTimeMillis())
            {
                output(CommandOutput.Level.INFO, Localise.format("job status subscription completed"));
                // stop() also calls reset(), which sets statusFilter to null; a later start() must
                // be preceded by setStatusFilter or the filter state is left from the reset.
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
                output(CommandOutput.Level.INFO, date.format(dateFormatter));
                dayOfYear = date.getDayOfYear();
                count = 0;
            }

            if (status.isActive())
                sb.append(String.format(" %s %9s %s", date.format(timeFormatter),
                                        status.getState().getLabel(), status.getName()));
            else
                sb.append(String.format(" %s %9s %s (%d) %s", date.format(timeFormatter), status.getResult().getLabel(), status.getName(),
                          status.getExitValue(), status.getMessage() != null ? status.getMessage() : ""));

            // Only a finished job with a result other than SUCCESS is shown as an error; active
            // jobs are always INFO.
            output(status.isInactive() && status.getResult() != Status.Result.SUCCESS ? CommandOutput.Level.ERROR : CommandOutput.Level.INFO,
                   sb.toString());
        }

        private void output(CommandOutput.Level level, String message)
        {
            // Status lines are sent unpadded and styled so a listener can render them apart from
            // command output.
            CommandExecutor.this.output(new CommandOutput(level, message).addStyle("bc-status"), false);
        }
    }

    private class CommandStack
    {
        private Pattern nthCommandPattern     = Pattern.compile("^!-([1-9][0-9]*)$");
        private Pattern commandPattern        = Pattern.compile("^!(.+)$");
        private Pattern historyPattern        = Pattern.compile("^history( +([1-9][0-9]*))?$");
        private Pattern helpPattern           = Pattern.compile("^help");
        private Pattern hintPattern           = Pattern.compile("^(\\S.*?)\\s+\\?$");
        private Pattern passwordCommandPattern = Pattern.compile("(user\\s+password(\\s+\\S+)?\\s+)(\\S+)");
        private int maxSize;
        private LinkedList<String> commands = new LinkedList<String>();

        public CommandStack(int maxSize)
        {
            this.maxSize = maxSize;
        }

        public void add(String command)
        {
            // The comparison is against the stored top entry, which is the masked form for
            // password commands, so a repeated password command is not collapsed and is stored
            // again.
            if (!commands.isEmpty() && command.equals(commands.getFirst()))
                return;

            // Passwords are masked before storing, so recalling such a command with !! or !-n
            // returns the masked text, not the original password.
            commands.addFirst(maskPassword(command));

            if (commands.size() > maxSize)
                commands.removeLast();
        }

        public String maskPassword(String command)
        {
            Matcher m = passwordCommandPattern.matcher(command);

            // matches() requires the whole command to fit the pattern, so anything after the
            // password token leaves the command unmasked.
            return m.matches() ? m.group(1) + "********" : command;
        }

        // expands history references (!!, !-n, !prefix), $$ and trailing "?" hints
        public String get(String expression)
        {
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
                // !-1 is the most recent command, since new commands are added at the head; the
                // pattern excludes 0, so i is never negative.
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

                // Searches from newest to oldest and returns the first command starting with the
                // prefix.
                for(String command : commands)
                {
                    if (command.startsWith(s))
                        return command;
                }

                return null;
            }

            // $$ is replaced with the current name before the hint check, so a hint can refer to
            // it.
            expression = expression.replace("$$", currentName);

            m = hintPattern.matcher(expression);

            // A trailing "?" becomes a "? <command>" request, except for input that starts with
            // help, which is passed through unchanged.
            if (m.matches() && !helpPattern.matcher(expression).matches())
                return "? " + m.group(1);

            return expression;
        }

        public boolean historyCommand(String expression)
        {
            Matcher m = historyPattern.matcher(expression);

            if (!m.matches())
                return false;

            // With no count the whole history is listed; a larger count is clamped to the history
            // size.
            int i = m.group(2) != null ?  Integer.parseInt(m.group(2)) : commands.size();

            i = Math.min(i, commands.size());

            TableFormatter table = new TableFormatter(false);

            // Rows are added from the oldest selected entry down to index 0, so the newest command
            // prints last.
            while(i-- > 0)
                table.addRow(new Object[] {commands.get(i)});

            if (table.getRowCount() > 0)
                CommandExecutor.this.output(table);

            // The history command itself is recorded after listing, so it does not appear in its
            // own output.
            add(expression);

            return true;
        }
    }
}
