/*
 * Turns a parsed command line into a single messaging request, plus a few purely local settings.
 * The inner CommandParser is a parse-tree listener. Each of its exit callbacks runs only when
 * wasError() is false, and it leaves its result in the command field instead of returning it. Some
 * callbacks also write outer CommandExecutor state that outlives one command: summaryOutput
 * (summary versus full listing), jobTimeZone, timestamp and jobHistoryFilter. The timezone list,
 * print and set callbacks act at once, either printing output or changing the local timezone, and
 * build no message.
 */
package com.melrelix.cli;

import com.melrelix.cli.antlr.CommandsBaseListener;
import com.melrelix.cli.antlr.CommandsParser;
import com.melrelix.core.FileUtils;
import com.melrelix.core.Filter;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.core.Property;
import com.melrelix.core.Role;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TableFormatter;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.Usage;
import com.melrelix.core.Usages;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.core.property.Schema;
import com.melrelix.core.security.Protected;
import com.melrelix.core.user.User;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.ChangeQuery;
import com.melrelix.messaging.message.ClusterQuery;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.JobHistoryClear;
import com.melrelix.messaging.message.JobHistoryQuery;
import com.melrelix.messaging.message.JobOutputQuery;
import com.melrelix.messaging.message.JobQuery;
import com.melrelix.messaging.message.PropertyCommand;
import com.melrelix.messaging.message.PropertyQuery;
import com.melrelix.messaging.message.ProtectedCommand;
import com.melrelix.messaging.message.ProtectedList;
import com.melrelix.messaging.message.ProtectedQuery;
import com.melrelix.messaging.message.QueueCommand;
import com.melrelix.messaging.message.QueueQuery;
import com.melrelix.messaging.message.RoleCommand;
import com.melrelix.messaging.message.RoleQuery;
import com.melrelix.messaging.message.ServerQuery;
import com.melrelix.messaging.message.TopicQuery;
import com.melrelix.messaging.message.UserCommand;
import com.melrelix.messaging.message.UserQuery;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.antlr.v4.runtime.ANTLRErrorListener;

/**
 * The outer instance holds session state shared by every command. The inner listener reads and
 * writes these fields directly, so a value such as summaryOutput stays in effect until some later
 * command overwrites it.
 */
public class CommandExecutor extends CommandsBaseListener {

/*====================================================================================================================*
 * Instance Data.
 *====================================================================================================================*/

  /**
   * The local timezone.
   */
  private TimeZone timeZone = TimeZone.getDefault();

  /**
   * The job timezone.
   */
  private TimeZone jobTimeZone = timeZone;

  /**
   * The user.
   */
  private User user;

  /**
   * Flag to output timestamps.
   */
  private boolean timestamp = false;

  /**
   * Flag to output summaries.
   */
  private boolean summaryOutput = true;

  /**
   * The job history filter.
   */
  private final Status.Filter jobHistoryFilter = new Status.Filter();

  /**
   * Listener that builds the command message from a parsed command line.
   */
  private class CommandParser extends CommandsBaseListener implements ANTLRErrorListener {

    /**
     * The resulting command.
     */
    Message command;

    /**
     * Job changes.
     *
     * @param ctx The job changes context.
     */
    @Usage(name="job changes", args="<name>", description="List changes to a specific job.")
    @Override
    public void exitJobChanges(CommandsParser.JobChangesContext ctx) {
      // Every callback follows the same pattern: once an error has been recorded, command is left
      // untouched, so an earlier failure can never be paired with a half-built message.
      if (!wasError()) {
        // Change listings force summary output. summaryOutput lives in the outer instance, so
        // without this line a full flag left over from an earlier command such as "queue list
        // full" would still apply.
        summaryOutput = true;
        command = new ChangeQuery(getName(ctx.uri()), ChangeQuery.Type.JOB);
      }
    }

