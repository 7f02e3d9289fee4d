package com.melrelix.core;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoCore;
import com.google.protobuf.InvalidProtocolBufferException;

import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/**
 * Software version that indicates a set of features and functions for a software module.
 *
 */
public class Version implements Comparable<Version>, Message<Version> {
    static final Logger logger = LogUtils.getLogger(Version.class);

    private final static String MESSAGE_TAG = "version";

    /**
     * Groups: 1 major, 2-4 two-digit yy MM dd, 6 patch, 7 the "-suffix" part, 8 the suffix text.
     * Patch and suffix are optional; a suffix needs a patch.
     */
    private final static Pattern REGEX_VERSION = Pattern.compile("^(\\d+)\\.(\\d\\d)(\\d\\d)(\\d\\d)(\\.(\\d+)(-(.+))?)?$");
    public final static DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyMMdd", Locale.US);

    /**
     * Type of the version: stable or testing.
     */
    public enum Type {
        STABLE,
        TESTING
    }

    private String value = "0.700101.0"; // Major.yyMMDD.Patch-Suffix
    private int major = 0;
    private Date buildDate = new Date(0);
    private int patch = 0;
    private String suffix = "";
    private Type type = Type.TESTING;

    /**
     * Creates default version as testing software.
     */
    public Version() {
    }

    /**
     * Creates a version with the value.
     * @param value Version string with the format "Major.yyMMDD.Patch-Suffix".
     */
    public Version(String value) {
        setValue(value != null ? value.trim() : null);
    }

    public String getValue() {
        return value;
    }

    /**
     * Indicates if the version is valid.
     * @return True for valid version, false for invalid one.
     */
    public boolean isValid() {
        // Input such as "01.240315.0" or "1.240315" reformats to "1.240315.0", so it counts as
        // invalid even though it parsed.
        return toString().equals(value);    // Valid when the reformatted version has the same string value as the original one.
    }

    /**
     * @return Major index.
     */
    public int getMajor() {
        return major;
    }

    /**
     * @return Deployment/Release/Build date.
     */
    public Date getBuildDate() {
        return buildDate;
    }

    /**
     * @return Build date with local timezone.
     */
    public String getBuildString() {
        return getBuildString(buildDate);
    }

    /**
     * @return Build date with local timezone.
     */
    public static String getBuildString(Date date) {
        return TimeUtils.getLocalDateTime(date).format(dateFormatter);
    }

    /**
     * @return Patch index.
     */
    public int getPatch() {
        return patch;
    }

    /**
     * @return Suffix of the version, empty if none.
     */
    public String getSuffix() {
        return suffix;
    }

    public Type getType() {
        return type;
    }

    private void setValue(String value) {
        // Null or empty input leaves every field unchanged, keeping the default or previously
        // parsed version.
        if (value == null || value.length()<1) {
            return;
        }

        // The raw string is kept even when it fails to match, so isValid() can report the mismatch
        // while the parsed fields keep their previous values.
        this.value = value;
        Matcher matcher = REGEX_VERSION.matcher(value);
        if (matcher.matches()) {
            this.major = Integer.parseInt(matcher.group(1));
            // Two-digit years map to 2000-2099 and months to zero-based Calendar months, e.g.
            // "2.240315.1" gives 15 March 2024, local midnight. GregorianCalendar is lenient, so
            // month 13 rolls into the next year.
            this.buildDate = new GregorianCalendar(Integer.parseInt(matcher.group(2))+2000, Integer.parseInt(matcher.group(3))-1,
                    Integer.parseInt(matcher.group(4))).getTime();
            String temp = matcher.group(6);
            this.patch = (temp != null) ? Integer.parseInt(temp) : 0;
            temp = matcher.group(8);
            this.suffix = StringUtils.isNullOrEmpty(temp) ? "" : temp;
            // Type follows the presence of "-suffix": no dash means STABLE. The default before
            // parsing is TESTING.
            this.type = StringUtils.isNullOrEmpty(matcher.group(7)) ? Type.STABLE : Type.TESTING;
        } else {
            Localise.logError(logger, "Unsupported version: %1$s", value);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof Version)) {
            return false;
        }
        return toString().equals(obj.toString());   // Compare the reformatted values.
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public int compareTo(Version other) {
        // Plain subtraction is used; major and patch come from unsigned digit strings, so results
        // stay non-negative unless parsing overflows int first.
        int result = this.major - other.major;
        if (result != 0) {
            return result;
        }

        result = this.buildDate.compareTo(other.buildDate);
        if (result != 0) {
            return result;
        }

        result = this.patch - other.patch;
        if (result != 0) {
            return result;
        }

        // Suffixes compare lexicographically, and an empty suffix sorts before any other, so
        // "1.240315.2" ranks below "1.240315.2-rc".
        return this.suffix.compareTo(other.suffix);
    }

    @Override
    public String toString() {
        if (type == Type.STABLE || StringUtils.isNullOrEmpty(suffix)) {
            return String.format("%d.%s.%d", major, getBuildString(), patch);
        }
        return String.format("%d.%s.%d-%s", major, getBuildString(), patch, suffix);
    }

    @Override
    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoCore.Version.Builder toProto() {
        ProtoCore.Version.Builder builder = ProtoCore.Version.newBuilder();
        // The raw string is sent rather than toString(), so the receiver parses exactly what this
        // side was given.
        builder.setValue(this.value);
        return builder;
    }

    @Override
    public Version fromProto(byte[] data) throws InvalidProtocolBufferException {
        ProtoCore.Version proto = ProtoCore.Version.parseFrom(data);
        setValue(proto.getValue());
        return this;
    }
}
