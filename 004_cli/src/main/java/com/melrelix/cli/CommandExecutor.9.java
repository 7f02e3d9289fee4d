/*
 * Turns a parsed CLI command tree into actions. The exit callbacks of an ANTLR listener each first
 * check for an earlier parse error. Most then build a request message for the server, while
 * export, import and help do their work in the CLI itself. Errors are reported through outputError
 * or parseError, and those paths return before a request is stored. The outer executor owns the
 * connection, the optional command listener, the current user and display flags, which the
 * callbacks read or change. Whether a listener is present decides if file export and import need
 * admin rights, and which of clear or quit is refused.
 */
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
import com.melrelix.messaging.message.LicenseQuery;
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

/**
 * Holds the state shared by the nested parser's callbacks: the server connection, the optional
 * listener, the current user and two output flags.
 */
public class CommandExecutor extends CommandsBaseListener
{
    /**
     * Splits a NAME=VALUE import argument at its first '=', because the lazy first group stops as
     * early as it can: "b=x=y" gives name "b" and value "x=y". "a=" and "=x" fail, since each side
     * needs at least one character.
     */
    static final Pattern PROPERTY_DEFINE_REGEX = Pattern.compile("(.+?)=(.+)");

    /**
     * Server connection that export reads data through, that import is handed, and whose isAdmin()
     * gates file export and import.
     */
    private final CommandConnection connection;
    /**
     * When non-null, file export and import need connection.isAdmin(), clear is accepted and quit
     * is refused. When null, clear is refused instead.
     */
    private final CommandListener commandListener;
    /**
     * When true, every import prints its elapsed time even without the timestamp keyword.
     */
    private boolean timestamp = false;
    /**
     * Display flag shared with the callbacks; host acl changes sets it back to true before
     * building its query.
     */
    private boolean summaryOutput = true;
    /**
     * Current user; host acl list puts this user's name in place of the localised word self.
     */
    private User user;

    /**
     * Handles one parsed command. Each exit callback returns at once if wasError() reports an
     * earlier failure, so once an error is recorded no later callback builds a command or acts.
     */
    private class CommandParser extends CommandsBaseListener implements ANTLRErrorListener
    {
        /**
         * Formats help text; exitHelp writes usage into a byte buffer through it.
         */
        UsageFormatter usage;
        /**
         * Request built by the last successful callback. Callbacks that fail, and those that act
         * locally such as import, help, clear and quit, leave it untouched.
         */
        Message command;

        /**
         * Adds each listed role to the fetched user and sends the whole user back as an update. If
         * getUser yields null, nothing is built.
         */
        @Override
        @Usage( name = "user role add", args = "<name> <role> ...", description = "Add one or more roles to the specified user." )
        public void exitUserAddRole( CommandsParser.UserAddRoleContext ctx ) {
            if ( wasError() )
                return;
            User user = getUser( ctx.name().getText() );
            if ( user != null ) {
                for (CommandsParser.RoleContext role: ctx.role() ) {
                    user.addRole( role.getText() );
                }
                command = new UserCommand(user, UserCommand.Action.UPDATE);
            }
        }

        /**
         * Builds a delete request from the name alone, without fetching the user first.
         */
        @Override
        @Usage( name = "user delete", args = "<name>", description = "Delete the specified user." )
        public void exitUserDelete( CommandsParser.UserDeleteContext ctx ) {
            if ( wasError() )
                return;
            command = new UserCommand( ctx.name().getText(), UserCommand.Action.DELETE );
        }

        /**
         * Mirror of role add: removes each listed role from the fetched user and sends the whole
         * user as an update. A null user builds nothing.
         */
        @Override
        @Usage( name = "user role delete", args = "<name> <role> ...", description = "Delete one more roles from the specified user." )
        public void exitUserDeleteRole( CommandsParser.UserDeleteRoleContext ctx ) {
            if ( wasError() )
                return;
            User user = getUser( ctx.name().getText() );
            if ( user != null ) {
                for ( CommandsParser.RoleContext role: ctx.role() ) {
                    user.removeRole( role.getText() );
                }
                command = new UserCommand(user, UserCommand.Action.UPDATE);
            }
        }

