/*
 * Reads an import document in JSON or YAML holding configs, ACLs, host ACLs, protected names,
 * calendars, jobs, properties, roles and users. It checks each entry's scope under an import root
 * and its access, then compares the accepted entries with the Hazelcast cluster maps to build a
 * list of CREATE, UPDATE and DELETE changes. The constructor both parses and diffs. Callers then
 * inspect getErrors and getChanges and call load, which disables affected enabled jobs, sends one
 * command per change, restores jobs when a change fails, and sends a persist request for what was
 * applied. One error list is shared by all phases, and any recorded error stops load from applying
 * anything.
 */
package com.melrelix.core.io;

import com.melrelix.core.BlissUtils;
import com.melrelix.core.CollectionUtils;
import com.melrelix.core.Configs;
import com.melrelix.core.JSONUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.MultiMapClone;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.Result;
import com.melrelix.core.Role;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.Config;
import com.melrelix.core.config.ConfigProperty;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.job.Command;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Condition;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.VariableFormatter;
import com.melrelix.core.property.PropertyValidator;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.ACL.Permission;
import com.melrelix.core.security.HostACL;
import com.melrelix.core.security.Protected;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.NamedMessage;
import com.melrelix.messaging.message.ACLCommand;
import com.melrelix.messaging.message.CalendarCommand;
import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.ConfigCommand;
import com.melrelix.messaging.message.HostACLCommand;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.JobControl;
import com.melrelix.messaging.message.PersistCommand;
import com.melrelix.messaging.message.PropertyCommand;
import com.melrelix.messaging.message.ProtectedCommand;
import com.melrelix.messaging.message.ResultMessage;
import com.melrelix.messaging.message.RoleCommand;
import com.melrelix.messaging.message.UserCommand;
import com.melrelix.messaging.message.calendar.Calendar;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MultiMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State passes between phases through fields. Parsing fills the inherited collections read back
 * through getJobs, getACLs and the like, the init methods fill changes and calendarJobs, and load
 * fills changed and disabled.
 */
public class ImportIO extends AbstractIO
{
   /**
    * Controls how the diff treats existing entries. Only REPLACE produces DELETE changes, for
    * entries under root that the input leaves out. In load, INSERT skips disabling jobs before
    * their changes, while UPDATE and REPLACE disable them; UPDATE changes are still produced and
    * applied in INSERT mode.
    */
   public static enum Mode
   {
      INSERT, UPDATE, REPLACE
   }

   /**
    * Created once per instance. sendReceive stamps it on every command, and load passes it to the
    * closing PersistCommand, so all commands of one import share it.
    */
   private int changeGroup = com.melrelix.messaging.message.Change.createGroup();
   private Mode mode;
   /**
    * The keys job.host and job.user override the host and user of command jobs, and a key equal to
    * a property name overrides that property's value. The map also feeds %{ } expansion. Job and
    * property imports call get on it, so it must be non-null when those types are imported.
    */
   private Map<String, String> variables;
   /**
    * Set by parseJSON, falling back to Name.ROOT when the caller passes null. validate checks
    * names against it and the init methods read existing entries beneath it, so initChanges relies
    * on parsing having set it first.
    */
   private Name root;

   /**
    * Every problem from parsing, diffing and loading lands here; load does nothing while the list
    * is non-empty.
    */
   private List<Error> errors = new ArrayList<>();
   /**
    * Holds the diff in the order initChanges builds it, which is also the order load applies it.
    */
   private List<Change> changes = new ArrayList<>();
   /**
    * Holds the leading part of changes that load applied successfully; after a failure it decides
    * which disabled jobs are re-enabled.
    */
   private List<Change> changed = new ArrayList<>();
   /**
    * Holds jobs that load switched to DISABLED. Each is kept as read before the switch, so its old
    * mode can be restored.
    */
   private Set<Job> disabled = new HashSet<>();

   /**
    * Maps calendar names to job names, seeded from the cluster's calendar job map and then edited
    * here. initJobChanges adds each imported job's calendar and drops the references of jobs it
    * will delete, so initCalendarDeletes keeps any calendar still referenced.
    */
   private MultiMapClone<Name, Name> calendarJobs = null;
   /**
    * Names every imported calendar, changed or not. It is filled by initCalendarInserts and read
    * by initJobChanges and initCalendarDeletes.
    */
   private Set<Name> calendarsIn = new HashSet<>();

   /**
    * Group tree used together with the job and calendar group maps to gather the existing jobs and
    * calendars beneath root.
    */
   private MultiMap<Name, Name> groups;

   /**
    * The cluster maps are fetched before parsing, and then the input is parsed and diffed in one
    * go. Per-entry parse errors are recorded rather than thrown, so the diff still runs over
    * whatever was accepted. A top-level JSONException, such as one for malformed text or an
    * unsupported key, propagates out of the constructor.
    */
   public ImportIO(CommandConnection connection, DATA_FORMAT format, InputStream in, Name root,
         Set<DataType> types, Map<String, String> variables, Mode mode) throws IOException
   {
      super(connection);
      HazelcastInstance hazelcast = getHazelcast();
      this.groups = Hazelcast.getGroupTreeMap(hazelcast);
      this.calendarJobs = new MultiMapClone<>(Hazelcast.getCalendarJobMap(hazelcast));
      this.variables = variables;
      this.mode = mode;
      switch (format)
      {
      case JSON:
         readJSON(in, root, types);
         break;
      case YAML:
         readYAML(in, root, types);
         break;
      default:
         break;
      }
      initChanges(types);
   }

   private void addError(Error error)
   {
      errors.add(error);
   }

   /**
    * Covers errors from parsing, diffing and loading alike.
    */
   public boolean hasErrors()
   {
      return !errors.isEmpty();
   }

   /**
    * Returns the field itself, so later phases keep adding to the list the caller holds.
    */
   public List<Error> getErrors()
   {
      return errors;
   }