    /**
     * Job diff.
     *
     * @param ctx The job diff context.
     */
    @Usage(name="job diff", args="<name> [<change> [<change>]]",
           description="Show the difference between two versions of a job")
    @Override
    public void exitJobDiff(CommandsParser.JobDiffContext ctx) {
      if (!wasError()) {
        // The change-id list can hold zero, one or two ids, matching the optional "[<change>
        // [<change>]]" arguments.
        command = new JobQuery(getName(ctx.uri()), CommandExecutor.getChangeIds(ctx.token()));
      }
    }

    /**
     * JobHistory.
     *
     * @param ctx The job history context.
     */
    @Usage(name="job history", args="[full] <name> [last <int>? (seconds|minutes|hours|days)]",
           description="List the status history of a job.")
    @Override
    public void exitJobHistory(CommandsParser.JobHistoryContext ctx) {
      if (!wasError()) {
        // The name is resolved in one of three ways: as a wildcard, as a group that is widened to
        // a wildcard, or as a single job that must exist.
        Name name = getName(ctx.uri());
        
        if (name.isWildcard()) {
          // For a wildcard, its containing group must exist. When the wildcard sits directly in
          // the root group, Name.ROOT is checked instead of getGroup(). On failure an error is
          // printed and no command is set.
          if (!isGroup(name.isRootGroup() ? Name.ROOT : name.getGroup())) {
            outputError("Group %s does not exist", name.getGroup());
            return;
          }
        } else if (isGroup(name)) {
          name = Name.parse(name, "*");
        } else {
          // Otherwise the name must resolve to a job. A null result returns with command unset.
          Job job = getJob(name);

          if (job == null) {
            return;
          }
        }

        // Reset the job history result filter
        jobHistoryFilter.reset();

        // Set the job result status
        if (ctx.result() != null) {
          // The filter was reset just above, so result statuses from a previous history command
          // never carry over. They are added only when the optional result clause is present.
          jobHistoryFilter.add(getStrings(ctx.result()));
        }

        // Get the job history from time
        long startTimestamp = System.currentTimeMillis();
        // Judging by the checks below, position 1 holds either "full" or the job name. So the
        // optional "last" keyword is expected at index 2 in summary mode and at index 3 in full
        // mode.
        List<String> tokens = getStrings(ctx);
        int index;
        long i;

        // The comparison ignores case, so "FULL" also selects full output.
        summaryOutput = !tokens.get(1).equalsIgnoreCase("full");
        index = summaryOutput ? 2 : 3;

        // The post-increment moves index past the "last" slot whether or not it matched. Only the
        // matching branch reads index afterwards, and there it points at the count or at the unit.
        if (((index < tokens.size()) && tokens.get(index++).equals("last"))) {
          // The count defaults to 1, so "last hours" means one hour.
          i = 1;

          try {
            // When no NUMBER is present, the null getter or a parse failure (including a value
            // beyond int range) throws and is caught. In that case i stays 1 and index is not
            // advanced, so the next token is taken as the unit.
            i = Integer.parseInt(ctx.NUMBER().getText());
            index++;
          } catch (Exception e) {}

          // Example: "last 3 hours" singularises and upper-cases "hours" before
          // Period.Unit.valueOf, then subtracts three of that unit in milliseconds from the
          // current time. An unmatched unit name makes valueOf throw, and this method does not
          // catch it.
          startTimestamp -= Period.Unit.valueOf(StringUtils.singular(tokens.get(index)).toUpperCase())
                                      .getMilliseconds(i);
        } else {
          // Without a "last" clause the window is one day back from now.
          startTimestamp -= Period.Unit.DAY.getMilliseconds(1);
        }

        // The query carries an absolute start time in epoch milliseconds, fixed when the command
        // was parsed.
        command = new JobHistoryQuery(name, startTimestamp);
      }
    }

    /**
     * JobHistory.
     *
     * @param ctx The job history clear context.
     */
    @Usage(name="job history", args="clear <name>", description="Clear the status history of a job.")
    @Override
    public void exitJobHistoryClear(CommandsParser.JobHistoryClearContext ctx) {
      if (!wasError()) {
        // Clearing needs only the name. No job lookup is done here, unlike the output commands.
        command = new JobHistoryClear(getName(ctx.uri()));
      }
    }

