package com.melrelix.cli;

import com.melrelix.cli.antlr.CommandsBaseListener;
import com.melrelix.cli.antlr.CommandsParser;
import com.melrelix.cli.command.ImportCommand;
import com.melrelix.core.FileUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.Program;
import com.melrelix.core.Result;
import com.melrelix.core.Role;
import com.melrelix.core.Service;
import com.melrelix.core.StringUtils;
import com.melrelix.core.Usage;
import com.melrelix.core.UsageFormatter;
import com.melrelix.core.Usages;
import com.melrelix.core.config.Config;
import com.melrelix.core.io.AbstractIO;
import com.melrelix.core.io.ExportIO;
import com.melrelix.core.io.ImportIO;
import com.melrelix.core.job.Job;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.HostACL;
import com.melrelix.core.security.Protected;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.Change;
import com.melrelix.messaging.message.ChangeQuery;
import com.melrelix.messaging.message.HostACLCommand;
import com.melrelix.messaging.message.HostACLList;
import com.melrelix.messaging.message.HostACLQuery;
import com.melrelix.messaging.message.ServiceCommand;
import com.melrelix.messaging.message.ServiceQuery;
import com.melrelix.messaging.message.UserCommand;
import com.melrelix.messaging.message.UserPassword;
import com.melrelix.messaging.message.calendar.Calendar;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.ANTLRErrorListener;

public class CommandExecutor extends CommandsBaseListener {
    static final Pattern PROPERTY_DEFINE_REGEX = Pattern.compile("(.+?)=(.+)");
    private CommandConnection connection;
    private User user;
    private CommandListener commandListener;
    private boolean timestamp = false;
    private boolean summaryOutput = true;

    private class CommandParser extends CommandsBaseListener implements ANTLRErrorListener {
        UsageFormatter usage;
        Message command;

        @Override
        @Usage(name = "user add", args = "<name> [<description>]",
                description = "Add/create the specified user.")
        public void exitUserAdd(CommandsParser.UserAddContext ctx) {
            if (wasError()) return;

            User user = new User(ctx.name().getText());
            if (ctx.token().size() > 0)
                user.setDescription(getString(ctx.token()));
            command = new UserCommand(user, UserCommand.Action.CREATE);
        }

        @Override
        @Usage(name = "user role add", args = "<name> <role> ...",
                description = "Add one or more roles to the specified user.")
        public void exitUserAddRole(CommandsParser.UserAddRoleContext ctx) {
            if (wasError()) return;

            User user = getUser(ctx.name().getText());
            if (user != null) {
                for (CommandsParser.RoleContext role : ctx.role())
                    user.addRole(role.getText());
                command = new UserCommand(user, UserCommand.Action.UPDATE);
            }
        }

        @Override
        @Usage(name = "user delete", args = "<name>",
                description = "Delete the specified user.")
        public void exitUserDelete(CommandsParser.UserDeleteContext ctx) {
            if (wasError()) return;

            command = new UserCommand(ctx.name().getText(), UserCommand.Action.DELETE);
        }

        @Override
        @Usage(name = "user role delete", args = "<name> <role> ...",
                description = "Delete one more roles from the specified user.")
        public void exitUserDeleteRole(CommandsParser.UserDeleteRoleContext ctx) {
            if (wasError()) return;

            User user = getUser(ctx.name().getText());
            if (user != null) {
                for (CommandsParser.RoleContext role : ctx.role())
                    user.removeRole(role.getText());
                command = new UserCommand(user, UserCommand.Action.UPDATE);
            }
        }

        @Override
        @Usage(name = "user description", args = "<name> [<description>]",
                description = "Change the specified users description.")
        public void exitUserDescription(CommandsParser.UserDescriptionContext ctx) {
            if (wasError()) return;

            User user = getUser(ctx.name().getText());
            if (user != null) {
                user.setDescription(getString(ctx.token()));
                command = new UserCommand(user, UserCommand.Action.UPDATE);
            }
        }

        @Override
        @Usage(name = "user password", args = "[<name>] <password>",
                description = "Change the specified users password")
        public void exitUserPassword(CommandsParser.UserPasswordContext ctx) {
            if (wasError()) return;

            // With no name given, the password change applies to the user looked up as "self".
            User user = getUser(ctx.name() != null ? ctx.name().getText() : "self");
            if (user == null) return;

            String password = ctx.password().getText();
            // A password of eight asterisks is rejected.
            if (password.equals("********")) {
                outputError("Invalid password");
                return;
            }
            command = new UserPassword(user.getName(), password);
        }

