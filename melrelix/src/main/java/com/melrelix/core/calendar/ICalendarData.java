/*
 * Holds one iCalendar definition together with its source URI, name, description and modified and
 * refreshed times, and keeps the stored bytes current by re-reading the URI. A URI-based instance
 * is built by normalising the URI, then calling update(). For file: URIs, normalising confines the
 * path to the configured root directory. update() opens the URI, skips the read when the reported
 * last-modified time is not newer, and compares the fetched bytes with the stored ones. Only on a
 * change does it re-parse to take the name and description. The hard-coded calendars use melrelix:
 * URIs, which update() never fetches. Every parse and ICalendarInstance recurrence expansion locks
 * the shared builder while the JVM default time zone is swapped. Equality, hashing and ordering
 * all go by URI alone.
 */
package com.melrelix.core.calendar;

import com.melrelix.core.BlissUtils;
import com.melrelix.core.FileUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.PersistMessage;
import com.melrelix.messaging.proto.ProtoICalendar;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.CalendarException;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.util.CompatibilityHints;
import net.fortuna.ical4j.util.TimeZones;

import org.apache.logging.log4j.Logger;

/**
 * Class that stores iCalendar data, including the URI to data source
 * and the calendar data.
 */
public class ICalendarData implements Comparable<ICalendarData>, Message<ICalendarData>, PersistMessage<ICalendarData> {
    static final Logger logger = LogUtils.getLogger(ICalendarData.class);

    private static final String MESSAGE_TAG = "ics";
    /**
     * Hash of a fixed string. String.hashCode is defined by the language, so this type number is
     * the same on every JVM that exchanges these messages.
     */
    private static final int MESSAGE_TYPE = "au.com.tonbo.bliss.core.calendar.ICalendarData".hashCode();

    // Configuration attributes
    public static final String CONFIG_ROOT_DIRECTORY = "melrelix.calendar.directory";
    /**
     * By default the root is the filesystem root, so file: calendars may resolve anywhere beneath
     * it.
     */
    public static final String DEFAULT_ROOT_DIRECTORY = File.separator;

    // Constant iCalendar attribute names
    private static final String CALENDAR_NAME = "X-WR-CALNAME";
    private static final String CALENDAR_DESCRIPTION = "X-WR-CALDESC";

    /**
     * Local directory where local calendar files are located
     */
    static File rootDirectory;

    static {
        // Read once during class initialisation, so setting the property after this class has
        // loaded has no effect.
        rootDirectory = new File(System.getProperty(CONFIG_ROOT_DIRECTORY, DEFAULT_ROOT_DIRECTORY));
        // A relative root would resolve against the process working directory, so it is replaced
        // by the default root rather than used.
        if (!FileUtils.isAbsolute(rootDirectory)) {
            logger.error("{} path is not absolute, using {} instead",
                    rootDirectory.toString(), DEFAULT_ROOT_DIRECTORY);
            rootDirectory = new File(DEFAULT_ROOT_DIRECTORY);
        }
    }

    /**
     *  Hard coded calendars
     */
    public static ICalendarData DAILY = new ICalendarData(
        "Daily",
        "Monday to Sunday",
        "BEGIN:VCALENDAR\n" +
            CALENDAR_NAME + ":Daily\n" +
            CALENDAR_DESCRIPTION + ":Monday to Sunday\n" +
            "BEGIN:VEVENT\n" +
            "DTSTART:20150101T000000\n" +
            "DURATION:P1D\n" +
            "SUMMARY:Daily event\n" +
            "RRULE:FREQ=DAILY;INTERVAL=1\n" +
            "END:VEVENT\n" +
            "END:VCALENDAR"
    );

    /**
     * FREQ=WEEKLY with a BYDAY list recurs once on each listed weekday every week, and each
     * occurrence lasts the one-day DURATION.
     */
    public static ICalendarData WEEKDAY = new ICalendarData(
        "Weekday",
        "Monday to Friday",
        "BEGIN:VCALENDAR\n" +
            CALENDAR_NAME + ":Weekday\n" +
            CALENDAR_DESCRIPTION + ":Monday to Friday\n" +
            "BEGIN:VEVENT\n" +
            "DTSTART:20150101T000000\n" +
            "DURATION:P1D\n" +
            "SUMMARY:Weekday event\n" +
            "RRULE:FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,TU,WE,TH,FR\n" +
            "END:VEVENT\n" +
            "END:VCALENDAR"
    );

