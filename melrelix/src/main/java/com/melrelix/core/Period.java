package com.melrelix.core;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoTime;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Objects;
import java.util.regex.Matcher;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.OptionDef;
import org.kohsuke.args4j.spi.OneArgumentOptionHandler;
import org.kohsuke.args4j.spi.Setter;

/**
 * A length of time as a count of a unit, e.g. "2 hours". Months count as 30 days and years as
 * 365 days when converted to seconds.
 */
public class Period implements Message<Period>, Comparable<Period>, Duplicatable<Period> {

	private static final String MESSAGE_TAG = "period";

	private static final int MESSAGE_TYPE = "com.melrelix.core.Period".hashCode();

	/** an optional count followed by an optional unit word, e.g. "2 hours", "15", "minute" */
	private static final java.util.regex.Pattern PERIOD_PATTERN = java.util.regex.Pattern
			.compile("\\s*([0-9]+)?\\s*([a-zA-Z]+)?\\s*");

	/** Units in ascending order of length. */
	public enum Unit {
		SECOND("second", 1L),
		MINUTE("minute", 60L),
		HOUR("hour", 3600L),
		DAY("day", 86400L),
		WEEK("week", 7L * 86400L),
		MONTH("month", 30L * 86400L),
		YEAR("year", 365L * 86400L);

		private final String label;
		private final long seconds;

		Unit(String label, long seconds) {
			this.label = label;
			this.seconds = seconds;
		}

		/**
		 * @return the singular unit word, e.g. "minute"
		 */
		public String getLabel() {
			return label;
		}

		public long getUnitInSeconds() {
			return seconds;
		}

		/**
		 * @return the length of n units in seconds
		 */
		public long getSeconds(long n) {
			// A product too large for a long saturates at Long.MAX_VALUE instead of wrapping. A
			// negative n is not clamped and gives a negative result.
			return n > Long.MAX_VALUE / seconds ? Long.MAX_VALUE : n * seconds;
		}

		/**
		 * @return the length of n units in milliseconds
		 */
		public long getMilliseconds(long n) {
			long s = getSeconds(n);
			// A saturated s stays Long.MAX_VALUE here too.
			return s > Long.MAX_VALUE / 1000L ? Long.MAX_VALUE : s * 1000L;
		}

		/**
		 * @param value a unit word, singular or plural, in any case, e.g. "Hours"
		 * @return the unit
		 * @throws IllegalArgumentException if the word is not a unit
		 */
		public static Unit fromString(String value) throws IllegalArgumentException {
			String word = value.trim().toLowerCase();
			for (Unit unit : values()) {
				// The plural is only the label plus "s", so "Hours" gives HOUR while forms such as
				// "hrs" are rejected.
				if (word.equals(unit.label) || word.equals(unit.label + "s"))
					return unit;
			}
			throw new IllegalArgumentException(Localise.format("%s is not a valid unit", value));
		}

		private static final EnumMap<Unit, ProtoTime.Period.Unit> unitMap = new EnumMap<Unit, ProtoTime.Period.Unit>(
				Unit.class, ProtoTime.Period.Unit.class);

		public static Unit fromProto(ProtoTime.Period.Unit unit) {
			return unitMap.getA(unit);
		}

		public ProtoTime.Period.Unit toProto() {
			return unitMap.getB(this);
		}
	}

	/**
	 * Reads a period from the command line.
	 */
	public static class OptionHandler extends OneArgumentOptionHandler<Period> {

		public OptionHandler(CmdLineParser parser, OptionDef option, Setter<? super Period> setter) {
			super(parser, option, setter);
		}

		@Override
		protected Period parse(String argument) throws CmdLineException {
			try {
				return new Period(argument);
			} catch (IllegalArgumentException e) {
				// Wrapping it as CmdLineException lets args4j report the message as a command line
				// error.
				throw new CmdLineException(owner, e.getMessage(), e);
			}
		}