   /**
    * Rebuilds changes from scratch. Order matters because load applies changes in list order and
    * stops at the first failure. Calendar creates and updates come before jobs, so a new calendar
    * exists before a job that names it. Calendar deletes come last, so they are computed after job
    * deletes have dropped their calendar references and are applied after those jobs are gone.
    */
   private void initChanges(Set<DataType> types)
   {
      changes.clear();
      if (types.contains(DataType.CONFIG))
         initConfigs();
      if (types.contains(DataType.ACL))
         initNameACLChanges();
      // Host ACLs, protected names, roles and users are global, so they are only diffed when the
      // import targets the whole tree.
      if (root.equals(Name.ROOT))
      {
         if (types.contains(DataType.HOST))
            initHostACLChanges();
         if (types.contains(DataType.PROTECTED))
         {
            initProtectedChanges(Protected.Type.HOST);
            initProtectedChanges(Protected.Type.USER);
         }
         if (types.contains(DataType.ROLE))
            initRoleChanges();
         if (types.contains(DataType.USER))
            initUserChanges();
      }
      if (types.contains(DataType.PROPERTY))
         initPropertyChanges();
      if (types.contains(DataType.CALENDAR))
         initCalendarInserts();
      if (types.contains(DataType.JOB))
         initJobChanges();
      if (types.contains(DataType.CALENDAR))
         initCalendarDeletes();
   }

   /**
    * Configs are only created or updated, never deleted in any mode. A config counts as changed
    * when its value differs from the current config of the same name; one with no current config
    * becomes a CREATE.
    */
   private void initConfigs()
   {
      for (Config config: getConfigs())
      {
         Config currentConfig =  Configs.getConfig(config.getName());
         if (currentConfig == null)
            addChange(DataType.CONFIG, Change.Type.CREATE, config.getPath(), config);
         else if (!config.getValue().equals(currentConfig.getValue()))
            addChange(DataType.CONFIG, Change.Type.UPDATE, config.getPath(), config);
      }
   }

   /**
    * Existing and imported name ACLs are matched by persist name. In REPLACE mode, an existing ACL
    * under root that is missing from the input becomes a DELETE only if the caller holds ADMIN on
    * it; otherwise validate records an error and the ACL stays. Matches that differ in JSON form
    * become UPDATEs and unmatched inputs become CREATEs. Example: existing A and B with input B'
    * and C gives DELETE A, UPDATE B and CREATE C under REPLACE, and only the last two under
    * UPDATE.
    */
   private void initNameACLChanges()
   {
      Map<Name, ACL> currentAcls = new HashMap<>();
      for (ACL acl: Hazelcast.getValues(Hazelcast.getACLMap(getHazelcast()), root))
         currentAcls.put(acl.getPersistName(), acl);
      Map<Name, ACL> aclsIn = new HashMap<>();
      for (ACL acl: getACLs())
         aclsIn.put(acl.getPersistName(), acl);
      if (mode == Mode.REPLACE)
      {
         for (ACL acl: currentAcls.values())
            if (!aclsIn.containsKey(acl.getPersistName()) && validate(acl.getName(), Permission.ADMIN, DataType.ACL))
               addChange(DataType.ACL, Change.Type.DELETE, acl);
      }
      for (ACL acl: aclsIn.values())
      {
         ACL a = currentAcls.get(acl.getPersistName());
         if (a != null)
         {
            if (!JSONUtils.equals(acl, a))
               addChange(DataType.ACL, Change.Type.UPDATE, acl);
         }
         else
            addChange(DataType.ACL, Change.Type.CREATE, acl);
      }
   }

   /**
    * Follows the same diff as name ACLs, but over every host ACL in the cluster rather than only
    * those under root. REPLACE deletes need no per-entry check beyond the directory check made
    * while reading. Changes are filed as DataType.ACL, and load tells host ACLs apart by class.
    */
   private void initHostACLChanges()
   {
      Map<Name, HostACL> currentAcls = new HashMap<>();
      for (HostACL acl: Hazelcast.getACLHostMap(getHazelcast()).values())
         currentAcls.put(acl.getPersistName(), acl);
      Map<Name, HostACL> aclsIn = new HashMap<>();
      for (HostACL acl: getHostAcls())
         aclsIn.put(acl.getPersistName(), acl);
      if (mode == Mode.REPLACE)
      {
         for (HostACL acl: currentAcls.values())
            if (!aclsIn.containsKey(acl.getPersistName()))
               addChange(DataType.ACL, Change.Type.DELETE, acl);
      }
      for (HostACL acl: aclsIn.values())
      {
         HostACL a = currentAcls.get(acl.getPersistName());
         if (a != null)
         {
            if (!JSONUtils.equals(acl, a))
               addChange(DataType.ACL, Change.Type.UPDATE, acl);
         }
         else
            addChange(DataType.ACL, Change.Type.CREATE, acl);
      }
   }

   /**
    * Each imported calendar is compared with the cluster copy of the same name. Its name goes into
    * calendarsIn whether or not it changed, so jobs can refer to it.
    */
   private void initCalendarInserts()
   {
      HazelcastInstance hazelcast = getHazelcast();
      IMap<Name, Calendar> currentCalendars = Hazelcast.getCalendarMap(hazelcast);
      for (Calendar calendar: getCalendars())
      {
         Name name = calendar.getName();
         Calendar c = currentCalendars.get(name);
         if (c != null)
         {
            if (!JSONUtils.equals(calendar, c))
               addChange(DataType.CALENDAR, Change.Type.UPDATE, calendar.getName(), calendar);
         }
         else
            addChange(DataType.CALENDAR, Change.Type.CREATE, calendar.getName(), calendar);
         calendarsIn.add(name);
      }
   }

   /**
    * Only REPLACE deletes calendars. Existing calendars under root are visited in sorted order.
    * One is deleted only if the input omits it and no job in calendarJobs still refers to it; a
    * referenced calendar is kept without any error. A calendar failing validate gets a second
    * PERMISSION error after the one validate records.
    */
   private void initCalendarDeletes()
   {
      if (mode != Mode.REPLACE)
         return;
      HazelcastInstance hazelcast = getHazelcast();
      IMap<Name, Calendar> currentCalendars = Hazelcast.getCalendarMap(hazelcast);
      MultiMap<Name, Name> calendarGroups = Hazelcast.getCalendarGroupMap(hazelcast);
      for (Calendar calendar: CollectionUtils.sort(Hazelcast.getValues(groups, calendarGroups, currentCalendars, root)))
      {
         Name name = calendar.getName();
         if (!calendarsIn.contains(name) && !calendarJobs.containsKey(name))
         {
            if (validate(name, Permission.WRITE, DataType.CALENDAR))
               addChange(DataType.CALENDAR, Change.Type.DELETE, name);
            else
               addError(new Error(DataType.CALENDAR, Error.Type.PERMISSION, name, Localise.format("Calendar in use, cannot delete.")));
         }
      }
   }

