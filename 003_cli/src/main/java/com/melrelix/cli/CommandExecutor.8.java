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
import com.melrelix.messaging.message.UserQuery;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.antlr.v4.runtime.ANTLRErrorListener;

/**
 * Turns parsed CLI commands into messaging requests; the session time zone, job time zone,
 * timestamp flag and summary/full choice live here so they survive from one command to the next.
 */
public class CommandExecutor extends CommandsBaseListener
{
  private User user;
  private TimeZone timeZone = TimeZone.getDefault();
  private TimeZone jobTimeZone = timeZone;

  private boolean timestamp = false;
  private boolean summaryOutput = true;

  /**
   * Listener for a single parse: each exit method builds at most one Message into command and
   * leaves it null when an earlier parse error happened or validation failed.
   */
  private class CommandParser extends CommandsBaseListener implements ANTLRErrorListener
  {
    Message command;

    @Override
    @Usage(name="job changes", args="<name>", description="List changes to a specific job.")
    public void exitJobChanges(CommandsParser.JobChangesContext ctx)
    {
      if (wasError())
        return;

      summaryOutput = true;
      command = new ChangeQuery(getName(ctx.uri()), ChangeQuery.Type.JOB);
    }

    @Override
    @Usage(name="job diff", args="<name> [<change> [<change>]]", description="Show the difference between two versions of a job")
    public void exitJobDiff(CommandsParser.JobDiffContext ctx)
    {
      if (wasError())
        return;

      command = new JobQuery(getName(ctx.uri()), getChangeIds(ctx.token(), "0", "0"));
    }

    @Override
    @Usage(name="job history", args="[full] <name> [last <int>? (seconds|minutes|hours|days)]", description="List the status history of a job.")
    public void exitJobHistory(CommandsParser.JobHistoryContext ctx)
    {
      if (wasError())
        return;

      Name name = getName(ctx.uri());
      Job job = getJob(name);
      if (job == null)
        return;

      long startTimestamp = System.currentTimeMillis();

      List<String> tokens = getStrings(ctx);

      // tokens.get(1) is the word after the command keyword, so "full" decides the output mode;
      // the last clause is then looked for at index 2 in summary mode or 3 in full mode.
      summaryOutput = !tokens.get(1).equalsIgnoreCase("full");

      int index = summaryOutput ? 2 : 3;
      // The index is advanced past "last" as a side effect of the test, so inside the block it
      // points at either the count or the unit word.
      if ((index < tokens.size()) && (tokens.get(index++).equals("last")))
      {
        long i = 1;

        // the count is optional; without it a single unit is used
        try
        {
          // When NUMBER is absent ctx.NUMBER() gives no node, the parse throws, and i stays 1 with
          // index left on the unit word; only a parsed count moves index on past it.
          i = Integer.parseInt(ctx.NUMBER().getText());
          index++;
        }
        catch (Exception e)
        {
        }

        // The unit word is made singular and upper-cased to match the enum, e.g. "last 3 hours"
        // gives HOUR and goes back three hours from now.
        startTimestamp -= Period.Unit.valueOf(StringUtils.singular(tokens.get(index)).toUpperCase()).getMilliseconds(i);
      }
      else
        startTimestamp -= Period.Unit.DAY.getMilliseconds(1);

      command = new JobHistoryQuery(name, startTimestamp);
    }

    @Override
    @Usage(name="job history", args="clear <name>", description="Clear the status history of a job.")
    public void exitJobHistoryClear(CommandsParser.JobHistoryClearContext ctx)
    {
      if (wasError())
        return;

      command = new JobHistoryClear(getName(ctx.uri()));
    }

    @Override
    @Usage(name="job output", args="<name> [<timestamp>]", description="List the output of a job.")
    public void exitJobOutput(CommandsParser.JobOutputContext ctx)
    {
      if (wasError())
        return;

      Name name = getName(ctx.uri());
      Job job = getJob(name);
      if (job == null)
        return;

      long timestamp;
      try
      {
        // A missing or unparsable timestamp becomes -1, which is passed on to the query unchanged.
        timestamp = Long.parseLong(ctx.NUMBER().getText());
      }
      catch (Exception e)
      {
        timestamp = -1L;
      }

      command = new JobOutputQuery(name, timestamp);
    }

