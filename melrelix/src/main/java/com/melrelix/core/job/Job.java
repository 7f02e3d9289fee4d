/*
 * Holds the state and behaviour shared by every kind of scheduled job: identity, mode, calendar
 * and time zone, actions, trigger conditions, schedules, typed properties, output file and start
 * and run limits. The concrete kinds are subclasses chosen from Job.Type. Jobs are built from
 * PropertyDefaults, JSON or protobuf bytes; the static parse methods pick the subclass from the
 * type field and then fill it through fromJSON or fromProto, while toJSON, toProto, diff and
 * duplicate go the other way. Enabling is guarded by canEnableReason, and removing a schedule or
 * condition re-checks it. Status updates go to one Hazelcast queue shared by all jobs, so
 * setHazelcast must run before setStatus.
 */
package com.melrelix.core.job;

import com.melrelix.core.Configs;
import com.melrelix.core.Diff;
import com.melrelix.core.Duplicatable;
import com.melrelix.core.EnumMap;
import com.melrelix.core.JSON;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.core.Program;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.property.Schema;
import com.melrelix.core.schedule.CalendarSchedule;
import com.melrelix.core.schedule.Schedule;
import com.melrelix.messaging.MessageSerializer;
import com.melrelix.messaging.NamedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IQueue;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;

/**
 * Jobs are hashed, ordered and compared for equality by name alone, so a sorted set holds at most
 * one job per name whatever their other fields.
 */