   /**
    * Rewrites each imported job in place before diffing, so overrides and expansions count toward
    * the UPDATE check. tJob is a duplicate carrying the resolved properties for the job's name and
    * serves as the VariableFormatter context, while job itself receives the results.
    */
   private void initJobChanges()
   {
      HazelcastInstance hazelcast = getHazelcast();
      IMap<Name, Calendar> currentCalendars = Hazelcast.getCalendarMap(hazelcast);
      IMap<Name, Job> currentJobs = Hazelcast.getJobMap(hazelcast);
      MultiMap<Name, Name> jobGroups = Hazelcast.getJobGroupMap(hazelcast);
      PropertyValidator properties = PropertyValidator.getInstance(hazelcast);
      Set<Job> jobsIn = getJobs();
      for (Job job: jobsIn)
      {
         Job tJob = job.duplicate();
         tJob.setProperties(properties.getProperties(tJob.getName(), true));
         VariableFormatter formatter = new VariableFormatter(tJob);
         boolean hostUserChanged = false;
         if (job instanceof CommandJob)
         {
            CommandJob cJob = (CommandJob)job;
            // validate command
            Command command = cJob.getCommand();
            // A command that fails validation gives a SYNTAX error, but the job is still processed
            // and diffed; the error only blocks load.
            if (command != null)
            {
               try
               {
                  command.validate();
               }
               catch (IllegalArgumentException e)
               {
                  addError(new Error(DataType.JOB, Error.Type.SYNTAX, job.getName(), e.getMessage()));
               }
            }
            // check command host override
            String hostName = variables.get("job.host");
            // A job.host variable replaces the host of every command job outright. Otherwise a
            // host holding %{ } is expanded first against the import variables and then against
            // the job's own formatter.
            if (!StringUtils.isNullOrEmpty(hostName))
            { // actual host name
               cJob.setHostName(hostName);
               hostUserChanged = true;
            }
            else
            {
               hostName = cJob.getHostName();
               if (VariableFormatter.containsVariable(hostName))
               { // variable containing %{ }
                  hostName = VariableFormatter.expand(hostName, variables);
                  hostName = formatter.expand(hostName);
                  cJob.setHostName(hostName);
                  hostUserChanged = true;
               }
            }
            // check command user override
            String userName = variables.get("job.user");
            // Follows the same rule as the host: job.user applies outright, or else %{ } in the
            // job's user is expanded in two passes.
            if (!StringUtils.isNullOrEmpty(userName))
            { // actual user name
               cJob.setUserName(userName);
               hostUserChanged = true;
            }
            else
            {
               userName = cJob.getUserName();
               if (VariableFormatter.containsVariable(userName))
               { // variable containing %{ }
                  userName = VariableFormatter.expand(userName, variables);
                  userName = formatter.expand(userName);
                  cJob.setUserName(userName);
                  hostUserChanged = true;
               }
            }
            // The duplicate gets the final host and user together, so the formatter rebuilt below
            // resolves against them. When only one of the two was changed, the other still holds
            // the job's current value.
            if (hostUserChanged)
            {
               ((CommandJob)tJob).setHostName(hostName);
               ((CommandJob)tJob).setUserName(userName);
            }
         }
         // check property overrides
         boolean propertiesChanged = false;
         // A copy of the property list is iterated, so job.setProperty inside the loop does not
         // alter the collection being walked. Any property whose name is a key in variables takes
         // that variable's value.
         List<Property> propertyList = new ArrayList<>(job.getProperties());
         for (Property property: propertyList)
         {
            String value = variables.get(property.getName());
            if (value != null)
            {
               property.setValue(value);
               job.setProperty(property);
               propertiesChanged = true;
            }
         }
         // need to create a new formatter if overriding formatter in use
         if (hostUserChanged || propertiesChanged)
            formatter = new VariableFormatter(tJob);
         // check for property variables in the description
         String description = VariableFormatter.expand(job.getDescription(), variables);
         // The description is expanded in the same two passes as host and user: first import
         // variables, then the formatter.
         job.setDescription(formatter.expand(description));
         // check that any calendar exists
         if (job.hasCalendar())
         {
            // A calendar counts as present if it is imported or already in the cluster, and the
            // reference is then recorded for initCalendarDeletes. A missing calendar gives a
            // DEPENDENCY error while the job still gets its change.
            Name name = job.getCalendar();
            if (calendarsIn.contains(name) || currentCalendars.containsKey(name))
               calendarJobs.put(name, job.getName());
            else
               addError(new Error(DataType.JOB, Error.Type.DEPENDENCY, job.getName(), Localise.format("Calendar %s does not exist", name.toString())));
         }

      }
      // In REPLACE mode, existing jobs under root that are absent from the imported set are
      // deleted when the caller has WRITE on them. Their calendar reference is dropped so that
      // calendar can be deleted too. A job failing validate stays, and its calendar stays
      // referenced.
      if (mode == Mode.REPLACE)
      {
         for (Job job: CollectionUtils.sort(Hazelcast.getValues(groups, jobGroups, currentJobs, root)))
         {
            if (!jobsIn.contains(job))
            {
               Name name = job.getName();
               if (validate(name, Permission.WRITE, DataType.JOB))
               {
                  addChange(DataType.JOB, Change.Type.DELETE, name);
                  if (job.hasCalendar())
                     calendarJobs.remove(job.getCalendar(), name);
               }
            }
         }
      }
      // Imported jobs are compared with the cluster copy by JSON form after the rewriting above;
      // unchanged jobs produce no change.
      for (Job job: jobsIn)
      {
         Name name = job.getName();
         Job j = currentJobs.get(name);
         if (j != null)
         {
            if (!JSONUtils.equals(job, j))
               addChange(DataType.JOB, Change.Type.UPDATE, job.getName(), job);
         }
         else
            addChange(DataType.JOB, Change.Type.CREATE, job.getName(), job);
      }
   }