        /**
         * Replaces the description with the text getString makes of the token, which the usage
         * marks as optional, then sends the whole user as an update.
         */
        @Override
        @Usage( name = "user description", args = "<name> [<description>]", description = "Change the specified users description." )
        public void exitUserDescription( CommandsParser.UserDescriptionContext ctx ) {
            if ( wasError() )
                return;
            User user = getUser( ctx.name().getText() );
            if ( user != null ) {
                user.setDescription( getString( ctx.token() ) );
                command = new UserCommand( user, UserCommand.Action.UPDATE );
            }
        }

        /**
         * Without a name it looks up the literal "self". A null result ends the callback with no
         * command.
         */
        @Override
        @Usage( name = "user password", args = "[<name>] <password>", description = "Change the specified users password" )
        public void exitUserPassword( CommandsParser.UserPasswordContext ctx ) {
            if ( wasError() )
                return;
            User user = getUser( (ctx.name() != null) ? ctx.name().getText() : "self" );
            if ( user == null )
                return;
            String password = ctx.password().getText();
            // A password of exactly eight asterisks is rejected with Invalid password, and no
            // request is built.
            if ( password.equals( "********" )) {
                outputError( "Invalid password" );
                return;
            }
            // Only the user's name and the new password are sent, not the whole user record.
            command = new UserPassword( user.getName(), password );
        }

        /**
         * Maps the keyword to a request: refresh and reload become service commands for the user
         * service. Any other text, such as show, becomes a query for that service.
         */
        @Override
        @Usages({ @Usage( name = "user service show", description = "show details of the user service" ), @Usage( name = "user service refresh", description = "refresh the user cache" ), @Usage( name = "user service reload", description = "reload the user service" ) })
        public void exitUserService( CommandsParser.UserServiceContext ctx ) {
            if ( wasError() )
                return;
            String action = ctx.showReloadRefresh().getText();
            if ( action.equals( "refresh" ) )
                command = new ServiceCommand( Service.Type.USER, ServiceCommand.Action.REFRESH );
            else if ( action.equals( "reload" ) )
                command = new ServiceCommand( Service.Type.USER, ServiceCommand.Action.RELOAD );
            else
                command = new ServiceQuery( Service.Type.USER );
        }

        /**
         * Same mapping as the user service but with no refresh: reload becomes a service command,
         * and anything else becomes a status service query.
         */
        @Override
        @Usages({ @Usage( name = "status service show", description = "show details of the status service" ), @Usage( name = "status service reload", description = "reload the status service" ) })
        public void exitStatusService( CommandsParser.StatusServiceContext ctx ) {
            if ( wasError() )
                return;
            String action = ctx.showReload().getText();
            if ( action.equals( "reload" ) )
                command = new ServiceCommand( Service.Type.STATUS, ServiceCommand.Action.RELOAD );
            else
                command = new ServiceQuery( Service.Type.STATUS );
        }

        /**
         * Sets the shared summaryOutput flag, then asks for the host ACL change history. The key
         * is the persist name of a HostACLList built with null.
         */
        @Override
        @Usage( name = "host acl changes", description = "List host acl changes." )
        public void exitHostAclChanges( CommandsParser.HostAclChangesContext ctx ) {
            if ( wasError() )
                return;
            summaryOutput = true;
            command = new ChangeQuery( new HostACLList( null ).getPersistName(), ChangeQuery.Type.ACLS );
        }

        /**
         * Builds a diff query from the zero to two change tokens the usage allows, turned into ids
         * by getChangeIds.
         */
        @Override
        @Usage( name = "host acl diff", args = "[<change> [<change>]]", description = "Show the differences between two versions of the host acls" )
        public void exitHostAclDiff( CommandsParser.HostAclDiffContext ctx ) {
            if ( wasError() )
                return;
            command = new HostACLQuery( getChangeIds( ctx.token() ) );
        }