    /**
     * JobOutput.
     *
     * @param ctx The job output context.
     */
    @Usage(name="job output", args="<name> [<timestamp>]", description="List the output of a job.")
    @Override
    public void exitJobOutput(CommandsParser.JobOutputContext ctx) {
      if (!wasError()) {
        Name name = getName(ctx.uri());
        // The job must exist. A null result returns with no command.
        Job job = getJob(name);

        if (job == null) {
          return;
        }

        long timestamp;

        try {
          // The timestamp argument is optional. When it is absent (a null NUMBER) or unparsable,
          // the value -1 is passed to the query instead.
          timestamp = Long.parseLong(ctx.NUMBER().getText());
          // Parse error, no timestamp
        } catch (Exception e) {
          timestamp = -1;
        }

        command = new JobOutputQuery(name, timestamp);
      }
    }

    /**
     * JobOutput.
     *
     * @param ctx The job output set context.
     */
    @Usage(name="job output", args="set <name> <path>", description="Set a job specific output path.")
    @Override
    public void exitJobOutputSet(CommandsParser.JobOutputSetContext ctx) {
      if (!wasError()) {
        Name name = getName(ctx.uri());
        Job job = getJob(name);

        if (job == null) {
          return;
        }

        // The path may span several tokens, and getString joins them into one path string.
        File      file = new File(getString(ctx.token()));

        // Relative paths are rejected, so the stored output location never depends on the working
        // directory of whichever process reads it.
        if (!FileUtils.isAbsolute(file)) {
          outputError("Path must be absolute: %s", file.getPath());
          return;
        }

        try {
          // The file path is stored as a file: URL. If conversion throws, "Invalid path" is
          // reported and no command is set.
          job.setOutput(file.toURI().toURL());
        } catch (Exception e) {
          outputError("Invalid path: %s", file.getPath());
          return;
        }

        // The fetched job object itself is changed, and the whole job is sent as an UPDATE.
        command = new JobCommand(job, JobCommand.Action.UPDATE);
      }
    }

    /**
     * JobOutput.
     *
     * @param ctx The job output clear context.
     */
    @Usage(name="job output", args="clear <name>", description="Clear a job specific output path.")
    @Override
    public void exitJobOutputClear(CommandsParser.JobOutputClearContext ctx) {
      if (!wasError()) {
        Name name = getName(ctx.uri());
        Job job = getJob(name);

        if (job == null) {
          return;
        }

        // A null output removes the job-specific path, and the modified job is sent as an UPDATE.
        job.setOutput(null);
        command = new JobCommand(job, JobCommand.Action.UPDATE);      
      }
    }

    /**
     * JobTimeZone.
     *
     * @param ctx The job timezone set context.
     */
    @Usage(name="job timezone", args="<name> (<timezone>|current)", description="Set the timezone for the job schedule/s.")
    @Override
    public void exitJobTimeZoneSet(CommandsParser.JobTimeZoneSetContext ctx) {
      if (!wasError()) {
        Job job = getJob(getName(ctx.uri()));

        if (job != null) {
          // The keyword "current" takes the CLI's own local timezone. Any other id is looked up
          // through TimeUtils, and a null result means the id is unknown.
          String id = ctx.token().getText();
          TimeZone timeZone = id.equals("current") ? CommandExecutor.this.getTimeZone() : TimeUtils.getTimeZone(id);

          if (timeZone == null) {
            parseError(Localise.format("Unknown timezone: %s", id));
            return;
          }

          // The chosen zone is also remembered in the outer jobTimeZone, besides being set on the
          // job that is sent.
          jobTimeZone = timeZone;
          job.setTimeZone(timeZone);
          command = new JobCommand(job, JobCommand.Action.UPDATE);
        }
      }
    }

/*====================================================================================================================*
 * Queue delete/flush commands - begin.
 *====================================================================================================================*/