		@Override
		public String getDefaultMetaVariable() {
			return "<period>";
		}
	}

	private int value;
	private Unit unit;

	/**
	 * A period of 0 seconds.
	 */
	public Period() {
		this(0, Unit.SECOND);
	}

	public Period(int value, Unit unit) {
		this.value = value;
		this.unit = unit;
	}

	/**
	 * @param value a count and a unit word, e.g. "1 minute" or "0 seconds"; a unit word alone
	 *              counts 1
	 * @throws IllegalArgumentException if the text is not a period
	 */
	public Period(String value) throws IllegalArgumentException {
		this(value, null);
	}

	/**
	 * @param value       a count and a unit word, e.g. "1 minute"; a unit word alone counts 1
	 * @param defaultUnit the unit of a count given without one
	 * @throws IllegalArgumentException if the text is not a period
	 */
	public Period(String value, Unit defaultUnit) throws IllegalArgumentException {
		Matcher m = PERIOD_PATTERN.matcher(value);
		// Both groups are optional, so "" and "  " match the pattern and are rejected here.
		// "2hours" needs no space.
		if (!m.matches() || (m.group(1) == null && m.group(2) == null))
			throw new IllegalArgumentException(Localise.format("%s is not a valid period", value));
		// For a count past int range, e.g. "9999999999 s", Integer.parseInt throws
		// NumberFormatException, which is an IllegalArgumentException.
		this.value = (m.group(1) != null) ? Integer.parseInt(m.group(1)) : 1;
		// An unknown unit word throws IllegalArgumentException from Unit.fromString.
		this.unit = (m.group(2) != null) ? Unit.fromString(m.group(2)) : defaultUnit;
		// Only a bare count with no defaultUnit reaches here, e.g. "15" passed to Period(String).
		if (this.unit == null)
			throw new IllegalArgumentException(Localise.format("%s has no unit", value));
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public Unit getUnit() {
		return unit;
	}

	public void setUnit(Unit unit) {
		this.unit = unit;
	}

	public long getMilliseconds() {
		return unit.getMilliseconds(value);
	}

	public long getSeconds() {
		return unit.getSeconds(value);
	}

	/**
	 * @param full true always writes the count, e.g. "1 hour"; false leaves out a count of 1,
	 *             e.g. "hour". Both forms can be read back by the constructor.
	 * @return the period as text, e.g. "2 hours"
	 */
	public String toString(boolean full) {
		if (!full && value == 1)
			return unit.getLabel();
		return value + " " + StringUtils.plural(unit.getLabel(), value);
	}

	@Override
	public String toString() {
		return toString(false);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Period))
			return false;
		Period that = (Period) obj;
		// 60 seconds and 1 minute are not equal, although they are the same length.
		return value == that.value && unit == that.unit;
	}

	@Override
	public int hashCode() {
		return Objects.hash(value, unit);
	}

	/**
	 * Orders by length; periods of the same length, such as 60 seconds and 1 minute, are ordered
	 * by unit.
	 */
	@Override
	public int compareTo(Period that) {
		int c = Long.compare(getMilliseconds(), that.getMilliseconds());
		// The unit tie-break keeps periods of the same length but different units from comparing
		// as 0, in line with equals.
		return (c != 0) ? c : unit.compareTo(that.unit);
	}

	@Override
	public Period duplicate() {
		return new Period(value, unit);
	}

	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	@Override
	public int getMessageType() {
		return MESSAGE_TYPE;
	}

	@Override
	public ProtoTime.Period.Builder toProto() {
		return ProtoTime.Period.newBuilder().setValue(value).setUnit(unit.toProto());
	}

	@Override
	public Period fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoTime.Period proto = ProtoTime.Period.parseFrom(data);
		// This instance is overwritten in place and returned.
		value = proto.getValue();
		unit = Unit.fromProto(proto.getUnit());
		return this;
	}
}
