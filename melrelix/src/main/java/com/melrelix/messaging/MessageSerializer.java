/*
 * Converts Message objects to and from byte arrays for Hazelcast, framing each payload as a 4-byte
 * big-endian message type followed by the message's protobuf bytes. A static registry maps classes
 * to integer types and string tags, and types and tags back to classes. The static block fills it
 * by passing a fixed list of classes through registerMessages, which also walks their nested
 * classes. write looks up the sender's type and registers the class on the fly if it is missing.
 * read uses the leading int to pick a class, builds an empty instance and hands the remaining
 * bytes to its fromProto; both directions share the static maps.
 */
package com.melrelix.messaging;

import com.melrelix.core.License;
import com.melrelix.core.Limit;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.Result;
import com.melrelix.core.Role;
import com.melrelix.core.Version;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.core.config.BooleanConfig;
import com.melrelix.core.config.Config;
import com.melrelix.core.config.ConfigProperty;
import com.melrelix.core.config.IntegerConfig;
import com.melrelix.core.config.PeriodConfig;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.job.CalendarUpdateJob;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.ContainerJob;
import com.melrelix.core.job.CustomJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.JobMode;
import com.melrelix.core.job.MailJob;
import com.melrelix.core.job.Output;
import com.melrelix.core.job.SQLJob;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.TriggerJob;
import com.melrelix.core.job.URLJob;
import com.melrelix.core.schedule.MonthlySchedule;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.HostACL;
import com.melrelix.core.security.Protected;
import com.melrelix.core.user.User;
import com.melrelix.messaging.message.ACLCommand;
import com.melrelix.messaging.message.ACLList;
import com.melrelix.messaging.message.ACLQuery;
import com.melrelix.messaging.message.ACLUpdate;
import com.melrelix.messaging.message.AgentQuery;
import com.melrelix.messaging.message.Announcement;
import com.melrelix.messaging.message.AnnouncementCommand;
import com.melrelix.messaging.message.CalendarCommand;
import com.melrelix.messaging.message.CalendarJobsQuery;
import com.melrelix.messaging.message.CalendarQuery;
import com.melrelix.messaging.message.CalendarUpdate;
import com.melrelix.messaging.message.Change;
import com.melrelix.messaging.message.ChangeQuery;
import com.melrelix.messaging.message.ClusterQuery;
import com.melrelix.messaging.message.ConfigCommand;
import com.melrelix.messaging.message.ConfigQuery;
import com.melrelix.messaging.message.ConnectionAuthenticate;
import com.melrelix.messaging.message.ConnectionQuery;
import com.melrelix.messaging.message.ConnectionRegister;
import com.melrelix.messaging.message.ConnectionUpdate;
import com.melrelix.messaging.message.DateQuery;
import com.melrelix.messaging.message.Group;
import com.melrelix.messaging.message.GroupQuery;
import com.melrelix.messaging.message.HostACLCommand;
import com.melrelix.messaging.message.HostACLList;
import com.melrelix.messaging.message.HostACLQuery;
import com.melrelix.messaging.message.ICalendarCommand;
import com.melrelix.messaging.message.ICalendarQuery;
import com.melrelix.messaging.message.ICalendarUpdate;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.JobControl;
import com.melrelix.messaging.message.JobExecute;
import com.melrelix.messaging.message.JobHistoryClear;
import com.melrelix.messaging.message.JobHistoryQuery;
import com.melrelix.messaging.message.JobOutputQuery;
import com.melrelix.messaging.message.JobQuery;
import com.melrelix.messaging.message.JobStatusQuery;
import com.melrelix.messaging.message.JobUpdate;
import com.melrelix.messaging.message.LicenseCommand;
import com.melrelix.messaging.message.LicenseQuery;
import com.melrelix.messaging.message.LimitQuery;
import com.melrelix.messaging.message.LimitReset;
import com.melrelix.messaging.message.PersistCommand;
import com.melrelix.messaging.message.PersistUpdate;
import com.melrelix.messaging.message.PropertyCommand;
import com.melrelix.messaging.message.PropertyList;
import com.melrelix.messaging.message.PropertyQuery;
import com.melrelix.messaging.message.PropertyUpdate;
import com.melrelix.messaging.message.ProtectedCommand;
import com.melrelix.messaging.message.ProtectedList;
import com.melrelix.messaging.message.ProtectedQuery;
import com.melrelix.messaging.message.Queue;
import com.melrelix.messaging.message.QueueCommand;
import com.melrelix.messaging.message.QueueQuery;
import com.melrelix.messaging.message.RoleCommand;
import com.melrelix.messaging.message.RoleQuery;
import com.melrelix.messaging.message.RoleUpdate;
import com.melrelix.messaging.message.ServerQuery;
import com.melrelix.messaging.message.ServiceCommand;
import com.melrelix.messaging.message.ServiceQuery;
import com.melrelix.messaging.message.Topic;
import com.melrelix.messaging.message.TopicQuery;
import com.melrelix.messaging.message.UserCommand;
import com.melrelix.messaging.message.UserPassword;
import com.melrelix.messaging.message.UserQuery;
import com.melrelix.messaging.message.UserRefresh;
import com.melrelix.messaging.message.UserUpdate;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.messaging.message.calendar.ICalendar;
import com.hazelcast.nio.serialization.ByteArraySerializer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