    public static ICalendarData WEEKEND = new ICalendarData(
        "Weekend",
        "Saturday and Sunday",
        "BEGIN:VCALENDAR\n" +
            CALENDAR_NAME + ":Weekend\n" +
            CALENDAR_DESCRIPTION + ":Saturday and Sunday\n" +
            "BEGIN:VEVENT\n" +
            "DTSTART:20150101T000000\n" +
            "DURATION:P1D\n" +
            "SUMMARY:Weekend event\n" +
            "RRULE:FREQ=WEEKLY;INTERVAL=1;BYDAY=SA,SU\n" +
            "END:VEVENT\n" +
            "END:VCALENDAR"
    );

    /**
     * FREQ=DAILY with BYMONTH=n keeps only the days in month n. For example, BYMONTH=2 yields
     * every February day from the start year onward.
     */
    public static ICalendarData JANUARY = new ICalendarData(
        "January",
        "Daily in January",
        "BEGIN:VCALENDAR\n" +
            CALENDAR_NAME + ":January\n" +
            CALENDAR_DESCRIPTION + ":Daily in January\n" +
            "BEGIN:VEVENT\n" +
            "DTSTART:20150101T000000\n" +
            "DURATION:P1D\n" +
            "SUMMARY:Weekend event\n" +
            "RRULE:FREQ=DAILY;INTERVAL=1;BYMONTH=1\n" +
            "END:VEVENT\n" +
            "END:VCALENDAR"
    );

    public static ICalendarData FEBRUARY = new ICalendarData(
        "February",
        "Daily in February",
        "BEGIN:VCALENDAR\n" +
            CALENDAR_NAME + ":February\n" +
            CALENDAR_DESCRIPTION + ":Daily in February\n" +
            "BEGIN:VEVENT\n" +
            "DTSTART:20150101T000000\n" +
            "DURATION:P1D\n" +
            "SUMMARY:Weekend event\n" +
            "RRULE:FREQ=DAILY;INTERVAL=1;BYMONTH=2\n" +
            "END:VEVENT\n" +
            "END:VCALENDAR"
    );

    public static ICalendarData MARCH = new ICalendarData(
        "March",
        "Daily in March",
        "BEGIN:VCALENDAR\n" +
            CALENDAR_NAME + ":March\n" +
            CALENDAR_DESCRIPTION + ":Daily in March\n" +
            "BEGIN:VEVENT\n" +
            "DTSTART:20150101T000000\n" +
            "DURATION:P1D\n" +
            "SUMMARY:Weekend event\n" +
            "RRULE:FREQ=DAILY;INTERVAL=1;BYMONTH=3\n" +
            "END:VEVENT\n" +
            "END:VCALENDAR"
    );

    public static ICalendarData APRIL = new ICalendarData(
        "April",
        "Daily in April",
        "BEGIN:VCALENDAR\n" +
            CALENDAR_NAME + ":April\n" +
            CALENDAR_DESCRIPTION + ":Daily in April\n" +
            "BEGIN:VEVENT\n" +
            "DTSTART:20150101T000000\n" +
            "DURATION:P1D\n" +
            "SUMMARY:Weekend event\n" +
            "RRULE:FREQ=DAILY;INTERVAL=1;BYMONTH=4\n" +
            "END:VEVENT\n" +
            "END:VCALENDAR"
    );

    public static ICalendarData MAY = new ICalendarData(
        "May",
        "Daily in May",
        "BEGIN:VCALENDAR\n" +
            CALENDAR_NAME + ":May\n" +
            CALENDAR_DESCRIPTION + ":Daily in May\n" +
            "BEGIN:VEVENT\n" +
            "DTSTART:20150101T000000\n" +
            "DURATION:P1D\n" +
            "SUMMARY:Weekend event\n" +
            "RRULE:FREQ=DAILY;INTERVAL=1;BYMONTH=5\n" +
            "END:VEVENT\n" +
            "END:VCALENDAR"
    );