        @Override
        @Usages({
                @Usage(name = "user service show",
                        description = "show details of the user service"),
                @Usage(name = "user service refresh",
                        description = "refresh the user cache"),
                @Usage(name = "user service reload",
                        description = "reload the user service")
        })
        public void exitUserService(CommandsParser.UserServiceContext ctx) {
            if (wasError()) return;

            String action = ctx.showReloadRefresh().getText();
            if (action.equals("refresh"))
                command = new ServiceCommand(Service.Type.USER, ServiceCommand.Action.REFRESH);
            else if (action.equals("reload"))
                command = new ServiceCommand(Service.Type.USER, ServiceCommand.Action.RELOAD);
            else
                command = new ServiceQuery(Service.Type.USER);
        }

        @Override
        @Usages({
                @Usage(name = "status service show",
                        description = "show details of the status service"),
                @Usage(name = "status service reload",
                        description = "reload the status service")
        })
        public void exitStatusService(CommandsParser.StatusServiceContext ctx) {
            if (wasError()) return;

            String action = ctx.showReload().getText();
            if (action.equals("reload"))
                command = new ServiceCommand(Service.Type.STATUS, ServiceCommand.Action.RELOAD);
            else
                command = new ServiceQuery(Service.Type.STATUS);
        }

        @Override
        @Usage(name = "host acl changes",
                description = "List host acl changes.")
        public void exitHostAclChanges(CommandsParser.HostAclChangesContext ctx) {
            if (wasError()) return;

            // Changes are listed as a summary.
            summaryOutput = true;
            command = new ChangeQuery(new HostACLList(null).getPersistName(), ChangeQuery.Type.ACLS);
        }

        @Override
        @Usage(name = "host acl diff", args = "[<change> [<change>]]",
                description = "Show the differences between two versions of the host acls")
        public void exitHostAclDiff(CommandsParser.HostAclDiffContext ctx) {
            if (wasError()) return;

            // No change ids means no versions given in the query; one or two ids pick the versions
            // to compare.
            command = new HostACLQuery(getChangeIds(ctx.token()));
        }

        @Override
        @Usage(name = "host acl list", args = "[<change>|<userRole>|self]",
                description = "List all host acls of all users/roles or a specific user/role.")
        public void exitHostAclList(CommandsParser.HostAclListContext ctx) {
            if (wasError()) return;

            HostACLQuery command = new HostACLQuery();
            if (ctx.token() != null) {
                String s = ctx.token().getText();
                // The argument is treated as a change id if it looks like one; otherwise it names
                // a user or role, and the localised word "self" maps to the current user.
                if (Change.isChangeId(s))
                    command.addChangeId(s);
                else {
                    if (s.equals(Localise.format("self")))
                        s = user.getName();
                    command.setUserRole(s);
                }
            }
            this.command = command;
        }

        @Override
        @Usage(name = "host acl set", args = "<userRole> [regex:][<userPattern>@]?<hostPattern>",
                description = "Add/update a job user acl for the specified user/role.")
        public void exitHostAclSet(CommandsParser.HostAclSetContext ctx) {
            if (wasError()) return;

            try {
                this.command = new HostACLCommand(
                        new HostACL(
                                ctx.name().getText(),
                                ctx.token().getText()
                        ),
                        HostACLCommand.Action.SET
                );
            } catch (IllegalArgumentException e) {
                // HostACL rejects a malformed pattern with IllegalArgumentException; it becomes a
                // parse error so no command is sent.
                parseError(StringUtils.capitalise(e.getMessage()));
            }
        }

        @Override
        @Usage(name = "host acl delete", args = "<userRole> [[<userPattern>@]<hostPattern>]",
                description = "Clear a job user acl for the specified user/role.")
        public void exitHostAclDelete(CommandsParser.HostAclDeleteContext ctx) {
            if (wasError()) return;

            String userRole = ctx.name().getText();
            CommandsParser.TokenContext pattern = ctx.token();
            // With no pattern, the delete is sent by user/role name alone. Only the command
            // construction is inside the try, so a bad pattern thrown while building the HostACL
            // here is not caught.
            HostACL acl = pattern != null ?
                    new HostACL(userRole, pattern.getText())
                    : null;
            try {
                if (acl != null)
                    this.command = new HostACLCommand(acl, HostACLCommand.Action.DELETE);
                else
                    this.command = new HostACLCommand(userRole, HostACLCommand.Action.DELETE);
            } catch (IllegalArgumentException e) {
                parseError(StringUtils.capitalise(e.getMessage()));
            }
        }