   /**
    * Properties are matched by persist name. Import variables override values by property name
    * before comparing, and the comparison uses Property.equals rather than JSON form. Changes are
    * named by the property's group, not its own name, and REPLACE deletes need WRITE on that
    * group.
    */
   private void initPropertyChanges()
   {
      Map<Name, Property> currentProperties = new HashMap<>();
      for (Property property: Hazelcast.getValues(Hazelcast.getPropertyMap(getHazelcast()), root))
         currentProperties.put(property.getPersistName(), property);
      Map<Name, Property> propertiesIn = new HashMap<>();
      for (Property property : getProperties())
      {
         String value = variables.get(property.getName());
         if (value != null)
            property.setValue(value);
         propertiesIn.put(property.getPersistName(), property);
      }
      if (mode == Mode.REPLACE)
      {
         for (Property property: currentProperties.values())
            if (!propertiesIn.containsKey(property.getPersistName()) && validate(property.getGroup(), Permission.WRITE, DataType.PROPERTY))
               addChange(DataType.PROPERTY, Change.Type.DELETE, property.getGroup(), property);
      }
      for (Property property: propertiesIn.values())
      {
         Property p = currentProperties.get(property.getPersistName());
         if (p != null)
         {
            if (!property.equals(p))
               addChange(DataType.PROPERTY, Change.Type.UPDATE, property.getGroup(), property);
         }
         else
            addChange(DataType.PROPERTY, Change.Type.CREATE, property.getGroup(), property);
      }
   }

   /**
    * Protected host or user names are plain strings compared directly. REPLACE deletes existing
    * names missing from the input, and every input name not yet protected becomes a CREATE.
    * Changes are filed as DataType.ACL, each wrapping the type and string in a Protected.
    */
   private void initProtectedChanges(Protected.Type type)
   {
      Collection<String> currentProtected = Hazelcast.getProtectedNames(getHazelcast()).get(type);
      Set<String> protectedIn = getProtected(type);
      if (mode == Mode.REPLACE)
      {
         for (String value: currentProtected)
            if (!protectedIn.contains(value))
               addChange(DataType.ACL, Change.Type.DELETE, new Protected(type, value));
      }
      for (String value: protectedIn)
         if (!currentProtected.contains(value))
            addChange(DataType.ACL, Change.Type.CREATE, new Protected(type, value));
   }

   /**
    * Read-only roles are never deleted, even in REPLACE. Absence is decided by Set.contains on the
    * imported roles, while matching for update is by role name.
    */
   private void initRoleChanges()
   {
      IMap<String, Role> currentRoles = Hazelcast.getRoleMap(getHazelcast());
      Set<Role> rolesIn = getRoles();
      if (mode == Mode.REPLACE)
      {
         for (Role role: currentRoles.values())
            if (!role.isReadOnly() && !rolesIn.contains(role))
               addChange(DataType.ROLE, Change.Type.DELETE, role.getName(), role);
      }
      for (Role role: rolesIn)
      {
         String name = role.getName();
         Role r = currentRoles.get(name);
         if (r != null)
         {
            if (!JSONUtils.equals(role, r))
               addChange(DataType.ROLE, Change.Type.UPDATE, name, role);
         }
         else
            addChange(DataType.ROLE, Change.Type.CREATE, name, role);
      }
   }

   /**
    * Follows the same rules as roles: read-only users survive REPLACE, and matching for update is
    * by user name.
    */
   private void initUserChanges()
   {
      IMap<String, User> currentUsers = Hazelcast.getUserMap(getHazelcast());
      Set<User> usersIn = getUsers();
      if (mode == Mode.REPLACE)
      {
         for (User user: currentUsers.values())
            if (!user.isReadOnly() && !usersIn.contains(user))
               addChange(DataType.USER, Change.Type.DELETE, user.getName(), user);
      }
      for (User user: usersIn)
      {
         String name = user.getName();
         User u = currentUsers.get(name);
         if (u != null)
         {
            if (!JSONUtils.equals(user, u))
               addChange(DataType.USER, Change.Type.UPDATE, name, user);
         }
         else
            addChange(DataType.USER, Change.Type.CREATE, name, user);
      }
   }

   /**
    * The four overloads end in one. A string name is parsed into a Name. The name-only form stores
    * a null value and serves job and calendar deletes, which load handles by name alone. The
    * NamedMessage form takes the name from the message itself.
    */
   private void addChange(DataType dataType, Change.Type type, String name, Message value)
   {
      addChange(dataType, type, Name.parse(name), value);
   }

   private void addChange(DataType dataType, Change.Type type, Name name)
   {
      addChange(dataType, type, name, null);
   }

   private void addChange(DataType dataType, Change.Type type, NamedMessage value)
   {
      addChange(dataType, type, value.getName(), value);
   }

   private void addChange(DataType dataType, Change.Type type, Name name, Message value)
   {
      changes.add(new Change(dataType, type, name, value));
   }

   public List<Change> getChanges()
   {
      return changes;
   }

   /**
    * True once load has applied at least one change, even if a later one failed.
    */
   public boolean wasChanged()
   {
      return !changed.isEmpty();
   }

   public List<Change> getChanged()
   {
      return changed;
   }

   /**
    * Malformed JSON throws JSONException out of the constructor, because org.json's exception is
    * unchecked and nothing here catches it.
    */
   private boolean readJSON(InputStream in, Name root, Set<DataType> types) throws IOException
   {
      return parseJSON(new JSONObject(readFile(in)), root, types);
   }

   /**
    * YAML is converted into a JSONObject and then follows the same path as JSON.
    */
   private boolean readYAML(InputStream in, Name root, Set<DataType> types) throws IOException
   {
      return parseJSON(JSONUtils.fromYAML(in), root, types);
   }

