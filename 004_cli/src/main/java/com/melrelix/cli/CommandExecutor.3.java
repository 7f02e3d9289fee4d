/*
 * Turns query responses from a server connection into text tables for a command-line client.
 * Shared fields hold the display settings: the time zone, summary versus detailed mode, and a job
 * history filter. Each renderer builds a TableFormatter and adds columns and rows, usually more of
 * them when summaryOutput is false, then passes the table to output. The diff renderers walk
 * successive versions of a job, property list or protected-value list, printing removed entries
 * with "-" and added entries with "+". Whether secrets appear depends on the connection's WRITE
 * permission for the name.
 */
package com.melrelix.cli;

import com.melrelix.cli.antlr.CommandsBaseListener;
import com.melrelix.core.BooleanUtils;
import com.melrelix.core.Filter;
import com.melrelix.core.License;
import com.melrelix.core.Limit;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Period;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyList;
import com.melrelix.core.Result;
import com.melrelix.core.Role;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TableFormatter;
import com.melrelix.core.TableFormatter.Column;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.job.Command;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Condition;
import com.melrelix.core.job.ConsolidatedStatus;
import com.melrelix.core.job.ContainerJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.MailJob;
import com.melrelix.core.job.SQLJob;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.StatusConsolidator;
import com.melrelix.core.job.Trigger;
import com.melrelix.core.job.TriggerJob;
import com.melrelix.core.job.URLJob;
import com.melrelix.core.schedule.Schedule;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.Protected;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.message.Connection;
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
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps one connection and a set of display settings, read by every response renderer below.
 */
public class CommandExecutor extends CommandsBaseListener {
    /**
     * Supplies the ACL validator for property tables and the WRITE permission check that decides
     * whether diffs show secret values.
     */
    private final CommandConnection connection;
    /**
     * Zone used to format status, history and server timestamps; it starts as the JVM default
     * zone. Job schedules use the job's own zone instead.
     */
    private TimeZone timeZone = TimeZone.getDefault();
    /**
     * True selects short tables. False adds columns such as time, code and message, and keeps rows
     * whose values are empty.
     */
    private boolean summaryOutput = true;
    /**
     * Applied in responseJobHistory to drop consolidated statuses that do not match. It is final,
     * so this one instance is the filter for the life of the executor.
     */
    private final Status.Filter jobHistoryFilter = new Status.Filter();

