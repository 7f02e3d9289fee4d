package com.melrelix.core.schedule;

import com.melrelix.core.Day;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.NumberUtils;
import com.melrelix.core.Program;
import com.melrelix.core.Time;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.text.ParseException;
import java.util.TimeZone;

import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.ScheduleBuilder;

public class MonthlySchedule extends Schedule {

	private static final Logger logger = LogUtils.getLogger(MonthlySchedule.class);

	public static final String JSON_DAY = "day";
	public static final String JSON_TIME = "time";
	public static final String JSON_DAY_OF_MONTH = "dayOfMonth";
	public static final String JSON_POSITION = "position";
	public static final String JSON_LAST = "last";
	
	public static final String LAST_DAY = "DAY";

	private Time time;
	private int dayOfMonth;
	private Day day;
	private int position;
	boolean last;

	private CronExpression expression;
	private String definition;
	
	protected MonthlySchedule() {
		
	}

	/**
	 * Schedule on an exact day of the month.
	 * @param time ({@link Time} object representing the required execution time, 00:00:00 - 23:59:59
	 * @param dayOfMonth day to execute job, 1 - 31
	 */
	public MonthlySchedule(Time time, int dayOfMonth) {
		this(null, Job.Action.START, time, dayOfMonth, Day.DAILY, 1, false);
	}

	/**
	 * Schedule on a day of the week for one occurrence, e.g. "1st Monday of the month".
	 * @param time {@link Time} object representing the required execution time, 00:00:00 - 23:59:59
	 * @param day {@link Day} field representing required day of week, e.g. SUNDAY
	 * @param position 1 for the first resp. day, 2 for the second, etc.
	 */
	public MonthlySchedule(Time time, Day day, int position) {
		this(null, Job.Action.START, time, 0, day, position, false);
	}
			
	/**
	 * Schedule on a day of the week for one occurrence, the first, second, third, fourth or the last.
	 * @param time {@link Time} object representing the required execution time, 00:00:00 - 23:59:59
	 * @param day {@link Day} field representing required day of week, e.g. SUNDAY
	 * @param last false for the first, second, third or fourth day of the week, true for last.
	 */
	public MonthlySchedule(Time time, int dayOfMonth, Day day, int position, boolean last) {
		this(null, Job.Action.START, time, dayOfMonth, day, position, last);
	}
		
	/**
	 * Schedule on a day of the week for one occurrence, the first, second, third, fourth or the last.
	 * @param time {@link Time} object representing the required execution time, 00:00:00 - 23:59:59
	 * @param day {@link Day} field representing required day of week, e.g. SUNDAY
	 * @param last false for the first, second, third or fourth day of the week, true for last.
	 */
	public MonthlySchedule(Job job, Job.Action action, Time time, int dayOfMonth, Day day, int position, boolean last) {
		super(job, action);

		// Validation and stored form: dayOfMonth 1-31 selects a fixed day and requires position 1
		// and last false; dayOfMonth 0 selects by day of week, with position 1-5, or -31 to 0 when
		// last is true.
		if (dayOfMonth < 0 || dayOfMonth > 31)
			throw new IllegalArgumentException(Localise.format("day of month (%d) must be in the 0 - 31", dayOfMonth));
		if (dayOfMonth > 0) {
			if (last)
				throw new IllegalArgumentException(Localise.format("last cannot be true when day of month > 0"));
			else if (position != 1)
				throw new IllegalArgumentException(Localise.format("position (%d) must be 1 when day of month > 0", position));
		}
		else if (last) {
			// When last is true the position is held as a negative offset from the month end, e.g.
			// -3 for the third last day; 0 and -1 both mean the last day.
			if (position < -31 || position > 0)
				throw new IllegalArgumentException(Localise.format("position (%s) must be in the range -31 - 0 when last is true", position));
		}
		else if (position < 1 || position > 5) 
			throw new IllegalArgumentException(Localise.format("position (%s) must be in the range 1 - 5", position));
		
		this.time = time;
		this.dayOfMonth = dayOfMonth;
		this.day = day;
		this.position = position;
		this.last = last;
		
		init();
	}
	
