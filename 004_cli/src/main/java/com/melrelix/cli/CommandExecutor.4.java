/*
 * Turns typed command lines into messages for the server and prints the server's replies as
 * tables, text or JSON. The inner parser runs the ANTLR lexer and parser over one line with itself
 * as parse listener, so each exit callback builds a query or command message as soon as its rule
 * finishes. Some callbacks fetch server objects synchronously through executeCommand while still
 * parsing, for example to check a role or choose between create and update. State is shared across
 * these steps: currentGroup and currentName resolve relative names, user answers "self", and
 * summaryOutput is set during parsing and read later by the response formatters.
 */
package com.melrelix.cli;

import com.melrelix.cli.antlr.CommandsBaseListener;
import com.melrelix.cli.antlr.CommandsLexer;
import com.melrelix.cli.antlr.CommandsParser;
import com.melrelix.core.Filter;
import com.melrelix.core.IOUtils;
import com.melrelix.core.JSONUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.NameUtils;
import com.melrelix.core.Property;
import com.melrelix.core.Result;
import com.melrelix.core.Role;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TableFormatter;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.Usage;
import com.melrelix.core.UsageFormatter;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.ContainerJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.JobConfirmValidator;
import com.melrelix.core.job.MailJob;
import com.melrelix.core.job.SQLJob;
import com.melrelix.core.job.TriggerJob;
import com.melrelix.core.job.URLJob;
import com.melrelix.core.schedule.cron.Import;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.HostACL;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.ACLCommand;
import com.melrelix.messaging.message.ACLQuery;
import com.melrelix.messaging.message.AgentQuery;
import com.melrelix.messaging.message.Announcement;
import com.melrelix.messaging.message.AnnouncementCommand;
import com.melrelix.messaging.message.CalendarQuery;
import com.melrelix.messaging.message.ChangeQuery;
import com.melrelix.messaging.message.ClusterQuery;
import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.GroupQuery;
import com.melrelix.messaging.message.HostACLQuery;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.JobQuery;
import com.melrelix.messaging.message.PropertyQuery;
import com.melrelix.messaging.message.ResultMessage;
import com.melrelix.messaging.message.RoleQuery;
import com.melrelix.messaging.message.ServiceQuery;
import com.melrelix.messaging.message.Topic;
import com.melrelix.messaging.message.TopicQuery;
import com.melrelix.messaging.message.UserCommand;
import com.melrelix.messaging.message.UserQuery;
import com.melrelix.messaging.message.calendar.Calendar;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ConsoleErrorListener;
import org.antlr.v4.runtime.ParserRuleContext;
import org.json.JSONObject;

public class CommandExecutor extends CommandsBaseListener {
    /**
     * Every query and command goes through this connection in executeCommand; cronImport and
     * confirmJobAction also use it.
     */
    private final CommandConnection connection;
    /**
     * When this is non-null, confirmJobAction does not prompt on the console and asks for a
     * 'confirm' suffix instead.
     */
    private final CommandListener commandListener;

    /**
     * A role name that exitAclSet accepts without asking the server whether the role exists.
     */
    private static String everyoneRoleName;

    /**
     * The logged-in user: getUser("self") returns it, and "acl list self" filters by its name.
     */
    private User user;
    private CommandParser parser;
    /**
     * Relative names and path filters are resolved against this group; it starts at the root.
     */
    private Name currentGroup = Name.ROOT;
    /**
     * Raw text of the last name resolved with saveCurrent set, kept unresolved and
     * uncanonicalised.
     */
    private String currentName = "/";

    /**
     * Set by the parse callbacks and read by formatters such as responseTopicQuery to choose short
     * or full columns.
     */
    private boolean summaryOutput = true;

    private void responseClusterQuery(ClusterQuery.Response response) {
        // Only the keys named by the response's filters are kept; if none remain, nothing is
        // printed, otherwise the JSON is printed with two-space indentation.
        JSONObject info = JSONUtils.filter(response.getInfo(), response.getFilters());
        if (info.length() > 0)
            output(info.toString(2));
    }