    /**
     * Queue delete/flush.
     *
     * @param ctx The queue action context.
     */
    @Usages(value={
      @Usage(name="queue delete", args="<name>", description="Delete the specified queue."),
      @Usage(name="queue flush", args="<name>", description="Flush all messages from the specified queue.")
      })
    @Override
    public void exitQueueAction(CommandsParser.QueueActionContext ctx) {
      if (!wasError()) {
        // The first child token decides the action: "delete" gives DELETE and anything else gives
        // FLUSH. Per the usages, only these two keywords reach this rule.
        command = new QueueCommand(ctx.name().getText(), childEquals(ctx, 0, "delete") 
                                                                   ? QueueCommand.Action.DELETE 
                                                                   : QueueCommand.Action.FLUSH);
      }
    }

    /**
     * Queue list.
     *
     * @param ctx The queue list context.
     */
    @Usage(name="queue list", args="[full] [<filter>]",
           description="List details (summary or full) of all queues or a specific queue.")
    @Override
    public void exitQueueList(CommandsParser.QueueListContext ctx) {
      if (!wasError()) {
        // A query without a filter covers all queues. The filter text is handed to
        // Filter.getFilter only when a name was given.
        QueueQuery query = new QueueQuery();

        if (ctx.name() != null) {
          query.setFilter(Filter.getFilter(ctx.name().getText()));
        }

        // Summary output is used unless "full" is present. This overwrites any earlier setting.
        summaryOutput = (ctx.full() == null);
        command = query;
      }
    }

/*====================================================================================================================*
 * Queue delete/flush commands - end.
 *====================================================================================================================*/
/*====================================================================================================================*
 * Property commands - begin.
 *====================================================================================================================*/

    /**
     * Property changes.
     *
     * @param ctx The property changes context.
     */
    @Usage(name="property changes", args="<name>", description="List changes to a specific groups properties.")
    @Override
    public void exitPropertyChanges(CommandsParser.PropertyChangesContext ctx) {
      if (!wasError()) {
        // Property change listings are always shown in summary form, like job changes.
        summaryOutput = true;
        command = new ChangeQuery(getName(ctx.uri()), ChangeQuery.Type.PROPERTIES);
      }
    }

    /**
     * Property diff.
     *
     * @param ctx The property diff context.
     */
    @Usage(name="property diff", args="<name> [<change> [<change>]]",
           description="Show the difference between two versions of a groups properties")
    @Override
    public void exitPropertyDiff(CommandsParser.PropertyDiffContext ctx) {
      if (!wasError()) {
        // The group is compared across zero, one or two change ids taken from the optional tokens.
        command = new PropertyQuery(getName(ctx.uri()), CommandExecutor.getChangeIds(ctx.token()));
      }
    }

    /**
     * Property list.
     *
     * @param ctx The property list context.
     */
    @Usage(name="property list", args="[full] <name>",
           description="List the effective properties a job or group")
    @Override
    public void exitPropertyList(CommandsParser.PropertyListContext ctx) {
      if (!wasError()) {
        Name name = getName(ctx.uri());

        // The flag is true only when the name is a group and "full" was not given. It is false for
        // a job name or for any full listing.
        command = new PropertyQuery(name, ((ctx.full() == null) && isGroup(name)));
      }
    }

    /**
     * Property list.
     *
     * @param ctx The property list change context.
     */
    @Usage(name="property list", args="<group> <change>",
           description="List properties a of group for a specific change")
    @Override
    public void exitPropertyListChange(CommandsParser.PropertyListChangeContext ctx) {
      if (!wasError()) {
        PropertyQuery query = new PropertyQuery(getName(ctx.uri()));

        // Exactly one change id is attached, selecting that version of the group's properties.
        query.addChangeId(ctx.token().getText());
        command = query;
      }
    }