        @Override
        @Usages({
                @Usage(name = "export", args = "[(acls|calendars|configs|hosts|jobs|properties|protected|all)*] <name> [(json|yaml|yml)] [relative]",
                        description = "Export MelreLix configuration to the console as json or yaml."),
                @Usage(name = "export", args = "[(acls|calendars|configs|hosts|jobs|properties|protected|all)*] <name> " +
                        "< file>.(json|yaml|yml) [relative] [verbose]",
                        description = "Export MelreLix configuration file as json or yaml.")
        })
        public void exitExportCommand(CommandsParser.ExportCommandContext ctx) {
            if (wasError()) return;

            List<CommandsParser.UriContext> uris = ctx.uri();
            Name name = getName(uris.get(0));
            String fileName;
            if (uris.size() > 1)
                fileName = uris.get(1).getText();
            else
                fileName = "yaml";
            boolean relative = !ctx.relative().isEmpty();
            Name group = null;
            // With relative set, names are exported relative to a group: the name itself if it is
            // a group, ROOT if it is a root-level entry, otherwise its parent group.
            if (relative)
                group = isGroup(name)?
                    name
                    : name.isRootGroup()?
                        Name.ROOT
                        : name.getGroup();
            boolean summary = ctx.verbose().isEmpty();
            ExportIO data = new ExportIO(connection, group);
            if (!data.exists(name)) {
                outputError("%s does not exist", name.toString());
                return;
            }
            Set<AbstractIO.DataType> types = new HashSet<>();
            for (CommandsParser.DataTypeContext type : ctx.dataType())
                types.add(
                        AbstractIO.DataType.getDataType(type.getText())
                );
            if (types.isEmpty())
                types.addAll(
                        AbstractIO.DataType.getDefaultTypes()
                );
            // consolidateTypes is applied before adding so overlapping type selections, for
            // example "all" together with "jobs", reduce to one set.
            data.add(name, AbstractIO.DataType.consolidateTypes(types));
            // a bare format name instead of a file name writes to the console
            boolean stdout = false;
            // The switch on the whole file name is how console output is chosen: "json", "yaml" or
            // "yml" (any case) send the export to the console, so a file literally named "yaml"
            // with no directory cannot be written.
            switch (fileName.toLowerCase()) {
                case "json":
                case "yaml":
                case "yml":
                    stdout = true;
                    break;
            }
            if (stdout) {
                ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
                PrintStream out = new PrintStream(outBuffer);
                // The data is written to a buffer first so it reaches the user through output()
                // like any other result, not straight to System.out.
                switch (fileName.toLowerCase()) {
                    case "json":
                        data.writeJSON(out);
                        break;
                    case "yaml":
                    case "yml":
                        data.writeYAML(out);
                }
                output(outBuffer.toString(), false);
                return;
            }
            // The admin check only applies when a commandListener is set; without one the export
            // runs with no admin check.
            if (commandListener != null)
                if (!connection.isAdmin()) {
                    outputError("Insufficient permission to export using %s", Program.getName());
                    return;
                }
            File file = new File(fileName);
            String suffix = FileUtils.getSuffix(file, "").toLowerCase();
            switch (suffix) {
                case "json":
                case "yaml":
                case "yml":
                    // Writability is checked up front so a clear parse error is reported instead
                    // of an IOException from FileOutputStream.
                    if (file.exists()) {
                        if (!file.canWrite()) {
                            parseError("Cannot overwrite file %s (Permission denied)", file);
                            return;
                        }
                    } else {
                        // getAbsoluteFile() is needed because a bare relative name such as
                        // "out.json" has no parent, so getParentFile() would return null.
                        File dir = file.getAbsoluteFile().getParentFile();
                        if (!dir.exists()) {
                            parseError("Directory %s does not exist", dir);
                            return;
                        }
                        if (!dir.canWrite()) {
                            parseError("Cannot create file %s (Permission denied)", file);
                            return;
                        }
                    }
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        switch (suffix) {
                            case "json":
                                data.writeJSON(out);
                                break;
                            case "yaml":
                            case "yml":
                                data.writeYAML(out);
                        }
                        // The summary counts the items actually written per data type and lists
                        // only types with a non-zero count, for example "2 jobs & 1 calendar".
                        if (!data.isEmpty()) {
                            if (summary) {
                                int count;
                                List<String> items = new ArrayList<>();
                                for (AbstractIO.DataType type : data.getTypes()) {
                                    count = 0;
                                    switch (type) {
                                        case ACL:
                                            count = data.getACLs().size();
                                            break;
                                        case CALENDAR:
                                            count = data.getCalendars().size();
                                            break;
                                        case CONFIG:
                                            count = data.getConfigs().size();
                                            break;
                                        case HOST:
                                            count = data.getHostAcls().size();
                                            break;
                                        case JOB:
                                            count = data.getJobs().size();
                                            break;
                                        case PROPERTY:
                                            count = data.getProperties().size();
                                            break;
                                        case PROTECTED:
                                            count = data.getProtected(Protected.Type.HOST).size() +
                                                    data.getProtected(Protected.Type.USER).size();
                                            break;
                                        case ROLE:
                                            count = data.getRoles().size();
                                            break;
                                        case USER:
                                            count = data.getUsers().size();
                                            break;
                                    }
                                    if (count > 0)
                                        items.add(Localise.format("%d %s", count,
                                                StringUtils.plural(type.getLabel(), count)));
                                }
                                output("Exported %1$s.", StringUtils.join(", ", " & ", items));
                            } else {
                                output("Exported:");
                                for (User user : data.getUsers())
                                    output("- %1$s (%2$s)", user.getName(), AbstractIO.DataType.USER);
                                for (Role role : data.getRoles())
                                    output("- %1$s (%2$s)", role.getName(), AbstractIO.DataType.ROLE);
                                for (Config config : data.getConfigs())
                                    output("- %1$s (%2$s)", config.getName(), AbstractIO.DataType.CONFIG);
                                for (String value : data.getProtected(Protected.Type.HOST))
                                    output("- %1$s (%2$s host)", value, AbstractIO.DataType.PROTECTED);
                                for (String value : data.getProtected(Protected.Type.USER))
                                    output("- %1$s (%2$s user)", value, AbstractIO.DataType.PROTECTED);
                                for (HostACL acl : data.getHostAcls())
                                    output("- %1$s (%2$s)", acl.getUserRole(), AbstractIO.DataType.HOST);
                                // ACLs, calendars and jobs are gathered into a TreeSet so they
                                // print sorted and without duplicates; the entries listed before
                                // this print in the order the data returns them.
                                Set<String> items = new TreeSet<>();
                                for (ACL acl : data.getACLs())
                                    items.add(Localise.format("- %1$s (%2$s)", acl.getName(), AbstractIO.DataType.ACL));
                                for (Calendar calendar : data.getCalendars())
                                    items.add(Localise.format("- %1$s (%2$s)", calendar.getName(), AbstractIO.DataType.CALENDAR));
                                for (Job job : data.getJobs())
                                    items.add(Localise.format("- %1$s (%2$s)", job.getName(), AbstractIO.DataType.JOB));
                                if (!items.isEmpty())
                                    output(StringUtils.join("\n", new ArrayList<String>(items)));
                            }
                        } else
                            output("Nothing selected/readable to export");
                        // A Result is set as the command only after the file has been written, so
                        // a failed write leaves command unset.
                        command = new Result();
                    } catch (IOException e) {
                        parseError("Error creating %1$s - %2$s", file, e.getMessage());
                    }
                    break;
                case "":
                    parseError("File type missing, expected .json, .yaml or .yml");
                    break;
                default:
                    parseError("Unsupported file type .%s, expected .json, .yaml, or .yml", suffix);
            }
        }