    private void responseTopicQuery(TopicQuery.Response response) {
        TableFormatter table = new TableFormatter();
        // Every column is right-aligned first, then Name alone is switched back to left, so the
        // counts line up.
        table.alignColumns(TableFormatter.Column.Align.RIGHT);
        if (summaryOutput)
            table.addColumns(Localise.format("Name"), Localise.format("Messages"));
        else
            table.addColumns(Localise.format("Name"), Localise.format("Messages"), Localise.format("Received"));
        table.alignColumn(Localise.format("Name"), TableFormatter.Column.Align.LEFT);
        for (Topic topic : response.getTopics()) {
            table.startRow();
            table.addValue(topic.getName());
            table.addValue(topic.getPending());
            if (!summaryOutput)
                table.addValue(topic.getReceived());
        }
        output(table);
    }

    private void responseUserQuery(UserQuery.Response response) {
        TableFormatter table = new TableFormatter();
        table.addColumns(Localise.format("User"), Localise.format("Service"), Localise.format("Description"), Localise.format("Roles"));
        for (User user : response.getUsers()) {
            table.startRow();
            table.addValue(user.getName());
            table.addValue(user.getUserType());
            table.addValue(user.getDescription());
            // The everyone role name is appended to each user's own roles, so every row lists it.
            table.addValue(StringUtils.join(" ", " ", new String[]{StringUtils.join(" ", user.getRoles()), Role.EVERYONE_NAME}));
        }
        output(table);
    }

    /**
     * Only CREATE, DELETE and UPDATE print anything; any other action is silent.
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
        }
    }

    private void responseHostACLQuery(HostACLQuery.Response response) {
        TableFormatter table = new TableFormatter();
        table.addColumns(Localise.format("User/Role"), Localise.format("Pattern"));
        // Only the first list of values is shown; it holds the current host ACLs.
        for (HostACL acl : response.getValues().get(0))
            table.addRow(acl.getUserRole(), acl.getPattern());
        output(table);
    }

    /**
     * Compares the first host ACL list with each later one, printing one table per list that
     * differs. Lines starting with "-" are in the first list only, and lines starting with "+" are
     * in the later list only.
     */
    private void responseHostACLDiff(HostACLQuery.Response response) {
        Iterator<List<HostACL>> hostACLs = response.getValues().iterator();
        if (hostACLs.hasNext()) {
            TableFormatter table = new TableFormatter(false);

            // TreeSet makes the comparison ignore order and duplicates, and it prints entries in
            // sorted order.
            Set<HostACL> hostACLS1 = new TreeSet<>(hostACLs.next());
            while (hostACLs.hasNext()) {
                Set<HostACL> hostACLS2 = new TreeSet<>(hostACLs.next());
                if (!hostACLS1.equals(hostACLS2)) {
                    // The table is reused, so it is emptied first; each printed table then holds
                    // only one comparison.
                    table.clear();
                    for (HostACL hostACL : hostACLS1)
                        if (!hostACLS2.contains(hostACL))
                            table.startRow().addValue(String.format("- %s", hostACL.toString()));
                    for (HostACL hostACL : hostACLS2)
                        if (!hostACLS1.contains(hostACL))
                            table.startRow().addValue(String.format("+ %s", hostACL.toString()));
                    output(table);
                }
            }
        }
    }

    /**
     * An empty or null service name means no service of this type is configured, and a one-line
     * message is printed instead of the table.
     */
    private void responseServiceQuery(ServiceQuery.Response response) {
        String name = response.getName();
        if (!StringUtils.isNullOrEmpty(name)) {
            TableFormatter table = new TableFormatter();
            // A two-column key/value layout with no header, with labels right-aligned against
            // their values.
            table.displayHeader(false);
            table.alignColumn(0, TableFormatter.Column.Align.RIGHT);

            String s;
            if (response.isConnected())
                s = Localise.format("%1$s - connected %2$s", name, TimeUtils.format(response.getConnected()));
            else
                s = Localise.format("%1$s - connecting", name);
            table.addRow(Localise.format("%1$s service", response.getType().getSuffix()), s);

            if (!StringUtils.isNullOrEmpty(s = response.getDescription()))
                table.addRow("", s);

            if (!StringUtils.isNullOrEmpty(s = response.getMessage()))
                table.addRow("Error", s);

            output(table);
        }
        else
            output("No %1$s service configured", response.getType().getSuffix().toLowerCase());
    }