    /**
     * PropertySet.
     *
     * @param ctx The property set context.
     */
    @Usage(name="property set", args="<name> [secret] "+
                                     "[environment|header|parameter|resource|system|variable] <property> <value>",
           description="Set a property on the specified group.")
    @Override
    public void exitPropertySet(CommandsParser.PropertySetContext ctx) {
      if (!wasError()) {
        String    name = ctx.propertyName().getText();
        // The value may span several tokens, and getString joins them into one string.
        Property  property = new Property(name, getString(ctx.token()));
        Name      group = getName(ctx.uri());

        // The property records its owning group as well as being addressed to it by the command.
        property.setGroup(group);

        if (ctx.propertySecret() != null) {
          property.setSecret(true);
        }

        if (ctx.propertyType() != null) {
          // The type comes from the keyword text (environment, header, parameter, resource, system
          // or variable). Without a keyword the Property's own default type is kept.
          property.setType(Property.Type.getType(ctx.propertyType().getText()));
        }

        // Validation uses group scope. A non-null result is the error text; it is printed and no
        // command is set.
        String message = property.validate(Schema.Scope.GROUP);

        if (message != null) {
          outputError(message);
          return;
        }
        
        command = new PropertyCommand(group, property, PropertyCommand.Action.SET);
      }
    }

    /**
     * PropertyDelete.
     *
     * @param ctx The property delete context.
     */
    @Usage(name="property delete", args="<name> [<property>]",
           description="Delete a property or all properties on the specified group.")
    @Override
    public void exitPropertyDelete(CommandsParser.PropertyDeleteContext ctx) {
      if (!wasError()) {
        Name        group = getName(ctx.uri());
        // Deleting by name needs no value, so an empty string is used. When no property name is
        // given, the group-only constructor is used to delete every property on the group.
        Property    property = ctx.propertyName() != null ? new Property(ctx.propertyName().getText(), "") : null;

        if (property != null) {
          property.setGroup(group);
          command = new PropertyCommand(group, property, PropertyCommand.Action.DELETE);
        } else {
          command = new PropertyCommand(group, PropertyCommand.Action.DELETE);
        }
      }
    }

    /**
     * PropertyUnset.
     *
     * @param ctx The property unset context.
     */
    @Usage(name="property unset", args="<name> <property>",
           description="Unset an inherited property")
    @Override
    public void exitPropertyUnset(CommandsParser.PropertyUnsetContext ctx) {
      if (!wasError()) {
        Name        group = getName(ctx.uri());
        String      name = ctx.propertyName().getText();
        Property    property = new Property(name, "");

        property.setGroup(group);
        // An unset is sent as a SET of a property whose type is UNSET, not as a DELETE.
        property.setType(Property.Type.UNSET);

        // canUnset() is checked on the UNSET-typed property before any group checks.
        if (!property.canUnset()) {
          outputError("Cannot unset property");
          return;
        }

        // The root has no parent to inherit from, so unsetting there is refused.
        if (group.equals(Name.ROOT)) {
          outputError("Cannon unset properties in %s", group.toString());
          return;
        } else if (!isGroupProperty(group.isRootGroup() ? Name.ROOT : group.getGroup(), name)) {
          outputError("Property %s is not inherited by %s", name, group);
          return;
        }
        
        command = new PropertyCommand(group, property, PropertyCommand.Action.SET);
      }
    }

/*====================================================================================================================*
 * Property commands - end.
 *====================================================================================================================*/
/*====================================================================================================================*
 * Protected commands - begin.
 *====================================================================================================================*/

    /**
     * ProtectedChanges.
     *
     * @param ctx The protected changes context.
     */
    @Usage(name="protected", args="(host|user) changes", description="List changes to protected hosts or users.")
    @Override
    public void exitProtectedChanges(CommandsParser.ProtectedChangesContext ctx) {
      if (!wasError()) {
        // The host/user keyword is upper-cased to match the enum constant, e.g. "host" becomes
        // HOST.
        Protected.Type type = Protected.Type.valueOf(ctx.hostUser().getText().toUpperCase());

        summaryOutput = true;
        // Changes are queried under the list's persisted name, with the ACLS change type.
        command = new ChangeQuery(ProtectedList.getPersistName(type), ChangeQuery.Type.ACLS);
      }
    }