    public static ICalendarData JUNE = new ICalendarData(
        "June",
        "Daily in June",
        "BEGIN:VCALENDAR\n" +
            CALENDAR_NAME + ":June\n" +
            CALENDAR_DESCRIPTION + ":Daily in June\n" +
            "BEGIN:VEVENT\n" +
            "DTSTART:20150101T000000\n" +
            "DURATION:P1D\n" +
            "SUMMARY:Weekend event\n" +
            "RRULE:FREQ=DAILY;INTERVAL=1;BYMONTH=6\n" +
            "END:VEVENT\n" +
            "END:VCALENDAR"
    );

    public static ICalendarData JULY = new ICalendarData(
        "July",
        "Daily in July",
        "BEGIN:VCALENDAR\n" +
            CALENDAR_NAME + ":July\n" +
            CALENDAR_DESCRIPTION + ":Daily in July\n" +
            "BEGIN:VEVENT\n" +
            "DTSTART:20150101T000000\n" +
            "DURATION:P1D\n" +
            "SUMMARY:Weekend event\n" +
            "RRULE:FREQ=DAILY;INTERVAL=1;BYMONTH=7\n" +
            "END:VEVENT\n" +
            "END:VCALENDAR"
    );

    public static ICalendarData AUGUST = new ICalendarData(
        "August",
        "Daily in August",
        "BEGIN:VCALENDAR\n" +
            CALENDAR_NAME + ":August\n" +
            CALENDAR_DESCRIPTION + ":Daily in August\n" +
            "BEGIN:VEVENT\n" +
            "DTSTART:20150101T000000\n" +
            "DURATION:P1D\n" +
            "SUMMARY:Weekend event\n" +
            "RRULE:FREQ=DAILY;INTERVAL=1;BYMONTH=8\n" +
            "END:VEVENT\n" +
            "END:VCALENDAR"
    );

    public static ICalendarData SEPTEMBER = new ICalendarData(
        "September",
        "Daily in September",
        "BEGIN:VCALENDAR\n" +
            CALENDAR_NAME + ":September\n" +
            CALENDAR_DESCRIPTION + ":Daily in September\n" +
            "BEGIN:VEVENT\n" +
            "DTSTART:20150101T000000\n" +
            "DURATION:P1D\n" +
            "SUMMARY:Weekend event\n" +
            "RRULE:FREQ=DAILY;INTERVAL=1;BYMONTH=9\n" +
            "END:VEVENT\n" +
            "END:VCALENDAR"
    );

    public static ICalendarData OCTOBER = new ICalendarData(
        "October",
        "Daily in October",
        "BEGIN:VCALENDAR\n" +
            CALENDAR_NAME + ":October\n" +
            CALENDAR_DESCRIPTION + ":Daily in October\n" +
            "BEGIN:VEVENT\n" +
            "DTSTART:20150101T000000\n" +
            "DURATION:P1D\n" +
            "SUMMARY:Weekend event\n" +
            "RRULE:FREQ=DAILY;INTERVAL=1;BYMONTH=10\n" +
            "END:VEVENT\n" +
            "END:VCALENDAR"
    );

    public static ICalendarData NOVEMBER = new ICalendarData(
        "November",
        "Daily in November",
        "BEGIN:VCALENDAR\n" +
            CALENDAR_NAME + ":November\n" +
            CALENDAR_DESCRIPTION + ":Daily in November\n" +
            "BEGIN:VEVENT\n" +
            "DTSTART:20150101T000000\n" +
            "DURATION:P1D\n" +
            "SUMMARY:Weekend event\n" +
            "RRULE:FREQ=DAILY;INTERVAL=1;BYMONTH=11\n" +
            "END:VEVENT\n" +
            "END:VCALENDAR"
    );