/**
 * A Hazelcast serialiser to convert Message objects to byte arrays for transmission.
 */
public class MessageSerializer implements ByteArraySerializer<Message<?>> {

    /** object logger for this class */
    static final Logger logger = com.melrelix.core.LogUtils.getLogger(MessageSerializer.class);

    /** Mapping of message classes to string message tags */
    private static Map<Class<?>, String> messageClassTag = new HashMap<Class<?>, String>();

    /** Mapping of message classes to integer message types */
    private static Map<Class<?>, Integer> messageClassType = new HashMap<Class<?>, Integer>();

    /** mapping of message tags to classes. Multiple classes may map to the same tag */
    private static Map<String, Set<Class<?>>> messageTagClasses = new HashMap<String, Set<Class<?>>>();

    /** Mapping of message types to message classes */
    private static Map<Integer, Class<?>> messageTypeClass = new HashMap<Integer, Class<?>>();

    /* Register the message classes with the serialiser */
    static {
        // Not every listed class is a concrete Message; such classes register nothing themselves
        // but still have their nested classes scanned. A class listed twice only re-puts identical
        // mappings, because the duplicate check rejects a type only when a different class already
        // holds it.
        registerMessages(ACL.class);
        registerMessages(ACLList.class);
        registerMessages(ACLCommand.class);
        registerMessages(ACLQuery.class);
        registerMessages(ACLUpdate.class);
        registerMessages(AgentQuery.class);
        registerMessages(Announcement.class);
        registerMessages(AnnouncementCommand.class);
        registerMessages(Calendar.class);
        registerMessages(CalendarCommand.class);
        registerMessages(CalendarQuery.class);
        registerMessages(CalendarJobsQuery.class);
        registerMessages(CalendarUpdate.class);
        registerMessages(Change.class);
        registerMessages(com.melrelix.messaging.message.Connection.class);
        registerMessages(ConnectionQuery.class);
        registerMessages(ConnectionAuthenticate.class);
        registerMessages(ChangeQuery.class);
        registerMessages(Config.class);
        registerMessages(BooleanConfig.class);
        registerMessages(IntegerConfig.class);
        registerMessages(PeriodConfig.class);
        registerMessages(StringConfig.class);
        registerMessages(ConfigCommand.class);
        registerMessages(ConfigQuery.class);
        registerMessages(ConfigProperty.class);
        registerMessages(ConnectionRegister.class);
        registerMessages(ConnectionUpdate.class);
        registerMessages(DateQuery.class);
        registerMessages(HostACL.class);
        registerMessages(HostACLList.class);
        registerMessages(HostACLQuery.class);
        registerMessages(HostACLCommand.class);
        registerMessages(com.melrelix.core.security.Protected.class);
        registerMessages(ICalendar.class);
        registerMessages(ICalendarData.class);
        registerMessages(ICalendarCommand.class);
        registerMessages(ICalendarQuery.class);
        registerMessages(ICalendarUpdate.class);
        registerMessages(Group.class);
        registerMessages(GroupQuery.class);
        registerMessages(Job.class);
        registerMessages(JobMode.class);
        registerMessages(License.class);
        registerMessages(LicenseQuery.class);
        registerMessages(LicenseCommand.class);
        registerMessages(Limit.class);
        registerMessages(LimitQuery.class);
        registerMessages(LimitReset.class);
        registerMessages(CalendarUpdateJob.class);
        registerMessages(ClusterQuery.class);
        registerMessages(CommandJob.class);
        registerMessages(ContainerJob.class);
        registerMessages(CustomJob.class);
        registerMessages(MailJob.class);
        registerMessages(TriggerJob.class);
        registerMessages(SQLJob.class);
        registerMessages(URLJob.class);
        registerMessages(JobCommand.class);
        registerMessages(JobControl.class);
        registerMessages(JobExecute.class);
        registerMessages(JobHistoryClear.class);
        registerMessages(JobHistoryQuery.class);
        registerMessages(JobOutputQuery.class);
        registerMessages(JobQuery.class);
        registerMessages(JobStatusQuery.class);
        registerMessages(Name.class);
        registerMessages(MonthlySchedule.class);
        registerMessages(Output.class);
        registerMessages(PersistCommand.class);
        registerMessages(PersistUpdate.class);
        registerMessages(Property.class);
        registerMessages(PropertyList.class);
        registerMessages(PropertyCommand.class);
        registerMessages(PropertyQuery.class);
        registerMessages(PropertyUpdate.class);
        registerMessages(com.melrelix.core.security.Protected.class);
        registerMessages(ProtectedCommand.class);
        registerMessages(ProtectedList.class);
        registerMessages(ProtectedQuery.class);
        registerMessages(Queue.class);
        registerMessages(QueueCommand.class);
        registerMessages(QueueQuery.class);
        registerMessages(Result.class);
        registerMessages(Role.class);
        registerMessages(RoleCommand.class);
        registerMessages(RoleQuery.class);
        registerMessages(RoleUpdate.class);
        registerMessages(ServerQuery.class);
        registerMessages(ServiceQuery.class);
        registerMessages(ServiceCommand.class);
        registerMessages(Status.class);
        registerMessages(Topic.class);
        registerMessages(TopicQuery.class);
        registerMessages(JobUpdate.class);
        registerMessages(User.class);
        registerMessages(UserCommand.class);
        registerMessages(UserPassword.class);
        registerMessages(UserQuery.class);
        registerMessages(UserRefresh.class);
        registerMessages(UserUpdate.class);
        registerMessages(Version.class);
    }