    /**
     * Writes one block of label/value rows per job into a single two-column table. In summary
     * mode, empty values and empty sections (conditions, triggers, schedules, properties) are left
     * out.
     */
    private void outputJobs(List<Job> jobs, boolean summary) {
        TableFormatter table = new TableFormatter();
        table.alignColumn(1, Column.Align.LEFT);

        for (Job job : jobs) {
            Name name = job.getName();
            // Each cast is null unless the job is of that subtype, so the later blocks only test
            // for null. A ContainerJob also passes the CommandJob test.
            CommandJob cJob = (job instanceof CommandJob) ? (CommandJob)job : null;
            MailJob mJob = (job instanceof MailJob) ? (MailJob)job : null;
            SQLJob sJob = (job instanceof SQLJob) ? (SQLJob)job : null;
            TriggerJob tJob = (job instanceof TriggerJob) ? (TriggerJob)job : null;
            URLJob uJob = (job instanceof URLJob) ? (URLJob)job : null;

            // The table is empty only before the first job, so the blank separator row appears
            // between jobs and never at the top.
            if (!table.isEmpty()) { table.addRow("", ""); }
            table.addRow(Localise.format("Name"), name);
            addRow(table, Localise.format("Description"), job.getDescription(), summary);
            table.addRow(Localise.format("Mode"), StringUtils.capitalise(job.getMode()));
            table.addRow(Localise.format("Type"), job.getType().getLabel());
            if (cJob != null) {
                // A container job shows Image in place of Host and gets no Input row.
                boolean container = cJob instanceof ContainerJob;
                if (!container){
                    addRow(table, Localise.format("Host"), cJob.getHostName(), summary);
                } else {
                    addRow(table, Localise.format("Image"), ((ContainerJob)job).getImageName(), summary);
                }
                addRow(table, Localise.format("User"), cJob.getUserName(), summary);
                Command command = cJob.getCommand();
                if (command != null) {
                    addRow(table, Localise.format("Command"), command.getCommand(), summary);
                    if (!container) {
                        // Multiple input lines are joined with newlines into one cell.
                        addRow(table, Localise.format("Input"), command.hasInput() ? StringUtils.join("\n", command.getInput()) : "", summary);
                    }
                } else {
                    // With no command the rows still get empty values; addRow drops them when
                    // summary is true.
                    addRow(table, Localise.format("Command"), "", summary);
                    if (!container) {
                        addRow(table, Localise.format("Input"), "", summary);
                    }
                }
            }
            if (mJob != null) {
                addRow(table, Localise.format("Email"), mJob.getRecipient(), summary);
                addRow(table, Localise.format("Subject"), mJob.getSubject(), summary);
                addRow(table, Localise.format("Message"), mJob.getMessage(), summary);
            }
            if (sJob != null) {
                // Braces are decoded only for the SQL job's URL; the URL job's URL below is
                // printed with plain toString.
                addRow(table, Localise.format("URL"), NetUtils.decodeBraces(sJob.getURL().toString()), summary);
                addRow(table, Localise.format("SQL"), sJob.hasSQL() ? StringUtils.join("\n", sJob.getSQL()) : "", summary);
            }
            if (tJob != null) {
                addRow(table, Localise.format("Delay"), tJob.getDelay().toString(true), summary);
            }
            if (uJob != null) {
                addRow(table, Localise.format("URL"), uJob.getURL().toString(), summary);
                addRow(table, Localise.format("Method"), uJob.getMethod().getLabel(), summary);
                addRow(table, Localise.format("Content"), uJob.hasContent() ? StringUtils.join("\n", uJob.getContent()) : "", summary);
            }
            // && binds tighter than ||, so this reads as (a non-container command job) or an SQL
            // job or a URL job. Only these kinds get an Output row.
            if (cJob != null && !(job instanceof ContainerJob) || sJob != null || uJob != null) {
                URL output = job.getOutput();
                // Only the path part of the output URL is shown.
                addRow(table, Localise.format("Output"), output != null ? output.getPath() : "", summary);
            }

            addRow(table, Localise.format("Calendar"), job.getCalendar(), summary);
            addRow(table, Localise.format("Timezone"), job.getTimeZone().getID(), summary);

            // Conditions of type ALL are listed under Conditions; every other type is listed under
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

            if (!summary || !conditions.isEmpty()) {
                // The first condition goes on the labelled row and is removed, so the loop prints
                // the rest with empty labels. For example, conditions A, B and C give "Conditions
                // A", then "" B, then "" C.
                table.addRow(Localise.format("Conditions"), conditions.isEmpty() ? "" : conditions.remove(0));
                for (Condition condition : conditions) {
                    table.addRow("", condition.toString());
                }
            }

            if (!summary || !triggers.isEmpty()) {
                table.addRow(Localise.format("Triggers"), triggers.isEmpty() ? "" : triggers.remove(0));
                for (Condition trigger : triggers) {
                    table.addRow("", trigger.toString());
                }
            }

            // Copied because remove(0) below shortens the list, and the job's own schedule list
            // must stay whole.
            List<Schedule> schedules = new ArrayList<>(job.getSchedules());
            if (!summary || !schedules.isEmpty()) {
                // Schedules are formatted in the job's time zone, not the executor's timeZone
                // field.
                table.addRow(Localise.format("Schedules"), schedules.isEmpty() ? "" : toString(schedules.remove(0), job.getTimeZone()));
                for (Schedule schedule : schedules) {
                    table.addRow("", toString(schedule, job.getTimeZone()));
                }
            }

            // Merges the job's own properties with the group properties found for the same name.
            // SYSTEM and UNSET are added on top of the job's supported types.
            PropertyList propertyList = new PropertyList(name, connection.getACLValidator());
            propertyList.setDefaultType(job.getDefaultPropertyType());
            propertyList.setSupportedTypes(job.getPropertyTypes());
            propertyList.addSupportedType(Property.Type.SYSTEM);
            propertyList.addSupportedType(Property.Type.UNSET);
            propertyList.addProperties(job.getProperties());
            propertyList.addProperties(getGroupProperties(name));

            if (!summary || !propertyList.isEmpty()) {
                table.startRow().addValue(Localise.format("Properties"));
                if (!propertyList.isEmpty()) {
                    // The nested property table is detailed when not in summary mode. It is read
                    // back line by line: the first line shares the Properties row and each later
                    // line gets its own row with an empty label.
                    TableFormatter propertiesTable = propertyList.asTable(!summary);
                    propertiesTable.alignColumn(0, Column.Align.LEFT);
                    // No indent, so the nested lines sit directly in the value column.
                    propertiesTable.setIndent("");
                    Iterator<String> properties = propertiesTable.iterator();
                    if (properties.hasNext()) { table.addValue(properties.next(), false); }
                    while (properties.hasNext()) {
                        table.startRow().addValue("").addValue(properties.next());
                    }
                }
            }
        }

        output(table);
    }

