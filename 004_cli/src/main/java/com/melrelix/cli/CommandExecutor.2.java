/*
 * Turns query responses from a command connection into text tables for a command-line client and
 * hands each one to output, outputDiff or outputJobs. Most methods pick their layout from
 * summaryOutput: one row per item under column headers, or stacked label and value rows for each
 * item with a blank row between items. All timestamps are formatted in the shared timeZone field.
 * The two diff methods walk the returned items in order and compare each one with the next. Change
 * and group responses are grouped or filtered before their rows are added.
 */
package com.melrelix.cli;

import com.melrelix.cli.antlr.CommandsBaseListener;
import com.melrelix.core.BlissUtils;
import com.melrelix.core.BooleanUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TableFormatter;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.config.Config;
import com.melrelix.core.job.Job;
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
import java.net.URI;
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

public class CommandExecutor extends CommandsBaseListener {

    /**
     * Maps a change entry's tag to the label shown in the first column of the nested change
     * tables; the plural tags "acls" and "properties" share the labels of their singular forms.
     */
    private static final Map<String,String> tagLabels = new HashMap<>();
    static {
        tagLabels.put("acl","ACL");
        tagLabels.put("acls","ACL");
        tagLabels.put("cal","calendar");
        tagLabels.put("file", "file");
        tagLabels.put("ics","iCalendar");
        tagLabels.put("job", "job");
        tagLabels.put("property", "property");
        tagLabels.put("properties", "property");
    }
    /**
     * Used only for the date response. The "zzz" field prints a zone name, so the value being
     * formatted must carry a zone, or format throws.
     */
    private final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy");

    private final CommandConnection connection;

    /**
     * Starts as the JVM default zone and is passed to every TimeUtils.format call below.
     */
    private TimeZone timeZone = TimeZone.getDefault();
    /**
     * Chooses between the summary and detailed layouts in most response methods; responseJobQuery
     * reads the response's own isSummary flag instead.
     */
    private boolean summaryOutput = true;

    private void responseCalendarQuery(CalendarQuery.Response response) {
        TableFormatter table = new TableFormatter();
        // The TreeMap orders calendars by TimeUtils.getMonthSortKey of their names. Two calendars
        // with the same key overwrite each other, so only the later one is shown.
        Map<String,Calendar> calendars = new TreeMap<>();
        for(Calendar calendar: response.getCalendars())
            calendars.put( TimeUtils.getMonthSortKey(calendar.getName()), calendar );
        if(summaryOutput) {
            table.addColumns(Localise.format("Name"),Localise.format("Jobs"),Localise.format("Description"));
            for(Calendar calendar: calendars.values()) {
                table.addRow(
                    calendar.getName(),
                    calendar.getJobReferenceCount(),
                    calendar.getDescription()
                );
            }
        } else {
            // The row counter adds an empty separator row before every calendar except the first,
            // because row++ > 0 is false only on the first pass.
            int row = 0;
            table.alignColumn(1, TableFormatter.Column.Align.LEFT);
            for(Calendar calendar: calendars.values()) {
                if(row++ > 0)
                    table.addRow("","");
                table.addRow(Localise.format("Name"),calendar.getName());
                table.addRow(Localise.format("Description"),calendar.getDescription());
                // The URIs are copied so remove(0) does not change the calendar's own collection.
                // The first URI goes on the labelled row and the rest on rows with an empty label.
                // With includes A and B the rows are "iCal include A" and then "" B; an empty list
                // gives one labelled row with an empty value.
                List<URI> uris = new ArrayList<>(calendar.getInclusiveCalendars());
                table.addRow(Localise.format("iCal include"),uris.isEmpty() ? "" : uris.remove(0));
                for(URI uri: uris)
                    table.addRow("",uri);
                uris = new ArrayList<>(calendar.getExclusiveCalendars());
                table.addRow(Localise.format("iCal exclude"),uris.isEmpty() ? "" : uris.remove(0));
                for(URI uri: uris)
                    table.addRow("",uri);
                // Reference count and last-updated time are shown only when the response carries
                // no change ids.
                if(response.getChangeIds().isEmpty()) {
                    table.addRow(Localise.format("References"), calendar.getJobReferenceCount());
                    table.addRow(Localise.format("Last updated"),TimeUtils.format(calendar.getLastUpdated(),timeZone));
                }
            }
        }
        output(table);
    }