	/**
	 * Builds the Quartz cron expression and the readable definition from the fields; must run
	 * again after any field changes, which is why both fromJSON and fromProto end with it.
	 */
	private void init() {
		
		expression = null;
			
		day.getCronDays();
		
		String monthDays = "?";
		String weekDays = "?";

		// Only one of the day-of-month and day-of-week cron fields may be set; the other stays
		// "?".
		if (dayOfMonth > 0)  {
			if (this.day == Day.WEEKDAY) {
				// Quartz "W" picks the nearest weekday to the given date, e.g. "15W" fires on
				// Friday the 14th when the 15th is a Saturday.
				monthDays = String.format("%dW", dayOfMonth);
				definition = Localise.format("%s or closest weekday of month at %s", NumberUtils.getOrdinalHybrid(dayOfMonth), time.toString());
			}
			else {
				monthDays = String.format("%d", dayOfMonth);
				definition = Localise.format("%s of month at %s", NumberUtils.getOrdinalHybrid(dayOfMonth), time.toString());
			}
		}
		else if (last && (day == Day.DAILY || day == Day.WEEKDAY) ) {
			if (day == Day.DAILY) {
				// Quartz "L-n" means n days before the last day, so position -3 gives "L-2"; the
				// minus sign comes from the negative position itself.
				if (position < -1) {
					monthDays = String.format("L%d", position + 1);
					definition = Localise.format("%s last day of month at %s", NumberUtils.getOrdinalHybrid(Math.abs(position)), time.toString());
				}
				else {
					monthDays = "L";
					definition = Localise.format("Last day of month at %s", time.toString());
				}
			}
			else {
				monthDays = "LW";
				definition = Localise.format("Last weekday of month at %s", time.toString());
			}
		}
		else {
					
			// Only the first cron day of the set is used, so a Day spanning several weekdays
			// yields a single weekday here.
			String cronDay = day.getCronDays().iterator().next();
			if (last) {
				weekDays = String.format("%sL", cronDay);	// "L"ast given day of the week in the month, e.g. 3L for "last Tuesday of the month"
				definition = Localise.format("last %s of month at %s", day.getName(), time.toString());
			}
			else if (position > 0) {
				weekDays = String.format("%s#%d", cronDay, position);	// "position" set to specified day of the week in the month, e.g. 3#2 for "2nd Tuesday of the month", pos = 1 for 1st, etc.
				definition = Localise.format("%s %s of month at %s", NumberUtils.getOrdinalHybrid(position), day.getName(), time.toString());
			}
			else {
				Localise.logWarn(logger, "Monthly schedule used instead of daily schedule");

				weekDays = cronDay;	// every such day of the week
				definition = Localise.format("%ss at %s", day.getName(), time.toString());
			}
		}

		try {
			// Cron fields are seconds, minutes, hours, day of month, month, day of week; e.g.
			// 08:30:00 on the 15th gives "0 30 8 15 * ?".
			final String format = "%d %d %d %s * %s";
			expression = new CronExpression(String.format(format, time.getSecond(), time.getMinute(), time.getHour(), monthDays, weekDays));
		} 
		catch (ParseException e) {
			Localise.logFatal(logger, e, "Unexpected error creating cron expression");
			// A parse failure here ends the program instead of leaving a schedule with a null
			// expression.
			Program.exit(1);
		}
	}

	@Override
	public Type getType() {
		return Type.MONTHLY;
	}
	
	@Override
	public String getDefinition(TimeZone timeZone) {
		return definition;
	}
	
	public Day getDay() {
		return day;
	}
	
	public Time getTime() {
		return time;
	}
	
	public int getPosition() {
		return position;
	}
	
	public boolean isLast() {
		return last;
	}

	@Override
	public ScheduleBuilder<?> getScheduleBuilder() {
		return CronScheduleBuilder.cronSchedule(expression).inTimeZone(getTimeZone());
	}
	
	/*******************************************************************
	 * 	JSON
	 *******************************************************************/
	