        /**
         * Without a token the query has no filter. A token that Change.isChangeId accepts selects
         * that change, and any other token names a user or role.
         */
        @Override
        @Usage( name = "host acl list", args = "[<change>|<userRole>|self]", description = "List all host acls of all users/roles or a specific user/role." )
        public void exitHostAclList( CommandsParser.HostAclListContext ctx ) {
            if ( wasError() )
                return;
            // This local hides the command field while it is being filled in; the field is
            // assigned only at the end.
            HostACLQuery command = new HostACLQuery();
            if ( ctx.token() != null ) {
                String s = ctx.token().getText();
                if ( Change.isChangeId( s ) )
                    command.addChangeId( s );
                else
                {
                    // Compares against the localised form of self, so in a translated locale the
                    // translated word is the one that maps to the current user.
                    if ( s.equals(Localise.format( "self" )))
                        s = user.getName();
                    command.setUserRole( s );
                }
            }
            this.command = command;
        }

        /**
         * HostACL checks the user/role and pattern. An IllegalArgumentException becomes a
         * capitalised parse error, and no command is set.
         */
        @Override
        @Usage( name = "host acl set", args = "<userRole> [regex:][<userPattern>@]?<hostPattern>", description = "Add/update a job user acl for the specified user/role." )
        public void exitHostAclSet( CommandsParser.HostAclSetContext ctx ) {
            if ( wasError() )
                return;
            try {
                command = new HostACLCommand( new HostACL( ctx.name().getText(), ctx.token().getText() ), HostACLCommand.Action.SET );
            } catch ( IllegalArgumentException e ) {
                parseError( StringUtils.capitalise( e.getMessage() ) );
            }
        }

        /**
         * With a pattern, the delete request carries that single HostACL. Without one, it carries
         * only the user or role name.
         */
        @Override
        @Usage( name = "host acl delete", args = "<userRole> [[<userPattern>@]<hostPattern>]", description = "Clear a job user acl for the specified user/role." )
        public void exitHostAclDelete( CommandsParser.HostAclDeleteContext ctx ) {
            if ( wasError() )
                return;
            String userRole = ctx.name().getText();
            CommandsParser.TokenContext pattern = ctx.token();
            // An IllegalArgumentException from an invalid pattern becomes a parse error.
            try {
                HostACL acl = (pattern != null) ? new HostACL( userRole, pattern.getText() ) : null;
                if ( acl != null )
                    command = new HostACLCommand( acl, HostACLCommand.Action.DELETE );
                else
                    command = new HostACLCommand( userRole, HostACLCommand.Action.DELETE );
            } catch ( IllegalArgumentException e ) {
                parseError( StringUtils.capitalise( e.getMessage() ));
            }
        }