    /**
     * Adds a label/value row. When excludeEmpty is true, a null or empty value adds nothing;
     * otherwise the row is added even for a null value. outputJobs passes its summary flag here.
     */
    private void addRow(TableFormatter table, String name, Object value, boolean excludeEmpty) {
        String val = (value != null)? value.toString() : null;
        if (!excludeEmpty || !StringUtils.isNullOrEmpty(val)) {
            table.addRow(name, val);
        }
    }

    /**
     * Prints one row per job status. Detailed mode adds time, exit code, message and next
     * execution, all formatted in timeZone.
     */
    private void responseJobStatus(JobStatusQuery.Response response) {
        TableFormatter table = new TableFormatter();
        table.addColumns(Localise.format("Job"), Localise.format("State"),
                         Localise.format("Result"));
        if (!summaryOutput) {
            table.addColumns(Localise.format("Time"), Localise.format("Code"),
                             Localise.format("Message"),
                             Localise.format("Next Execution"));
            // Columns are aligned by their localised header text, so alignment has to follow the
            // addColumns call that created them.
            table.alignColumn(Localise.format("Code"), Column.Align.RIGHT);
            table.alignColumn(Localise.format("Time"), Column.Align.RIGHT);
            table.alignColumn(Localise.format("Next Execution"), Column.Align.RIGHT);
        }

        for (Status status : response.getStatuses()) {
            table.startRow();
            table.addValue(status.getName());
            table.addValue(StringUtils.capitalise(status.getState()));
            table.addValue(StringUtils.capitalise(status.getResult()));
            if (!summaryOutput) {
                table.addValue(TimeUtils.format(status.getTimestamp(), timeZone));
                table.addValue(status.getExitValue());
                table.addValue(status.getMessage());
                // A negative next-execution time means none is scheduled, and it is shown as "-".
                long l = status.getNextExecution();
                table.addValue((l >= 0) ? TimeUtils.format(l, timeZone) : "-");
            }
        }

        output(table);
    }

    /**
     * The column set depends on the mode and on whether the queried name is a wildcard. A Name
     * column is added only for wildcards, since a single name would repeat on every row. The
     * detailed order is Timestamp, Name, Start time, Run time, Trigger, Result, Code, Output,
     * Message, and row values must be added in that same order.
     */
    private void responseJobHistory(JobHistoryQuery.Response response) {
        boolean wildcard = response.getName().isWildcard();

        TableFormatter table = new TableFormatter();
        if (!summaryOutput) {
            table.addColumn(Localise.format("Timestamp"));
        }
        if (wildcard) {
            table.addColumn(Localise.format("Name"));
        }
        table.addColumns(Localise.format("Start time"),
                         Localise.format("Run time"));
        table.alignColumn(Localise.format("Run time"), Column.Align.RIGHT);
        if (!summaryOutput) {
            table.addColumn(Localise.format("Trigger"));
        }
        table.addColumn(Localise.format("Result"));
        table.alignColumn((Localise.format("Result")), Column.Align.RIGHT);
        if (!summaryOutput) {
            table.addColumns(Localise.format("Code"), Localise.format("Output"),
                             Localise.format("Message"));
            table.alignColumn(Localise.format("Code"), Column.Align.RIGHT);
            table.alignColumn(Localise.format("Output"), Column.Align.RIGHT);
        }

        // Raw statuses are consolidated first. Entries with an UNKNOWN result, or rejected by
        // jobHistoryFilter, produce no row.
        for (ConsolidatedStatus status : StatusConsolidator.consolidate(response.getStatuses())) {
            if (status.getResult() == Status.Result.UNKNOWN || !jobHistoryFilter.matches(status)) {
                continue;
            }

            table.startRow();
            if (!summaryOutput) {
                // The detailed view shows the raw timestamp value next to the formatted start time
                // in the following column.
                table.addValue(status.getTimestamp());
            }
            if (wildcard) {
                table.addValue(status.getName());
            }
            table.addValue(TimeUtils.format(status.getTimestamp(), timeZone, !summaryOutput));
            table.addValue(TimeUtils.formatDuration(status.getRunTime(), !summaryOutput));
            if (!summaryOutput) {
                // Every trigger's text is placed on its own line within one cell.
                List<String> triggers = new ArrayList<>();
                for (Trigger trigger : status.getTriggers()) {
                    triggers.add(trigger.getText());
                }
                table.addValue(StringUtils.join("\n", triggers));
            }
            table.addValue(status.getResult().getLabel());
            if (!summaryOutput) {
                table.addValue(status.getExitValue());
                // Yes or No, depending on whether the execution has stored output.
                table.addValue(BooleanUtils.toYesNo(status.hasOutput()));
                table.addValue(status.getMessage());
            }
        }

        output(table);
    }