    /**
     * Protected list.
     *
     * @param ctx The protected list context.
     */
    @Usage(name="protected", args="(host|user) list [<change>]", description="List all protected hosts/users.")
    @Override
    public void exitProtectedList(CommandsParser.ProtectedListContext ctx) {
      if (!wasError()) {
        Protected.Type    type = Protected.Type.valueOf(ctx.hostUser().getText().toUpperCase());
        ProtectedQuery    query = new ProtectedQuery(type);

        // The change id is optional. Without one the query covers the protected list with no
        // change id attached.
        if (ctx.token() != null) {
          query.addChangeId(ctx.token().getText());
        }

        command = query;
      }
    }

    /**
     * Protected add.
     *
     * @param ctx The protected add context.
     */
    @Usage(name="protected", args="(host|user) add <name>", description="Add a protected host/user.")
    @Override
    public void exitProtectedAdd(CommandsParser.ProtectedAddContext ctx) {
      if (!wasError()) {
        Protected.Type type = Protected.Type.valueOf(ctx.hostUser().getText().toUpperCase());

        // The entry text is passed as typed, with no local validation.
        command = new ProtectedCommand(type, ctx.token().getText(), ProtectedCommand.Action.ADD);
      }
    }

    /**
     * Protected delete.
     *
     * @param ctx The protected delete context.
     */
    @Usage(name="protected", args="(host|user) delete <name>", description="Delete a protected host/user.")
    @Override
    public void exitProtectedDelete(CommandsParser.ProtectedDeleteContext ctx) {
      if (!wasError()) {
        Protected.Type type = Protected.Type.valueOf(ctx.hostUser().getText().toUpperCase());

        // Deletion is by the entry text as typed.
        command = new ProtectedCommand(type, ctx.token().getText(), ProtectedCommand.Action.DELETE);
      }
    }

    /**
     * Protected diff.
     *
     * @param ctx The protected diff context.
     */
    @Usage(name="protected", args="(host|user) diff [<change> [<change>]]",
           description="Show the differences between two versions of protected hosts/users")
    @Override
    public void exitProtectedDiff(CommandsParser.ProtectedDiffContext ctx) {
      if (!wasError()) {
        Protected.Type type = Protected.Type.valueOf(ctx.hostUser().getText().toUpperCase());

        // Zero, one or two change ids select which versions are compared.
        command = new ProtectedQuery(type, CommandExecutor.getChangeIds(ctx.token()));
      }
    }

/*====================================================================================================================*
 * Protected commands - end.
 *====================================================================================================================*/
/*====================================================================================================================*
 * Role commands - begin.
 *====================================================================================================================*/

    /**
     * Role list.
     *
     * @param ctx The role list context.
     */
    @Usage(name="role list", args="[<filter>]", description="List details of all user roles or a specific role.")
    @Override
    public void exitRoleList(CommandsParser.RoleListContext ctx) {
      if (!wasError()) {
        RoleQuery query = new RoleQuery();

        // Without a name, the query has no filter and lists all roles.
        if (ctx.name() != null) {
          query.setFilter(Filter.getFilter(ctx.name().getText()));
        }

        command = query;
      }
    }

    /**
     * Role add.
     *
     * @param ctx The role add context.
     */
    @Usage(name="role add", args="<name> [<description>]", description="Add/create the specified role.")
    @Override
    public void exitRoleAdd(CommandsParser.RoleAddContext ctx) {
      if (!wasError()) {
        Role role = new Role(ctx.name().getText());

        // A description is set only when description tokens exist; otherwise the Role keeps its
        // default.
        if (ctx.token().size() > 0) {
          role.setDescription(CommandExecutor.getString(ctx.token()));
        }

        command = new RoleCommand(role, RoleCommand.Action.CREATE);
      }
    }

    /**
     * Role delete.
     *
     * @param ctx The role delete context.
     */
    @Usage(name="role delete", args="<name>", description="Delete the specified role")
    @Override
    public void exitRoleDelete(CommandsParser.RoleDeleteContext ctx) {
      if (!wasError()) {
        // Deletion is by role name, so no Role object is fetched first.
        command = new RoleCommand(ctx.name().getText(), RoleCommand.Action.DELETE);
      }
    }