    /**
     * Creates jobs from cron files on the server. It reads a single file, or the plain files
     * directly inside a directory, skipping names that start with a dot and not descending into
     * subdirectories. If any file fails to read or parse, the errors are printed and no job is
     * created.
     */
    private void cronImport(Name root, String hostName, File name, TimeZone timeZone, boolean raw, boolean enable) {
        List<File> files = new ArrayList<>();
        List<Job> jobs = new ArrayList<>();

        if (!name.exists()) {
            outputError("%s is not a file or directory", name);
            return;
        }

        if (name.isFile())
            files.add(name);
        else {
            File[] fa = name.listFiles();
            if (fa != null)
                for (File file : fa)
                    if (file.isFile() && !file.getName().startsWith("."))
                        files.add(file);
        }

        boolean hasErrors = false;
        // One importer is used for every file, and its hasErrors result is checked after each
        // parse.
        Import importer = new Import(connection, root, raw);
        for (File file : files) {
            try {
                jobs.addAll(importer.parse(file, hostName, timeZone));
            } catch (IOException e) {
                outputError("Error importing %s - %s", file, e.getMessage());
                hasErrors = true;
                // A file that cannot be read is skipped; the importer's error list is not checked
                // for it.
                continue;
            }

            if (importer.hasErrors()) {
                outputError("Errors importing %s", file);
                for (Import.Error error : importer.getErrors())
                    outputError("- " + error.toString());
                hasErrors = true;
            }
        }
        if (hasErrors)
            return;

        // A job that cannot be enabled is reported but still created below, in whatever mode the
        // importer gave it.
        if (enable)
            for (Job job : jobs)
                if (job.canEnable())
                    job.setMode(Job.Mode.ENABLED);
                else
                    outputError("Cannot enable %s - %s", job.getName(), job.canEnableReason());

        TableFormatter results = new TableFormatter(false);
        for (Job job : jobs) {
            // Errors are not printed here; each job's outcome becomes a row in the results table
            // instead: created, error with the server's message, or fatal when there is no
            // response at all.
            ResultMessage response = executeCommand(new JobCommand(job, JobCommand.Action.CREATE), false);
            if (response != null) {
                Result result = response.getResult();
                if (result.wasSuccess())
                    results.addRow(job.getName(), Localise.format("created"));
                else
                    results.addRow(job.getName(), Localise.format("error"), result.getMessage());
            } else
                results.addRow(job.getName(), Localise.format("fatal"), Localise.format("unexpected error"));
        }
        output(results);
    }

    private JobConfirmValidator jobConfirmValidator;

    /**
     * Returns true when the action may go ahead. Jobs whose confirm setting is off pass at once.
     * With a command listener present, the caller is warned and false is returned. Otherwise the
     * console prompt repeats until the reply is yes or no, in any letter case.
     */
    private boolean confirmJobAction(Name name, Job.Action action) {
        if (!jobConfirmValidator.getJobConfirm(Hazelcast.getJobMap(connection.getHazelcast()).get(name)).isConfirm())
            return true;

        if (commandListener != null) {
            output(CommandOutput.Level.WARN, "Append 'confirm' to command to %s job.", action.toString().toLowerCase());
            return false;
        }

        while (true) {
            String response = IOUtils.readLine(Localise.format("%s job (Yes/No): ", StringUtils.capitalise(action.toString()))).trim();
            if (response != null)
                switch (response.toLowerCase()) {
                    case "yes":
                        return true;
                    case "no":
                        return false;
                }
        }
    }

    /**
     * Finds the ACL entry for one user or role on a name. With exact set, the result is null
     * unless the first ACL in the answer belongs to that very name, so an entry set on a different
     * name is not reported as existing here.
     */
    private ACL getACL(Name name, String role, boolean exact) {
        List<ACL> acls = ((ACLQuery.Response)executeCommand(new ACLQuery(name))).getACLs(0);
        if (acls.size() > 0 && (!exact || acls.get(0).getName().equals(name)))
            for (ACL acl : acls)
                if (acl.getUserRole().equals(role))
                    return acl;
        return null;
    }

    private Job getJob(Name name) {
        List<Job> jobs = ((JobQuery.Response)executeCommand(new JobQuery(name))).getJobs();
        // Zero matches and several matches both count as missing: an error is printed and null is
        // returned.
        if (jobs.size() != 1) {
            outputError("Job %s does not exist", name);
            return null;
        }
        return jobs.get(0);
    }

    /**
     * This getter and the five below return the job as the requested subclass, copying it into a
     * new instance of that subclass when its type differs; a null from getJob passes straight
     * through, because casting null is allowed.
     */
    private CommandJob getCommandJob(Name name) {
        Job job = getJob(name);
        if (job != null && !(job instanceof CommandJob))
            job = new CommandJob(job);
        return (CommandJob)job;
    }