   /**
    * This reads until the end of the stream. Every line, including the last, gets a "\n" appended.
    */
   private String readFile(InputStream inputStream) throws IOException
   {
      // The InputStreamReader is built without a charset, so the platform default decodes the
      // bytes.
      StringBuilder sb = new StringBuilder();
      BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
      String line;
      while ((line = in.readLine()) != null)
      {
         sb.append(line);
         sb.append("\n");
      }
      return sb.toString();
   }

   /**
    * Sets root for the whole instance and sets a thread root only while parsing; finally clears it
    * even if an exception escapes. Top-level keys are read in the JSONObject's key order, and each
    * section is read only if its type was requested. The acls key is always entered, and readACLs
    * checks types per subsection. An unknown key throws, ending the parse with later keys unread.
    * Returns whether no error at all has been recorded yet.
    */
   private boolean parseJSON(JSONObject json, Name root, Set<DataType> types)
   {
      this.root = root != null ? root : Name.ROOT;
      Name.setThreadRoot(root);
      try
      {
         for (String name : json.keySet())
         {
            switch (name)
            {
            case "acls":
               readACLs(json.getJSONObject(name), types);
               break;
            case "calendars":
               if (types.contains(DataType.CALENDAR))
                  readCalendars(json.getJSONArray(name));
               break;
            case "configs":
               if (types.contains(DataType.CONFIG))
                  readConfigs(json.getJSONArray(name));
               break;
            case "jobs":
               if (types.contains(DataType.JOB))
                  readJobs(json.getJSONArray(name));
               break;
            case "properties":
               if (types.contains(DataType.PROPERTY))
                  readProperties(json.getJSONArray(name));
               break;
            case "roles":
               // Roles and users need ADMIN on their directory before the section is read at all.
               if (types.contains(DataType.ROLE) && validate(BlissUtils.ACL_DIR_ROLES, Permission.ADMIN, DataType.ROLE))
                  readRoles(json.getJSONArray(name));
               break;
            case "users":
               if (types.contains(DataType.USER) && validate(BlissUtils.ACL_DIR_USERS, Permission.ADMIN, DataType.USER))
                  readUsers(json.getJSONArray(name));
               break;
            default:
               throw new JSONException(Localise.format("Unsupported entry - %s", name));
            }
         }
      }
      finally
      {
         Name.clearThreadRoot();
      }
      return errors.isEmpty();
   }

   /**
    * Name ACLs are validated one by one, each needing ADMIN on its own name. Host ACLs and
    * protected names are validated once against their directory, so a failed check skips the whole
    * subsection. A malformed entry is recorded as a JSON error, and the remaining entries are
    * still read.
    */
   private void readACLs(JSONObject json, Set<DataType> types)
   {
      if (types.contains(DataType.ACL) && json.has("names"))
      {
         for (Object obj: json.getJSONArray("names"))
         {
            try
            {
               ACL acl = new ACL().fromJSON((JSONObject)obj);
               if (validate(acl.getName(), Permission.ADMIN, DataType.ACL))
                  addACL(acl);
            }
            catch (JSONException e)
            {
               addError(new Error(DataType.ACL, (JSONObject)obj, e));
            }
         }
      }
      if (types.contains(DataType.HOST) && json.has("hosts") && validate(BlissUtils.ACL_DIR_HOST_ACLS, Permission.ADMIN, DataType.HOST))
      {
         for (Object obj: json.getJSONArray("hosts"))
         {
            try
            {
               addHostACL(new HostACL().fromJSON((JSONObject)obj));
            }
            catch (JSONException e)
            {
               addError(new Error(DataType.ACL, (JSONObject)obj, e));
            }
         }
      }
      if (types.contains(DataType.PROTECTED) && json.has("protected") && validate(BlissUtils.ACL_DIR_PROTECTED, Permission.ADMIN, DataType.PROTECTED))
      {
         JSONObject object = json.getJSONObject("protected");
         if (object.has("hosts"))
         {
            for (Object obj: object.getJSONArray("hosts"))
            {
               try
               {
                  addProtected(Protected.Type.HOST, (String)obj);
               }
               catch (JSONException e)
               {
                  addError(new Error(DataType.ACL, (JSONObject)obj, e));
               }
            }
         }
         if (object.has("users"))
         {
            for (Object obj: object.getJSONArray("users"))
            {
               try
               {
                  addProtected(Protected.Type.USER, (String)obj);
               }
               catch (JSONException e)
               {
                  addError(new Error(DataType.ACL, (JSONObject)obj, e));
               }
            }
         }
      }
   }

   /**
    * Each calendar needs WRITE on its own name; a calendar outside root or without access is
    * dropped with an error.
    */
   private void readCalendars(JSONArray json)
   {
      for (Object obj: json)
      {
         try
         {
            Calendar calendar = new Calendar().fromJSON((JSONObject)obj);
            if (validate(calendar.getName(), Permission.WRITE, DataType.CALENDAR))
               addCalendar(calendar);
         }
         catch (JSONException e)
         {
            addError(new Error(DataType.CALENDAR, (JSONObject)obj, e));
         }
      }
   }

   /**
    * The whole section needs ADMIN on the configuration directory. A known config name passes its
    * value through config.set, and an IllegalArgumentException from it becomes a SYNTAX error
    * naming the config path. An unknown name is kept as a plain string config.
    */
   private void readConfigs(JSONArray json)
   {
      if (validate(BlissUtils.ACL_DIR_CONFIGURATION, Permission.ADMIN, DataType.CONFIG))
      {
         for (Object obj: json)
         {
            try
            {
               ConfigProperty property = new ConfigProperty().fromJSON((JSONObject)obj);
               String name = property.getName();
               String value = property.getValue();
               Config config = Configs.getConfig(name);
               if (config != null)
               {
                  try
                  {
                     addConfig(config.set(value));
                  }
                  catch (IllegalArgumentException e)
                  {
                     addError(new Error(DataType.CONFIG, Error.Type.SYNTAX, config.getPath(), e.getMessage()));
                  }
               }
               else
               {
                  addConfig(new StringConfig(name, value));
               }
            }
            catch (JSONException e)
            {
               addError(new Error(DataType.CONFIG, (JSONObject)obj, e));
            }
         }
      }
   }