    /**
     * Role description.
     *
     * @param ctx The role description context.
     */
    @Usage(name="role description", args="<name> [<description>]",
           description="Change the specified roles description")
    @Override
    public void exitRoleDescription(CommandsParser.RoleDescriptionContext ctx) {
      if (!wasError()) {
        // The existing role is fetched so the update keeps its other fields. A null result leaves
        // command unset.
        Role role = getRole(ctx.name().getText(), false);

        if (role != null) {
          // The description may span several tokens, and getString joins them into one string.
          role.setDescription(CommandExecutor.getString(ctx.token()));
          command = new RoleCommand(role, RoleCommand.Action.UPDATE);
        }
      }
    }

/*====================================================================================================================*
 * Role commands - end.
 *====================================================================================================================*/
/*====================================================================================================================*
 * Cluster/Server commands - begin.
 *====================================================================================================================*/

    /**
     * Cluster info.
     *
     * @param ctx The cluster info context.
     */
    @Usage(name="cluster info", args="[<selector> ...]", description="List detailed MelreLix information")
    @Override
    public void exitClusterInfo(CommandsParser.ClusterInfoContext ctx) {
      if (!wasError()) {
        List<String> filter = new ArrayList<>();

        // Each word after "cluster info" becomes one selector. With no words the list is empty.
        for (CommandsParser.WordContext word : ctx.word()) {
          filter.add(word.getText());
        }

        command = new ClusterQuery(filter);
      }
    }

    /**
     * Server list.
     *
     * @param ctx The server list context.
     */
    @Usage(name="server list", args="[full]", description="List server details.")
    @Override
    public void exitServerList(CommandsParser.ServerListContext ctx) {
      if (!wasError()) {
        // Summary output is used unless "full" is given. The query itself takes no arguments.
        summaryOutput = (ctx.full() == null);
        command = new ServerQuery();
      }
    }

/*====================================================================================================================*
 * Cluster/Server commands - end.
 *====================================================================================================================*/
/*====================================================================================================================*
 * Timezone commands - begin.
 *====================================================================================================================*/

    /**
     * Timezone list.
     *
     * @param ctx The timezone list context.
     */
    @Usage(name="timezone list [<filter>]",
           description="List (all or a subset of) available timezones.")
    @Override
    public void exitTimezoneList(CommandsParser.TimezoneListContext ctx) {
      if (!wasError()) {
        // The filter is lower-cased here, and ids and display names are lower-cased below, so
        // matching ignores case.
        String filter = (ctx.name() != null) ? ctx.name().getText().toLowerCase() : null;
        Map<String, String> timezones = new TreeMap<>();
        TableFormatter table = new TableFormatter();

        table.addColumn("Timezone");
        table.addColumn("Description");

        for (String id : TimeZone.getAvailableIDs()) {
          String name = TimeZone.getTimeZone(id).getDisplayName();

          // A zone is kept if the filter is a substring of either its id or its display name. For
          // example, "london" matches an id such as "Europe/London".
          if ((filter == null) || id.toLowerCase().contains(filter) || name.toLowerCase().contains(filter)) {
            timezones.put(id, name);
          }
        }

        // The TreeMap iterates in id order, so table rows come out sorted by timezone id whatever
        // order the JVM lists them in.
        for (String id : timezones.keySet()) {
          table.addRow(id, timezones.get(id));
        }

        // The table is printed immediately, and command is never set for this rule.
        output(table);
      }
    }

    /**
     * Timezone print.
     *
     * @param ctx The timezone print context.
     */
    @Usage(name="timezone print", description="Print the current timezone.")
    @Override
    public void exitTimezonePrint(CommandsParser.TimezonePrintContext ctx) {
      // This shows the local CLI timezone, not jobTimeZone.
      output("%s (%s)", timeZone.getDisplayName(), timeZone.getID());
    }