    private ContainerJob getContainerJob(Name name) {
        Job job = getJob(name);
        if (job != null && !(job instanceof ContainerJob))
            job = new ContainerJob(job);
        return (ContainerJob)job;
    }

    private MailJob getMailJob(Name name) {
        Job job = getJob(name);
        if (job != null && !(job instanceof MailJob))
            job = new MailJob(job);
        return (MailJob)job;
    }

    private TriggerJob getTriggerJob(Name name) {
        Job job = getJob(name);
        if (job != null && !(job instanceof TriggerJob))
            job = new TriggerJob(job);
        return (TriggerJob)job;
    }

    private SQLJob getSQLJob(Name name) {
        Job job = getJob(name);
        if (job != null && !(job instanceof SQLJob))
            job = new SQLJob(job);
        return (SQLJob)job;
    }

    private URLJob getURLJob(Name name) {
        Job job = getJob(name);
        if (job != null && !(job instanceof URLJob))
            job = new URLJob(job);
        return (URLJob)job;
    }

    private Calendar getCalendar(Name name) {
        Calendar calendar = ((CalendarQuery.Response)executeCommand(new CalendarQuery(name))).getCalendar();
        if (calendar == null)
            outputError("Calendar %s does not exist", name);
        return calendar;
    }

    private User getUser(String name) {
        // The literal name "self" means the logged-in user and needs no server query.
        if (name.equals("self"))
            return this.user;
        User user = ((UserQuery.Response)executeCommand(new UserQuery(name))).getUser();
        if (user == null)
            outputError("User %s does not exist", name);
        return user;
    }

    /**
     * With includeUsers set, user names also resolve, and the error message names user/role
     * instead of role.
     */
    private Role getRole(String name, boolean includeUsers) {
        Role role = ((RoleQuery.Response) executeCommand(new RoleQuery(name, includeUsers))).getRole();
        if (role == null) {
            if (includeUsers)
                outputError("User/role %s does not exist", name);
            else
                outputError("Role %s does not exist", name);
            return null;

        }
        return role;
    }

    private boolean isGroup(Name group) {
        // Errors are not printed, so a missing group just yields false.
        return executeCommand(new GroupQuery(group), false).getResult().wasSuccess();
    }

    private List<Property> getGroupProperties(Name group) {
        PropertyQuery.Response propertiesResponse = (PropertyQuery.Response)executeCommand(new PropertyQuery(group, false));
        // If the query fails, an empty list is returned, so getGroupProperty then finds nothing
        // and returns null.
        return (propertiesResponse.getResult().wasSuccess()) ? propertiesResponse.getProperties(0) : new ArrayList<Property>();
    }

    private Property getGroupProperty(Name group, String name) {
        for (Property property : getGroupProperties(group))
            if (property.getName().equals(name))
                return property;
        return null;
    }

    private boolean isGroupProperty(Name group, String name) {
        return getGroupProperty(group, name) != null;
    }

    private ResultMessage executeCommand(CommandMessage command) {
        return executeCommand(command, true);
    }

    /**
     * Sends the command and waits for the reply. When outputErrors is true, a failed result's
     * message is printed; the response is returned either way so callers can inspect it.
     */
    private ResultMessage executeCommand(CommandMessage command, boolean outputErrors) {
        ResultMessage response = connection.sendReceive(command);
        if (outputErrors && !response.getResult().wasSuccess())
            outputError(response.getResult().getMessage());
        return response;
    }

    private class CommandParser extends CommandsBaseListener implements ANTLRErrorListener {
        CommandsBaseListener listener;
        CommandsParser parser;
        UsageFormatter usage;
        Message command;
        int errors;

        public CommandParser(CommandsBaseListener listener) throws IOException {
            this.listener = listener;

            usage = new UsageFormatter(this);
            // The parser starts without a token stream; parse sets a new one for each line.
            parser = new CommandsParser(null);
            parser.setTrimParseTree(true);
            // Removing the console listener stops the ANTLR runtime from printing syntax errors to
            // stderr; this object is registered as the error listener instead.
            parser.removeErrorListener(ConsoleErrorListener.INSTANCE);
            // As a parse listener, the exit methods run while the parser is still building the
            // tree, so there is no separate tree walk.
            parser.addParseListener(this);
            parser.addErrorListener(this);
        }