    public static ICalendarData DECEMBER = new ICalendarData(
        "December",
        "Daily in December",
        "BEGIN:VCALENDAR\n" +
            CALENDAR_NAME + ":December\n" +
            CALENDAR_DESCRIPTION + ":Daily in December\n" +
            "BEGIN:VEVENT\n" +
            "DTSTART:20150101T000000\n" +
            "DURATION:P1D\n" +
            "SUMMARY:Weekend event\n" +
            "RRULE:FREQ=DAILY;INTERVAL=1;BYMONTH=12\n" +
            "END:VEVENT\n" +
            "END:VCALENDAR"
    );

    /**
     * The hard coded calendars above by URI, in the order they are declared
     */
    public static final Map<URI, ICalendarData> defaultCalendars;

    static {
        // A LinkedHashMap keeps declaration order. Keys are built from the calendar names, so two
        // calendars with the same name would collide and the later one would replace the earlier.
        Map<URI, ICalendarData> calendars = new LinkedHashMap<>();
        // Java runs static initialisers in textual order, so this block must stay below the
        // constants it reads; above them, each element would still be null and getURI() would
        // throw.
        for (ICalendarData calendar : new ICalendarData[] { DAILY, WEEKDAY, WEEKEND, JANUARY, FEBRUARY, MARCH,
                APRIL, MAY, JUNE, JULY, AUGUST, SEPTEMBER, OCTOBER, NOVEMBER, DECEMBER })
            calendars.put(calendar.getURI(), calendar);
        // Callers get a read-only view, so the default set cannot be changed at run time.
        defaultCalendars = Collections.unmodifiableMap(calendars);
    }

    //
    // Instance attributes
    //
    private URI uri = null;
    private String name = "";
    private String description = "";
    /**
     * Stays null until the definition constructor, update() or fromProto() sets it. getICalendar()
     * and toProto() need it set.
     */
    private ByteString data = null;
    /**
     * Starting at -1 means any positive last-modified time reported by a connection counts as
     * newer on the first update().
     */
    private long modified = -1;
    private long refreshed = 0L;

    // iCalendar builder specially configured for us
    static final CalendarBuilder builder;