        @Override
        @Usage(name = "import",
                args = "(acls|calendars|configs|hosts|jobs|properties|protected|all)* <name> < file>.(json|yaml|yml) " +
                        "[(insert|replace|update)] [confirm] [quiet] [timestamp] [<name>=<value>] ...[-- <reference>]",
                description = "Import a json or yaml MelreLix configuration file.")
        public void exitImportCommand(CommandsParser.ImportCommandContext ctx) {
            if (wasError()) return;

            Name name = getName(ctx.uri(0));
            File file = new File(ctx.uri(1).getText());
            // When no mode is given the import inserts; a mode word must match an ImportIO.Mode
            // constant after being upper-cased, or valueOf throws.
            ImportIO.Mode mode = ctx.updateReplace().isEmpty()?
                    ImportIO.Mode.INSERT
                    : ImportIO.Mode.valueOf(
                            ctx.updateReplace().get(0).getText().toUpperCase()
                );
            // The flags are inverted: confirm is true when the "confirm" word is absent, and
            // verbose is true unless "quiet" is given.
            boolean confirm = ctx.confirm().isEmpty();
            boolean verbose = ctx.quiet().isEmpty();
            List<String> tokens = getStrings(ctx.token());
            Map<String, String> variables = new HashMap<>();
            // Tokens are read as name=value definitions until "--"; everything after "--" is
            // joined with spaces into the reference. For example "a=1 b=2 -- nightly load" gives
            // variables {a=1, b=2} and reference "nightly load".
            while (!tokens.isEmpty()) {
                String token = tokens.remove(0);
                if (token.equals("--"))
                    break;
                Matcher m = PROPERTY_DEFINE_REGEX.matcher(token);
                // Any token that is not name=value and comes before "--" aborts the import with no
                // command sent.
                if (!m.matches()) {
                    outputError("Invalid property definition - %1$s", token);
                    return;
                }
                // The non-greedy first group splits on the first '=', so "x=a=b" sets x to "a=b";
                // a repeated name keeps the last value.
                variables.put(m.group(1), m.group(2));
            }
            String reference = !tokens.isEmpty()?
                    StringUtils.join(" ", tokens)
                    : "";

            // As with export, the admin check applies only when a commandListener is set.
            if (commandListener != null)
                if (!connection.isAdmin()) {
                    outputError("Insufficient permission to import using %s", Program.getName());
                    return;
                }
            Set<AbstractIO.DataType> types = new HashSet<>();
            for (CommandsParser.DataTypeContext type : ctx.dataType())
                types.add(
                        AbstractIO.DataType.getDataType(type.getText())
                );
            if (types.isEmpty())
                types.addAll(
                        AbstractIO.DataType.getDefaultTypes()
                );
            types = AbstractIO.DataType.consolidateTypes(types);
            // The elapsed time covers only the ImportCommand execution, and it is printed when
            // timestamping is on globally or requested by this command.
            long time = System.currentTimeMillis();
            new ImportCommand(connection, commandListener).execute(
                    name,
                    file,
                    types,
                    mode,
                    variables,
                    reference,
                    confirm,
                    verbose
            );
            if (timestamp || !ctx.timestamp().isEmpty())
                printTimestamp(System.currentTimeMillis() - time);
        }