   /**
    * A job marked ENABLED that cannot be enabled is dropped with an ENABLE error. A job with a
    * schedule gets one SYNTAX error for each ANY condition but is still kept. Only jobs passing
    * the WRITE check on their own name are added.
    */
   private void readJobs(JSONArray json)
   {
      for (Object obj: json)
      {
         try
         {
            Job job = Job.parseFromJSON((JSONObject)obj);
            // check that job can be enabled...
            if (job.getMode() == Job.Mode.ENABLED && !job.canEnable())
            {
               addError(new Error(DataType.JOB, Error.Type.ENABLE, job.getName(), job.canEnableReason()));
               continue;
            }
            // validate mix of schedule and triggers
            if (job.hasSchedule())
            {
               for (Condition condition: job.getConditions())
               {
                  if (condition.getType() == Condition.Type.ANY)
                     addError(new Error(DataType.JOB, Error.Type.SYNTAX, job.getName(), "Job has both schedule/s and trigger/s."));
               }
            }
            // verify write access
            if (validate(job.getName(), Permission.WRITE, DataType.JOB))
               addJob(job);

         }
         catch (JSONException e)
         {
            addError(new Error(DataType.JOB, (JSONObject)obj, e));
         }
      }
   }

   /**
    * A property of type DEFAULT is stored as VARIABLE. Access is checked with WRITE on the
    * property's group rather than its name, matching how initPropertyChanges names its changes.
    */
   private void readProperties(JSONArray json)
   {
      for (Object obj: json)
      {
         try
         {
            Property property = new Property().fromJSON((JSONObject)obj, true);
            if (property.getType() == Property.Type.DEFAULT)
               property.setType(Property.Type.VARIABLE);
            if (validate(property.getGroup(), Permission.WRITE, DataType.PROPERTY))
               addProperty(property);
         }
         catch (JSONException e)
         {
            addError(new Error(DataType.PROPERTY, (JSONObject)obj, e));
         }
      }
   }

   /**
    * Each role is parsed and added without a per-entry check, so access rests on the ADMIN checks
    * made for the section.
    */
   private void readRoles(JSONArray json)
   {
      if (validate(BlissUtils.ACL_DIR_USERS, Permission.ADMIN, DataType.ROLE))
      {
         for (Object obj: json)
         {
            try
            {
               addRole(new Role().fromJSON((JSONObject)obj));
            }
            catch (JSONException e)
            {
               addError(new Error(DataType.ROLE, (JSONObject)obj, e));
            }
         }
      }
   }

   /**
    * Users are added without a per-entry check, just like roles.
    */
   private void readUsers(JSONArray json)
   {
      if (validate(BlissUtils.ACL_DIR_USERS, Permission.ADMIN, DataType.USER))
      {
         for (Object obj: json)
         {
            try
            {
               addUser(new User().fromJSON((JSONObject)obj));
            }
            catch (JSONException e)
            {
               addError(new Error(DataType.USER, (JSONObject)obj, e));
            }
         }
      }
   }

   /**
    * Applies the diff, and does nothing while any error is recorded. Outside INSERT mode, enabled
    * jobs with an UPDATE or DELETE change are disabled first, and a failure there ends the load.
    * Changes are then sent in list order, with DELETE changes skipped outside REPLACE. The first
    * failed change records a LOAD error, re-enables disabled jobs whose change was not applied,
    * and stops. Whatever was applied is persisted afterwards, even after a failure. Returns true
    * only if no error was recorded.
    */
   public boolean load(String reference)
   {
      if (!errors.isEmpty())
         return false;

      // disable enabled jobs that are about to be updated or deleted
      if (mode != Mode.INSERT)
      {
         Set<Name> jobNames = new HashSet<>();
         for (Change change: changes)
         {
            if (change.getType() != Change.Type.CREATE && change.getDataType().equals(DataType.JOB))
            {
               jobNames.add(change.getName());
            }
         }
         if (!jobNames.isEmpty() && !disableJobs(jobNames))
            return false;
      }

      // Example: for changes UPDATE job a and UPDATE job b, both enabled, both are disabled. If a
      // is applied and added to changed and then b fails, only b is re-enabled to ENABLED, and a
      // is still persisted below. On success no disabled job is re-enabled here.
      for (Change change: changes)
      {
         if (mode != Mode.REPLACE && change.getType() == Change.Type.DELETE)
            continue;
         Result result;
         Change.Type type = change.getType();
         // Host ACLs and protected names are filed as ACL and told apart by class inside loadACL
         // and deleteACL. CONFIG has no delete path. Any other data type yields a failed result,
         // which stops the load like any failure.
         switch (change.getDataType())
         {
         case ACL:
            result = type != Change.Type.DELETE ? loadACL((NamedMessage)change.getValue(), type) : deleteACL((NamedMessage)change.getValue());
            break;
         case CALENDAR:
            result = type != Change.Type.DELETE ? loadCalendar((Calendar)change.getValue(), type) : deleteCalendar(change.getName());
            break;
         case CONFIG:
            result = loadConfig((Config)change.getValue(), type);
            break;
         case JOB:
            result = type != Change.Type.DELETE ? loadJob((Job)change.getValue(), type) : deleteJob(change.getName());
            break;
         case ROLE:
            result = type != Change.Type.DELETE ? loadRole((Role)change.getValue(), type) : deleteRole(((Role)change.getValue()).getName());
            break;
         case PROPERTY:
            result = type != Change.Type.DELETE ? loadProperty((Property)change.getValue()) : deleteProperty((Property)change.getValue());
            break;
         case USER:
            result = type != Change.Type.DELETE ? loadUser((User)change.getValue(), type) : deleteUser(((User)change.getValue()).getName());
            break;
         default:
            result = new Result(false, "Unexpected change label - " + change.getDataType().getLabel());
            break;
         }
         if (!result.wasSuccess())
         {
            addError(new Error(change.getDataType(), Error.Type.LOAD, change.getName(), result.getMessage()));
            // A disabled job counts as applied if changed holds a JOB change with its name; only
            // the remaining jobs are restored.
            Set<Job> pending = new HashSet<>();
            for (Job job: disabled)
            {
               boolean applied = false;
               for (Change c: changed)
                  if (c.getDataType() == DataType.JOB && c.getName().equals(job.getName()))
                     applied = true;
               if (!applied)
                  pending.add(job);
            }
            reenableJobs(pending);
            break;
         }
         changed.add(change);
      }
      if (!changed.isEmpty())
      {
         Result result = sendReceive(new PersistCommand(changeGroup, reference)).getResult();
         if (!result.wasSuccess())
            addError(new Error(DataType.ALL, Error.Type.LOAD, Name.ROOT, result.getMessage()));
      }
      return errors.isEmpty();
   }