    static {
        // One builder is shared by every instance. getICalendar() and
        // ICalendarInstance.getPeriodList() both synchronize on it. The hard-coded calendars are
        // created before this block runs, which is safe only because their update() returns before
        // parsing.
        builder = new CalendarBuilder();
        // Relax iCalendar unfolding, parsing and validation
        CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_UNFOLDING,  true);
        // These hints are static, process-wide ical4j settings, so they loosen parsing for every
        // calendar built anywhere in the JVM, not just here.
        CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_PARSING,    true);
        CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_VALIDATION, true);
    }

    /**
     * Empty constructor
     */
    public ICalendarData() {}

    /**
     * Create a new calendar object.
     * 
     * @param name calendar name
     * @param description calendar description
     * @param definition iCalendar content
     */
    public ICalendarData(String name, String description, String definition) {
        // For a name such as "Daily" the URI is "melrelix:" followed by CALENDAR_DIR, a slash and
        // "Daily". A name containing characters illegal in a URI, such as a space, raises
        // URISyntaxException and exits the program.
        try {
            // Create a URI for this constructed calendar based on the
            //   name of the calendar
            uri = new URI("melrelix:" + BlissUtils.CALENDAR_DIR.toString() + "/" + name);
        } catch (URISyntaxException e) {
            Localise.logFatal(logger, e, "Unexpected exception creating URI");
            Program.exit(1);
        }

        this.name = name;
        this.description = description;
        this.data = ByteString.copyFromUtf8(definition);
        // Definitions have no source to report a modification time, so creation time is used.
        modified = System.currentTimeMillis();
        // Because the URI scheme is melrelix, this only stamps refreshed and returns false; name
        // and description stay as passed in rather than being read from the data.
        update();
    }

    /**
     * Any CalendarException from normalising or from the first fetch propagates, so no instance is
     * returned for an unreadable or disallowed URI.
     */
    public ICalendarData(URI uri) throws CalendarException {
        this.uri = normaliseURI(uri);
        update();
    }

    /**
     * Normalise a calendar URI. For "file:" URIs we have to convert the
     * relative path to a complete calendar path.
     * 
     * @param uri calendar URI
     * @return normalised URI
     */
    private URI normaliseURI(URI uri) {
        // A URI without a scheme cannot be fetched or classified, so it is rejected here. update()
        // would otherwise treat it like a melrelix: URI.
        String scheme = uri.getScheme();
        if (scheme == null) {
            Localise.logError(logger, "URI schema missing: %1$s", uri);
            throw new CalendarException("URI scheme missing: " + uri);
        } else if ("file".equals(scheme)) {
            File root;
            File file;
            try {
                // Canonical paths resolve symbolic links and "..", so the containment check below
                // compares real locations. For example, with root /data/cal, the URI file:../etc/x
                // becomes /data/etc/x and is refused.
                root = rootDirectory.getCanonicalFile();
                // The URI path is always joined under the root, even when absolute. For example,
                // file:/a.ics with root /data/cal becomes /data/cal/a.ics.
                file = new File(root, uri.getPath()).getCanonicalFile();
            } catch (Exception e) {
                Localise.logError(logger, "Problem prepending root directory to calendar path");
                throw new CalendarException("Invalid calendar path: " + uri);
            }
            // Path.startsWith compares whole name elements, so /data/calendar is not treated as
            // lying inside /data/cal.
            if (!file.toPath().startsWith(root.toPath())) {
                Localise.logError(logger, "Calendar path outside root directory: %1$s", uri);
                throw new CalendarException("Calendar path outside root directory: " + uri);
            }
            try {
                // The multi-argument URI constructor quotes characters that are illegal in URIs,
                // and separators become slashes. The result is like file:/data/cal/a.ics, which
                // update() later checks with new File(uri.getPath()).
                return new URI(scheme, file.getPath().replace(File.separator, "/"), null);
            } catch (Exception e) {
                Localise.logError(logger, "Problem prepending root directory to calendar path");
                throw new CalendarException("Invalid calendar path: " + uri);
            }
        }

        // Leave the uri as provided
        return uri;
    }

    /**
     * @return calendar URI
     */
    public URI getURI() {
        return uri;
    }

    /**
     * @return calendar name
     */
    public String getName() {
        return name;
    }

    /**
     * @return calendar description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the time the calendar was last modified
     */
    public long getLastModified() {
        // Holds -1 until a URI-based update first stores data, and otherwise the source's
        // last-modified time or the local refresh time.
        return modified;
    }

    /**
     * @return the time the calendar file was last refreshed
     */
    public long getLastRefreshed() {
        return refreshed;
    }

    /**
     * Return a new calendar instance for the calendar within a particular timezone
     * 
     * @param timeZone timezone used to interpret the calendar
     * @return parsed calendar
     */
    public Calendar getICalendar(TimeZone timeZone) {
        // Parses the stored bytes afresh on each call, so every caller receives its own Calendar
        // object built from the current data.
        try {
            synchronized (builder) {
                // The calendar is parsed with the timezone as the JVM's default, which is
                //   restored afterwards
                TimeZone previous = TimeZone.getDefault();
                // The default time zone is process-wide. Holding the builder lock serialises this
                // only with other code using the same lock; threads reading the default zone
                // outside it may briefly see the caller's zone.
                TimeZone.setDefault(timeZone);
                try {
                    return builder.build(data.newInput());
                } finally {
                    TimeZone.setDefault(previous);
                }
            }
        } catch (Exception e) {
            // Any failure, including a parse error, is logged with the full data at debug level
            // and rethrown as CalendarException carrying the original message.
            Localise.logError(logger, e, "Could not update calendar %1$s for %2$s", uri, timeZone);
            Localise.logDebug(logger, "Calendar %1$s data: %2$s", uri, data.toStringUtf8());
            throw new CalendarException(e.getMessage());
        }
    }

    /**
     * Update this calendar from it's associated URI. If the iCal content
     * cannot be obtained this method will throw a CalendarException.
     * 
     * This method returns false when the data hasn't really changed, and
     * true when it has.
     * 
     * @return true if the calendar has changed, false otherwise
     * @throws CalendarException when some error occurs
     */
    public boolean update() throws CalendarException {
        InputStream in = null;
        ByteString newData;

        // Note that we've checked this calendar
        refreshed = System.currentTimeMillis();

        // Nothing to fetch for internal melrelix: URIs or URIs without a scheme
        String scheme = uri.getScheme();
        // Returns before any I/O. The hard-coded calendars depend on this during class
        // initialisation, when the builder has not yet been created.
        if (scheme == null || scheme.equals("melrelix"))
            return false;

        // Does a file: URI actually exist
        if (scheme.equals("file") && !new File(uri.getPath()).exists()) {
            Localise.logError(logger, "Calendar %1$s does not exist", uri);
            throw new CalendarException("calendar does not exist");
        }

        // Try to open the URL
        URLConnection connection;
        try {
            // openConnection() only prepares the connection. Headers and data are fetched by the
            // later calls.
            connection = uri.toURL().openConnection();
        } catch (Exception e) {
            Localise.logError(logger, e, "Could not get calender %1$s", uri);
            throw new CalendarException(e.getMessage());
        }

        long lastModified;
        try {
            // Ignore the update if the URL hasn't been modified since
            //   the last recorded modification.
            lastModified = connection.getLastModified();
            // A value of 0 means the source gave no modification time, so the data is always read
            // and compared byte-for-byte instead. For example, with modified at 1000, a reported
            // time of 1000 skips the read, while 1001 reads it.
            if (lastModified > 0 && lastModified <= this.modified) {
                try {
                    // The stream is opened and closed only to release the connection the header
                    // request used.
                    connection.getInputStream().close();
                } catch (IOException e) {
                    Localise.logError(logger, e, "Could not close URL %1$s", uri);
                }
                return false;
            }
        } catch (Exception e) {
            Localise.logError(logger, e, "Could not get calendar %1$s", uri);
            throw new CalendarException(e.getMessage());
        }
            
        try {
            // Read in the entire contents of the URL
            in = connection.getInputStream();

            // Work around malformed iCal data from officeholidays.com
            String host = uri.getHost();
            // file: URIs have no host, so only network sources from the special-cased host,
            // matched by suffix, go through the line correction.
            if (!StringUtils.isNullOrEmpty(host) && host.toLowerCase().endsWith("officeholidays.com"))
                newData = ByteString.copyFromUtf8(correctOfficeHolidaysData(in));
            else
                newData = ByteString.readFrom(in);
        } catch (FileNotFoundException e) {
            // For HTTP sources, a 404 response surfaces from getInputStream() as
            // FileNotFoundException, giving a clearer message than the generic branch.
            throw new CalendarException(Localise.format("icalendar %1$s does not exist", uri));
        } catch (Exception e) {
            Localise.logDebug(logger, e, "Could not update calendar %1$s", uri);
            throw new CalendarException(e.getMessage());
        } finally {
            // Runs on success and failure alike, so the stream is closed before any exception
            // leaves update().
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                Localise.logError(logger, e, "Could not close URL %1$s", uri);
            }
        }

        // If the data hasn't changed since the last call, ignore it
        if (newData.equals(data))
            return false;

        // Remember the new data
        data = newData;

        // At this point data has already been replaced, so a later parse failure leaves the new
        // bytes stored with the old name and description.
        Localise.logDebug(logger, "Calendar %1$s updated", uri);

        // Record that we've updated it now
        modified = (lastModified > 0) ? lastModified : refreshed;

        // Set the new calendar name and description from the event data
        Calendar calendar = getICalendar(TimeZones.getUtcTimeZone());
        // The parse uses UTC only to read calendar-level properties. A missing X-WR-CALNAME gives
        // a localised placeholder name, and a missing description gives an empty string.
        Property property = calendar.getProperty(CALENDAR_NAME);
        name = (property != null) ? property.getValue() : Localise.format("Unknown calendar");
        property = calendar.getProperty(CALENDAR_DESCRIPTION);
        description = (property != null) ? property.getValue() : "";
        return true;
    }

    /**
     * Correct malformed officeholidays.com data. Lines before the first
     * event are copied up to an END:VEVENT line, which is dropped.
     * 
     * @param inStream iCal data stream
     * @return corrected iCal data
     * @throws IOException
     */
    private String correctOfficeHolidaysData(InputStream inStream) throws IOException {
        // For example, the lines BEGIN:VCALENDAR, A, END:VEVENT, BEGIN:VEVENT, B are returned as
        // BEGIN:VCALENDAR, A, BEGIN:VEVENT, B. If BEGIN:VEVENT comes first, it is kept and nothing
        // is dropped. Bytes are decoded with the platform default charset, and every line ends
        // with a newline.
        StringBuilder data = new StringBuilder();
        String line;
        BufferedReader in = new BufferedReader(new InputStreamReader(inStream));

        // Read until the begin of the first event, or a stray end of event
        do {
            line = in.readLine();
            if (line == null || line.equals("END:VEVENT"))
                break;
            data.append(line).append("\n");
        } while (!line.equals("BEGIN:VEVENT"));

        // A null line means the stream ended during the header, so only the header lines are
        // returned.
        if (line != null) {
            // Now collect everything that remains
            while ((line = in.readLine()) != null)
                data.append(line).append("\n");
        }

        return data.toString();
    }

    //
    // Implement the Message interface
    //
    @Override
    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    @Override
    public int getMessageType() {
        return MESSAGE_TYPE;
    }

    //
    // Implement the PersistMessage interface
    //
    @Override
    public Name getPersistName() {
        // Derived from the URI alone, so two instances for the same URI share one persisted name.
        return getPersistName(uri);
    }

    public static Name getPersistName(URI uri) {
        // For example, without percent escapes, file:/data/cal/My Holidays.ics becomes
        // /file+data+cal+My_Holidays. Each run of colons, slashes, question marks or ampersands
        // collapses to one plus sign, whitespace runs become underscores, and a trailing .ics is
        // removed.
        return Name.parse("/" + NetUtils.decode(uri.toString())
            .replaceAll("[:/?&]+", "+")
            .replaceAll("[\\s]+", "_")
            .replaceAll("\\.ics$",""));
    }

    //
    // Implement the Proto interface
    //
    @Override
    public ProtoICalendar.ICalendarData.Builder toProto() {
        ProtoICalendar.ICalendarData.Builder builder = ProtoICalendar.ICalendarData.newBuilder();

        builder.setName(name);
        // An empty description is left unset, and fromProto() maps an absent one back to "", so
        // the round trip preserves it.
        if (!StringUtils.isNullOrEmpty(description))
            builder.setDescription(description);
        // uri and data must be set. On an instance from the empty constructor, uri.toString()
        // throws, and the generated setData rejects null.
        builder.setUri(uri.toString());
        builder.setData(data);
        builder.setLastModified(modified);
        builder.setLastRefreshed(refreshed);
        return builder;
    }

    @Override
    public ICalendarData fromProto(byte[] data)
            throws InvalidProtocolBufferException {
        // Overwrites this object's fields in place and returns it. The URI is not normalised and
        // update() is not called, so nothing is fetched.
        ProtoICalendar.ICalendarData proto = ProtoICalendar.ICalendarData.parseFrom(data);

        name         = proto.getName();
        description  = proto.hasDescription() ? proto.getDescription() : "";
        uri          = NetUtils.parseURI(proto.getUri());
        this.data    = proto.getData();
        modified     = proto.getLastModified();
        refreshed    = proto.getLastRefreshed();
        return this;
    }

    //
    // Java shtuff
    //
    @Override
    public int hashCode() {
        // Consistent with equals(), since both depend only on the URI.
        return uri.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ICalendarData))
            return false;
        // Equality follows compareTo(), so two instances with the same URI are equal even if their
        // data or names differ.
        return compareTo((ICalendarData) obj) == 0;
    }

    @Override
    public int compareTo(ICalendarData that) {
        // Uses URI ordering. An instance whose uri is still null makes this throw
        // NullPointerException.
        return this.uri.compareTo(that.uri);
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