    /**
     * Compares neighbours in iteration order: calendars A, B, C give diffs A against B, then B
     * against C. A response with fewer than two calendars produces no output.
     */
    private void responseCalendarDiff(CalendarQuery.Response response) {
        Iterator<Calendar> calendars = response.getCalendars().iterator();
        if(calendars.hasNext()) {
            Calendar calendar1 = calendars.next();
            while(calendars.hasNext()) {
                Calendar calendar2 = calendars.next();
                outputDiff(calendar1.diff(calendar2));
                calendar1 = calendar2;
            }
        }
    }

    private void responseCalendarJobsQuery(CalendarJobsQuery.Response response) {
        TableFormatter table = new TableFormatter();
        // Uses the same first-row-labelled layout as the iCal URIs; the list is copied so the
        // response's collection is left unchanged.
        List<Name> jobs = new ArrayList<>(response.getJobs());
        table.addRow(Localise.format("Job"),jobs.isEmpty() ? "" : jobs.remove(0));
        for(Name job: jobs)
            table.addRow("",job);
        output(table);
    }

    private void responseChangeQuery(ChangeQuery.Response response) {
        // The commit flag is passed negated to getLabel, and it decides whether removed changes
        // get a sequence number.
        boolean commit = response.getType() == ChangeQuery.Type.COMMIT;
        TableFormatter table = new TableFormatter();
        if(summaryOutput) {
            table.addColumns(
                Localise.format("Time"),
                Localise.format("Change"),
                "",
                Localise.format("Action"),
                Localise.format("User"),
                Localise.format("Host")
            );
            table.alignColumn(2, TableFormatter.Column.Align.RIGHT);
            // Numbers rows 0, -1, -2 and so on. In a non-commit response, removed changes get a
            // blank cell and use no number, so updated, removed, created gives 0, blank, -1.
            int index = 0;
            for(Change change: response.getChanges()) {
                // A change with more than one entry is labelled Import, whatever its action.
                String action = change.getEntryCount() > 1 ? Localise.format("Import") :
                                StringUtils.capitalise(change.getAction().getLabel(!commit));
                if(change.getAction() == Change.Action.REMOVED && !commit) {
                    table.addRow(
                            TimeUtils.format(change.getTimestamp(), timeZone),
                            change.getId(),
                            "",
                            action,
                            change.getUser(),
                            change.getHost()
                    );
                } else {
                    table.addRow(
                            TimeUtils.format(change.getTimestamp(), timeZone),
                            change.getId(),
                            Integer.toString(index--),
                            action,
                            change.getUser(),
                            change.getHost()
                    );
                }
            }
        } else {
            int row = 0;
            table.alignColumn(1, TableFormatter.Column.Align.LEFT);
            for(Change change: response.getChanges()) {
                if(row++ > 0)
                    table.addRow("","");
                table.addRow(Localise.format("Change"),change.getId());
                // The Reference row is skipped for an empty reference; a null reference would
                // throw at isEmpty.
                String s = change.getReference();
                if(!s.isEmpty())
                    table.addRow(Localise.format("Reference"),s);
                table.addRow(Localise.format("Time"),TimeUtils.format(change.getTimestamp(),timeZone));
                table.addRow(Localise.format("Author"),change.getAuthor());
                table.addRow(Localise.format("User"),change.getUser());
                table.addRow(Localise.format("Host"),change.getHost());
                table.addRow(Localise.format("Client"),change.getClient(false));
                table.addRow(Localise.format("Changes"),change.getEntryCount());
                // Holds tag-plus-name ids of entries already listed as created or updated. A later
                // UPDATED entry for the same item is then dropped: creating job /a and then
                // updating it lists /a only under Created.
                Set<String> logged = new HashSet<>();
                // These nested tables are indented by nothing, and only the created table
                // right-aligns its first column. Each table collects one kind of action for the
                // current change.
                TableFormatter createTable = new TableFormatter(false).setIndent("").alignColumn(0, TableFormatter.Column.Align.RIGHT);
                TableFormatter updateTable = new TableFormatter(false).setIndent("");
                TableFormatter removeTable = new TableFormatter(false).setIndent("");
                TableFormatter unknownTable = new TableFormatter(false).setIndent("");
                List<String> data = new ArrayList<>();
                for(Change.Entry entry: change.getEntries()) {
                    String tag = entry.getTag();
                    // The shared list is cleared for every entry so each row holds exactly the
                    // label and the name; toArray hands the table a separate array each time.
                    data.clear();
                    // The label comes from the static tagLabels map. An unknown tag yields null in
                    // the first column.
                    data.add(tagLabels.get(tag));
                    Name name = entry.getName();
                    s = name.toString();
                    // The name "/_" is shown as "/"; every other name is shown as its toString
                    // value.
                    data.add(s.equals("/_") ? "/" : s);
                    // The id joins tag and name with no separator. It is used only as the key in
                    // logged.
                    String id = tag + s;
                    // The switch has no default branch, so an action outside these four cases adds
                    // no row.
                    switch(entry.getAction()) {
                        case CREATED:
                            createTable.addRow(data.toArray());
                            logged.add(id);
                            break;
                        case REMOVED:
                            removeTable.addRow(data.toArray());
                            break;
                        case UPDATED:
                            if(logged.add(id))
                            updateTable.addRow(data.toArray());
                            break;
                        case UNKNOWN:
                            unknownTable.addRow(data.toArray());
                            break;
                    }
                }
                // Sub-tables are added only when they hold rows, always in the order Created,
                // Updated, Removed, Other.
                if(createTable.getRowCount() > 0)
                    table.addRow(Localise.format("Created"),createTable);
                if(updateTable.getRowCount() > 0)
                    table.addRow(Localise.format("Updated"),updateTable);
                if(removeTable.getRowCount() > 0)
                    table.addRow(Localise.format("Removed"),removeTable);
                if(unknownTable.getRowCount() > 0)
                    table.addRow(Localise.format("Other"),unknownTable);
            }
        }
        output(table);
    }