        /**
         * Builds the filter for a name pattern relative to currentGroup. An empty pattern yields a
         * prefix filter on the group, or a match-all filter when the group path is empty.
         * Otherwise a regex is built: for group "/g", "/a" gives "^/a.*", "^x" gives "^/g/x.*",
         * and "x" gives "/g/.*x.*".
         */
        private Filter getPathFilter(String pattern) {
            String regex;
            String group = currentGroup.getPath();

            if (pattern.length() < 1)
                if (group.length() < 1)
                    return new Filter();
                else if (group.length() > 1)
                    return new Filter(group+"/", Filter.Type.STARTS_WITH);
                else
                    return new Filter(group, Filter.Type.STARTS_WITH);
            else if (pattern.startsWith("/"))
                regex = "^"+pattern;
            else if (pattern.startsWith("^"))
                regex = "^"+group+"/"+pattern.substring(1);
            else
                regex = group+"/.*"+pattern;
            // A regex that already ends in "$" or ".*" is left open or closed as written.
            if (!(regex.endsWith("$") || regex.endsWith(".*")))
                regex += ".*";
            // Doubled slashes are collapsed; for the root group "/", "^x" first gives "^//x" and
            // becomes "^/x.*".
            return new Filter(regex.replaceAll("//", "/"), Filter.Type.REGEX);
        }

        private Name getName(ParserRuleContext name) {
            return getName(name, true);
        }

        /**
         * A name starting with "/" is absolute; any other name is parsed relative to currentGroup.
         * Either way the result is canonicalised.
         */
        private Name getName(ParserRuleContext name, boolean saveCurrent) {
            String value = name.getText();
            if (saveCurrent)
                currentName = value;
            return NameUtils.getCanonicalName(value.startsWith("/") ? Name.parse(value) : Name.parse(currentGroup, value));
        }

        /**
         * The counters are reset for each line. Running the command rule fires the exit callbacks,
         * and any of them may set command. Any counted error turns the result into null; null is
         * also returned when no callback set a command.
         */
        public Message parse(String commandLine) {
            command = null;
            errors = 0;

            ANTLRInputStream input = new ANTLRInputStream(commandLine);
            CommandsLexer lexer = new CommandsLexer(input);
            CommonTokenStream tokens = new CommonTokenStream(lexer);
            parser.setInputStream(tokens);
            parser.command();

            return errors == 0 ? command : null;
        }

        public boolean wasError() {
            return errors != 0;
        }

        /**
         * Asks for the change history of ACLs on one name, shown in summary form.
         */
        @Override
        @Usage(name="acl changes", args="<name>", description="List changes to a specific acl.")
        public void exitAclChanges(CommandsParser.AclChangesContext ctx) {
            if (wasError())
                return;
            summaryOutput = true;
            command = new ChangeQuery(getName(ctx.uri()), ChangeQuery.Type.ACLS);
        }

        /**
         * The name plus up to two change tokens select which ACL versions are compared; responses
         * of this kind suit a diff formatter such as responseHostACLDiff.
         */
        @Override
        @Usage(name="acl diff", args="<name> [<change> [<change>]]", description="Show the difference between two versions of an acl")
        public void exitAclDiff(CommandsParser.AclDiffContext ctx) {
            if (wasError())
                return;
            command = new ACLQuery(getName(ctx.uri()), getChangeIds(ctx.token()));
        }

        /**
         * "self" restricts the listing to the logged-in user, and a name restricts it to that
         * name; the two can be combined.
         */
        @Override
        @Usage(name="acl list", args="[self] [<name>]", description="list all acls or acls for a specific user and/or group.")
        public void exitAclList(CommandsParser.AclListContext ctx) {
            if (wasError())
                return;
            ACLQuery query = new ACLQuery();
            if (ctx.self() != null)
                query.setUserName(user.getName());
            if (ctx.uri() != null)
                query.setName(getName(ctx.uri()));
            command = query;
        }

        /**
         * Lists one name's ACL as it was at a single change id.
         */
        @Override
        @Usage(name="acl list", args="<name> <change>", description="List details of an acl for specific change.")
        public void exitAclListChange(CommandsParser.AclListChangeContext ctx) {
            if (wasError())
                return;
            ACLQuery query = new ACLQuery();
            query.setName(getName(ctx.uri()));
            query.addChangeId(ctx.token().getText());
            command = query;
        }