public abstract class Job
    implements Comparable<Job>, Diff<Job>, Duplicatable<Job>, NamedMessage<Job>, JSON<Job> {
  
  static final Logger logger = LogUtils.getLogger(Job.class);
  
  public static final String MESSAGE_TAG = "job";
  
  /**
   * Keys shared by toJSON, fromJSON and diff; the two limit keys name fields of the nested limits
   * object.
   */
  public static final String JSON_NAME = "name";
  public static final String JSON_DESCRIPTION = "description";
  public static final String JSON_TYPE = "type";
  public static final String JSON_MODE = "mode";
  public static final String JSON_CALENDAR = "calendar";
  public static final String JSON_TIME_ZONE = "timezone";
  public static final String JSON_CONDITIONS = "conditions";
  public static final String JSON_SCHEDULES = "schedules";
  public static final String JSON_PROPERTIES = "properties";
  public static final String JSON_OUTPUT = "output";
  public static final String JSON_LIMITS = "limits";
  public static final String JSON_LIMIT_START = "start";
  public static final String JSON_LIMIT_RUN = "run";

  
  /**
   * Kinds of job; getJob and parseFromJSON map each constant to its subclass. Only CALENDAR_UPDATE
   * is marked internal, and each label is localised once, when the enum loads.
   */
  public static enum Type {
    
    COMMAND         (false,     Localise.format("Command")),
    CONTAINER       (false,     Localise.format("Container")),
    CUSTOM          (false,     Localise.format("Custom")),
    CALENDAR_UPDATE (true,      Localise.format("Internal")),
    URL             (false,     Localise.format("Webhook")),
    MAIL            (false,     Localise.format("Email")),
    SQL             (false,     Localise.format("SQL")),
    TRIGGER         (false,     Localise.format("Trigger"));
    
    private final boolean internal;
    private final String label;
    
    public boolean isInternal() { return internal; }
    public String getLabel() { return label; }

    private Type(boolean internal, String label) {
      this.internal = internal;
      this.label = label;
    }
    
    /**
     * Two-way mapping between these constants and the protobuf enum, built from the two enum
     * classes; fromProto reads one direction and toProto the other.
     */
    private static final EnumMap<Type, com.melrelix.messaging.proto.ProtoJob.Job.Type> typeMap
        = new EnumMap<Type, com.melrelix.messaging.proto.ProtoJob.Job.Type>(Type.class, com.melrelix.messaging.proto.ProtoJob.Job.Type.class);
    
    public static Type fromProto(com.melrelix.messaging.proto.ProtoJob.Job.Type value) {
      return typeMap.getA(value);
    }
    
    public com.melrelix.messaging.proto.ProtoJob.Job.Type toProto() {
      return typeMap.getB(this);
    }
    
  }
  


  /**
   * Only ENABLED is guarded: setMode refuses it unless canEnable holds. New jobs start DISABLED.
   */
  public static enum Mode {
    
    ENABLED     ("Enabled"),
    BYPASS      ("Bypass"),
    DISABLED    ("Disabled");
    
    public static final String propertyName = ":job-mode";
    
    private final String label;
    public String getLabel() { return label; }
    
    private Mode(String label) {
      this.label = label;
    }
    
    public static EnumMap<Mode, com.melrelix.messaging.proto.ProtoJob.Job.Mode> modeMap
        = new EnumMap<Mode, com.melrelix.messaging.proto.ProtoJob.Job.Mode>(Mode.class, com.melrelix.messaging.proto.ProtoJob.Job.Mode.class);
    
    public static Mode fromProto(com.melrelix.messaging.proto.ProtoJob.Job.Mode value) {
      return modeMap.getA(value);
    }
    
    public com.melrelix.messaging.proto.ProtoJob.Job.Mode toProto() {
      return modeMap.getB(this);
    }

  }


  /**
   * addAction is protected, so only subclasses decide which of these a job supports;
   * canEnableReason requires START.
   */
  public static enum Action {
    
    ALL,
    START,
    STOP,
    KILL,
    PROBE;
    
    public static EnumMap<Action, com.melrelix.messaging.proto.ProtoJob.Job.Action> actionMap
        = new EnumMap<Action, com.melrelix.messaging.proto.ProtoJob.Job.Action>(Action.class, com.melrelix.messaging.proto.ProtoJob.Job.Action.class);
    
    public static Action fromProto(com.melrelix.messaging.proto.ProtoJob.Job.Action value) {
      return actionMap.getA(value);
    }
    
    public com.melrelix.messaging.proto.ProtoJob.Job.Action toProto() {
      return actionMap.getB(this);
    }

  }


  /**
   * Shared by every job and set together by setHazelcast; jobStatusQueue stays null until then,
   * and setStatus writes to it.
   */
  protected static HazelcastInstance hazelcast = null;
  private static IQueue<Status> jobStatusQueue = null;

  /**
   * Cache of the property types each Job.Type supports, filled lazily by
   * getPropertyTypes(Job.Type).
   */
  private static Map<Job.Type, List<Property.Type>> propertyTypes = new HashMap<Job.Type, List<Property.Type>>();
  /**
   * The start default is read from configuration when the class loads; the run default is zero
   * seconds. toJSON and toProto leave out limits equal to these, and fromProto restores them when
   * absent.
   */
  private static Period defaultLimitStart = (Period) Configs.get("melrelix.job.default.limit.start");
  private static Period defaultLimitRun = new Period(0, Period.Unit.SECOND);
 
  
  private Name name;
  private String description = "";
  /**
   * A new job is disabled, has no calendar, and takes the JVM default time zone at construction
   * time.
   */
  private Mode mode = Mode.DISABLED;
  private Name calendar = null;
  private TimeZone timeZone = TimeZone.getDefault();
  
  /**
   * Quartz identity, built lazily from name by getKey and getDetails.
   */
  private JobKey key = null;
  private JobDetail details = null;

  /**
   * TreeSets keep actions, conditions and schedules in sorted order and drop entries that compare
   * equal; properties keep insertion order, keyed by property name.
   */
  private Set<Action> actions = new TreeSet<Action>();
  private Set<Condition> conditions = new TreeSet<Condition>();
  private Set<Schedule> schedules = new TreeSet<Schedule>();
  private Map<String, Property> properties = new LinkedHashMap<String, Property>();
  private URL output = null;
  private Period limitStart = defaultLimitStart;
  private Period limitRun = defaultLimitRun;

  
  /**
   * Used by getJob and the parse methods, which then fill the fields through fromJSON or
   * fromProto.
   */
  protected Job() {
  }
  
  
  /**
   * Copy constructor
   */
  public Job(Job that) {
    // Name, calendar, time zone, output and limits are shared by reference; actions, conditions
    // and schedules are copied into this job's own sets, which hold the same objects.
    this.name = that.name;
    this.description = that.description;
    this.mode = that.mode;
    this.calendar = that.calendar;
    this.timeZone = that.timeZone;
    for (Property property: that.getProperties())
      setProperty(property);
    this.actions.addAll(that.actions);
    this.conditions.addAll(that.conditions);
    this.schedules.addAll(that.schedules);
    this.properties.putAll(that.properties);
    this.output = that.output;
    this.limitStart = that.limitStart;
    this.limitRun = that.limitRun;
  }
  
  
  public Job(Name name) {
    this.name = name;
  }

  
  /**
   * Starts from the template values in defaults; a null defaults leaves only the JVM default time
   * zone set.
   */
  public Job(Name name, PropertyDefaults defaults) {
    this.name = name;
    setDefaults(defaults);
  }

  
  /**
   * Must run before any setStatus call, since it also fetches the status queue every job writes
   * to.
   */
  public static void setHazelcast(HazelcastInstance hazelcast) {
    Job.hazelcast = hazelcast;
    Job.jobStatusQueue = com.melrelix.messaging.Hazelcast.getJobStatusQueue(hazelcast);
  }

  
  /**
   * An invalid calendar or output value is logged and left unset rather than thrown, so
   * construction always completes. When TimeUtils.getTimeZone returns null for the template zone,
   * defaults.getTimeZone() is used instead. The output value is prefixed with file:, so a template
   * value of /tmp/job.log becomes file:/tmp/job.log.
   */
  private void setDefaults(PropertyDefaults defaults) {
    if (defaults != null) {
      this.description = defaults.getTemplateValue(Job.JSON_DESCRIPTION, "");
      String s = defaults.getTemplateValue(Job.JSON_CALENDAR);
      try {
        calendar = (s != null) ? Name.parse(s) : null;
      } catch (Exception e) {
        Localise.logInfo(logger, "Invalid %1$s - %2$s - %3$s", Job.JSON_CALENDAR, s, e.getMessage());
      }
      final TimeZone tz = TimeUtils.getTimeZone(defaults.getTemplateValue(Job.JSON_TIME_ZONE, defaults.getTimeZone().getID()));
      this.timeZone = (tz != null) ? tz : defaults.getTimeZone();
      s = defaults.getTemplateValue(Job.JSON_OUTPUT, false);
      try {
        output = (s != null) ? new URL("file:" + s) : null;
      } catch (Exception e) {
        Localise.logInfo(logger, "Invalid %1$s - %2$s - %3$s", Job.JSON_OUTPUT, s, e.getMessage());
      }
    }
    else
      this.timeZone = TimeZone.getDefault();
  }
  
  
  /**
   * Creates an empty instance of the subclass for a type; any constant without a case yields null,
   * which callers treat as unsupported.
   */
  private static Job getJob(Job.Type type) {
    switch (type) {
      case COMMAND:
        return new CommandJob();
      case CONTAINER:
        return new ContainerJob();
      case CUSTOM:
        return new CustomJob();
      case CALENDAR_UPDATE:
        return new CalendarUpdateJob();
      case URL:
        return new URLJob();
      case MAIL:
        return new MailJob();
      case SQL:
        return new SQLJob();
      case TRIGGER:
        return new TriggerJob();
      default:
        return null;
    }
  }
  
  
  public Name getName() { return name; }
  /**
   * Private because the name is the job's identity. Clearing key makes getKey rebuild it from the
   * new name; duplicate(Name) relies on this.
   */
  private Job setName(Name name) {
    this.name = name;
    this.key = null;
    return this;
  }
  
  public boolean hasDescription() {
    return !StringUtils.isNullOrEmpty(description);
  }
  public String getDescription() { return description; }
  public Job setDescription(String description) {
    this.description = StringUtils.stripDuplicateSpaces(description);
    return this;
  }
  
  public boolean hasCalendar() { return calendar != null; }
  public Name getCalendar() { return calendar; }
  public Job setCalendar(Name calendar) {
    this.calendar = calendar;
    return this;
  }
  
  public boolean hasTimeZone() { return timeZone != null; }
  public TimeZone getTimeZone() { return timeZone; }
  public Job setTimeZone(TimeZone timeZone) {
    this.timeZone = timeZone;
    return this;
  }
  
  public Mode getMode() { return mode; }
  public boolean isEnabled() { return mode == Mode.ENABLED; }
  public boolean isDisabled() { return mode == Mode.DISABLED; }
  public boolean isBypass() { return mode == Mode.BYPASS; }
  /**
   * Only a real change is applied. Asking for ENABLED when canEnable fails logs a warning and
   * keeps the current mode; any other mode is set without checks. Returns this either way.
   */
  public Job setMode(Mode mode) {
    if (this.mode != mode) {
      if ((mode == Mode.ENABLED) && !canEnable())
        Localise.logWarn(logger, "Cannot enable %s as it not suitably configured to execute", getName());
      else
        this.mode = mode;
    }
    return this;
  }
  
  public boolean canEnable() {
    return canEnableReason() == null;
  }
  
  /**
   * Returns the first reason the job cannot be enabled, or null when it can: it needs the START
   * action, and any CalendarSchedule needs a calendar to be set. For example, a job with START and
   * one calendar schedule but no calendar gets the second reason.
   */
  public String canEnableReason() {
    if (!isAction(Job.Action.START))
      return "Job has no start action";
    for(Schedule schedule: getSchedules()) {
      if ((schedule instanceof CalendarSchedule) && !hasCalendar())
        return "Job has a calendar schedule but no calendar";
    }
    return null;
  }
  
  public abstract Job.Type getType();

  /**
   * A job can be queued only when it has no schedule, at least one condition, and no condition of
   * type ALL. Two conditions of other types and no schedules give true; adding any schedule makes
   * it false.
   */
  public boolean canQueue() {
    if (hasSchedule() || !hasCondition())
      return false;
    for (Condition condition: conditions) {
      if (condition.getType() == Condition.Type.ALL)
        return false;
    }
    return true;
  }
  
  /**
   * Protected so only subclasses decide which actions a job supports.
   */
  protected Job addAction(Job.Action action) {
    actions.add(action);
    return this;
  }
  
  protected boolean removeAction(Job.Action action) {
    return actions.remove(action);
  }
  
  public boolean isAction(Job.Action action) {
    return actions.contains(action);
  }
  
  /**
   * Returns the live set, so changes made by the caller affect this job.
   */
  public Set<Job.Action> getActions() {
    return actions;
  }
  
  /**
   * When a condition that compares equal is already held, it is removed and the new instance
   * added, so the newer object's fields replace the old ones.
   */
  public Job addCondition(Condition condition) {
    if (!conditions.add(condition)) {
      conditions.remove(condition);
      conditions.add(condition);
    }
    return this;
  }
  
  /**
   * Looks for a held condition matching under equals(c, true). If that one has the given type and
   * the new one does not, the held one is kept and nothing changes; otherwise the held one is
   * replaced. With no match the condition is simply added.
   */
  public Job addCondition(Condition condition, Condition.Type type) {
    Condition currentCondition = null;
    for (Condition c: conditions) {
      if (condition.equals(c, true)) {
        currentCondition = c;
        break;
      }
    }
    if (currentCondition != null) {
      if ((currentCondition.getType() == type) && (condition.getType() != type))
        return this;
      conditions.remove(currentCondition);
    }
    conditions.add(condition);
    return this;
  }
  
  /**
   * Unlike addCondition, entries that compare equal to held ones are not replaced; TreeSet.addAll
   * keeps the existing instance.
   */
  public Job addConditions(Collection<Condition> conditions) {
    this.conditions.addAll(conditions);
    return this;
  }
  
  /**
   * Returns false and changes nothing when the condition was not held. After a removal, an enabled
   * job that no longer passes canEnable is switched to DISABLED with a warning.
   */
  public boolean removeCondition(Condition condition) {
    if (!conditions.remove(condition)) {
      return false;
    }
    if (mode == Mode.ENABLED && !canEnable()) {
      Localise.logWarn(logger, "Disabling %s as it not suitably configured to execute", getName());
      setMode(Mode.DISABLED);
    }
    return true;
  }
  
  public Job clearConditions() {
    conditions.clear();
    return this;
  }
  
  public boolean hasCondition() {
  return !conditions.isEmpty();
}
  
  public Collection<Condition> getConditions() { return conditions; }
  
  /**
   * Builds a new sorted set of the conditions whose job equals name; it is empty when none match.
   */
  public Collection<Condition> getConditions(Name name) {
    Set<Condition> set = new TreeSet<Condition>();
    for (Condition condition: conditions) {
      if (condition.getJob().equals(name)) {
        set.add(condition);
      }
    }
    return set;
  }
  
  public boolean hasSchedule() {
    return !schedules.isEmpty();
  }

  public Collection<Schedule> getSchedules() {
    return schedules;
  }
  
  /**
   * Sets the schedule's back-reference to this job before adding, and returns whether the set
   * accepted it; a schedule comparing equal to a held one is not added.
   */
  public boolean addSchedule(Schedule schedule) {
    schedule.setJob(this);
    return schedules.add(schedule);
  }
  
  /**
   * Sets each back-reference as addSchedule does, but does not report which schedules the set
   * rejected.
   */
  public Job addSchedules(Collection<Schedule> schedules) {
    for (Schedule schedule: schedules) {
      schedule.setJob(this);
      this.schedules.add(schedule);
    }
    return this;
  }
  
  /**
   * Follows the same disabling rule as removeCondition after a successful removal.
   */
  public boolean removeSchedule(Schedule schedule) {
    if (!schedules.remove(schedule))
      return false;
    if (mode == Mode.ENABLED && !canEnable()) {
      Localise.logWarn(logger, "Disabling %s as it not suitably configured to execute", getName());
      setMode(Mode.DISABLED);
    }
    return true;
  }
  
  public Job clearSchedules() {
    if (!schedules.isEmpty())
      schedules.clear();
    return this;
  }
  
  public Period getStartLimit() { return limitStart; }
  
  public Period getRunLimit() { return limitRun; }

  public Property getProperty(String name) { return properties.get(name); }
  
  public Collection<String> getPropertyNames() { return properties.keySet(); }

  public Collection<Property> getProperties() { return properties.values(); }
  
  /**
   * setProperty stores properties of the job's default type as DEFAULT, so that type is mapped to
   * DEFAULT before filtering. Asking for getDefaultPropertyType() therefore returns the
   * DEFAULT-typed properties.
   */
  public List<Property> getProperties(Property.Type type) {
    List<Property> list = new ArrayList<Property>();
    if (type == getDefaultPropertyType())
      type = Property.Type.DEFAULT;
    for (Property property: properties.values()) {
      if (property.getType() == type)
        list.add(property);
    }
    return list;
  }
  
  public abstract boolean isEchoJob();

  public abstract Property.Type getDefaultPropertyType();
  
  public abstract List<Property.Type> getPropertyTypes();
  

  /**
   * The first time a type is asked for, a throwaway instance of its subclass is built and its list
   * cached. A type without a subclass caches an empty list, so its error is logged once.
   */
  public static List<Property.Type> getPropertyTypes(Job.Type type) {
    List<Property.Type> types = propertyTypes.get(type);
    if (types == null) {
      Job job = getJob(type);
      if (job != null) {
        types = job.getPropertyTypes();
      }
      else {
        types = new ArrayList<Property.Type>();
        Localise.logError(logger, "Unsupported job type: %s", type.getLabel());
      }
      propertyTypes.put(type, types);
    }
    return types;
  }

  public boolean hasProperty() {
    return !properties.isEmpty();
  }

  public boolean hasProperty(String name) {
    return properties.containsKey(name);
  }

  /**
   * SYSTEM and UNSET are accepted for every job, on top of the subclass's own types.
   */
  public boolean isSupportedPropertyType(Property.Type type) {
    return getPropertyTypes().contains(type) || (type == Property.Type.SYSTEM) || (type == Property.Type.UNSET);
  }

  /**
   * There are three cases. A property whose schema is not the default one and is in JOB scope is
   * stored as given. One of the job's default type, or of a type the job does not support, is
   * stored as a copy retyped to DEFAULT, leaving the caller's object unchanged. Any other property
   * is stored as given. A property with the same name replaces the earlier one.
   */
  public Job setProperty(Property property) {
    Property.Type type = property.getType();
    Schema schema = property.getSchema();
    if ((schema != Property.DEFAULT_SCHEMA) && schema.inScope(Schema.Scope.JOB)) {
      properties.put(property.getName(), property);
    }
    else if ((type == getDefaultPropertyType()) || !isSupportedPropertyType(type)) {
      properties.put(property.getName(), new Property(property).setType(Property.Type.DEFAULT));
    }
    else
      properties.put(property.getName(), property);
    return this;
  }
  
  public Job setProperties(Collection<Property> properties) {
    for (Property property: properties) {
      setProperty(property);
    }
    return this;
  }

  public Property removeProperty(String name) {
    return properties.remove(name);
  }

  public Job clearProperties() {
    if (!properties.isEmpty())
      properties.clear();
    return this;
  }
  
  /**
   * Adds only names not yet present and only supported types, so values already set on the job win
   * over these defaults. Unlike setProperty, no retyping is done.
   */
  public Job setDefaultProperties(Collection<Property> properties) {
    for (Property property: properties) {
      String name = property.getName();
      if (!this.properties.containsKey(name) && isSupportedPropertyType(property.getType()))
        this.properties.put(name, property);
    }
    return this;
  }
  
  public URL getOutput() { return output; }
  
  public boolean hasOutput() { return output != null; }

  /**
   * Only null or a file URL is accepted; any other protocol is logged and the current output is
   * kept.
   */
  public Job setOutput(URL output) {
    if ((output == null) || output.getProtocol().equals("file"))
      this.output = output;
    else
      Localise.logError(logger, "Unsupported output protocol - %s", output.getProtocol());
    return this;
  }
  
  
  /**
   * Command jobs tag the file name with their user name; other jobs use no tag.
   */
  public URL getDefaultOutput() {
    String tag = (this instanceof CommandJob) ? ((CommandJob) this).getUserName() : "";
    return getDefaultOutput(tag);
  }
  
  
  /**
   * Chooses the tagged or plain log-file pattern for the current OS from configuration and expands
   * job variables in it. When tagged, it fills in the tag through String.format, so the expanded
   * pattern needs a %s for it. Returns a file URL, or null after logging when no URL can be
   * formed.
   */
  public URL getDefaultOutput(String tag) {
    final VariableFormatter formatter = new VariableFormatter(this);
    final boolean tagFile = !StringUtils.isNullOrEmpty(tag);
    final String format = tagFile
      ? (String) Configs.get("melrelix.file.log.tagged", Program.getOs())
      : (String) Configs.get("melrelix.file.log", Program.getOs());
    String fileName = formatter.expand(format);
    if (tagFile)
      fileName = String.format(fileName, tag);
    try {
      return new File(fileName).toURI().toURL();
    }
    catch (MalformedURLException e) {
      Localise.logError(logger, "Could not create default output file from %1$s - %2$s", fileName, e.getMessage());
    }
    return null;
  }
  
  /**
   * Builds and caches a Quartz JobDetail of NoOpJob under this job's key, so only the identity is
   * carried.
   */
  public JobDetail getDetails() {
    if (details == null)
      details = JobBuilder
        .newJob()
        .ofType(org.quartz.jobs.NoOpJob.class)
        .withIdentity(getKey())
        .build();
    return details;
  }

  public JobKey getKey() {
    if (key == null)
      key = getKey(name);
    return key;
  }

  /**
   * The name maps to the Quartz key as (name, group name).
   */
  public static JobKey getKey(Name name) {
    return new JobKey(name.getName(), name.getGroupName());
  }

  public abstract void execute(Action action, long startTimestamp, Trigger trigger, Status triggerStatus);

  /**
   * Enqueues on the shared Hazelcast queue; setHazelcast must have run first, otherwise
   * jobStatusQueue is null.
   */
  public Job setStatus(Status status) {
    Job.jobStatusQueue.add(status);
    return this;
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof Job)) return false;
    return compareTo((Job) obj) == 0;
  }

  @Override
  public int compareTo(Job o) {
    return name.compareTo(o.name);
  }
  
  /**
   * Expands variables with no trigger and the current time as the start timestamp.
   */
  public Job expand() {
    return expand(getFormatter());
  }
  
  public Job expand(long startTimestamp, Trigger trigger, Status triggerStatus) {
    return expand(getFormatter(startTimestamp, trigger, triggerStatus));
  }
  
  /**
   * Rewrites this job in place. Each property value is replaced by its expanded value, read with
   * showSecrets false for echo jobs. An existing output URL is expanded and reparsed; if the
   * result is malformed, the old URL is kept and an error is logged. A missing output becomes the
   * default output.
   */
  protected Job expand(VariableFormatter formatter) {
    
    boolean showSecrets = !isEchoJob();

    for (Property p: properties.values())
      p.setValue(formatter.expand(p.getValue(showSecrets)));
    
    if (output != null) {
      try {
        output = new URL(formatter.expand(output.toString()));
      }
      catch (MalformedURLException e) {
        Localise.logError(logger, "Could not expand %1$s - %2$s", output.toString(), e.getMessage());
      }
    }
    else
      output = getDefaultOutput();
    
    return this;
  }
  
  protected VariableFormatter getFormatter() {
    return new VariableFormatter(this, null, null, System.currentTimeMillis());
  }
  
  public VariableFormatter getFormatter(long startTimestamp, Trigger trigger, Status triggerStatus) {
    return new VariableFormatter(this, trigger, triggerStatus, startTimestamp);
  }

  @Override
  public JSONObject diff(Job that) {
    return diff(that, false);
  }
  
  /**
   * For each field that differs, the result holds a two-element array: this job's value first,
   * then that job's. It is empty when nothing compared differs. Calendar and output go through
   * Diff.diff, where an empty array means equal. Conditions, schedules and properties are reported
   * whole, not entry by entry.
   */
  public JSONObject diff(Job that, boolean showSecrets) {
    final JSONObject diffs = new JSONObject();
    if (!this.name.equals(that.name))
      diffs.put(JSON_NAME, JSON.array(this.name, that.name));
    if (!this.description.equals(that.description))
      diffs.put(JSON_DESCRIPTION, JSON.array(this.description, that.description));
    if (this.getType() != that.getType())
      diffs.put(JSON_TYPE, JSON.array(this.getType(), that.getType()));
    if (this.mode != that.mode)
      diffs.put(JSON_MODE, JSON.array(this.mode.getLabel(), that.mode.getLabel()));
    JSONArray diff = Diff.diff(this.calendar, that.calendar);
    if (diff.length() > 0)
      diffs.put(JSON_CALENDAR, diff);
    if (!timeZone.getID().equals(that.timeZone.getID()))
      diffs.put(JSON_TIME_ZONE, JSON.array(this.timeZone.getID(), that.timeZone.getID()));
    if (!conditions.equals(that.conditions)) {
      diff = new JSONArray();
      diff.put(JSON.array(conditions.toArray()));
      diff.put(JSON.array(that.conditions.toArray()));
      diffs.put(JSON_CONDITIONS, diff);
    }
    if (!schedules.equals(that.schedules)) {
      diff = new JSONArray();
      diff.put(JSON.array(schedules.toArray()));
      diff.put(JSON.array(that.schedules.toArray()));
      diffs.put(JSON_SCHEDULES, diff);
    }
    if (!properties.equals(that.properties)) {
      diff = new JSONArray();
      JSONArray a = new JSONArray();
      for (Property p: this.properties.values()) {
        // When secrets are hidden, a copy of each secret property is masked, so the compared
        // jobs keep their values.
        if (p.isSecret() && !showSecrets)
          (p = new Property(p)).setValue("********");
        a.put(p.toString(showSecrets));
      }
      diff.put(a);
      a = new JSONArray();
      for (Property p: that.properties.values()) {
        if (p.isSecret() && !showSecrets)
          (p = new Property(p)).setValue("********");
        a.put(p.toString(showSecrets));
      }
      diff.put(a);
      diffs.put(JSON_PROPERTIES, diff);
    }
    diff = Diff.diff(this.output, that.output);
    if (diff.length() > 0)
      diffs.put(JSON_OUTPUT, diff);
    return diffs;
  }
  
  @Override
  public JSONObject toJSON() {
    return toJSON(false);
  }
  
  /**
   * Properties are written sorted by name, so their order does not depend on insertion order. Each
   * stored property's group is cleared before writing, which changes the property object itself.
   */
  public JSONObject toJSON(boolean showSecrets) {
    final JSONObject json = new JSONObject();
    json.put(JSON_NAME, this.name.toString());
    if (!StringUtils.isNullOrEmpty(description))
      json.put(JSON_DESCRIPTION, description);
    json.put(JSON_TYPE, getType().toString());
    json.put(JSON_MODE, mode.toString());
    if (calendar != null)
      json.put(JSON_CALENDAR, calendar.toString());
    if (timeZone != null)
      json.put(JSON_TIME_ZONE, timeZone.getID());
    if (!conditions.isEmpty()) {
      JSONArray array = new JSONArray();
      for (Condition condition: conditions) {
        array.put(condition.toJSON());
      }
      json.put(JSON_CONDITIONS, array);
    }
    if (!schedules.isEmpty()) {
      JSONArray array = new JSONArray();
      for (Schedule schedule: schedules) {
        array.put(schedule.toJSON());
      }
      json.put(JSON_SCHEDULES, array);
    }
    if (!properties.isEmpty()) {
      JSONArray array = new JSONArray();
      List<String> names = new ArrayList<String>(properties.keySet());
      Collections.sort(names);
      for (String name: names) {
        Property property = properties.get(name);
        property.setGroup(null);
        array.put(property.toJSON(showSecrets));
      }
      json.put(JSON_PROPERTIES, array);
    }
    // Only the path is written; fromJSON puts file: back in front when reading.
    if (output != null)
      json.put(JSON_OUTPUT, output.getPath());
    // Limits equal to the defaults are omitted, and so is the whole limits object when both are.
    // For example, a job with the default start limit and a custom run limit writes only run.
    final JSONObject limits = new JSONObject();
    if (!limitStart.equals(defaultLimitStart))
      limits.put(JSON_LIMIT_START, limitStart.toString(true));
    if (!limitRun.equals(defaultLimitRun))
      limits.put(JSON_LIMIT_RUN, limitRun.toString(true));
    if (limits.length() > 0)
      json.put(JSON_LIMITS, limits);
    return json;
  }
  
  
  /**
   * Name and mode are required, and mode is matched ignoring case; a bad value becomes a
   * JSONException. Missing optional fields reset to null or the default time zone. Conditions,
   * schedules and properties are cleared and rebuilt, while actions are left as they were.
   */
  @Override
  public Job fromJSON(JSONObject json) {
    try {
      name = new Name(json.getString(JSON_NAME));
    } catch (URISyntaxException e) {
      throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s", JSON_NAME, json.get(JSON_NAME).toString(), e.getMessage()));
    }
    description = json.optString(JSON_DESCRIPTION);
    try {
      mode = Mode.valueOf(json.getString(JSON_MODE).toUpperCase());
    } catch (IllegalArgumentException e) {
      throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_MODE, json.get(JSON_MODE).toString()));
    }

    if (json.has(JSON_CALENDAR)) {
      try {
        calendar = new Name(json.getString(JSON_CALENDAR));
      } catch (URISyntaxException e) {
        throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s", JSON_CALENDAR, json.get(JSON_CALENDAR).toString(), e.getMessage()));
      }
    }
    else
      calendar = null;

    // The time zone is read before schedules because each schedule is parsed in it. An
    // unrecognised ID gives GMT, as TimeZone.getTimeZone does.
    if (json.has(JSON_TIME_ZONE))
      timeZone = TimeZone.getTimeZone(json.getString(JSON_TIME_ZONE));
    else
      timeZone = TimeZone.getDefault();

    conditions.clear();
    if (json.has(JSON_CONDITIONS)) {
      final JSONArray array = json.getJSONArray(JSON_CONDITIONS);
      for (int i = 0; i < array.length(); i++) {
        conditions.add(new Condition().fromJSON(array.getJSONObject(i)));
      }
    }

    schedules.clear();
    if (json.has(JSON_SCHEDULES)) {
      final JSONArray a = json.getJSONArray(JSON_SCHEDULES);
      for (int i = 0; i < a.length(); i++) {
        Schedule schedule = Schedule.parseFromJSON(a.getJSONObject(i), timeZone);
        schedule.setJob(this);
        schedules.add(schedule);
      }
    }

    properties.clear();
    // Properties are stored directly rather than through setProperty, after their group is
    // cleared. A type other than DEFAULT that the job does not support aborts the parse.
    if (json.has(JSON_PROPERTIES)) {
      final JSONArray array = json.getJSONArray(JSON_PROPERTIES);
      for (int i = 0; i < array.length(); i++) {
        Property property = new Property().fromJSON(array.getJSONObject(i));
        property.setGroup(null);
        final Property.Type propertyType = property.getType();
        if ((propertyType != Property.Type.DEFAULT) && !isSupportedPropertyType(propertyType))
          throw new JSONException(Localise.format("unsupported type for property %1$s - %2$s",
              property.getName(), property.getType().getLabel()));
        properties.put(property.getName(), property);
      }
    }

    try {
      output = json.has(JSON_OUTPUT)
          ? new URL("file:" + json.getString(JSON_OUTPUT)) : null;
    } catch (MalformedURLException e) {
      throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s", JSON_OUTPUT, json.get(JSON_OUTPUT).toString(), e.getMessage()));
    }

    // Without a limits object, both limits keep their current values. The start limit is parsed
    // with Period.Unit.HOUR passed in; the run limit uses the one-argument constructor.
    if (json.has(JSON_LIMITS)) {
      final JSONObject limits = json.getJSONObject(JSON_LIMITS);
      limitStart = limits.has(JSON_LIMIT_START)
          ? new Period(limits.getString(JSON_LIMIT_START), Period.Unit.HOUR)
          : defaultLimitStart;
      limitRun = limits.has(JSON_LIMIT_RUN)
          ? new Period(limits.getString(JSON_LIMIT_RUN))
          : defaultLimitRun;
    }
      
    return this;
  }
  
  
  /**
   * The type must be a constant name spelled exactly, such as COMMAND; valueOf rejects anything
   * else with IllegalArgumentException, which is reported here as an invalid type.
   */
  public static Job parseFromJSON(JSONObject json) {
    try {
      switch (Job.Type.valueOf(json.getString(JSON_TYPE))) {
        case COMMAND:
          return new CommandJob().fromJSON(json);
        case CONTAINER:
          return new ContainerJob().fromJSON(json);
        case CUSTOM:
          return new CustomJob().fromJSON(json);
        case CALENDAR_UPDATE:
          return new CalendarUpdateJob().fromJSON(json);
        case URL:
          return new URLJob().fromJSON(json);
        case MAIL:
          return new MailJob().fromJSON(json);
        case SQL:
          return new SQLJob().fromJSON(json);
        case TRIGGER:
          return new TriggerJob().fromJSON(json);
        default:
          throw new JSONException(Localise.format("unsupported job type %s", json.getString(JSON_TYPE)));
      }
    }
    catch (IllegalArgumentException e) {
      throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_TYPE, json.getString(JSON_TYPE)));
    }
  }
  
  @Override
  public String getMessageTag() { return MESSAGE_TAG; }
  
  @Override
  public com.melrelix.messaging.proto.ProtoJob.Job.Builder toProto() {
    return toProto(false);
  }
  
  /**
   * A summary carries type, mode, name, description, calendar, time zone and actions only; the
   * full form adds conditions, schedules, properties, output and any non-default limits.
   */
  public com.melrelix.messaging.proto.ProtoJob.Job.Builder toProto(boolean summary) {
    com.melrelix.messaging.proto.ProtoJob.Job.Builder builder = com.melrelix.messaging.proto.ProtoJob.Job.newBuilder();
    builder.setType(getType().toProto());
    builder.setMode(mode.toProto());
    builder.setName(name.toProto());
    if (!StringUtils.isNullOrEmpty(description))
      builder.setDescription(description);
    if (calendar != null )
      builder.setCalendar(calendar.toString());
    if (timeZone != null )
      builder.setTimeZone(timeZone.getID());
    for (Action action: actions)
      builder.addActions(action.toProto());
    if (!summary) {
      for (Condition condition: conditions)
        builder.addCondition(condition.toProto());
      for (Schedule schedule: schedules)
        builder.addSchedule(schedule.toProto());
      for (Property property: properties.values())
        builder.addProperty(property.toProto());
      if (output != null)
        builder.setOutput(output.toString());
      if (!limitStart.equals(defaultLimitStart))
        builder.setLimitStart(limitStart.toProto());
      if (!limitRun.equals(defaultLimitRun))
        builder.setLimitRun(limitRun.toProto());
    }
    return builder;
  }
  
  /**
   * The type is not read here, because the subclass instance fixes it; that is why parseFromProto
   * picks the subclass first. Unlike fromJSON, this rebuilds actions from the message and passes
   * properties through setProperty, so default-typed ones are retyped to DEFAULT.
   */
  @Override
  public Job fromProto(final byte[] data) throws InvalidProtocolBufferException {
    com.melrelix.messaging.proto.ProtoJob.Job proto
        = com.melrelix.messaging.proto.ProtoJob.Job.parseFrom(data);
    mode = Mode.fromProto(proto.getMode());
    name = new Name(proto.getName());
    description = proto.getDescription();
    calendar = proto.hasCalendar() ? Name.parse(proto.getCalendar()) : null;
    timeZone = proto.hasTimeZone() ? TimeZone.getTimeZone(proto.getTimeZone()) : TimeZone.getDefault();
    actions.clear();
    for (com.melrelix.messaging.proto.ProtoJob.Job.Action action: proto.getActionsList()) {
      actions.add(Action.fromProto(action));
    }
    conditions.clear();
    for (com.melrelix.messaging.proto.ProtoJob.Condition conditionProto: proto.getConditionList()) {
      conditions.add(new Condition().fromProto(conditionProto.toByteArray()));
    }
    schedules.clear();
    for (com.melrelix.messaging.proto.ProtoJob.Schedule scheduleProto: proto.getScheduleList()) {
      Schedule schedule = Schedule.parseFromProto(scheduleProto.toByteArray());
      schedule.setJob(this);
      schedules.add(schedule);
    }
    properties.clear();
    for (com.melrelix.messaging.proto.ProtoProperty.Property propertyProto: proto.getPropertyList()) {
      Property property = new Property().fromProto(propertyProto.toByteArray());
      setProperty(property);
    }
    // Only file URLs are kept; a malformed or non-file output is logged and left null rather than
    // failing the parse.
    try {
      output = proto.hasOutput() ? new URL(proto.getOutput()) : null;
      if ((output != null) && !output.getProtocol().equals("file")) {
        Localise.logError(logger, "Unsupported output protocol - %s", output.getProtocol());
        output = null;
      }
    }
    catch (MalformedURLException e) {
      output = null;
      Localise.logError(logger, "Could not parse - %1$s - %2$s", proto.getOutput(), e.getMessage());
    }
    // Absent limits revert to the defaults, whereas fromJSON keeps the current values when its
    // limits object is missing.
    limitStart = proto.hasLimitStart() ? new Period().fromProto(proto.getLimitStart().toByteArray()) : defaultLimitStart;
    limitRun = proto.hasLimitRun() ? new Period().fromProto(proto.getLimitRun().toByteArray()) : defaultLimitRun;
    return this;
  }
  
  /**
   * Parses the bytes once to read the type, then again inside fromProto on the chosen subclass.
   * For a type getJob does not handle, it logs and returns null.
   */
  public static Job parseFromProto(final byte[] data) throws InvalidProtocolBufferException {
    com.melrelix.messaging.proto.ProtoJob.Job proto
        = com.melrelix.messaging.proto.ProtoJob.Job.parseFrom(data);
    Job job = getJob(Job.Type.fromProto(proto.getType()));
    if (job != null)
      return job.fromProto(data);
    Localise.logError(logger, "Unsupported job received: %s", proto.getType());
    return null;
  }
  
  /**
   * Copies by serialising through MessageSerializer and reading the result back, so the copy holds
   * only what the message form carries.
   */
  @Override
  public Job duplicate() {
    return (Job) new MessageSerializer().duplicate(this);
  }
  
  /**
   * Renames only the copy; setName clears the copy's cached key so it is rebuilt for the new name.
   */
  public Job duplicate(Name name) {
    return duplicate().setName(name);
  }

  /**
   * Compares the full JSON with secrets shown. Since the name is included, jobs with different
   * names are never duplicates, and a null job gives false.
   */
  public boolean isDuplicate(Job that) {
    return (that != null) && this.toJSON(true).toString().equals(that.toJSON(true).toString());
  }
  

}