    /**
     * Prints the job output only when the response has some; otherwise nothing is printed.
     */
    private void responseJobOutput(JobOutputQuery.Response response) {
        if (response.hasOutput()) { output(response.getOutput().toString()); }
    }


    /**
     * Compares each job with the next one, so jobs A, B, C print the diff A→B and then B→C. Zero
     * or one job prints nothing. Secrets are shown only when the connection has WRITE permission
     * on the first job's name, and that check is made once.
     */
    private void responseJobDiff(JobQuery.Response response) {
        Iterator<Job> jobs = response.getJobs().iterator();
        if (jobs.hasNext()) {
            Job job1 = jobs.next();
            boolean showSecrets = connection.hasPermission(job1.getName(), ACL.Permission.WRITE);
            while (jobs.hasNext()) {
                Job job2 = jobs.next();
                outputDiff(job1.diff(job2, showSecrets));
                job1 = job2;
            }
        }
    }

    /**
     * Each key of the diff is a field name, printed as a heading, and its value is a two-element
     * array of before and after. A plain string pair where both sides are under 20 characters
     * prints as one line, e.g. "  daily -> hourly". Otherwise the before value prints as a "-"
     * line and the after value as a "+" line, with empty sides skipped.
     */
    private void outputDiff(JSONObject diff) {
        TableFormatter table = new TableFormatter(false);

        for (String name : diff.keySet()) {
            table.addRow(StringUtils.capitalise(name));

            JSONArray delta = diff.getJSONArray(name);
            // The type of the first element decides how to read the pair: strings are compared as
            // single values, anything else is read as two arrays of lines.
            if (delta.get(0) instanceof String) {
                String before = (String)delta.get(0);
                String after = (String)delta.get(1);
                // A 25-character before value fails this test, so the change prints as separate "
                // - before" and "  + after" lines.
                if (before.length() < 20 && after.length() < 20) {
                    table.startRow().addValue(String.format("  %s -> %s", before, after), false);
                } else {
                    if (!StringUtils.isNullOrEmpty(before)) {
                        table.startRow().addValue(String.format("  - %s", before), false);
                    }
                    if (!StringUtils.isNullOrEmpty(after)) {
                        table.startRow().addValue(String.format("  + %s", after), false);
                    }
                }
            } else {
                // For multi-line fields, every non-empty old line prints as "-" and every
                // non-empty new line as "+", with no matching of lines between the two.
                JSONArray before = delta.getJSONArray(0);
                for (int i = 0; i < before.length(); ++i) {
                    String s = before.getString(i);
                    if (!StringUtils.isNullOrEmpty(s)) {
                        table.startRow().addValue(String.format("  - %s", s), false);
                    }
                }
                JSONArray after = delta.getJSONArray(1);
                for (int i = 0; i < after.length(); ++i) {
                    String s = after.getString(i);
                    if (!StringUtils.isNullOrEmpty(s)) {
                        table.startRow().addValue(String.format("  + %s", s), false);
                    }
                }
            }
        }

        output(table);
    }