        /**
         * Builds a create or update for one user or role's permissions. An unknown role prints an
         * error and returns with command still null, so parse returns null even though no syntax
         * error was counted.
         */
        @Override
        @Usage(name="acl set", args="<name> <user/role> (read|execute|enable|write|admin) ...", description="Add/update a user/role acl on the specified name.")
        public void exitAclSet(CommandsParser.AclSetContext ctx) {
            if (wasError())
                return;
            Name name = getName(ctx.uri());
            String role = ctx.role().getText();
            ACL acl = new ACL(name, role, new ACL.Permission[0]);

            if (!(role.equals(everyoneRoleName) || getRole(role, true) != null))
                return;

            // From child index 3 onward, each child's text is read as one permission word.
            for (int i = 3; i < ctx.getChildCount(); ++i) {
                String s = ctx.getChild(i).getText();
                // a trailing '+' also grants every lower permission
                boolean plus = s.endsWith("+");
                if (plus)
                    s = s.substring(0, s.length()-1);
                // Enum.valueOf throws IllegalArgumentException for text that is not a constant
                // name after upper-casing, for example "read" becomes READ.
                int perms = ACL.Permission.valueOf(s.toUpperCase()).getValue();
                if (plus)
                    perms += perms-1;
                acl.addPermissions(perms);
            }

            // UPDATE if this exact name already has an entry for the role, otherwise CREATE.
            command = new ACLCommand(acl, getACL(name, role, true) != null ? ACLCommand.Action.UPDATE : ACLCommand.Action.CREATE);
        }

        @Override
        @Usage(name="acl delete", args="<name> [<user/role>]", description="Delete an acl or an acls user/role from the specified name.")
        public void exitAclDelete(CommandsParser.AclDeleteContext ctx) {
            if (wasError())
                return;
            CommandsParser.RoleContext role = ctx.role();
            // When no role is given, the role is an empty string; the usage text says this deletes
            // the acl as a whole rather than a single user/role entry.
            ACL acl = new ACL(getName(ctx.uri()), role != null ? ctx.role().getText() : "", new ACL.Permission[0]);
            command = new ACLCommand(acl, ACLCommand.Action.DELETE);
        }

        /**
         * The optional word becomes a substring filter, and "full" turns off summary output.
         */
        @Override
        @Usage(name="agent list", args="[full] [<filter>]", description="List details of all or specific agents.")
        public void exitAgentList(CommandsParser.AgentListContext ctx) {
            if (wasError())
                return;
            AgentQuery query = new AgentQuery();
            if (ctx.word() != null)
                query.setFilter(new Filter(ctx.word().getText(), Filter.Type.CONTAINS));
            summaryOutput = ctx.full() == null;
            command = query;
        }

        @Override
        @Usage(name="announce", args="(info|warn|error) <message>", description="Make an announcement to all users")
        public void exitAnnouncement(CommandsParser.AnnouncementContext ctx) {
            if (wasError())
                return;
            // The level comes from the first child's text in upper case, so "warn" becomes WARN.
            command = new AnnouncementCommand(getString(ctx.word()), Announcement.Level.valueOf(getChild(ctx, 0).toUpperCase()));
        }

        /**
         * An explicit name becomes a substring filter; without one, the filter limits the list to
         * the current group.
         */
        @Override
        @Usage(name="calendar list", args="[<filter>]", description="List summary details of all calendars, or specific calendars.")
        public void exitCalendarList(CommandsParser.CalendarListContext ctx) {
            if (wasError())
                return;
            CalendarQuery query = new CalendarQuery();
            if (ctx.uri() != null)
                query.setFilter(new Filter(ctx.uri().getText(), Filter.Type.CONTAINS));
            else
                query.setFilter(getPathFilter(""));
            summaryOutput = true;
            command = query;
        }

        /**
         * Matches the exact resolved name, optionally at one change id, and switches to full
         * output.
         */
        @Override
        @Usage(name="calendar show", args="<name> [<change>]", description="Show the details of a calendar, or calendar change.")
        public void exitCalendarShow(CommandsParser.CalendarShowContext ctx) {
            if (wasError())
                return;
            CalendarQuery query = new CalendarQuery();
            query.setFilter(new Filter(getName(ctx.uri())));
            if (ctx.token() != null)
                query.addChangeId(ctx.token().getText());
            summaryOutput = false;
            command = query;
        }

    }
}