    /**
     * Register a type of message so that we can serialise/unserialise it
     *
     * @param clazz The class of message to register
     */
    public static void registerMessages(final Class<?> clazz) {
        // Abstract classes and non-Message classes are skipped here, yet the nested-class loop
        // below still runs for them, so a plain holder class can expose message classes declared
        // inside it.
        if (Message.class.isAssignableFrom(clazz) && !Modifier.isAbstract(clazz.getModifiers())) {
            // message class - register
            try {
                // find the message type - create an instance and get the type
                @SuppressWarnings("rawtypes")
                Constructor<?> constructor = clazz.getDeclaredConstructor();
                // Lets a private or package-private no-arg constructor be used, so message classes
                // need not expose a public one to be registered.
                constructor.setAccessible(true);
                // The instance exists only to ask it for its tag and type, so those getters must
                // work on an empty object; any side effects of the constructor run once per
                // registration.
                Message message = (Message) constructor.newInstance();
                final String tag = message.getMessageTag();
                final int type = message.getMessageType();

                // check if the type is used elsewhere
                if (messageTypeClass.containsKey(type) && messageTypeClass.get(type) != clazz) {
                    // This exception is caught by the general catch below and only logged, so the
                    // class stays unregistered and the existing owner of the type keeps it; for
                    // example, if class B reports type 7 after A took 7, lookups for B return
                    // null.
                    throw new Exception(String.format("Duplicate message type %d maps to %s and %s", type, clazz,
                            messageTypeClass.get(type)));
                }

                // Debug trace of each mapping, giving class name, tag and numeric type, which
                // helps when matching a wire type back to its class.
                Localise.logDebug(logger, "Registering %1$s (%2$s) as %3$d", clazz.getName(), tag, type);

                // add the various mappings
                messageClassType.put(clazz, type);
                // The type-to-class map is one-to-one, which read relies on to choose exactly one
                // class from the leading int.
                messageTypeClass.put(type, clazz);
                // Each class has exactly one tag, but tags are not unique across classes, so the
                // reverse direction needs the set-valued map below.
                messageClassTag.put(clazz, tag);

                // The set for a tag is created the first time that tag is seen; later classes with
                // the same tag are added to it, and a class added twice appears once because it is
                // a HashSet.
                Set<Class<?>> classes = messageTagClasses.get(tag);
                if (classes == null) {
                    classes = new HashSet<Class<?>>();
                    messageTagClasses.put(tag, classes);
                }
                // After this point all four maps agree for the class; the catches below leave all
                // four untouched, because the mappings are only written after every check has
                // passed.
                classes.add(clazz);

            } catch (NoSuchMethodException e) {
                // Each failure is logged and the class is left out, but the method does not stop:
                // nested classes are still registered because the loop sits outside the try.
                Localise.logError(logger, "Message type %s does not have a null constructor", clazz.getName());
            } catch (SecurityException e) {
                // Raised when reflective access to the constructor is refused; the exception is
                // logged with its stack trace.
                Localise.logError(logger, e, "Security exception getting constructor for %s", clazz.getName());
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                // Covers abstract-like or inaccessible classes and any exception thrown from
                // inside the constructor itself, which arrives wrapped as
                // InvocationTargetException.
                Localise.logError(logger, e, "Could not instantiate %s", clazz.getName());
            } catch (Exception e) {
                // Reached mainly through the duplicate-type exception above; only its formatted
                // text is logged, without a stack trace.
                logger.error(e.getMessage());
            }
        }

        // check the sub-classes
        for (Class<?> c : clazz.getDeclaredClasses()) {
            // Recursion reaches nested classes at any depth, so registering one outer class can
            // register a whole family of inner message classes.
            registerMessages(c);
        }
    }