    @Override
    @Usage(name="job output", args="set <name> <path>", description="Set a job specific output path.")
    public void exitJobOutputSet(CommandsParser.JobOutputSetContext ctx)
    {
      if (wasError())
        return;

      Name name = getName(ctx.uri());
      Job job = getJob(name);
      if (job == null)
        return;

      File file = new File(getString(ctx.token()));
      // Relative paths are refused up front because the job's output is kept as a URL made from
      // the file.
      if (!FileUtils.isAbsolute(file))
      {
        outputError("Path must be absolute: %s", file.getPath());
        return;
      }

      // Converting to a URL can fail even for an absolute path, so that failure is reported as an
      // invalid path and no command is built.
      try
      {
        job.setOutput(file.toURI().toURL());
      }
      catch (Exception e)
      {
        outputError("Invalid path: %s", file.getPath());
        return;
      }

      command = new JobCommand(job, JobCommand.Action.UPDATE);
    }

    @Override
    @Usage(name="job output", args="clear <name>", description="Clear a job specific output path.")
    public void exitJobOutputClear(CommandsParser.JobOutputClearContext ctx)
    {
      if (wasError())
        return;

      Name name = getName(ctx.uri());
      Job job = getJob(name);
      if (job == null)
        return;

      // A null output removes the job specific path.
      job.setOutput(null);

      command = new JobCommand(job, JobCommand.Action.UPDATE);
    }

    @Override
    @Usage(name="job timezone", args="<name> (<timezone>|current)", description="Set the timezone for the job schedule/s.")
    public void exitJobTimeZoneSet(CommandsParser.JobTimeZoneSetContext ctx)
    {
      if (wasError())
        return;

      Job job = getJob(getName(ctx.uri()));
      if (job != null)
      {
        String id =  ctx.token().getText();
        // "current" takes the session time zone, so the job follows whatever "timezone set" chose;
        // any other id must resolve, or no command is built.
        TimeZone timeZone = id.equals("current") ? getTimeZone() : TimeUtils.getTimeZone(id);
        if (timeZone == null)
        {
          parseError(Localise.format("Unknown timezone: %s", id));
          return;
        }

        // The chosen zone is also kept as the executor's job time zone, not just stored on the
        // job.
        jobTimeZone = timeZone;
        job.setTimeZone(timeZone);
        command = new JobCommand(job, JobCommand.Action.UPDATE);
      }
    }

    @Override
    @Usages(value={
       @Usage(name="queue delete", args="<name>", description="Delete the specified queue."),
       @Usage(name="queue flush", args="<name>", description="Flush all messages from the specified queue.")
     })
    public void exitQueueAction(CommandsParser.QueueActionContext ctx)
    {
      if (wasError())
        return;

      // The grammar only lets delete or flush through, so anything other than "delete" in the
      // first child means flush.
      command = new QueueCommand(ctx.name().getText(), childEquals(ctx, 0, "delete") ? QueueCommand.Action.DELETE : QueueCommand.Action.FLUSH);
    }

    @Override
    @Usage(name="queue list", args="[full] [<filter>]", description="List details (summary or full) of all queues or a specific queue.")
    public void exitQueueList(CommandsParser.QueueListContext ctx)
    {
      if (wasError())
        return;

      QueueQuery query = new QueueQuery();
      if (ctx.name() != null)
        query.setFilter(Filter.getFilter(ctx.name().getText()));

      summaryOutput = ctx.full() == null;
      command = query;
    }

    @Override
    @Usage(name="property changes", args="<name>", description="List changes to a specific groups properties.")
    public void exitPropertyChanges(CommandsParser.PropertyChangesContext ctx)
    {
      if (wasError())
        return;

      summaryOutput = true;
      command = new ChangeQuery(getName(ctx.uri()), ChangeQuery.Type.PROPERTIES);
    }