        /**
         * Exports the named item through ExportIO in the CLI itself, to the console or to a file.
         * Only a completed file export stores anything in command.
         */
        @Override
        @Usages({ @Usage( name = "export", args = "[(acls|calendars|configs|hosts|jobs|properties|protected|all)*] <name> [(json|yaml|yml)] [relative]", description = "Export MelreLix configuration to the console as json or yaml." ), @Usage( name = "export", args = "[(acls|calendars|configs|hosts|jobs|properties|protected|all)*] <name> < file>.(json|yaml|yml) [relative] [verbose]", description = "Export MelreLix configuration file as json or yaml." ) })
        public void exitExportCommand( CommandsParser.ExportCommandContext ctx ) {
            if ( wasError() )
                return;
            List<CommandsParser.UriContext> uris = ctx.uri();
            // The first uri is the item to export. An optional second uri is either a file name or
            // a bare format word.
            Name name = getName( uris.get( 0 ) );
            String fileName;
            if ( uris.size() > 1 )
                fileName = uris.get( 1 ).getText();
            else
                fileName = "yaml";
            boolean relative = !ctx.relative().isEmpty();
            // With relative, the group that names are made relative to is the item itself if it is
            // a group. It is ROOT for an item at the root group and otherwise the item's parent
            // group. Without relative, group stays null.
            Name group = null;
            if ( relative )
                group = isGroup( name ) ? name : ( name.isRootGroup() ? Name.ROOT : name.getGroup() );
            // verbose switches the file summary from per-type counts to a list of every exported
            // item.
            boolean summary = ctx.verbose().isEmpty();
            ExportIO data = new ExportIO( connection, group );
            // The existence check runs before any types are chosen, so a missing item stops here
            // with an error.
            if ( !data.exists( name ) ) {
                outputError( "%s does not exist", name.toString() );
                return;
            }

            // Types named on the command line are used; if none are named, the default set is
            // used. The set then passes through consolidateTypes before the data is added.
            Set<AbstractIO.DataType> types = new HashSet<>();
            for ( CommandsParser.DataTypeContext type: ctx.dataType() )
                types.add( AbstractIO.DataType.getDataType( type.getText() ) );
            if ( types.isEmpty() )
                types.addAll( AbstractIO.DataType.getDefaultTypes() );

            data.add( name, AbstractIO.DataType.consolidateTypes( types ) );

            // a bare format name instead of a file name exports to the console
            boolean stdout = false;
            switch ( fileName.toLowerCase() ) {
                case "json":
                case "yaml":
                case "yml":
                    stdout = true;
                    break;
            }
            if ( stdout ) {
                // Buffered so the whole export reaches output() as one string. Console exports
                // print no summary and face no admin check.
                ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
                PrintStream out = new PrintStream( outBuffer );
                switch ( fileName.toLowerCase() ) {
                    case "json":
                        data.writeJSON( out );
                        break;
                    case "yaml":
                    case "yml":
                        data.writeYAML( out );
                        break;
                }
                output( outBuffer.toString(), false );
            }
            else {
                // File export, unlike console export, needs admin rights whenever a command
                // listener is present.
                if ( commandListener != null && !connection.isAdmin() ) {
                    outputError( "Insufficient permission to export using %s", Program.getName() );
                    return;
                }

                File file = new File( fileName );
                // The suffix picks the format and is compared in lower case, so out.JSON is
                // written as JSON.
                String suffix = FileUtils.getSuffix(file, "").toLowerCase();
                switch ( suffix ) {
                    case "json":
                    case "yaml":
                    case "yml":
                        // Permissions are checked first so that a plain parse error is shown
                        // rather than an IOException. An existing file must be writable, and a new
                        // file needs an existing, writable parent directory.
                        if ( file.exists() ) {
                            if ( !file.canWrite() ) {
                                parseError( "Cannot overwrite file %s (Permission denied)", file );
                                return;
                            }
                        }
                        else {
                            // getAbsoluteFile gives a bare name such as out.yaml the working
                            // directory as its parent instead of null.
                            File dir = file.getAbsoluteFile().getParentFile();
                            if ( !dir.exists() ) {
                                parseError( "Directory %s does not exist", dir );
                                return;
                            }
                            if ( !dir.canWrite() ) {
                                parseError( "Cannot create file %s (Permission denied)", file );
                                return;
                            }
                        }

                        // try-with-resources closes the stream even if writing fails. An
                        // IOException from opening or writing becomes a parse error naming the
                        // file.
                        try ( FileOutputStream out = new FileOutputStream( file ) ) {
                            switch ( suffix ) {
                                case "json":
                                    data.writeJSON( out );
                                    break;
                                case "yaml":
                                case "yml":
                                    data.writeYAML( out );
                                    break;
                            }

                            // The file has already been written at this point. An empty export
                            // only adds a notice instead of a summary.
                            if ( !data.isEmpty() ) {
                                if ( summary ) {
                                    // Summary mode makes one entry per type with a non-zero count.
                                    // For example, three jobs and one calendar give two entries,
                                    // each a count with the label made plural for that count,
                                    // joined into one Exported line.
                                    List<String> items = new ArrayList<>();
                                    for ( AbstractIO.DataType type: data.getTypes() ) {
                                        int count = 0;
                                        switch ( type ) {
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
                                                // Protected entries count host and user values
                                                // together.
                                                count = data.getProtected( Protected.Type.HOST ).size() + data.getProtected( Protected.Type.USER ).size();
                                                break;
                                            case ROLE:
                                                count = data.getRoles().size();
                                                break;
                                            case USER:
                                                count = data.getUsers().size();
                                                break;
                                        }
                                        if ( count > 0 )
                                            items.add( Localise.format( "%d %s", count, StringUtils.plural( type.getLabel(), count ) ) );
                                    }
                                    output( "Exported %1$s.", StringUtils.join( ", ", " & ", items ) );
                                }
                                else {
                                    // Verbose mode prints users, roles, configs, protected values
                                    // and host ACLs in the order ExportIO returns them, one output
                                    // call each.
                                    output( "Exported:" );
                                    for ( User user: data.getUsers() )
                                        output( "- %1$s (%2$s)", user.getName(), AbstractIO.DataType.USER );
                                    for ( Role role: data.getRoles() )
                                        output( "- %1$s (%2$s)", role.getName(), AbstractIO.DataType.ROLE );
                                    for ( Config config: data.getConfigs() )
                                        output( "- %1$s (%2$s)", config.getName(), AbstractIO.DataType.CONFIG );
                                    for ( String value: data.getProtected( Protected.Type.HOST ) )
                                        output( "- %1$s (%2$s host)", value, AbstractIO.DataType.PROTECTED );
                                    for ( String value: data.getProtected( Protected.Type.USER ) )
                                        output( "- %1$s (%2$s user)", value, AbstractIO.DataType.PROTECTED );
                                    for ( HostACL acl: data.getHostAcls() )
                                        output( "- %1$s (%2$s)", acl.getUserRole(), AbstractIO.DataType.HOST );
                                    // ACLs, calendars and jobs go through a TreeSet, so their
                                    // lines are sorted by the formatted text and identical lines
                                    // appear once. They are printed in a single output call.
                                    Set<String> items = new TreeSet<>();
                                    for ( ACL acl: data.getACLs() )
                                        items.add( Localise.format( "- %1$s (%2$s)", acl.getName(), AbstractIO.DataType.ACL ) );
                                    for ( Calendar calendar: data.getCalendars() )
                                        items.add( Localise.format( "- %1$s (%2$s)", calendar.getName(), AbstractIO.DataType.CALENDAR ) );
                                    for ( Job job: data.getJobs() )
                                        items.add( Localise.format( "- %1$s (%2$s)", job.getName(), AbstractIO.DataType.JOB ) );
                                    if ( !items.isEmpty() )
                                        output( StringUtils.join( "\n", new ArrayList<>( items ) ) );
                                }
                            }
                            else
                                output( "Nothing selected/readable to export" );
                            // An empty Result is stored as the command only after the file has
                            // been written and the summary printed.
                            command = new Result();
                        } catch ( IOException e ) {
                            parseError( "Error creating %1$s - %2$s", file, e.getMessage() );
                        }
                        break;

                    // A file name with no suffix, such as out, ends up here. Bare json, yaml or
                    // yml names never reach this switch, because they were taken as console
                    // formats.
                    case "":
                        parseError( "File type missing, expected .json, .yaml or .yml" );
                        break;

                    default:
                        parseError( "Unsupported file type .%s, expected .json, .yaml, or .yml", suffix );
                        break;
                }
            }
        }

