package com.melrelix.cli;

import com.melrelix.cli.antlr.CommandsBaseListener;
import com.melrelix.core.BlissUtils;
import com.melrelix.core.BooleanUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyList;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TableFormatter;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.config.Config;
import com.melrelix.core.job.Command;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Condition;
import com.melrelix.core.job.ContainerJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.MailJob;
import com.melrelix.core.job.SQLJob;
import com.melrelix.core.job.TriggerJob;
import com.melrelix.core.job.URLJob;
import com.melrelix.core.schedule.Schedule;
import com.melrelix.core.security.ACL;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.message.CalendarJobsQuery;
import com.melrelix.messaging.message.CalendarQuery;
import com.melrelix.messaging.message.Change;
import com.melrelix.messaging.message.ChangeQuery;
import com.melrelix.messaging.message.ConfigQuery;
import com.melrelix.messaging.message.Connection;
import com.melrelix.messaging.message.ConnectionQuery;
import com.melrelix.messaging.message.DateQuery;
import com.melrelix.messaging.message.Group;
import com.melrelix.messaging.message.GroupQuery;
import com.melrelix.messaging.message.ICalendarQuery;
import com.melrelix.messaging.message.JobQuery;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.messaging.message.calendar.ICalendar;
import java.net.URL;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Turns query responses into formatted tables or text on the CLI. When summaryOutput is true, each
 * list prints as one row per item; when false, each item prints as a block of label/value rows.
 */
public class CommandExecutor extends CommandsBaseListener {
    /**
     * Maps a change entry's tag to the label shown in the change detail view. A tag with no entry
     * maps to null, and that null is put in the table row unchanged.
     */
    private static Map<String, String> tagLables = new HashMap<>();
    private DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy");
    private CommandConnection connection;
    private TimeZone timeZone = TimeZone.getDefault();
    private boolean summaryOutput = true;