    @Override
    @Usage(name="property diff", args="<name> [<change> [<change>]]", description="Show the difference between two versions of a groups properties")
    public void exitPropertyDiff(CommandsParser.PropertyDiffContext ctx)
    {
      if (wasError())
        return;

      command = new PropertyQuery(getName(ctx.uri()), getChangeIds(ctx.token()));
    }

    @Override
    @Usage(name="property list", args="[full] <name>", description="List the effective properties a job or group")
    public void exitPropertyList(CommandsParser.PropertyListContext ctx)
    {
      if (wasError())
        return;

      Name name = getName(ctx.uri());
      // The query's second argument is true only for a group listed without "full".
      command = new PropertyQuery(name, ((ctx.full() == null) && isGroup(name)));
    }

    @Override
    @Usage(name="property list", args="<group> <change>", description="List properties a of group for a specific change")
    public void exitPropertyListChange(CommandsParser.PropertyListChangeContext ctx)
    {
      if (wasError())
        return;

      PropertyQuery query = new PropertyQuery(getName(ctx.uri()));
      query.addChangeId(ctx.token().getText());

      command = query;
    }

    @Override
    @Usage(name="property set", args="<name> [secret] [environment|header|parameter|resource|system|variable] <property> <value>", description="Set a property on the specified group.")
    public void exitPropertySet(CommandsParser.PropertySetContext ctx)
    {
      if (wasError())
        return;

      String name = ctx.propertyName().getText();
      Property property = new Property(name, getString(ctx.token()));

      Name group = getName(ctx.uri());
      property.setGroup(group);

      if (ctx.propertySecret() != null)
        property.setSecret(true);

      if (ctx.propertyType() != null)
        property.setType(Property.Type.getType(ctx.propertyType().getText()));

      String message = property.validate(Schema.Scope.GROUP);
      if (message != null)
      {
        outputError(message);
        return;
      }

      command = new PropertyCommand(group, property, PropertyCommand.Action.SET);
    }

    @Override
    @Usage(name="property delete", args="<name> [<property>]", description="Delete a property or all properties on the specified group.")
    public void exitPropertyDelete(CommandsParser.PropertyDeleteContext ctx)
    {
      if (wasError())
        return;

      Name group = getName(ctx.uri());

      // With no property name the delete covers every property on the group, which is why the
      // other PropertyCommand constructor is used.
      Property property = (ctx.propertyName() != null) ? new Property(ctx.propertyName().getText(), "") : null;
      if (property != null)
      {
        property.setGroup(group);
        command = new PropertyCommand(group, property, PropertyCommand.Action.DELETE);
      }
      else
        command = new PropertyCommand(group, PropertyCommand.Action.DELETE);
    }

    @Override
    @Usage(name="property unset", args="<name> <property>", description="Unset an inherited property")
    public void exitPropertyUnset(CommandsParser.PropertyUnsetContext ctx)
    {
      if (wasError())
        return;

      Name group = getName(ctx.uri());
      String name = ctx.propertyName().getText();

      Property property = new Property(name, "");
      property.setGroup(group);
      // An unset is sent as a SET of a property of type UNSET, so it travels the same path as an
      // ordinary set.
      property.setType(Property.Type.UNSET);

      if (!property.canUnset())
      {
        outputError("Cannot unset property");
        return;
      }

      // The root has no parent to inherit from, so nothing can be unset there.
      if (group.equals(Name.ROOT))
      {
        outputError("Cannon unset properties in %s", group.toString());
        return;
      }

      // A property can only be unset if it exists in the parent group; a top level group looks in
      // ROOT.
      if (!isGroupProperty(group.isRootGroup() ?  Name.ROOT : group.getGroup(), name))
      {
        outputError("Property %s is not inherited by %s", name, group);
        return;
      }

      command = new PropertyCommand(group, property, PropertyCommand.Action.SET);
    }

