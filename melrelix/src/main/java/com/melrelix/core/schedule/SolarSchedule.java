package com.melrelix.core.schedule;

import com.melrelix.core.City;
import com.melrelix.core.EnumMap;
import com.melrelix.core.Localise;
import com.melrelix.core.Period;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.ScheduleBuilder;

/**
 * Fires at sunrise or sunset in a city, moved by an offset before or after the event. The event
 * times come from the NOAA solar position equations (sun declination and equation of time) for
 * the city's latitude and longitude, with the sun's centre at the zenith angle chosen.
 */
public class SolarSchedule extends Schedule {

	/**
	 * String.hashCode is fixed by the Java spec, so this value is the same on every run. Changing
	 * the string changes the message type.
	 */
	private static final int MESSAGE_TYPE = "com.melrelix.core.schedule.SolarSchedule".hashCode();

	// JSON strings
	public static final String JSON_ZENITH = "zenith";
	public static final String JSON_EVENT = "event";
	public static final String JSON_OFFSET_DIRECTION = "direction";
	public static final String JSON_OFFSET = "offset";
	public static final String JSON_CITY = "city";

	public static final String DIRECTION_BEFORE = "before";
	public static final String DIRECTION_AFTER = "after";

	private static final long DAY = 24L * 60 * 60 * 1000;

	/** Days searched for the next event; polar nights and days can last months. */
	private static final int MAX_DAYS = 400;

	/**
	 * Angle of the sun's centre from the vertical at the event.
	 */
	public enum Zenith {
		ASTRONOMICAL(108.0),
		NAUTICAL(102.0),
		CIVIL(96.0),
		/**
		 * 90°50′, about 90.833°.
		 */
		OFFICIAL(90.0 + 50.0 / 60.0);

		private final double degrees;

		private Zenith(double degrees) {
			this.degrees = degrees;
		}

		public double getDegrees() {
			return degrees;
		}

		static EnumMap<Zenith, ProtoJob.SolarSchedule.Zenith> zenithMap =
				new EnumMap<Zenith, ProtoJob.SolarSchedule.Zenith>(Zenith.class, ProtoJob.SolarSchedule.Zenith.class);

		public static Zenith fromProto(ProtoJob.SolarSchedule.Zenith zenith) {
			return zenithMap.getA(zenith);
		}

		public ProtoJob.SolarSchedule.Zenith toProto() {
			return zenithMap.getB(this);
		}
	}

	public enum Event {
		SUNRISE,
		SUNSET;

		static EnumMap<Event, ProtoJob.SolarSchedule.Event> eventMap =
				new EnumMap<Event, ProtoJob.SolarSchedule.Event>(Event.class, ProtoJob.SolarSchedule.Event.class);

		public static Event fromProto(ProtoJob.SolarSchedule.Event event) {
			return eventMap.getA(event);
		}

		public ProtoJob.SolarSchedule.Event toProto() {
			return eventMap.getB(this);
		}
	}

	private Zenith zenith = Zenith.CIVIL;
	private Event event = Event.SUNRISE;
	private boolean offsetBefore = true;
	/**
	 * Zero offset: the schedule fires at the event itself.
	 */
	private Period offset = new Period(0, Period.Unit.SECOND);
	private City city;

	protected SolarSchedule() {
	}

	public SolarSchedule(Zenith zenith, Event event, boolean offsetBefore, Period offset, City city) {
		this(null, Job.Action.START, zenith, event, offsetBefore, offset, city);
	}

	public SolarSchedule(Job job, Job.Action action, Zenith zenith, Event event, boolean offsetBefore, Period offset, City city) {
		super(job, action);
		this.zenith = zenith;
		this.event = event;
		this.offsetBefore = offsetBefore;
		this.offset = offset;
		this.city = city;
	}

	public Zenith getZenith() {
		return zenith;
	}

	public Event getEvent() {
		return event;
	}

	public boolean isOffsetBefore() {
		return offsetBefore;
	}

	public Period getOffset() {
		return offset;
	}

	public City getCity() {
		return city;
	}

	// -------------------------------------------------------------------------
	// Schedule

	@Override
	public Type getType() {
		return Type.SOLAR;
	}

	@Override
	public String getDefinition(TimeZone timeZone) {
		String when = String.format("%s %s", zenith.toString(), event.toString()).toLowerCase();
		// With no offset, the direction is left out of the text.
		if (offset.getValue() == 0)
			return Localise.format("%s in %s", when, city);
		return Localise.format("%s %s %s in %s", offset.toString(), offsetBefore ? DIRECTION_BEFORE : DIRECTION_AFTER, when, city);
	}