    /**
     * Return the message class associated with the given type
     *
     * @param type The type of message whose class is required
     * @return the class associated to the type
     */
    public static Class<?> getMessageClass(final Integer type) {
        // Returns null for a type that was never registered; read checks for that null before
        // instantiating.
        return messageTypeClass.get(type);
    }

    /**
     * Return all the message classes
     *
     * @return all registered message classes
     */
    public static Set<Class<?>> getMessageClasses() {
        // Returns the map's live key view rather than a copy, so it reflects later registrations
        // and removing from it would remove the mapping.
        return messageClassType.keySet();
    }

    /**
     * Return all the message classes associated with the tag
     * 
     * @param tag the tag to get classes for
     *
     * @return all registered message classes associated with the tag
     */
    public static Set<Class<?>> getMessageClasses(final String tag) {
        // Returns null, not an empty set, for a tag that no registered class uses.
        return messageTagClasses.get(tag);
    }

    /**
     * Return all the registered message tags
     *
     * @return all registered message tags
     */
    public static Set<String> getMessageTags() {
        // Live key view of the tag map, covering every tag that at least one class has registered.
        return messageTagClasses.keySet();
    }

    /**
     * Return the tag associated to the message class
     * 
     * @param clazz The class to return the tag of
     *
     * @return the message tag associated to the class
     */
    public static String getMessageTag(final Class<?> clazz) {
        // Returns null for a class that has not been registered.
        return messageClassTag.get(clazz);
    }