    /**
     * Timezone set.
     *
     * @param ctx The timezone set context.
     */
    @Usage(name="timezone set", description="Set the local/default timezone.")
    @Override
    public void exitTimezoneSet(CommandsParser.TimezoneSetContext ctx) {
      String id = ctx.token().getText();
      // A null lookup result means the id is unknown. It is reported through parseError and the
      // timezone stays unchanged.
      TimeZone timeZone = TimeUtils.getTimeZone(id);

      if (timeZone == null) {
        parseError("Unknown timezone: %s", id);
        return;
      }

      // The outer setTimeZone is used rather than assigning the field directly.
      setTimeZone(timeZone);
    }

    /**
     * Timestamp on/off.
     *
     * @param ctx The timestamp on/off context.
     */
    @Usage(name="timestamp (on|off)",
           description="Show the execution time of each command")
    @Override
    public void exitTimestampOnOff(CommandsParser.TimestampOnOffContext ctx) {
      if (!wasError()) {
        // Only the exact text "on" enables timestamps; anything else turns them off.
        timestamp = ctx.onOff().getText().equals("on");
      }
    }

/*====================================================================================================================*
 * Timezone commands - end.
 *====================================================================================================================*/
/*====================================================================================================================*
 * Topic commands - begin.
 *====================================================================================================================*/

    /**
     * Topic list.
     *
     * @param ctx The topic list context.
     */
    @Usage(name="topic list", args="[full] [<filter>]",
           description="List details (summary or full) of all topcis or a specific queue.")
    @Override
    public void exitTopicList(CommandsParser.TopicListContext ctx) {
      if (!wasError()) {
        TopicQuery query = new TopicQuery();

        // Without a name every topic is listed. Otherwise Filter.getFilter interprets the name
        // text.
        if (ctx.name() != null) {
          query.setFilter(Filter.getFilter(ctx.name().getText()));
        }

        // Summary output is used unless "full" is present, and this overwrites the earlier
        // setting.
        summaryOutput = (ctx.full() == null);
        command = query;
      }
    }

/*====================================================================================================================*
 * Topic commands - end.
 *====================================================================================================================*/
/*====================================================================================================================*
 * User commands - begin.
 *====================================================================================================================*/

    /**
     * User list.
     *
     * @param ctx The user list context.
     */
    @Usage(name="user list", args="[<filter>]", description="List details of all users or specific users.")
    @Override
    public void exitUserList(CommandsParser.UserListContext ctx) {
      if (!wasError()) {
        UserQuery query = new UserQuery();

        // Without a name every user is listed. Otherwise the name text becomes the filter.
        if (ctx.name() != null) {
          query.setFilter(Filter.getFilter(ctx.name().getText()));
        }

        command = query;
      }
    }

    /**
     * User show.
     *
     * @param ctx The user show context.
     */
    @Usage(name="user show", args="[<name>]", description="List details of the current or specific user.")
    @Override
    public void exitUserShow(CommandsParser.UserShowContext ctx) {
      if (!wasError()) {
        // Without a name this asks for the current session user, so it relies on the outer user
        // field having been set.
        command = new UserQuery((ctx.name() != null) ? ctx.name().getText() : user.getName());
      }
    }

    /**
     * User add.
     *
     * @param ctx The user add context.
     */
    @Usage(name="user add", args="<name> [<description>]", description="Add/create the specified user.")
    @Override
    public void exitUserAdd(CommandsParser.UserAddContext ctx) {
      if (!wasError()) {
        // This local variable shadows the outer session user field. That field is neither read nor
        // changed here.
        User      user = new User(ctx.name().getText());

        // A description is set only when description tokens were given; multiple tokens are joined
        // into one string.
        if (ctx.token().size() > 0) {
          user.setDescription(CommandExecutor.getString(ctx.token()));
        }

        command = new UserCommand(user, UserCommand.Action.CREATE);
      }
    }

  }

/*====================================================================================================================*
 * User commands - end.
 *====================================================================================================================*/

}
