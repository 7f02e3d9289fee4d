package com.melrelix.cli;

import com.melrelix.cli.antlr.CommandsBaseListener;
import com.melrelix.core.BooleanUtils;
import com.melrelix.core.JSONUtils;
import com.melrelix.core.License;
import com.melrelix.core.Limit;
import com.melrelix.core.Localise;
import com.melrelix.core.Period;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyList;
import com.melrelix.core.Role;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TableFormatter;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.job.ConsolidatedStatus;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.StatusConsolidator;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.HostACL;
import com.melrelix.core.security.Protected;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.message.ClusterQuery;
import com.melrelix.messaging.message.Connection;
import com.melrelix.messaging.message.HostACLQuery;
import com.melrelix.messaging.message.JobHistoryQuery;
import com.melrelix.messaging.message.JobOutputQuery;
import com.melrelix.messaging.message.JobQuery;
import com.melrelix.messaging.message.JobStatusQuery;
import com.melrelix.messaging.message.LicenseQuery;
import com.melrelix.messaging.message.LimitQuery;
import com.melrelix.messaging.message.PropertyQuery;
import com.melrelix.messaging.message.ProtectedQuery;
import com.melrelix.messaging.message.Queue;
import com.melrelix.messaging.message.QueueQuery;
import com.melrelix.messaging.message.RoleQuery;
import com.melrelix.messaging.message.ServerQuery;
import com.melrelix.messaging.message.ServiceQuery;
import com.melrelix.messaging.message.Topic;
import com.melrelix.messaging.message.TopicQuery;
import com.melrelix.messaging.message.UserCommand;
import com.melrelix.messaging.message.UserQuery;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Command executor that walks the ANTLR generated parse tree and executes the
 * commands configured by the user.
 */
public class CommandExecutor extends CommandsBaseListener {

    /** Scheduler connection. */
    private CommandConnection connection;

    /** User details for the command. */
    private User user;

    /** Time zone specification. */
    private TimeZone timeZone = TimeZone.getDefault();

    /**
     * Output aggregated information or summary information.
     */
    private boolean summaryOutput = true;

