/*
 * Models a calendar message made of a name, a description, sets of included and excluded calendar
 * URIs, a job reference count and a last-updated time. The included set starts as just the daily
 * calendar: adding any other URI replaces it, and removing the last one brings it back. Instances
 * are read and written as JSON and protobuf, and a field-by-field JSON diff can be built between
 * two instances. Equality, hashing and ordering depend only on the name.
 */
package com.melrelix.messaging.message.calendar;

import com.melrelix.core.BlissUtils;
import com.melrelix.core.CollectionUtils;
import com.melrelix.core.Diff;
import com.melrelix.core.JSON;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.StringUtils;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.messaging.NamedMessage;
import com.melrelix.messaging.proto.ProtoCalendar;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Calendar implements Comparable<Calendar>, Diff<Calendar>, NamedMessage<Calendar>, JSON<Calendar> {

  public static final String MESSAGE_TAG = "cal";
  /**
   * String.hashCode is defined by the language, so this type number is the same in every JVM.
   */
  private static final int MESSAGE_TYPE = "au.com.tonbo.bliss.messaging.message.calendar.Calendar".hashCode();

  public static final Name ALL_CALENDARS = BlissUtils.ACL_DIR_CALENDARS;

  private static URI DAILY_CALENDAR = ICalendarData.DAILY.getURI();

  public static final String JSON_NAME                  = "name";
  public static final String JSON_DESCRIPTION           = "description";
  public static final String JSON_INCLUSIVE_CALENDARS   = "includes";
  public static final String JSON_EXCLUSIVE_CALENDARS   = "excludes";

  private Name        name;
  private String      description = "";

  /**
   * TreeSet drops duplicate URIs and keeps them in URI natural order, so JSON and proto output
   * lists them in a fixed order.
   */
  private Set<URI>    inclusiveCalendars = new TreeSet<URI>();
  private Set<URI>    exclusiveCalendars = new TreeSet<URI>();

  /**
   * These two fields are not in the JSON form; only the proto form carries them.
   */
  private int         jobReferenceCount = 0;
  private long        lastUpdated = 0;


  public Calendar()  {
    initCalendars();
  }

  public Calendar(Name name) {
    this.name = name;
    initCalendars();
  }

  public Calendar(Name name, String description) {
    this.name = name;
    this.description = description != null ? description : "";
    initCalendars();
  }

  /**
   * Resets to the default state, where the included set holds only DAILY_CALENDAR and the excluded
   * set is empty; fromJSON calls this so that a reused instance keeps no earlier URIs.
   */
  private void initCalendars() {
    inclusiveCalendars.clear();
    inclusiveCalendars.add(DAILY_CALENDAR);
    exclusiveCalendars.clear();
  }

  @Override public Name      getName()         {  return name;  }
  public String              getDescription()  {  return description;  }

  public Calendar            setDescription(String description)  {
    this.description = description != null ? description : "";
    return this;
  }

  public long                getLastUpdated()              {  return lastUpdated;  }
  public Calendar            setLastUpdated(long lastUpdated)  {  this.lastUpdated = lastUpdated; return this;  }

  /**
   * If the daily URI is added, the set becomes just {daily}; {X, Y} plus daily gives {daily}. Any
   * other URI removes daily, but only if the add changed the set: {daily} plus X gives {X}, and
   * adding X again changes nothing.
   */
  public Calendar addInclusiveCalendar(URI uri) {
    if (uri.equals(DAILY_CALENDAR)) {
      inclusiveCalendars.clear();
      inclusiveCalendars.add(uri);
    } else if (inclusiveCalendars.add(uri))  inclusiveCalendars.remove(DAILY_CALENDAR);
    return this;
  }

  public Calendar removeInclusiveCalendar(URI uri) {
    // Daily is restored only when this removal empties the set, so these methods never leave it
    // empty; removing an absent URI does nothing.
    if (inclusiveCalendars.remove(uri) && inclusiveCalendars.isEmpty())  inclusiveCalendars.add(DAILY_CALENDAR);
    return this;
  }

  /**
   * Returns the live set, so changes made through it skip the daily rule in the add and remove
   * methods.
   */
  public Set<URI> getInclusiveCalendars() {  return inclusiveCalendars;  }

  public Calendar addExclusiveCalendar(URI uri) {
    exclusiveCalendars.add(uri); return this;
  }

  public Calendar removeExclusiveCalendar(URI uri) {
    exclusiveCalendars.remove(uri); return this;
  }

  public Set<URI> getExclusiveCalendars() {  return exclusiveCalendars;  }

  public Set<URI> getCalendars() {  return CollectionUtils.join(inclusiveCalendars, exclusiveCalendars);  }

  /**
   * An excluded URI also counts as included here, because both sets are checked.
   */
  public boolean includesCalendar(URI uri) {
    return inclusiveCalendars.contains(uri) || exclusiveCalendars.contains(uri);
  }

  public int getJobReferenceCount()                           {  return jobReferenceCount;  }
  public Calendar setJobReferenceCount(int jobReferenceCount) {
    this.jobReferenceCount = jobReferenceCount; return this;
  }

  @Override
  public JSONObject diff(Calendar that) {
    JSONObject  diffs = new JSONObject();
    if (!name.equals(that.name))                                       diffs.put(JSON_NAME,        JSON.array(name, that.name));
    if (!description.equals(that.description))                         diffs.put(JSON_DESCRIPTION, JSON.array(description, that.description));
    if (!inclusiveCalendars.equals(that.inclusiveCalendars)) {
      JSONArray diff = new JSONArray();
      diff.put(JSON.array(inclusiveCalendars.toArray()));
      diff.put(JSON.array(that.inclusiveCalendars.toArray()));
      diffs.put(JSON_INCLUSIVE_CALENDARS, diff);
    }
    if (!exclusiveCalendars.equals(that.exclusiveCalendars)) {
      JSONArray diff = new JSONArray();
      diff.put(JSON.array(exclusiveCalendars.toArray()));
      diff.put(JSON.array(that.exclusiveCalendars.toArray()));
      diffs.put(JSON_EXCLUSIVE_CALENDARS, diff);
    }
    return diffs;
  }

  @Override
  public JSONObject toJSON() {
    JSONObject  json = new JSONObject();
    json.put(JSON_NAME, name.toString());
    if (!StringUtils.isNullOrEmpty(description))  json.put(JSON_DESCRIPTION, description);
    // The included list is written only when it is not the default {daily}; fromJSON rebuilds that
    // default through initCalendars when the key is missing.
    if (  !inclusiveCalendars.isEmpty()                            &&
        (inclusiveCalendars.size() != 1                            ||
        !inclusiveCalendars.iterator().next().equals(DAILY_CALENDAR))) {
      json.put(JSON_INCLUSIVE_CALENDARS, getStringArray(inclusiveCalendars));
    }
    if (!exclusiveCalendars.isEmpty())  json.put(JSON_EXCLUSIVE_CALENDARS, getStringArray(exclusiveCalendars));
    return json;
  }

  @SuppressWarnings("unchecked")
  private JSONArray getStringArray(Set values) {
    JSONArray array = new JSONArray();
    for (Object value : values)  array.put(value.toString());
    return array;
  }

  @Override
  public Calendar fromJSON(JSONObject json) throws JSONException {
    // A name that Name cannot parse becomes a JSONException holding the key, the raw value and the
    // cause's message.
    try  {  name = new Name(json.getString("name"));  }
    catch (URISyntaxException e) {
      throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s", JSON_NAME, json.getString(JSON_NAME), e.getMessage()));
    }
    // optString gives "" when the key is missing, which matches the constructors' empty default.
    description = json.optString(JSON_DESCRIPTION);
    initCalendars();
    // Entries go through addInclusiveCalendar, so array order matters: ["X", daily] gives {X} and
    // then {daily}.
    JSONArray   array = json.optJSONArray(JSON_INCLUSIVE_CALENDARS);
    if (array != null)
      for (int i = 0; i < array.length(); i++) {
        try  {  addInclusiveCalendar(NetUtils.parseURI(array.getString(i), "bliss", "melrelix"));  }
        catch (IllegalArgumentException e) {
          throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s", JSON_INCLUSIVE_CALENDARS, array.get(i).toString(), e.getMessage()));
        }
      }
    array = json.optJSONArray(JSON_EXCLUSIVE_CALENDARS);
    if (array != null)
      for (int i = 0; i < array.length(); i++) {
        // Exclusions are added directly, with no daily rule.
        try  {  exclusiveCalendars.add(NetUtils.parseURI(array.getString(i), "bliss", "melrelix"));  }
        catch (IllegalArgumentException e) {
          throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s", JSON_EXCLUSIVE_CALENDARS, array.getString(i), e.getMessage()));
        }
      }
    // Neither field is in the JSON form, so both are reset.
    jobReferenceCount = 0; lastUpdated = 0;
    return this;
  }

  @Override  public String getMessageTag()   {  return MESSAGE_TAG;  }
  @Override  public int    getMessageType()  {  return MESSAGE_TYPE;  }

  @Override
  public ProtoCalendar.Calendar.Builder toProto() {
    ProtoCalendar.Calendar.Builder builder = ProtoCalendar.Calendar.newBuilder();
    builder.setName(name.toProto());
    // An empty description is left unset; fromProto turns a missing description back into "".
    if (!description.isEmpty())  builder.setDescription(description);
    builder.setLastUpdated(lastUpdated);
    for (URI include : inclusiveCalendars)  builder.addIncludes(include.toString());
    for (URI exclude : exclusiveCalendars)  builder.addExcludes(exclude.toString());
    // Only a positive count is written; a count that was not set reads back as protobuf's default
    // of 0.
    if (jobReferenceCount > 0)  builder.setJobReferences(jobReferenceCount);
    return builder;
  }

  @Override
  public Calendar fromProto(byte[] data) throws InvalidProtocolBufferException {
    ProtoCalendar.Calendar proto = ProtoCalendar.Calendar.parseFrom(data);
    name            = new Name(proto.getName());
    description     = proto.hasDescription() ? proto.getDescription() : "";
    lastUpdated     = proto.getLastUpdated ();
    // Includes are stored as sent, without the daily rule, so an empty list leaves the included
    // set empty.
    inclusiveCalendars.clear(); for (String include : proto.getIncludesList()) inclusiveCalendars.add(NetUtils.parseURI(include, "bliss", "melrelix"));
    exclusiveCalendars.clear(); for (String exclude : proto.getExcludesList()) exclusiveCalendars.add(NetUtils.parseURI(exclude, "bliss", "melrelix"));
    jobReferenceCount = proto.getJobReferences();
    return this;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof Calendar)) return false;
    // Equality goes through compareTo, so two calendars with the same name are equal even when
    // their descriptions or URI sets differ; hashCode also uses only the name.
    return compareTo((Calendar)obj) == 0;
  }

  @Override
  public int hashCode() {
    return name != null ? name.getPath().hashCode() : 0;
  }

  @Override
  public int compareTo(Calendar that) {
    return name.compareTo(that.name);
  }

}