        @Override
        @Usage(name = "clear",
                description = "Clear terminal")
        public void exitClear(CommandsParser.ClearContext ctx) {
            // Clear does nothing here when a commandListener is set and is reported as unsupported
            // when there is none; quit is the reverse.
            if (!wasError())
                if (commandListener == null)
                    outputError("command not supported in %s", Program.getName());
        }

        @Override
        @Usages({
                @Usage(name = "exit",
                        description = "Exit program"),
                @Usage(name = "quit",
                        description = "Exit program")
        })
        public void exitQuit(CommandsParser.QuitContext ctx) {
            if (!wasError())
                if (commandListener != null)
                    outputError("command not supported in %s", Program.getName());
        }

        @Override
        @Usages({
                @Usage(name = "help",
                        description = "Print this message"),
                @Usage(name = "?",
                        description = "Print this message")
        })
        public void exitHelp(CommandsParser.HelpContext ctx) {
            if (wasError()) return;

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // With no name, the full usage is printed. With a name, usage for that command and its
            // sub-words is printed, and an unknown name is reported as an error.
            if (ctx.name() == null)
                usage.printUsage(out, true);
            else if (!(usage.printUsage(out, ctx.name().getText(), getStrings(ctx.token()))))
                outputError("Unknown command/s: %s", ctx.name().getText());
            if (out.size() > 0)
                output(out.toString());
        }

    }
}