        /**
         * Parses the import options, then hands the import itself to ImportCommand. This callback
         * never sets command.
         */
        @Override
        @Usage( name = "import", args = "(acls|calendars|configs|hosts|jobs|properties|protected|all)* <name> < file>.(json|yaml|yml) [(insert|replace|update)] [confirm] [quiet] [timestamp] [<name>=<value>] ...[-- <reference>]", description = "Import a json or yaml MelreLix configuration file." )
        public void exitImportCommand( CommandsParser.ImportCommandContext ctx ) {
            if ( wasError() )
                return;
            Name name = getName( ctx.uri( 0 ) );
            File file = new File( ctx.uri( 1 ).getText() );
            // Mode defaults to INSERT. Otherwise the first mode keyword is upper-cased into the
            // enum, so replace becomes REPLACE.
            ImportIO.Mode mode = ctx.updateReplace().isEmpty() ? ImportIO.Mode.INSERT : ImportIO.Mode.valueOf( ctx.updateReplace().get( 0 ).getText().toUpperCase() );
            // confirm is true when the confirm keyword is absent, and verbose is true when quiet
            // is absent. Both are passed to ImportCommand as they are.
            boolean confirm = ctx.confirm().isEmpty();
            boolean verbose = ctx.quiet().isEmpty();

            // Tokens are taken from the front, and each must match PROPERTY_DEFINE_REGEX until a
            // -- token. Everything after the -- is joined with single spaces into the reference.
            // For a=1 -- new jobs, a maps to 1 and the reference is "new jobs"; a token like a=
            // before -- ends the import with an error.
            List<String> tokens = getStrings( ctx.token() );
            Map<String, String> variables = new HashMap<>();
            while ( !tokens.isEmpty() ) {
                String token = tokens.remove( 0 );
                if ( token.equals( "--" ) )
                    break;
                Matcher m = PROPERTY_DEFINE_REGEX.matcher(token);
                if ( !m.matches() ) {
                    outputError("Invalid property definition - %1$s", token);
                    return;
                }
                // A repeated name keeps the later value, because put overwrites.
                variables.put(m.group(1), m.group(2));
            }
            String reference = (!tokens.isEmpty()) ? StringUtils.join(" ", tokens) : "";

            // Checked after the arguments, so a bad property definition is reported before a
            // permission error.
            if ( commandListener != null && !connection.isAdmin() ) {
                outputError( "Insufficient permission to import using %s", Program.getName() );
                return;
            }

            Set<AbstractIO.DataType> types = new HashSet<>();
            for ( CommandsParser.DataTypeContext type: ctx.dataType() )
                types.add( AbstractIO.DataType.getDataType( type.getText() ) );
            if ( types.isEmpty() )
                types.addAll( AbstractIO.DataType.getDefaultTypes() );
            types = AbstractIO.DataType.consolidateTypes( types );

            // The elapsed time covers only the ImportCommand call. It is printed when either the
            // executor-wide timestamp flag or the timestamp keyword is set.
            long time = System.currentTimeMillis();
            new ImportCommand( connection, commandListener ).execute( name, file, types, mode, variables, reference, confirm, verbose );
            if ( timestamp || !ctx.timestamp().isEmpty() )
                printTimestamp( System.currentTimeMillis() - time );
        }

