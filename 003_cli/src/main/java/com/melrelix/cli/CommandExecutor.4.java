package com.melrelix.cli;

import com.melrelix.cli.antlr.CommandsBaseListener;
import com.melrelix.cli.antlr.CommandsLexer;
import com.melrelix.cli.antlr.CommandsParser;
import com.melrelix.core.Filter;
import com.melrelix.core.IOUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.NameUtils;
import com.melrelix.core.Property;
import com.melrelix.core.Result;
import com.melrelix.core.Role;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TableFormatter;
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
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.ACLCommand;
import com.melrelix.messaging.message.ACLQuery;
import com.melrelix.messaging.message.AgentQuery;
import com.melrelix.messaging.message.Announcement;
import com.melrelix.messaging.message.AnnouncementCommand;
import com.melrelix.messaging.message.CalendarCommand;
import com.melrelix.messaging.message.CalendarJobsQuery;
import com.melrelix.messaging.message.CalendarQuery;
import com.melrelix.messaging.message.ChangeQuery;
import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.GroupQuery;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.JobQuery;
import com.melrelix.messaging.message.PropertyQuery;
import com.melrelix.messaging.message.ResultMessage;
import com.melrelix.messaging.message.RoleQuery;
import com.melrelix.messaging.message.UserQuery;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.messaging.proto.ProtoCalendar;
import com.google.protobuf.InvalidProtocolBufferException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ConsoleErrorListener;
import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Turns parsed command lines into messages sent over one connection. The current group, the last
 * name typed and the summary flag are kept between commands, so the outcome of a command can
 * depend on the ones before it.
 */
public class CommandExecutor extends CommandsBaseListener {
    private static String everyoneRoleName;

    private CommandConnection connection;
    private User user;

    private Name currentGroup = Name.ROOT;
    private String currentName = "/";
    private CommandListener commandListener;

    private CommandParser parser;
    private boolean summaryOutput = true;

    private JobConfirmValidator jobConfirmValidator;

    /**
     * The import is all or nothing. If any file fails to read or parse, no job is created. Hidden
     * files and subdirectories inside a directory are ignored.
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
        // One importer is shared by all files, and its errors are checked after each file.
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
        if (enable) {
            for (Job job : jobs) {
                if (job.canEnable()) {
                    job.setMode(Job.Mode.ENABLED);
                } else {
                    // A job that cannot be enabled is still created below, keeping whatever mode
                    // the import gave it.
                    outputError("Cannot enable %s - %s", job.getName(), job.canEnableReason());
                }
            }
        }
        TableFormatter results = new TableFormatter(false);
        for (Job job : jobs) {
            // Server errors are not printed here. Each job gets its own row in the results table
            // instead.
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
     * Jobs that do not require confirmation proceed at once. When a command listener is set there
     * is no prompt, and the user is told to append 'confirm' instead.
     */
    private boolean confirmJobAction(Name name, Job.Action action) {
        if (!jobConfirmValidator.getJobConfirm(name).isConfirm()) {
            return true;
        }
        if (commandListener != null) {
            output(CommandOutput.Level.WARN, "Append 'confirm' to command to %s job.", action.toString().toLowerCase());
            return false;
        }
        // Keeps prompting until the answer is "yes" or "no", in any letter case.
        while (true) {
            String response = IOUtils.readLine(Localise.format("%s job (Yes/No): ", StringUtils.capitalise(action.toString()))).trim();
            if (response != null) {
                switch (response.toLowerCase()) {
                    case "yes":
                        return true;
                    case "no":
                        return false;
                }
            }
        }
    }

    private ACL getACL(Name name, String role, boolean exact) {
        List<ACL> acls = (((ACLQuery.Response) executeCommand(new ACLQuery(name))).getACLs(0));
        // When exact is set, the first returned ACL must belong to this very name. Otherwise ACLs
        // returned for the name are searched even when the first one belongs to a different name.
        if (acls.size() > 0 && (!exact || acls.get(0).getName().equals(name))) {
            for (ACL acl : acls) {
                if (acl.getUserRole().equals(role)) {
                    return acl;
                }
            }
        }
        return null;
    }