	@Override
	public JSONObject toJSON() {
		
		JSONObject json = super.toJSON();
		// Omitted fields are restored to the same defaults by fromJSON, so skipping DAILY,
		// dayOfMonth 0, position 1 and last false keeps the round trip exact.
		if (day != Day.DAILY)					// ignore "DAY", same as optional field for DAILY Schedule
			json.put(JSON_DAY, day.toString());
		json.put(JSON_TIME, time.toString());
		if (dayOfMonth > 0)
			json.put(JSON_DAY_OF_MONTH, dayOfMonth);
		if (position != 1)
			json.put(JSON_POSITION, Math.abs(position));	// store as positive value
		if (last)
			json.put(JSON_LAST, last);
		
		return json;
	}

	@Override
	public MonthlySchedule fromJSON(JSONObject json) {
		super.fromJSON(json);

		try {					
			String day = json.optString(JSON_DAY, Day.DAILY.toString()).toUpperCase();
			// "DAY" is accepted as another name for DAILY.
			this.day = day.equals(LAST_DAY) ? Day.DAILY : Day.valueOf(day);
		}
		catch (IllegalArgumentException e) {
			throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_DAY, json.get(JSON_DAY).toString()));
		}

		try {
			this.time = new Time(json.getString(JSON_TIME));
		}
		catch (IllegalArgumentException e) {
			throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_TIME, json.getString(JSON_TIME)));
		}
		this.dayOfMonth = json.optInt(JSON_DAY_OF_MONTH);
		if (dayOfMonth < 0 || dayOfMonth > 31)
			throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_DAY_OF_MONTH, json.get(JSON_DAY_OF_MONTH).toString()));
			
		// The sign of a stored position is ignored; "last" alone decides whether it becomes
		// negative.
		position = Math.abs(json.optInt(JSON_POSITION, 1));
		last = json.optBoolean(JSON_LAST, false);
		if (last)													// store internally as negative value
			position *= -1;
		if (!isValidPosition(dayOfMonth, position, last))
			throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_POSITION, String.valueOf(json.opt(JSON_POSITION))));

		init();
		return this;
	}
	
	/*******************************************************************
	 * 	PROTO
	 *******************************************************************/

	@Override
	public ProtoJob.Schedule.Builder toProto() {
		
		ProtoJob.Schedule.Builder schedule = super.toProto();		
		ProtoJob.MonthlySchedule.Builder monthly = ProtoJob.MonthlySchedule.newBuilder();
			
		monthly.setDay(day.toProto());
		monthly.setTime(time.toProto());
		if (dayOfMonth > 0)
			monthly.setDayOfMonth(dayOfMonth);
		// Unlike JSON, the signed position is written directly, so fromProto reads it back without
		// using last.
		if (position != 1)
			monthly.setPosition(position);
		if (last)
			monthly.setLast(last);

		schedule.setMonthlyExt(monthly);
		return schedule;
	}

	@Override
	public MonthlySchedule fromProto(byte[] bytes) throws InvalidProtocolBufferException {
		
		// The extension is read before the base class parses the same bytes.
		ProtoJob.MonthlySchedule monthly = ProtoJob.Schedule.parseFrom(bytes).getMonthlyExt();
		super.fromProto(bytes);
		
		day = Day.fromProto(monthly.getDay());
		time = new Time().fromProto(monthly.getTime().toByteArray());
		dayOfMonth = monthly.getDayOfMonth();
		position = monthly.getPosition();
		last = monthly.getLast();
		if (dayOfMonth < 0 || dayOfMonth > 31)
			throw new InvalidProtocolBufferException(Localise.format("invalid %1$s - %2$s", JSON_DAY_OF_MONTH, Integer.toString(dayOfMonth)));
		if (!isValidPosition(dayOfMonth, position, last))
			throw new InvalidProtocolBufferException(Localise.format("invalid %1$s - %2$s", JSON_POSITION, Integer.toString(position)));
		
		init();
		return this;
	}

	/**
	 * Looser than the constructor: a non-last position below 1 passes here and leads to the
	 * every-weekday branch in init.
	 */
	private static boolean isValidPosition(int dayOfMonth, int position, boolean last) {
		if (dayOfMonth > 0)
			return true;
		return last ? (position >= -31 && position <= 0) : position <= 5;
	}
}