        /**
         * Refuses clear only when there is no command listener; with one, this callback itself
         * does nothing.
         */
        @Override
        @Usage( name = "clear", description = "Clear terminal" )
        public void exitClear( CommandsParser.ClearContext ctx ) {
            if ( wasError() )
                return;
            if (commandListener == null )
                outputError( "command not supported in %s", Program.getName() );
        }

        /**
         * The opposite of clear: quit is refused when a command listener exists, and nothing
         * happens here otherwise.
         */
        @Override
        @Usages({@Usage( name = "exit", description = "Exit program" ), @Usage( name = "quit", description = "Exit program" )})
        public void exitQuit( CommandsParser.QuitContext ctx ) {
            if ( wasError() )
                return;
            if ( commandListener != null )
                outputError( "command not supported in %s", Program.getName() );
        }

        /**
         * Help text is written into a buffer. With no command name it holds the full usage;
         * otherwise it holds usage for the name and the words after it, and printUsage returning
         * false reports an unknown command. The buffer is printed only if something was written to
         * it.
         */
        @Override
        @Usages({@Usage( name = "help", description = "Print this message" ), @Usage( name = "?", description = "Print this message" )})
        public void exitHelp( CommandsParser.HelpContext ctx ) {
            if ( wasError() )
                return;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if ( ctx.name() == null )
                usage.printUsage(out, true);
            else if ( !usage.printUsage(out, ctx.name().getText(), getStrings(ctx.token())) )
                outputError( "Unknown command/s: %s", ctx.name().getText() );
            if ( out.size() > 0 )
                output( out.toString() );
        }

        /**
         * Asks for the server's license by building a LicenseQuery of type SERVER.
         */
        @Override
        @Usage( name = "server license", description = "Display the servers license" )
        public void exitServerLicense( CommandsParser.ServerLicenseContext ctx ) {
            if ( wasError() )
                return;
            command = new LicenseQuery( LicenseQuery.Type.SERVER );
        }

        /**
         * Same command followed by the instance keyword; it builds a LicenseQuery of type INSTANCE
         * instead.
         */
        @Override
        @Usage( name = "server license", args = "instance", description = "Get the current server license instance" )
        public void exitServerLicenseInstance( CommandsParser.ServerLicenseInstanceContext ctx ) {
            if ( wasError() )
                return;
            command = new LicenseQuery( LicenseQuery.Type.INSTANCE );
        }

    }
}