    /**
     * An INSTANCE query prints the instance directly. Other types print the license as a table, or
     * an error naming the type in lower case when there is no license.
     */
    private void responseLicenseQuery(LicenseQuery.Response response) {
        if (response.getType() == LicenseQuery.Type.INSTANCE) {
            output(response.getInstance());
        } else {
            License license = response.getLicense();
            if (license == null) {
                outputError("No %s license", response.getType().toString().toLowerCase());
            } else {
                output(license.toTable());
            }
        }
    }

    /**
     * With no limit, every row shows "*". hideResetTime is true when there is no limit or
     * maxExecutions is Integer.MAX_VALUE; in that case, or in summary mode, there is no third
     * column.
     */
    private void responseLimitQuery(LimitQuery.Response response) {
        Limit limit = response.getLimit();
        boolean hideResetTime = (limit == null || limit.getMaxExecutions() == Integer.MAX_VALUE);
        TableFormatter table;
        if (summaryOutput || hideResetTime) {
            table = new TableFormatter();
        } else {
            // The first two headers are empty; only the reset-time column gets a label.
            table = new TableFormatter("", "", Localise.format("Counter reset time"));
        }
        table.alignColumn(1, Column.Align.RIGHT);
        if (limit != null) {
            table.addRow(Localise.format("maxCalendars"), Limit.format(limit.getCalendars(), limit.getMaxCalendars()));
            table.addRow(Localise.format("maxJobs"), Limit.format(limit.getJobs(), limit.getMaxJobs()));
            // A maxExecutions of zero or less is shown as an unlimited "*" Jobs/day row.
            if (limit.getMaxExecutions() > 0) {
                if (summaryOutput || hideResetTime) {
                    table.addRow(Localise.format("maxExecutions"), Limit.format(limit.getExecutions(), limit.getMaxExecutions()));
                } else {
                    table.addRow(Localise.format("maxExecutions"), Limit.format(limit.getExecutions(), limit.getMaxExecutions()), new Date(limit.getExecutionsEpoch()));
                }
                if (!summaryOutput) {
                    long daySeconds = Period.Unit.DAY.getUnitInSeconds();
                    // (epoch − now)/1000 is the number of seconds until the counter resets, and l
                    // is the time elapsed in the current day window. For example, with an
                    // 86400-second day and a reset 6 hours away, l = 86400 − 21600 = 64800. That
                    // gives hours = 18, and 90 executions then give a rate of 5.0 per hour.
                    long l = daySeconds - (limit.getExecutionsEpoch() - System.currentTimeMillis()) / 1000;
                    double hours = (double)l / daySeconds * 24;
                    double executions = limit.getExecutions() / hours;
                    // Precision drops as the rate grows: below 1 it shows two decimals (0.25),
                    // below 10 one decimal (5.0), and otherwise a truncated whole number (12).
                    if (executions < 1) {
                        table.addRow(Localise.format("maxExecutionsHour"), String.format("%.2f/-", executions));
                    } else if (executions < 10) {
                        table.addRow(Localise.format("maxExecutionsHour"), String.format("%.1f/-", executions));
                    } else {
                        table.addRow(Localise.format("maxExecutionsHour"), String.format("%d/-", (long)executions));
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
     * Only the first property list in the response (index 0) is shown.
     */
    private void responsePropertyQuery(PropertyQuery.Response response) {
        PropertyList propertyList = new PropertyList(response.getName(), connection.getACLValidator());
        propertyList.addProperties(response.getProperties(0));
        output(propertyList.asTable());
    }

    /**
     * properties1 is never reassigned, so each later list is compared with the first one. The
     * table is cleared and printed only for lists whose sets differ from it.
     */
    private void responsePropertyDiff(PropertyQuery.Response response) {
        Iterator<List<Property>> properties = response.getProperties().iterator();
        if (properties.hasNext()) {
            boolean showSecrets = connection.hasPermission(response.getName(), ACL.Permission.WRITE);
            TableFormatter table = new TableFormatter(false);
            // TreeSet sorts the properties and ignores their order and duplicates, so two lists
            // that differ only in order compare equal.
            Set<Property> properties1 = new TreeSet<Property>(properties.next());
            while (properties.hasNext()) {
                Set<Property> properties2 = new TreeSet<Property>(properties.next());
                if (!properties1.equals(properties2)) {
                    table.clear();
                    for (Property property : properties1) {
                        if (!properties2.contains(property)) {
                            table.startRow().addValue(String.format("- %s", property.toString(showSecrets)), false);
                        }
                    }
                    for (Property property : properties2) {
                        if (!properties1.contains(property)) {
                            table.startRow().addValue(String.format("+ %s", property.toString(showSecrets)), false);
                        }
                    }
                    output(table);
                }
            }
        }
    }

    /**
     * Lists only the first set of values, under a Host or User header depending on the protected
     * type.
     */
    private void responseProtectedQuery(ProtectedQuery.Response response) {
        TableFormatter table = new TableFormatter();
        table.addColumns(response.getType() == Protected.Type.HOST ? Localise.format("Host") : Localise.format("User"));
        for (Protected value : response.getValues().get(0)) {
            table.addRow(value.getValue());
        }
        output(table);
    }

    /**
     * Works like responsePropertyDiff: values1 stays the first list, each later list is checked
     * against it, and a list is printed only when its set differs.
     */
    private void responseProtectedDiff(ProtectedQuery.Response response) {
        Iterator<List<Protected>> values = response.getValues().iterator();
        if (values.hasNext()) {
            TableFormatter table = new TableFormatter(false);
            Set<Protected> values1 = new TreeSet<Protected>(values.next());
            while (values.hasNext()) {
                Set<Protected> values2 = new TreeSet<Protected>(values.next());
                if (!values1.equals(values2)) {
                    table.clear();
                    for (Protected value : values1) {
                        if (!values2.contains(value)) {
                            table.startRow().addValue(String.format("- %s", value.getValue()));
                        }
                    }
                    for (Protected value : values2) {
                        if (!values1.contains(value)) {
                            table.startRow().addValue(String.format("+ %s", value.getValue()));
                        }
                    }
                    output(table);
                }
            }
        }
    }

    /**
     * Every column is right-aligned except Name, which is set back to left once the columns exist.
     * Detailed mode adds received count and minimum, maximum and average age.
     */
    private void responseQueueQuery(QueueQuery.Response response) {
        TableFormatter table = new TableFormatter();
        table.alignColumns(Column.Align.RIGHT);
        if (summaryOutput) {
            table.addColumns(Localise.format("Name"), Localise.format("Messages"));
        } else {
            table.addColumns(Localise.format("Name"), Localise.format("Messages"),
                             Localise.format("Received"), Localise.format("Minimum age"),
                             Localise.format("Maximum age"), Localise.format("Average age"));
        }
        table.alignColumn(Localise.format("Name"), Column.Align.LEFT);

        for (Queue queue : response.getQueues()) {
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

    private void responseRoleQuery(RoleQuery.Response response) {
        TableFormatter table = new TableFormatter();
        table.addColumns(Localise.format("Role"), Localise.format("Description"));

        for (Role role : response.getRoles()) {
            table.addRow(role.getName(), role.getDescription());
        }

        output(table);
    }

    /**
     * One row per server connection, with State always right-aligned. Detailed mode adds user, OS,
     * version, address and the last update time.
     */
    private void responseServerQuery(ServerQuery.Response response) {
        TableFormatter table = new TableFormatter();
        if (summaryOutput) {
            table.addColumns(Localise.format("Host"), Localise.format("State"));
        } else {
            table.addColumns(Localise.format("Host"), Localise.format("State"),
                             Localise.format("%s User", "bc".toUpperCase()), Localise.format("OS User"),
                             Localise.format("Version"), Localise.format("OS"),
                             Localise.format("Address"),
                             Localise.format("Connected/disconnected"));
            table.alignColumn(Localise.format("Connected/disconnected"), Column.Align.RIGHT);
        }
        table.alignColumn(Localise.format("State"), Column.Align.RIGHT);

        // Copying into a TreeSet sorts the servers by Connection's natural ordering and merges
        // entries that compare equal.
        for (Connection server : new TreeSet<Connection>(response.getServers())) {
            table.startRow();
            table.addValue(server.getClientHostName());
            table.addValue(StringUtils.capitalise(server.getClientState()));
            if (!summaryOutput) {
                table.addValue(server.getClientUserName());
                table.addValue(server.getOsUserName());
                table.addValue(server.getClientVersion());
                table.addValue(server.getOS());
                table.addValue(server.getClientAddress());
                // The update time fills the Connected/disconnected column and is formatted in
                // timeZone.
                table.addValue(TimeUtils.format(server.getUpdateTime(), timeZone));
            }
        }

        output(table);
    }

}