	@Override
	public ScheduleBuilder<?> getScheduleBuilder() {
		return new ScheduleTrigger.Builder() {
			@Override
			protected Date getTimeAfter(Date after) {
				return SolarSchedule.this.getTimeAfter(after);
			}
		};
	}

	/**
	 * @return the first event time plus or minus the offset strictly after the time given, or null
	 *         when the sun does not reach the zenith within {@link #MAX_DAYS} days
	 */
	private Date getTimeAfter(Date after) {
		// An offset before the event moves the time earlier. For 30 minutes before, the shift is
		// -1,800,000 ms.
		long shift = offsetBefore ? -offset.getMilliseconds() : offset.getMilliseconds();
		ZoneId zone = city.getTimeZone().toZoneId();
		// start a day early, so an event late on the previous local day is not missed
		LocalDate date = new Date(after.getTime() - shift).toInstant().atZone(zone).toLocalDate().minusDays(1);
		for (int i = 0; i < MAX_DAYS; i++, date = date.plusDays(1)) {
			Double minutes = getEventMinutes(date);
			// Days when the sun does not reach the zenith are skipped. Only after MAX_DAYS such
			// days is null returned.
			if (minutes == null)
				continue;
			// epochDay * DAY is 00:00 UTC of the local date, and minutes count from there. For
			// example, 390.5 minutes adds 23,430,000 ms, which is 06:30:30 UTC.
			long time = date.toEpochDay() * DAY + Math.round(minutes * 60000.0) + shift;
			// Strictly after, as ScheduleTrigger.Builder.getTimeAfter requires; an event exactly
			// at the time given is passed over.
			if (time > after.getTime())
				return new Date(time);
		}
		return null;
	}

	/**
	 * Solves the event twice, the second time with the sun's position at the first answer.
	 *
	 * @param date the city's local date
	 * @return minutes from 00:00 UTC of that date (negative or past a day for cities far from
	 *         Greenwich), or null when the sun does not cross the zenith that day
	 */
	private Double getEventMinutes(LocalDate date) {
		// Julian day at 00:00 UTC of the date. Epoch day 0 (1970-01-01) is JD 2440587.5.
		double julianDay = date.toEpochDay() + 2440587.5;
		Double minutes = getEventMinutes(julianDay);
		if (minutes == null)
			return null;
		// The second pass puts the sun's position at the estimated event time rather than at
		// midnight.
		return getEventMinutes(julianDay + minutes / 1440.0);
	}

	private Double getEventMinutes(double julianDay) {
		// J2000.0 is JD 2451545.0; a Julian century is 36525 days.
		double t = (julianDay - 2451545.0) / 36525.0;		// Julian centuries since J2000.0

		double meanLongitude = normalise(280.46646 + t * (36000.76983 + t * 0.0003032));
		double meanAnomaly = 357.52911 + t * (35999.05029 - 0.0001537 * t);
		double eccentricity = 0.016708634 - t * (0.000042037 + 0.0000001267 * t);
		double m = Math.toRadians(meanAnomaly);
		double centre = Math.sin(m) * (1.914602 - t * (0.004817 + 0.000014 * t))
				+ Math.sin(2 * m) * (0.019993 - 0.000101 * t)
				+ Math.sin(3 * m) * 0.000289;
		double omega = Math.toRadians(125.04 - 1934.136 * t);
		// Apparent longitude: the true longitude corrected for aberration and nutation.
		double apparentLongitude = meanLongitude + centre - 0.00569 - 0.00478 * Math.sin(omega);
		double seconds = 21.448 - t * (46.8150 + t * (0.00059 - t * 0.001813));
		// Mean obliquity of 23°26′ plus the seconds above, corrected for nutation.
		double obliquity = 23.0 + (26.0 + seconds / 60.0) / 60.0 + 0.00256 * Math.cos(omega);

		double declination = Math.asin(Math.sin(Math.toRadians(obliquity)) * Math.sin(Math.toRadians(apparentLongitude)));

		// equation of time, in minutes
		double y = Math.pow(Math.tan(Math.toRadians(obliquity) / 2), 2);
		double l = Math.toRadians(meanLongitude);
		double equationOfTime = 4.0 * Math.toDegrees(y * Math.sin(2 * l)
				- 2 * eccentricity * Math.sin(m)
				+ 4 * eccentricity * y * Math.sin(m) * Math.cos(2 * l)
				- 0.5 * y * y * Math.sin(4 * l)
				- 1.25 * eccentricity * eccentricity * Math.sin(2 * m));

		// hour angle of the sun at the zenith
		double latitude = Math.toRadians(city.getLatitude());
		// Outside [-1, 1] the sun stays above or below the zenith angle all day, as in polar day
		// or night.
		double cosHourAngle = Math.cos(Math.toRadians(zenith.getDegrees())) / (Math.cos(latitude) * Math.cos(declination))
				- Math.tan(latitude) * Math.tan(declination);
		if (cosHourAngle < -1 || cosHourAngle > 1)
			return null;
		double hourAngle = Math.toDegrees(Math.acos(cosHourAngle));
		// A negative hour angle for sunset puts the event after solar noon.
		if (event == Event.SUNSET)
			hourAngle = -hourAngle;

		// longitude is east positive; solar noon is at 720 minutes at Greenwich
		return 720.0 - 4.0 * (city.getLongitude() + hourAngle) - equationOfTime;
	}