    @Override
    @Usage(name="protected", args="(host|user) changes", description="List changes to protected hosts or users.")
    public void exitProtectedChanges(CommandsParser.ProtectedChangesContext ctx)
    {
      if (wasError())
        return;

      // The host/user word is upper-cased to match the Protected.Type constant names.
      Protected.Type type = Protected.Type.valueOf(ctx.hostUser().getText().toUpperCase());

      summaryOutput = true;
      // Protected lists are tracked under a stored name rather than a group name, so the change
      // query is keyed by that name with the ACLS type.
      command = new ChangeQuery(ProtectedList.getPersistName(type), ChangeQuery.Type.ACLS);
    }

    @Override
    @Usage(name="protected", args="(host|user) list [<change>]", description="List all protected hosts/users.")
    public void exitProtectedList(CommandsParser.ProtectedListContext ctx)
    {
      if (wasError())
        return;

      Protected.Type type = Protected.Type.valueOf(ctx.hostUser().getText().toUpperCase());

      ProtectedQuery query = new ProtectedQuery(type);
      if (ctx.token() != null)
        query.addChangeId(ctx.token().getText());

      command = query;
    }

    @Override
    @Usage(name="protected", args="(host|user) add <name>", description="Add a protected host/user.")
    public void exitProtectedAdd(CommandsParser.ProtectedAddContext ctx)
    {
      if (wasError())
        return;

      Protected.Type type = Protected.Type.valueOf(ctx.hostUser().getText().toUpperCase());
      command = new ProtectedCommand(type, ctx.token().getText(), ProtectedCommand.Action.ADD);
    }

    @Override
    @Usage(name="protected", args="(host|user) delete <name>", description="Delete a protected host/user.")
    public void exitProtectedDelete(CommandsParser.ProtectedDeleteContext ctx)
    {
      if (wasError())
        return;

      Protected.Type type = Protected.Type.valueOf(ctx.hostUser().getText().toUpperCase());
      command = new ProtectedCommand(type, ctx.token().getText(), ProtectedCommand.Action.DELETE);
    }

    @Override
    @Usage(name="protected", args="(host|user) diff [<change> [<change>]]", description="Show the differences between two versions of protected hosts/users")
    public void exitProtectedDiff(CommandsParser.ProtectedDiffContext ctx)
    {
      if (wasError())
        return;

      Protected.Type type = Protected.Type.valueOf(ctx.hostUser().getText().toUpperCase());
      command = new ProtectedQuery(type, getChangeIds(ctx.token()));
    }

    @Override
    @Usage(name="role list", args="[<filter>]", description="List details of all user roles or a specific role.")
    public void exitRoleList(CommandsParser.RoleListContext ctx)
    {
      if (wasError())
        return;

      RoleQuery command = new RoleQuery();
      if (ctx.name() != null)
        command.setFilter(Filter.getFilter(ctx.name().getText()));

      this.command = command;
    }

    @Override
    @Usage(name="role add", args="<name> [<description>]", description="Add/create the specified role.")
    public void exitRoleAdd(CommandsParser.RoleAddContext ctx)
    {
      if (wasError())
        return;

      Role role = new Role(ctx.name().getText());
      // The description is optional; a role added without one keeps whatever the Role constructor
      // sets.
      if (ctx.token().size() > 0)
        role.setDescription(getString(ctx.token()));

      command = new RoleCommand(role, RoleCommand.Action.CREATE);
    }

    @Override
    @Usage(name="role delete", args="<name>", description="Delete the specified role")
    public void exitRoleDelete(CommandsParser.RoleDeleteContext ctx)
    {
      if (wasError())
        return;

      command = new RoleCommand(ctx.name().getText(), RoleCommand.Action.DELETE);
    }

    @Override
    @Usage(name="role description", args="<name> [<description>]", description="Change the specified roles description")
    public void exitRoleDescription(CommandsParser.RoleDescriptionContext ctx)
    {
      if (wasError())
        return;

      // Only an existing role is updated; when getRole returns null no command is built.
      Role role = getRole(ctx.name().getText(), false);
      if (role != null)
      {
        role.setDescription(getString(ctx.token()));
        command = new RoleCommand(role, RoleCommand.Action.UPDATE);
      }
    }