   /**
    * Disables each named job that is currently in the job map and ENABLED, skipping missing or
    * non-enabled ones. The job is kept as read before the switch, so its getMode still reports
    * ENABLED for reenableJobs. On the first failure a DISABLE error is recorded, the jobs disabled
    * so far are restored, and the loop stops. Since load only calls this with no errors recorded,
    * the return is true exactly when every disable succeeded.
    */
   private boolean disableJobs(Set<Name> names)
   {
      IMap<Name, Job> jobMap = Hazelcast.getJobMap(getHazelcast());
      disabled.clear();
      for (Name name: names)
      {
         Job job = jobMap.get(name);
         if (job == null || job.getMode() != Job.Mode.ENABLED)
            continue;
         Result result = sendReceive(new JobControl(name, Job.Mode.DISABLED)).getResult();
         if (!result.wasSuccess())
         {
            addError(new Error(DataType.JOB, Error.Type.DISABLE, name, result.getMessage()));
            reenableJobs(disabled);
            break;
         }
         disabled.add(job);
      }
      return errors.isEmpty();
   }

   /**
    * Sends each job's stored mode back. A failure is recorded as an ENABLE error, and the
    * remaining jobs are still tried.
    */
   private void reenableJobs(Set<Job> jobs)
   {
      for (Job job: jobs)
      {
         Result result = sendReceive(new JobControl(job.getName(), job.getMode())).getResult();
         if (!result.wasSuccess())
            addError(new Error(DataType.JOB, Error.Type.ENABLE, job.getName(), result.getMessage()));
      }
   }

   /**
    * Only name ACLs distinguish CREATE from UPDATE; host ACLs are always set and protected names
    * always added.
    */
   private Result loadACL(NamedMessage value, Change.Type type)
   {
      if (value instanceof ACL)
         return loadNameACL((ACL)value, type);
      else if (value instanceof HostACL)
         return loadHostACL((HostACL)value);
      else if (value instanceof Protected)
         return loadProtected((Protected)value);
      return new Result(false, "unsupported ACL type - " + value.getClass().getName());
   }

   private Result deleteACL(NamedMessage value)
   {
      if (value instanceof ACL)
         return deleteNameACL((ACL)value);
      else if (value instanceof HostACL)
         return deleteHostACL((HostACL)value);
      else if (value instanceof Protected)
         return deleteProtected((Protected)value);
      return new Result(false, "unsupported ACL type - " + value.getClass().getName());
   }

   private Result loadNameACL(ACL acl, Change.Type type)
   {
      // UPDATE maps to the UPDATE action and any other change type to CREATE; the calendar, job,
      // role and user loaders follow the same rule.
      return sendReceive(new ACLCommand(acl, type == Change.Type.UPDATE ? ACLCommand.Action.UPDATE : ACLCommand.Action.CREATE)).getResult();
   }

   private Result deleteNameACL(ACL acl)
   {
      return sendReceive(new ACLCommand(acl, ACLCommand.Action.DELETE)).getResult();
   }

   private Result loadHostACL(HostACL acl)
   {
      return sendReceive(new HostACLCommand(acl, HostACLCommand.Action.SET)).getResult();
   }

   private Result deleteHostACL(HostACL acl)
   {
      return sendReceive(new HostACLCommand(acl, HostACLCommand.Action.DELETE)).getResult();
   }

   private Result loadProperty(Property property)
   {
      return sendReceive(new PropertyCommand(property.getGroup(), property, PropertyCommand.Action.SET)).getResult();
   }

   private Result deleteProperty(Property property)
   {
      return sendReceive(new PropertyCommand(property.getGroup(), property, PropertyCommand.Action.DELETE)).getResult();
   }

   private Result loadProtected(Protected value)
   {
      return sendReceive(new ProtectedCommand(value.getType(), value.getValue(), ProtectedCommand.Action.ADD)).getResult();
   }

   private Result deleteProtected(Protected value)
   {
      return sendReceive(new ProtectedCommand(value.getType(), value.getValue(), ProtectedCommand.Action.DELETE)).getResult();
   }

   private Result loadCalendar(Calendar calendar, Change.Type type)
   {
      return sendReceive(new CalendarCommand(calendar, type == Change.Type.UPDATE ? CalendarCommand.Action.UPDATE : CalendarCommand.Action.CREATE)).getResult();
   }

   private Result loadConfig(Config config, Change.Type type)
   {
      // The change type is not used: creates and updates send the same command, with the value in
      // string form.
      return sendReceive(new ConfigCommand(config.getName(), config.getValue().toString())).getResult();
   }

   private Result deleteCalendar(Name name)
   {
      return sendReceive(new CalendarCommand(name, CalendarCommand.Action.DELETE)).getResult();
   }

   private Result loadJob(Job job, Change.Type type)
   {
      return sendReceive(new JobCommand(job, type == Change.Type.UPDATE ? JobCommand.Action.UPDATE : JobCommand.Action.CREATE)).getResult();
   }

   private Result deleteJob(Name name)
   {
      return sendReceive(new JobCommand(name, JobCommand.Action.DELETE)).getResult();
   }

   private Result loadRole(Role role, Change.Type type)
   {
      return sendReceive(new RoleCommand(role, type == Change.Type.UPDATE ? RoleCommand.Action.UPDATE : RoleCommand.Action.CREATE)).getResult();
   }

   private Result deleteRole(String name)
   {
      return sendReceive(new RoleCommand(name, RoleCommand.Action.DELETE)).getResult();
   }

   private Result loadUser(User user, Change.Type type)
   {
      return sendReceive(new UserCommand(user, type == Change.Type.UPDATE ? UserCommand.Action.UPDATE : UserCommand.Action.CREATE)).getResult();
   }