	private static double normalise(double degrees) {
		degrees %= 360.0;
		// Java's % keeps the dividend's sign: -10 % 360 is -10, which becomes 350.
		return (degrees < 0) ? degrees + 360.0 : degrees;
	}

	// -------------------------------------------------------------------------
	// JSON - toJSON & fromJSON

	@Override
	public JSONObject toJSON() {
		JSONObject json = super.toJSON();
		json.put(JSON_ZENITH, zenith.toString().toLowerCase());
		json.put(JSON_EVENT, event.toString().toLowerCase());
		// Direction and offset are written only for a non-zero offset. When missing, they read
		// back as before and zero.
		if (offset.getValue() != 0) {
			json.put(JSON_OFFSET_DIRECTION, offsetBefore ? DIRECTION_BEFORE : DIRECTION_AFTER);
			json.put(JSON_OFFSET, offset.toString(true));
		}
		json.put(JSON_CITY, city.getId());
		return json;
	}

	@Override
	public SolarSchedule fromJSON(JSONObject json) {
		super.fromJSON(json);

		// A missing zenith reads as CIVIL. The event has no default, so a missing event is an
		// error.
		String value = json.optString(JSON_ZENITH, Zenith.CIVIL.toString());
		try {
			zenith = Zenith.valueOf(value.toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_ZENITH, value));
		}

		value = json.optString(JSON_EVENT, "");
		try {
			event = Event.valueOf(value.toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_EVENT, value));
		}

		// A missing direction reads as before; the value is case-insensitive.
		value = json.optString(JSON_OFFSET_DIRECTION, DIRECTION_BEFORE).toLowerCase();
		if (!value.equals(DIRECTION_BEFORE) && !value.equals(DIRECTION_AFTER))
			throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_OFFSET_DIRECTION, value));
		offsetBefore = value.equals(DIRECTION_BEFORE);

		try {
			// A missing offset reads as zero seconds.
			offset = new Period(json.optString(JSON_OFFSET, "0 seconds"), Period.Unit.MINUTE);
		} catch (IllegalArgumentException e) {
			throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_OFFSET, json.optString(JSON_OFFSET)));
		}

		value = json.optString(JSON_CITY, "");
		city = getCity(value);
		if (city == null)
			throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_CITY, value));

		return this;
	}

	/**
	 * @return the city with the id given, else with that name or code, else null
	 */
	private static City getCity(String id) {
		// An empty id gives null without a lookup; callers report it as an invalid city.
		return id.isEmpty() ? null : City.getCity(id);
	}

	// -------------------------------------------------------------------------
	// Messaging - toProto & fromProto

	@Override
	public int getMessageType() {
		return MESSAGE_TYPE;
	}

	@Override
	public ProtoJob.Schedule.Builder toProto() {
		ProtoJob.Schedule.Builder schedule = super.toProto();
		ProtoJob.SolarSchedule.Builder solar = ProtoJob.SolarSchedule.newBuilder()
				.setZenith(zenith.toProto())
				.setEvent(event.toProto())
				.setOffsetBefore(offsetBefore)
				.setOffset(offset.toProto())
				.setCity(city.getId());
		schedule.setSolarExt(solar);
		return schedule;
	}

	@Override
	public SolarSchedule fromProto(byte[] data) throws InvalidProtocolBufferException {
		// Parses the same bytes the superclass parses for the action.
		ProtoJob.SolarSchedule solar = ProtoJob.Schedule.parseFrom(data).getSolarExt();
		super.fromProto(data);

		zenith = Zenith.fromProto(solar.getZenith());
		event = Event.fromProto(solar.getEvent());
		offsetBefore = solar.getOffsetBefore();
		offset = new Period().fromProto(solar.getOffset().toByteArray());
		city = getCity(solar.getCity());
		// An unknown city fails the whole message rather than leaving the schedule without a city.
		if (city == null)
			throw new InvalidProtocolBufferException(Localise.format("invalid %1$s - %2$s", JSON_CITY, solar.getCity()));

		return this;
	}
}