    /**
     * Print aggregated status information for one or more jobs.
     * @param response Job status response.
     */
    private void responseJobStatus(JobStatusQuery.Response response) {
        TableFormatter table = new TableFormatter();
        table.addColumns(new String[] {
            Localise.format("Job"), Localise.format("State"),
            Localise.format("Result") });
        // Extra columns are appended after Job, State and Result, matching the order values are
        // added per row.
        if (!summaryOutput) {
            table.addColumns(new String[] {
                Localise.format("Time"), Localise.format("Code"),
                Localise.format("Message"),
                Localise.format("Next Execution") });
            // Columns are aligned by their localised header text, so the same Localise.format
            // string must be used as when adding them.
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
                // A negative next execution time means none is scheduled and is shown as "-".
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
        TableFormatter table = new TableFormatter();
        // Column order must match the order of addValue calls in the loop below, since values fill
        // columns by position.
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
        table.alignColumn(Localise.format("Code"),
                TableFormatter.Column.Align.RIGHT);
        table.alignColumn(Localise.format("Output"),
                TableFormatter.Column.Align.RIGHT);
        // Statuses are consolidated before printing, so one row may stand for several raw status
        // records.
        for(ConsolidatedStatus status : StatusConsolidator.consolidate(
            response.getStatuses())) {
            table.startRow();
            if (!summaryOutput) {
                // The detailed view shows the raw timestamp next to the formatted start time.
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
        // A response without output prints nothing rather than an empty line.
        if (response.hasOutput()) {
            output(response.getOutput().toString());
        }
    }

    /**
     * Print job differences.
     * @param response Job query response.
     */
    private void responseJobDiff(JobQuery.Response response) {
        // Jobs are compared pairwise in order, each against its successor, so N versions give N-1
        // diffs; zero or one job prints nothing.
        Iterator<Job> i = response.getJobs().iterator();
        if (i.hasNext()) {
            Job job1 = i.next();
            // Secrets appear in the diff only if the user may write the first job; the same flag
            // is used for every later pair.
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
        TableFormatter table = new TableFormatter(false);
        for (String name : diffs.keySet()) {
            table.addRow(StringUtils.capitalise(name));
            JSONArray array = diffs.getJSONArray(name);
            // Each entry is a two-element array of old and new values, either both plain strings
            // or both arrays of lines.
            if (array.get(0) instanceof String) {
                String old = (String) array.get(0);
                String new_ = (String) array.get(1);
                // Short values, both under 20 characters, fit on one "old -> new" line; longer
                // ones are split into removed and added lines, skipping empty sides.
                if (old.length() < 20 && new_.length() < 20) {
                    table.startRow().addValue(String.format("  %s -> %s",
                        old, new_), false);
                } else {
                    if (!StringUtils.isNullOrEmpty(old)) {
                        table.startRow().addValue(String.format("  - %s", old),
                            false);
                    }
                    if (!StringUtils.isNullOrEmpty(new_)) {
                        table.startRow().addValue(String.format("  + %s", new_),
                            false);
                    }
                }
            } else {
                // For list values every old line is shown as removed and every new line as added,
                // with no matching of unchanged lines.
                JSONArray old = array.getJSONArray(0);
                for (int i=0; i<old.length(); i++) {
                    String text = old.getString(i);
                    if (!StringUtils.isNullOrEmpty(text)) {
                        table.startRow().addValue(String.format("  - %s", text),
                            false);
                    }
                }
                JSONArray _new = array.getJSONArray(1);
                for (int i=0; i<_new.length(); i++) {
                    String text = _new.getString(i);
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
        // An INSTANCE request prints the instance value directly; other types print that license
        // as a table or an error if absent.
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
        Limit limit = response.getLimit();
        // A maximum of Integer.MAX_VALUE is treated as unlimited, so no reset time column is shown
        // for it, nor when no limit is returned.
        boolean hideResetTime = limit == null ||
            limit.getMaxExecutions() == Integer.MAX_VALUE;
        TableFormatter table;
        if (summaryOutput || hideResetTime) {
            table = new TableFormatter();
        } else {
            // The two leading headers are blank so only the third column, which only the detailed
            // execution row fills, gets a visible heading.
            table = new TableFormatter(new String[] { "", "",
                Localise.format("Counter reset time") });
        }
        // Column 1 holds the used/maximum values from Limit.format and is right aligned whether or
        // not the reset time column exists.
        table.alignColumn(1, TableFormatter.Column.Align.RIGHT);
        if (limit != null) {
            table.addRow(Localise.format("maxCalendars"),
                Limit.format(limit.getCalendars(), limit.getMaxCalendars()));
            table.addRow(Localise.format("maxJobs"),
                Limit.format(limit.getJobs(), limit.getMaxJobs()));
            // A maximum of zero or less means executions are not limited, shown as a "*" row
            // instead of a count.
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
                    // The epoch is expected in the past, so the subtraction adds the time since
                    // the counter reset to one day; a reset 6 hours ago gives 86400 + 21600 =
                    // 108000 seconds, or 30 hours.
                    seconds -= (limit.getExecutionsEpoch() -
                        System.currentTimeMillis()) / 1000;
                    // Converts elapsed seconds to hours; 108000 seconds over an 86400-second day
                    // times 24 gives 30 hours, so 60 executions report a rate of 2.0.
                    double hours = ((double)seconds / (double)
                        Period.Unit.DAY.getUnitInSeconds()) * 24;
                    double rate = limit.getExecutions() / hours;
                    // Precision shrinks as the rate grows: two decimals below 1, one decimal below
                    // 10, and a truncated whole number from 10 up.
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
        PropertyList list = new PropertyList(response.getName(),
            connection.getACLValidator());
        // Only the first property list from the response is shown; later lists are used only by
        // the diff view.
        list.addProperties(response.getProperties(0));
        output(list.asTable());
    }

    /**
     * Print property differences.
     * @param response Property query response.
     */
    private void responsePropertyDiff(PropertyQuery.Response response) {
        Iterator<List<Property>> i = response.getProperties().iterator();
        if (i.hasNext()) {
            boolean showSecrets = connection.hasPermission(response.getName(),
                ACL.Permission.WRITE);
            TableFormatter table = new TableFormatter(false);
            // TreeSet makes the comparison independent of list order and duplicates, and sorts the
            // printed lines, relying on Property ordering.
            Set<Property> prev = new TreeSet<Property>(i.next());
            while (i.hasNext()) {
                Set<Property> next = new TreeSet<Property>(i.next());
                // Identical consecutive property sets are skipped, so unchanged versions print
                // nothing.
                if (! prev.equals(next)) {
                    // The table is reused and cleared before each changed pair, so each output
                    // holds only that pair's lines.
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
        TableFormatter table = new TableFormatter();
        table.addColumns(new String[] {
            response.getType() == Protected.Type.HOST ? Localise.format("Host")
                : Localise.format("User") });
        // Only the first list of protected values is printed; the rest are used for diffs.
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
        Iterator<List<Protected>> i = response.getValues().iterator();
        if (i.hasNext()) {
            TableFormatter table = new TableFormatter(false);
            // Same consecutive set comparison as for properties, applied to protected values
            // ordered by their own ordering.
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
        // All columns default to right alignment for numbers; the Name column is then reset to
        // left below.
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
        // Copying into a TreeSet sorts servers by Connection ordering and drops duplicates before
        // printing.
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
        JSONObject info = JSONUtils.filter(response.getInfo(),
            response.getFilters());
        // Nothing is printed when the filters leave no entries; otherwise JSON is indented by two
        // spaces.
        if (info.length() > 0) {
            output(info.toString(2));
        }
    }

    /**
     * Print topics.
     * @param response Topic query response.
     */
    private void responseTopicQuery(TopicQuery.Response response) {
        TableFormatter table = new TableFormatter();
        // As for queues, numeric columns are right aligned and only Name is left aligned.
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
            // Actions other than create, delete and update print nothing.
            default:
                break;
        }
    }

    /**
     * Print host ACLs.
     * @param response Host ACL query response.
     */
    private void responseHostACLQuery(HostACLQuery.Response response) {
        TableFormatter table = new TableFormatter();
        table.addColumns(new String[] {
            Localise.format("User/Role"), Localise.format("Pattern") });
        // Only the first list of host ACLs is printed; later lists serve the diff view.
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
        Iterator<List<HostACL>> i = response.getValues().iterator();
        if (i.hasNext()) {
            TableFormatter table = new TableFormatter(false);
            // Same consecutive set comparison for host ACLs; lines come from HostACL.toString.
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
        String name = response.getName();
        // A missing or empty name means no service is configured, reported instead of a table.
        if (!StringUtils.isNullOrEmpty(name)) {
            TableFormatter table = new TableFormatter();
            // The header is hidden so the table reads as label and value pairs.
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
            // The description row has an empty label so it reads as a continuation of the service
            // line.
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

}