    /**
     * Compares each calendar with the next one in response order and prints one diff per adjacent
     * pair. Three calendars give two diffs, A-B and B-C. With zero or one calendar nothing is
     * printed.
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
     * The first job shares the row with the "Job" label and the rest follow under a blank label.
     * Working on a copy keeps remove(0) from changing the response's list. An empty list prints
     * the label with an empty value.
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
     * The COMMIT type decides the tense of the action label and whether removed changes get a
     * relative index.
     */
    private void responseChangeQuery(ChangeQuery.Response response) {
        boolean commit = response.getType() == ChangeQuery.Type.COMMIT;
        TableFormatter table = new TableFormatter();
        if (summaryOutput) {
            table.addColumns(Localise.format("Time"), Localise.format("Change"), "",
                Localise.format("Action"), Localise.format("User"), Localise.format("Host"));
            table.alignColumn(2, TableFormatter.Column.Align.RIGHT);
            // The relative index counts down from 0 for each change listed, giving 0, -1, -2 and
            // so on. A REMOVED change on a non-commit query gets a blank index and does not use up
            // a number.
            int index = 0;
            for (Change change : response.getChanges()) {
                // A change with more than one entry shows as "Import" instead of its single
                // action.
                String action = change.getEntryCount() > 1 ? Localise.format("Import")
                    : StringUtils.capitalise(change.getAction().getLabel(!commit));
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
                // Puts a blank row between change blocks, but not before the first one.
                if (row++ > 0) {
                    table.addRow("", "");
                }
                table.addRow(Localise.format("Change"), change.getId());
                String s = change.getReference();
                // The reference row appears only when a reference is present. This assumes
                // getReference never returns null.
                if (!s.isEmpty()) {
                    table.addRow(Localise.format("Reference"), s);
                }
                table.addRow(Localise.format("Time"), TimeUtils.format(change.getTimestamp(), timeZone));
                table.addRow(Localise.format("Author"), change.getAuthor());
                table.addRow(Localise.format("User"), change.getUser());
                table.addRow(Localise.format("Host"), change.getHost());
                table.addRow(Localise.format("Client"), change.getClient(false));
                table.addRow(Localise.format("Changes"), change.getEntryCount());
                // Holds tag+name keys already listed as created or updated. A later UPDATED entry
                // for the same object is then left out, so each object shows up once under Created
                // or Updated.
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
                    data.add(tagLables.get(tag));
                    Name name = entry.getName();
                    s = name.toString();
                    // The name "/_" is shown as "/".
                    data.add(s.equals("/_") ? "/" : s);
                    // The key joins the tag and the name, so the same name under two different
                    // tags is counted as two separate objects.
                    String id = tag + s;
                    switch (entry.getAction()) {
                        case CREATED:
                            createTable.addRow(data.toArray());
                            logged.add(id);
                            break;
                        case UPDATED:
                            if (logged.add(id)) {
                                updateTable.addRow(data.toArray());
                            }
                            break;
                        // REMOVED and UNKNOWN entries are always listed and do not look at the
                        // logged set.
                        case REMOVED:
                            removeTable.addRow(data.toArray());
                            break;
                        case UNKNOWN:
                            unknownTable.addRow(data.toArray());
                            break;
                    }
                }
                // A section header is added only when it has rows, so empty categories print
                // nothing.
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
        // Secret values are hidden unless the user can write the configuration ACL directory.
        boolean showSecrets = connection.hasPermission(BlissUtils.ACL_DIR_CONFIGURATION, ACL.Permission.WRITE);
        TableFormatter table = new TableFormatter();
        if (summaryOutput) {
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
                // A secret value is replaced with a fixed mask, so its length is not shown.
                table.addRow(type, config.getName(), config.isSecret() && !showSecrets ?
                    "********" : config.getValue());
            }
        } else {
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
                // In the detail view the value row is left out when the value equals the default.
                // The Default row already shows it.
                if (!config.isDefault()) {
                    table.addRow(Localise.format("Value"), config.isSecret() && !showSecrets ?
                        "********" : config.getValue());
                }
                if (config.isSecret()) {
                    // A label with no value marks the config as secret.
                    table.addRow(Localise.format("Secret"));
                }
            }
        }
        output(table);
    }

    /**
     * Compares adjacent configs pairwise, as responseCalendarDiff does. Only the first config's
     * path is used for the permission check, and the result applies to every diff in the response.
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

    private void responseConnectionList(ConnectionQuery.Response response) {
        TableFormatter table = new TableFormatter();
        if (summaryOutput) {
            table.addColumns(Localise.format("Host"), Localise.format("%s User", "bc".toUpperCase()),
                Localise.format("Type"), Localise.format("Client"));
            // Columns are looked up by their localised header, so the header text and this lookup
            // must stay the same.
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
        // The id of this client's own connection, used to mark that row with "> " in detailed
        // output.
        String connectionId = connection.getConnection().getId();
        // The loop variable shadows the connection field. Inside the loop, "connection" means the
        // listed entry. The TreeSet sorts by Connection's natural order and drops duplicates.
        for (Connection connection : new TreeSet<>(response.getConnections())) {
            table.startRow();
            table.addValue(connection.getClientHostName());
            table.addValue(connection.getClientUserName());
            // Values are added in column order, and summary and detail views use different orders.
            // Any change here must match the addColumns calls above.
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

    private void responseDateQuery(DateQuery.Response response) {
        output(response.getDate().format(dateTimeFormatter));
    }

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
        // Calendars are keyed by a month-aware sort key so that month names sort in calendar
        // order. Two names that give the same key keep only the last one.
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

    private void responseGroupQuery(GroupQuery.Response response) {
        TableFormatter table = new TableFormatter();
        table.addColumns(Localise.format("Type"), Localise.format("Name"), Localise.format("Description"));
        // The loop assumes entries with the same name arrive next to each other. Each run of equal
        // names is collected and printed as one row. A name that shows up again later, not next to
        // its earlier run, gives a second row.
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
     * Joins the type tags of all entries with the same name into one type string, highest first.
     * The row's name and description come from the highest entry. A group name gets a trailing
     * "/", except for ".".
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

    private void responseJobQuery(JobQuery.Response response) {
        TableFormatter table = new TableFormatter();
        // This uses the response's own summary flag, not summaryOutput.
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
                // Each cast is null when the job is not of that type, so each type-specific block
                // below runs only for matching jobs.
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
                    // A container job shows Image in place of Host and has no Input row. The cast
                    // below depends on this instanceof check.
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
                        // A label with no value keeps the rows the same whether or not a command
                        // is set.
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
                    table.addRow(Localise.format("URL"), NetUtils.decodeBraces(sJob.getURL().toString()));
                    table.addRow(Localise.format("SQL"), sJob.hasSQL() ?
                        StringUtils.join("\n", sJob.getSQL()) : "");
                }
                if (tJob != null) {
                    table.addRow(Localise.format("Delay"), tJob.getDelay().toString(true));
                }
                if (uJob != null) {
                    table.addRow(Localise.format("URL"), uJob.getURL().toString());
                    table.addRow(Localise.format("Method"), uJob.getMethod().getLabel());
                }
                // Only non-container command jobs, SQL jobs and URL jobs have an Output row. The
                // && binds before ||.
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
                // The first item goes on the labelled row and the rest go on rows with a blank
                // label. An empty list still prints the label.
                table.addRow(Localise.format("Conditions"), conditions.isEmpty() ? "" : conditions.remove(0));
                for (Condition condition : conditions) {
                    table.addRow("", condition.toString());
                }
                table.addRow(Localise.format("Triggers"), triggers.isEmpty() ? "" : triggers.remove(0));
                for (Condition trigger : triggers) {
                    table.addRow("", trigger.toString());
                }
                // The list is copied so that remove(0) does not change the job's schedules.
                List<Schedule> schedules = new ArrayList<>(job.getSchedules());
                table.addRow(Localise.format("Schedules"), schedules.isEmpty() ? "" :
                    CommandExecutor.toString(schedules.remove(0), job.getTimeZone()));
                for (Schedule schedule : schedules) {
                    table.addRow("", CommandExecutor.toString(schedule, job.getTimeZone()));
                }
                // The group properties are added after the job's own properties. SYSTEM and UNSET
                // are always allowed, along with the job's own types.
                PropertyList propertyList = new PropertyList(name, connection.getACLValidator());
                propertyList.setDefaultType(job.getDefaultPropertyType());
                propertyList.setSupportedTypes(job.getPropertyTypes());
                propertyList.addSupportedType(Property.Type.SYSTEM);
                propertyList.addSupportedType(Property.Type.UNSET);
                propertyList.addProperties(job.getProperties());
                propertyList.addProperties(getGroupProperties(name));
                // The Properties label is always printed, even when there are no properties.
                table.startRow();
                table.addValue(Localise.format("Properties"));
                if (!propertyList.getProperties().isEmpty()) {
                    TableFormatter propertiesTable = propertyList.asTable();
                    propertiesTable.alignColumn(0, TableFormatter.Column.Align.LEFT);
                    propertiesTable.setIndent("");
                    // Puts the nested property table in line: its first line goes on the
                    // Properties row and each later line goes on its own row under a blank label.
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
}