    private Job getJob(Name name) {
        List<Job> jobs = (((JobQuery.Response) executeCommand(new JobQuery(name))).getJobs());
        // Exactly one match is required. Zero or several matches are both reported as a missing
        // job.
        if (jobs.size() != 1) {
            outputError("Job %s does not exist", name);
            return null;
        }
        return jobs.get(0);
    }

    /**
     * A job of another type is rebuilt as the requested type. A missing job comes back as null.
     * The other typed getters below work the same way.
     */
    private CommandJob getCommandJob(Name name) {
        Job job = getJob(name);
        if (job != null && !(job instanceof CommandJob)) {
            job = new CommandJob(job);
        }
        return (CommandJob) job;
    }

    private ContainerJob getContainerJob(Name name) {
        Job job = getJob(name);
        if (job != null && !(job instanceof ContainerJob)) {
            job = new ContainerJob(job);
        }
        return (ContainerJob) job;
    }

    private MailJob getMailJob(Name name) {
        Job job = getJob(name);
        if (job != null && !(job instanceof MailJob)) {
            job = new MailJob(job);
        }
        return (MailJob) job;
    }

    private TriggerJob getTriggerJob(Name name) {
        Job job = getJob(name);
        if (job != null && !(job instanceof TriggerJob)) {
            job = new TriggerJob(job);
        }
        return (TriggerJob) job;
    }

    private SQLJob getSQLJob(Name name) {
        Job job = getJob(name);
        if (job != null && !(job instanceof SQLJob)) {
            job = new SQLJob(job);
        }
        return (SQLJob) job;
    }

    private URLJob getURLJob(Name name) {
        Job job = getJob(name);
        if (job != null && !(job instanceof URLJob)) {
            job = new URLJob(job);
        }
        return (URLJob) job;
    }

    private Calendar getCalendar(Name name) {
        Calendar calendar = ((CalendarQuery.Response) executeCommand(new CalendarQuery(name))).getCalendar();
        if (calendar == null) {
            outputError("Calendar %s does not exist", name);
        }
        return calendar;
    }