    /**
     * Return the message type associated to a class
     * 
     * @param clazz The class to locate the message type for.
     * 
     * @return The type of message associated to the class, or null if not registered.
     */
    public static Integer getMessageType(final Class<?> clazz) {
        // Used by write; a null result there triggers lazy registration of the class.
        return messageClassType.get(clazz);
    }

    /* (non-Javadoc)
     * @see com.hazelcast.nio.serialization.ByteArraySerializer#destroy()
     */
    @Override
    public void destroy() {

    }

    /*
     * Copy a message by serialising and deserialising it
     */
    public Message<?> duplicate(Message<?> object) {
        // Produces an independent copy by a full round trip through the wire format, so only state
        // carried in the protobuf survives, and a null comes back if read fails.
        return read(write(object));
    }

    /* (non-Javadoc)
     * @see com.hazelcast.nio.serialization.ByteArraySerializer#getTypeId()
     */
    @Override
    public int getTypeId() {
        // Hazelcast tells custom serializers apart by this id; it must be positive and not shared
        // with any other registered serializer.
        return 1;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hazelcast.nio.serialization.ByteArraySerializer#read(byte[])
     */
    @Override
    public Message<?> read(byte[] buffer) {
        // ByteBuffer reads big-endian by default, matching the byte order write used for the type
        // header.
        final ByteBuffer bbuf = ByteBuffer.wrap(buffer);
        // This read sits outside the try, so a buffer shorter than 4 bytes raises a buffer
        // underflow to the caller instead of being logged.
        final int type = bbuf.getInt();
        final Class<?> clazz = getMessageClass(type);
        if (clazz == null) {
            Localise.logError(logger, "Unknown message type received: %d", type);
            // Unknown types yield null instead of an exception, so callers must be ready for a
            // null message.
            return null;
        }
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            // The same reflective construction as registration, so a class that registered
            // successfully can normally be instantiated here too.
            constructor.setAccessible(true);
            // Strips the 4-byte header; a 10-byte buffer passes bytes 4 to 9, six bytes, to
            // fromProto, and whatever fromProto returns becomes the result.
            return ((Message<?>) constructor.newInstance()).fromProto(Arrays.copyOfRange(buffer, 4,
                    buffer.length));
        } catch (InstantiationException | IllegalAccessException e) {
            Localise.logError(logger, e, "Could not instantiate %s", clazz.getName());
        } catch (Exception e) {
            // Any parse failure is logged with the full raw buffer printed as a byte list, and the
            // method then returns null.
            Localise.logError(logger, e, "Parsing message %1$s %2$s", clazz.getName(), Arrays.toString(buffer));
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hazelcast.nio.serialization.ByteArraySerializer#write(java.lang.Object)
     */
    @Override
    public byte[] write(Message<?> object) {
        // The runtime class is used, so a subclass of a registered message needs its own
        // registration and type.
        final Class<?> clazz = object.getClass();
        Integer type = getMessageType(clazz);
        if (type == null) {
            // Classes missing from the static list are registered on first use, along with their
            // nested classes, so later writes hit the map directly.
            registerMessages(clazz);
            type = getMessageType(clazz);
        }
        // toProto returns a protobuf builder; build freezes it and toByteArray produces the body
        // that follows the header.
        final byte[] data = object.toProto().build().toByteArray();
        // Sized exactly to header plus body, for example 20 protobuf bytes give a 24-byte array,
        // so array() returns the whole backing array with no unused tail.
        ByteBuffer buffer = ByteBuffer.allocate(data.length + 4);
        buffer.putInt(type);
        buffer.put(data);
        return buffer.array();
    }
}