    private void responseConfigQuery(ConfigQuery.Response response) {
        // Write permission on the configuration ACL directory decides whether secret values are
        // shown; without it they are replaced by asterisks in both layouts.
        boolean showSecrets = connection.hasPermission(BlissUtils.ACL_DIR_CONFIGURATION, ACL.Permission.WRITE);
        TableFormatter table = new TableFormatter();
        if(summaryOutput) {
            table.addColumns("Type", "Name", "Value");
            for(Config config: response.getConfigs()) {
                String type;
                // INTERNAL settings are split into "default" or "custom" by isDefault; any type
                // not listed is shown as "unknown".
                switch(config.getType()) {
                    case EXTERNAL:
                        type = "external";
                        break;
                    case INTERNAL:
                        type = config.isDefault() ? "default" : "custom";
                        break;
                    case USER:
                        type = "user";
                        break;
                    default:
                        type = "unknown";
                        break;
                }
                table.addRow(
                    type,
                    config.getName(),
                    config.isSecret() && !showSecrets ? "********" : config.getValue()
                );
            }
        } else {
            int row = 0;
            table.alignColumn(1, TableFormatter.Column.Align.LEFT);
            for(Config config : response.getConfigs()) {
                if(row++ > 0)
                    table.addRow("","");
                table.addRow(Localise.format("Name"), config.getName());
                if(config.hasDescription())
                    table.addRow(Localise.format("Description"), StringUtils.wrap(60, config.getDescription()));
                if(config.hasDefault())
                    table.addRow(Localise.format("Default"), config.getDefault());
                // A Value row appears only when the setting is not at its default, so default
                // settings show only the Default row.
                if(!config.isDefault())
                    table.addRow(Localise.format("Value"), config.isSecret() && !showSecrets ? "********" : config.getValue());
                // A row with just the "Secret" label marks secret settings, whether or not their
                // value was masked.
                if(config.isSecret())
                    table.addRow(Localise.format("Secret"));
            }
        }
        output(table);
    }