    private User getUser(String name) {
        // "self" returns the logged-in user without a server query.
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
     * With includeUsers set, the name may be a user or a role, and the error message says so.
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

    private boolean isGroup(Name group) {
        // Errors are not printed, so a failed query simply means "not a group".
        return executeCommand(new GroupQuery(group), false).getResult().wasSuccess();
    }

    private List<Property> getGroupProperties(Name group) {
        PropertyQuery.Response propertiesResponse = (PropertyQuery.Response) executeCommand(new PropertyQuery(group, false));
        // A failed query yields an empty list, so an unreadable group appears to have no
        // properties.
        return propertiesResponse.getResult().wasSuccess() ? propertiesResponse.getProperties(0) : new ArrayList<>();
    }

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
     * The response is returned even on failure. Callers that print errors still need to check the
     * result themselves.
     */
    private ResultMessage executeCommand(CommandMessage command, boolean outputErrors) {
        ResultMessage response = connection.sendReceive(command);
        if (outputErrors && !response.getResult().wasSuccess()) {
            outputError(response.getResult().getMessage());
        }
        return response;
    }

    private class CommandParser extends CommandsBaseListener implements ANTLRErrorListener {
        CommandsBaseListener listener;
        CommandsParser parser;
        UsageFormatter usage;
        Message command;
        int errors;

        /**
         * The parser starts with no input; each call to parse supplies a fresh token stream. The
         * console listener is removed, so syntax errors reach only this listener and are counted
         * there. Because this is a parse listener, the exit callbacks run while parsing is still
         * going on.
         */
        public CommandParser(CommandsBaseListener listener) throws IOException {
            this.listener = listener;
            usage = new UsageFormatter(this);
            parser = new CommandsParser(null);
            parser.setTrimParseTree(true);
            parser.removeErrorListener(ConsoleErrorListener.INSTANCE);
            parser.addParseListener(this);
            parser.addErrorListener(this);
        }

        private Filter getPathFilter(ParserRuleContext pattern) {
            return getPathFilter(pattern != null ? pattern.getText() : "");
        }

        /**
         * Builds the filter from a pattern and the current group. With group "/a", "x" gives
         * "/a/.*x.*", "^x" gives "^/a/x.*", and "/b" gives "^/b.*".
         */
        private Filter getPathFilter(String pattern) {
            String regex;
            String group = currentGroup.getPath();
            if (pattern.length() < 1) {
                if (group.length() < 1) {
                    return new Filter();
                }
                // The trailing "/" stops group "/a" from also matching "/ab". The root path "/" is
                // used as it stands.
                if (group.length() > 1) {
                    return new Filter(group + "/", Filter.Type.STARTS_WITH);
                }
                return new Filter(group, Filter.Type.STARTS_WITH);
            }
            if (pattern.startsWith("/")) {
                regex = "^" + pattern;
            } else {
                if (pattern.startsWith("^")) {
                    regex = "^" + group + "/" + pattern.substring(1);
                } else {
                    regex = group + "/.*" + pattern;
                }
            }
            // A pattern already anchored with "$" or open-ended with ".*" is left alone. Anything
            // else matches as a prefix.
            if (!regex.endsWith("$") && !regex.endsWith(".*")) {
                regex += ".*";
            }
            // Collapses the doubled slash that the root group produces. For example, "^" + "/" +
            // "/x" becomes "^/x".
            return new Filter(regex.replaceAll("//", "/"), Filter.Type.REGEX);
        }

        private Name getName(ParserRuleContext name) {
            return getName(name, true);
        }

        /**
         * The raw text is recorded as currentName before it is resolved. Relative names resolve
         * against the current group and are then made canonical.
         */
        private Name getName(ParserRuleContext name, boolean saveCurrent) {
            String value = name.getText();
            if (saveCurrent) {
                currentName = value;
            }
            return NameUtils.getCanonicalName(value.startsWith("/") ? Name.parse(value) : Name.parse(currentGroup, value));
        }

        /**
         * Command and error count are reset for every line. Any syntax error makes this return
         * null, even if a command was built.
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

        @Override
        @Usage(name = "acl changes", args = "<name>", description = "List changes to a specific acl.")
        public void exitAclChanges(CommandsParser.AclChangesContext ctx) {
            // An earlier syntax error leaves the message unbuilt, because the exit callbacks fire
            // during parsing.
            if (wasError()) { return; }
            summaryOutput = true;
            command = new ChangeQuery(getName(ctx.uri()), ChangeQuery.Type.ACLS);
        }

        @Override
        @Usage(name = "acl diff", args = "<name> [<change> [<change>]]", description = "Show the difference between two versions of an acl")
        public void exitAclDiff(CommandsParser.AclDiffContext ctx) {
            if (wasError()) { return; }
            command = new ACLQuery(getName(ctx.uri()), getChangeIds(ctx.token()));
        }

        @Override
        @Usage(name = "acl list", args = "[self] [<name>]", description = "list all acls or acls for a specific user and/or group.")
        public void exitAclList(CommandsParser.AclListContext ctx) {
            if (wasError()) { return; }
            ACLQuery query = new ACLQuery();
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
            // The everyone role is accepted without a lookup. Any other name must resolve as a
            // user or a role, or no command is built.
            if (!role.equals(everyoneRoleName) &&
                    getRole(role, true) == null) {
                return;
            }
            // The first three children are skipped. Permission words start at child index 3, and
            // each one may carry a trailing '+'.
            for (int i = 3; i < ctx.getChildCount(); i++) {
                String s = ctx.getChild(i).getText();
                boolean plus = s.endsWith("+");
                if (plus) {
                    s = s.substring(0, s.length() - 1);
                }
                int perms = ACL.Permission.valueOf(s.toUpperCase()).getValue();
                // a trailing '+' also adds the bits of every lower permission
                if (plus) {
                    // For example, a permission value of 4 becomes 4 + 3 = 7.
                    perms += (perms - 1);
                }
                acl.addPermissions(perms);
            }
            // Only an ACL stored on exactly this name counts as existing. An ACL inherited from a
            // parent still leads to CREATE here rather than UPDATE.
            command = new ACLCommand(acl, getACL(name, role, true) != null ? ACLCommand.Action.UPDATE : ACLCommand.Action.CREATE);
        }

        @Override
        @Usage(name = "acl delete", args = "<name> [<user/role>]", description = "Delete an acl or an acls user/role from the specified name.")
        public void exitAclDelete(CommandsParser.AclDeleteContext ctx) {
            if (wasError()) { return; }
            CommandsParser.RoleContext role = ctx.role();
            // With no role given, the ACL carries an empty role name.
            ACL acl = new ACL(getName(ctx.uri()), role != null ? ctx.role().getText() : "");
            command = new ACLCommand(acl, ACLCommand.Action.DELETE);
        }

        @Override
        @Usage(name = "agent list", args = "[full] [<filter>]", description = "List details of all or specific agents.")
        public void exitAgentList(CommandsParser.AgentListContext ctx) {
            if (wasError()) { return; }
            AgentQuery query = new AgentQuery();
            if (ctx.word() != null) {
                query.setFilter(new Filter(ctx.word().getText(), Filter.Type.CONTAINS));
            }
            // Summary output stays on unless "full" is given. The flag carries over to later
            // commands until another one sets it.
            summaryOutput = ctx.full() == null;
            command = query;
        }

        @Override
        @Usage(name = "announce", args = "(info|warn|error) <message>", description = "Make an announcement to all users")
        public void exitAnnouncement(CommandsParser.AnnouncementContext ctx) {
            if (wasError()) { return; }
            // Child 0 holds the level word, which must name an Announcement.Level.
            command = new AnnouncementCommand(getString(ctx.word()), Announcement.Level.valueOf(getChild(ctx, 0).toUpperCase()));
        }

        @Override
        @Usage(name = "calendar list", args = "[<filter>]", description = "List summary details of all calendars, or specific calendars.")
        public void exitCalendarList(CommandsParser.CalendarListContext ctx) {
            if (wasError()) { return; }
            CalendarQuery query = new CalendarQuery();
            if (ctx.uri() != null) {
                // A given name is matched as a substring anywhere, not against the current group.
                // Without one, the list is limited to the current group.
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
            if (ctx.token().size() > 0) {
                calendar.setDescription(getString(ctx.token()));
            }
            command = new CalendarCommand(calendar, CalendarCommand.Action.CREATE);
        }

        @Override
        @Usage(name = "calendar copy", args = "<name> <name>", description = "Copy the specified calendar")
        public void exitCalendarCopy(CommandsParser.CalendarCopyContext ctx) {
            if (wasError()) { return; }
            // The copy goes through a proto round trip carrying the second name. currentName is
            // not updated for the target, so it stays at the source name.
            Calendar calendar = getCalendar(getName(ctx.uri(0)));
            if (calendar != null) {
                ProtoCalendar.Calendar.Builder builder = calendar.toProto();
                builder.setName(getName(ctx.uri(1), false).toProto());
                try {
                    command = new CalendarCommand(new Calendar().fromProto(builder.build().toByteArray()), CalendarCommand.Action.CREATE);
                } catch (InvalidProtocolBufferException e) {
                    // A failure here is counted as a parse error, so parse returns null.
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
            Calendar calendar = getCalendar(getName(ctx.uri()));
            if (calendar != null) {
                calendar.setDescription(getString(ctx.token()));
                command = new CalendarCommand(calendar, CalendarCommand.Action.UPDATE);
            }
        }

    }
}