   private Result deleteUser(String name)
   {
      return sendReceive(new UserCommand(name, UserCommand.Action.DELETE)).getResult();
   }

   @Override
   protected ResultMessage sendReceive(CommandMessage command)
   {
      // Every command this instance sends, including job disable and re-enable requests and the
      // final persist request, carries the instance's change group.
      return super.sendReceive(command.setChangeGroup(changeGroup));
   }

   private boolean validate(Name name, Permission permission, DataType type)
   {
      // Because && binds tighter than ||, a name passes the scope test if root.contains it, for
      // any type, or if it equals root and the type is ACL or PROPERTY. Example: with root R, an
      // ACL or a property group named R passes through the second clause, while a job named R
      // passes only if root.contains(R) holds. In scope, access is checked; out of scope, a SCOPE
      // error is recorded. Either way, a false return has already recorded its error.
      if (root.contains(name) || root.equals(name) && (type == DataType.ACL || type == DataType.PROPERTY))
         return checkAccess(name, permission, type);
      addError(new Error(type, Error.Type.SCOPE, name));
      return false;
   }

   private boolean checkAccess(Name name, Permission permission, DataType type)
   {
      // Wraps the inherited access check and records a PERMISSION error when it fails.
      boolean canAccess = checkAccess(name, permission);
      if (!canAccess)
         addError(new Error(type, Error.Type.PERMISSION, name));
      return canAccess;
   }

   /**
    * One entry of the diff. Deletes of jobs and calendars carry only a name and a null value,
    * while other changes carry the message to send.
    */
   public static class Change implements Comparable<Change>
   {
      public static enum Type
      {
         CREATE, UPDATE, DELETE
      }

      private DataType dataType;
      private Type type;
      private Name name;
      private Message value;

      private Change(DataType dataType, Type type, Name name, Message value)
      {
         this.dataType = dataType;
         this.type = type;
         this.name = name;
         this.value = value;
      }

      public DataType getDataType()
      {
         return dataType;
      }

      public Type getType()
      {
         return type;
      }

      public Name getName()
      {
         return name;
      }

      public Message getValue()
      {
         return value;
      }

      // Performance wrapper for list of changes
      public static Set<Type> getTypes(Collection<Change> changes)
      {
         // add returns true only for a type not yet seen, so found counts distinct types and the
         // scan stops once all three are present. An empty collection gives an empty set.
         Set<Type> types = new HashSet<>();
         int found = 0;
         for (Change change: changes)
         {
            if (types.add(change.getType()) && ++found == 3)
               break;
         }
         return types;
      }

      @Override
      public String toString()
      {
         return String.format("%s: %s: %s", dataType.getLabel(), type, name);
      }

      @Override
      public int hashCode()
      {
         // Hashes the text of toString, built from data type label, change type and name; the
         // value takes no part in hashing or equality.
         return toString().hashCode();
      }

      @Override
      public boolean equals(Object obj)
      {
         if (this == obj)
            return true;
         if (!(obj instanceof Change))
            return false;
         return compareTo((Change)obj) == 0;
      }

      @Override
      public int compareTo(Change that)
      {
         // Orders by change type in declaration order (CREATE, UPDATE, DELETE), then by name, then
         // by data type. The value is ignored, so two changes differing only in value compare
         // equal.
         int i = this.type.compareTo(that.type);
         if (i != 0)
            return i;
         i = this.name.compareTo(that.name);
         if (i != 0)
            return i;
         return this.dataType.compareTo(that.dataType);
      }

   }

   /**
    * One recorded problem. JSON errors keep the offending object and the parser's message but no
    * name, while the other kinds name the entry and may carry a message. ctime fixes creation time
    * for ordering.
    */
   public static class Error implements Comparable<Error>
   {
      public static enum Type
      {
         JSON, PERMISSION, SCOPE, DISABLE, ENABLE, LOAD, SYNTAX, DEPENDENCY
      }

      private ImportIO.DataType dataType;
      private Type type;
      private Name name = null;
      private String message = null;
      private JSONObject json = null;
      private long ctime = System.currentTimeMillis();

      private Error(ImportIO.DataType dataType, Type type, Name name)
      {
         this(dataType, type, name, null);
      }

      private Error(ImportIO.DataType dataType, Type type, Name name, String message)
      {
         this.dataType = dataType;
         this.type = type;
         this.name = name;
         this.message = message;
      }

      /**
       * Used for entries that failed to parse; type is always JSON and name stays null.
       */
      private Error(ImportIO.DataType dataType, JSONObject json, JSONException exception)
      {
         this.dataType = dataType;
         this.type = Error.Type.JSON;
         this.json = json;
         this.message = exception.getMessage();
      }

      public ImportIO.DataType getDataType()
      {
         return dataType;
      }

      public Type getType()
      {
         return type;
      }

      public Name getName()
      {
         return name;
      }

      public String getMessage()
      {
         return message;
      }

      public JSONObject getJSON()
      {
         return json;
      }

      @Override
      public String toString()
      {
         // JSON errors show their message, since they have no name; the others show their name and
         // omit any message.
         return type == Type.JSON ? String.format("%s: %s: %s", dataType.getLabel(), type, message) : String.format("%s: %s: %s", dataType.getLabel(), type, name);
      }

      @Override
      public int hashCode()
      {
         return toString().hashCode();
      }

      @Override
      public boolean equals(Object obj)
      {
         if (this == obj)
            return true;
         if (!(obj instanceof Error))
            return false;
         return compareTo((Error)obj) == 0;
      }

      @Override
      public int compareTo(Error that)
      {
         // Names are compared only when this error has one, and ties fall back to data type and
         // then creation time. Two errors of the same type, name and data type created in the same
         // millisecond compare equal, and so are equal.
         int i = this.type.compareTo(that.type);
         if (i != 0)
            return i;
         if (this.name != null)
         {
            i = this.name.compareTo(that.name);
            if (i != 0)
               return i;
         }
         i = this.dataType.compareTo(that.dataType);
         if (i != 0)
            return i;
         // need to ensure that order does not change, else order of error messages will change
         return (int)(this.ctime - that.ctime);
      }
   }

}