    private void responseConfigDiff(ConfigQuery.Response response) {
        Iterator<Config> configs = response.getConfigs().iterator();
        if(configs.hasNext()) {
            Config config1 = configs.next();
            // Permission is checked once, against the first config's path, and that answer applies
            // to every pair compared below.
            boolean showSecrets = connection.hasPermission(config1.getPath(), ACL.Permission.WRITE);
            while(configs.hasNext()) {
                Config config2 = configs.next();
                outputDiff(config1.diff(config2,showSecrets));
                config1 = config2;
            }
        }
    }

    private void responseConnectionList(ConnectionQuery.Response response) {
        TableFormatter table = new TableFormatter();
        if(summaryOutput) {
            table.addColumns(
                Localise.format("Host"),
                Localise.format("%s User", "bc".toUpperCase()),
                Localise.format("Type"),
                Localise.format("Client")
            );
            // The column is found by its header text, so the same Localise.format call must be
            // used here and in addColumns.
            table.alignColumn(Localise.format("Client"), TableFormatter.Column.Align.RIGHT);
        } else {
            table.addColumns(
                Localise.format("Host"),
                Localise.format("%s User", "bc".toUpperCase()),
                Localise.format("OS User"),
                Localise.format("Client"),
                Localise.format("Type"),
                Localise.format("OS"),
                Localise.format("Java"),
                Localise.format("Address"),
                Localise.format("Connection"),
                Localise.format("Authenticated"),
                Localise.format("Connected/disconnected")
            );
            table.alignColumn(Localise.format("Client"), TableFormatter.Column.Align.RIGHT);
            table.alignColumn(Localise.format("Connection"), TableFormatter.Column.Align.RIGHT);
            table.alignColumn(Localise.format("Authenticated"), TableFormatter.Column.Align.RIGHT);
            table.alignColumn(Localise.format("Connected/disconnected"), TableFormatter.Column.Align.RIGHT);
        }
        // The client's own connection id, read through this.connection because the loop variable
        // below has the same name as the field. In the detailed layout the matching row gets a ">
        // " prefix.
        String connectionId  = this.connection.getConnection().getId();
        // The TreeSet sorts connections by their natural ordering and drops any that compare
        // equal, so Connection must be Comparable or this throws ClassCastException.
        for(Connection connection: new TreeSet<>(response.getConnections())) {
            // Values are added strictly in column order, so each branch below must follow its own
            // header list: in the summary layout Type comes before Client, and in the detailed
            // layout Client comes before Type.
            table.startRow();
            table.addValue(connection.getClientHostName());
            table.addValue(connection.getClientUserName());
            if(summaryOutput) {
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
                if (id.equals(connectionId))
                    table.addValue("> " + connection.getId());
                else
                    table.addValue(id);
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
        if(summaryOutput) {
            table.addColumns(
                Localise.format("Name"),
                Localise.format("Description"),
                Localise.format("URI")
            );
        } else {
            table.addColumns(
                Localise.format("Name"),
                Localise.format("Description"),
                Localise.format("URI"),
                Localise.format("References"),
                Localise.format("Last modified"),
                Localise.format("Last refreshed")
            );
            table.alignColumn(Localise.format("References"),TableFormatter.Column.Align.RIGHT);
            table.alignColumn(Localise.format("Last modified"),TableFormatter.Column.Align.RIGHT);
            table.alignColumn(Localise.format("Last refreshed"),TableFormatter.Column.Align.RIGHT);
        }
        // iCalendars are ordered by the same month sort key as calendars; two with equal keys keep
        // only the later one.
        Map<String,ICalendar> calendars = new TreeMap<>();
        for(ICalendar calendar: response.getICalendars())
            calendars.put(TimeUtils.getMonthSortKey(calendar.getName()), calendar);
        for(ICalendar calendar: calendars.values()) {
            table.startRow();
            table.addValue(calendar.getName());
            // The summary flag is passed to getDescription, so the description text can differ
            // between the two layouts.
            table.addValue(calendar.getDescription(summaryOutput));
            table.addValue(calendar.getURI());
            // Only the detailed layout adds the three extra values, which match the three
            // right-aligned columns declared above.
            if(!summaryOutput) {
                table.addValue(calendar.getListenerCount());
                table.addValue(TimeUtils.format(calendar.getLastModified(),timeZone));
                table.addValue(TimeUtils.format(calendar.getLastRefreshed(),timeZone));
            }
        }
        output(table);
    }

    private void responseGroupQuery(GroupQuery.Response response) {
        TableFormatter table = new TableFormatter();
        table.addColumns(
            Localise.format("Type"),
            Localise.format("Name"),
            Localise.format("Description")
        );
        // Entries that share a name and arrive one after another are gathered into one set and
        // become one row. The name starts as null so the first entry always opens a group. The
        // same name appearing again later, after a different one, gives a second row.
        String name = null;
        TreeSet<Group.Entry> entries = new TreeSet<>();
        for(Group.Entry entry: response.getEntries()) {
            if(!entry.getName().equals(name)) {
                if(!entries.isEmpty()) {
                    addGroupEntry(table, entries);
                    entries.clear();
                }
                name = entry.getName();
            }
            entries.add(entry);
        }
        // Flushes the last group, which the loop only closes when a new name appears.
        if(!entries.isEmpty())
            addGroupEntry(table, entries);
        output(table);
    }

    /**
     * The type cell joins the tags of every entry in the group, from the greatest entry down to
     * the least. Name and description come from the greatest entry. A name of type GROUP gets a
     * trailing "/" unless it is ".".
     */
    private void addGroupEntry(TableFormatter table, TreeSet<Group.Entry> entries) {
        StringBuilder type = new StringBuilder();
        for(Group.Entry e: entries.descendingSet())
            type.append(e.getType().getTag());
        Group.Entry entry = entries.last();
        String name = entry.getName();
        if(entry.getType() == Group.Entry.Type.GROUP && !name.equals("."))
            name += "/";
        table.addRow(
            type.toString(),
            name,
            entry.getDescription()
        );
    }

    private void responseJobQuery(JobQuery.Response response) {
        TableFormatter table = new TableFormatter();
        // The layout here follows the response's isSummary flag, not the summaryOutput field.
        if(response.isSummary()) {
            table.addColumns(
                Localise.format("Job"),
                Localise.format("Type"),
                Localise.format("Mode"),
                Localise.format("Description")
            );
            // Columns are found by their localised header text, which must match the strings
            // passed to addColumns.
            table.alignColumn(Localise.format("Job"),TableFormatter.Column.Align.LEFT);
            table.alignColumn(Localise.format("Description"),TableFormatter.Column.Align.LEFT);
            for(Job job: response.getJobs()) {
                table.addRow(
                    job.getName().toString(),
                    job.getType().getLabel(),
                    StringUtils.capitalise(job.getMode()),
                    job.getDescription()
                );
            }
            output(table);
        } else {
            // The detailed layout hands the jobs to outputJobs with false, and no table is built.
            outputJobs(response.getJobs(),false);
        }
    }

}