    @Override
    @Usage(name="cluster info", args="[<selector> ...]", description="List detailed MelreLix information")
    public void exitClusterInfo(CommandsParser.ClusterInfoContext ctx)
    {
      if (wasError())
        return;

      List<String> filter = new ArrayList<>();
      for (CommandsParser.WordContext word : ctx.word())
        filter.add(word.getText());

      command = new ClusterQuery(filter);
    }

    @Override
    @Usage(name="server list", args="[full]", description="List server details.")
    public void exitServerList(CommandsParser.ServerListContext ctx)
    {
      if (wasError())
        return;

      summaryOutput = ctx.full() == null;
      command = new ServerQuery();
    }

    @Override
    @Usage(name="timezone list [<filter>]", description="List (all or a subset of) available timezones.")
    public void exitTimezoneList(CommandsParser.TimezoneListContext ctx)
    {
      if (wasError())
        return;

      // Lower-cased here so the filter matches ids and display names regardless of case.
      String filter = (ctx.name() != null) ? ctx.name().getText().toLowerCase() : null;

      // A TreeMap sorts rows by zone id and keeps one row per id.
      Map<String,String> timezones = new TreeMap<>();

      TableFormatter table = new TableFormatter();
      table.addColumn("Timezone");
      table.addColumn("Description");

      for (String id : TimeZone.getAvailableIDs())
      {
        // The display name comes from the JVM's default locale, so filtering by name depends on
        // it.
        String name = TimeZone.getTimeZone(id).getDisplayName();

        if ((filter == null) || id.toLowerCase().contains(filter) || name.toLowerCase().contains(filter))
          timezones.put(id, name);
      }

      for (String id : timezones.keySet())
        table.addRow(id, timezones.get(id));

      // The time zone list is printed right here and sets no command, so nothing is sent.
      output(table);
    }

    @Override
    @Usage(name="timezone print", description="Print the current timezone.")
    public void exitTimezonePrint(CommandsParser.TimezonePrintContext ctx)
    {
      // This prints the session's zone, not the job time zone.
      output("%s (%s)", timeZone.getDisplayName(), timeZone.getID());
    }

    /**
     * There is no wasError check, so this still runs after a parse error; an unknown id goes to
     * parseError and leaves the zone as it was.
     */
    @Override
    @Usage(name="timezone set", description="Set the local/default timezone.")
    public void exitTimezoneSet(CommandsParser.TimezoneSetContext ctx)
    {
      String id = ctx.token().getText();
      TimeZone timeZone = TimeUtils.getTimeZone(id);

      if (timeZone == null)
      {
        parseError("Unknown timezone: %s", id);
        return;
      }

      setTimeZone(timeZone);
    }

    @Override
    @Usage(name="timestamp (on|off)", description="Show the execution time of each command")
    public void exitTimestampOnOff(CommandsParser.TimestampOnOffContext ctx)
    {
      if (wasError())
        return;

      // Any value other than "on" turns timestamps off.
      timestamp = ctx.onOff().getText().equals("on");
    }

    @Override
    @Usage(name="topic list", args="[full] [<filter>]", description="List details (summary or full) of all topcis or a specific queue.")
    public void exitTopicList(CommandsParser.TopicListContext ctx)
    {
      if (wasError())
        return;

      TopicQuery query = new TopicQuery();
      if (ctx.name() != null)
        query.setFilter(Filter.getFilter(ctx.name().getText()));

      summaryOutput = ctx.full() == null;
      command = query;
    }

    @Override
    @Usage(name="user list", args="[full] [<filter>|self]", description="List details (summary or full) of all users or a specific user.")
    public void exitUserList(CommandsParser.UserListContext ctx)
    {
      if (wasError())
        return;

      UserQuery command = new UserQuery();
      if (ctx.name() != null)
      {
        String name = ctx.name().getText();
        // "self", in its localised form, or the user's own name, turns into an exact filter on the
        // current user rather than a pattern.
        if (name.equals(Localise.format("self")) || name.equals(user.getName()))
          command.setFilter(new Filter(user.getName()));
        else
          command.setFilter(Filter.getFilter(name));
      }

      summaryOutput = ctx.full() == null;
      this.command = command;
    }
  }
}
