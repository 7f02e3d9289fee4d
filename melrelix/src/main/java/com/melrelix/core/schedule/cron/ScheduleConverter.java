/*
 * Turns a cron expression into one or more simpler schedules that approximate it: fixed-step
 * repeats, monthly or weekday-based schedules, last-day-of-month schedules and one-off or yearly
 * dates. The constructor wraps the text in an Expression and then runs every recognizer in a fixed
 * order. Each recognizer tests the same expression with its own regular expression or field checks
 * and appends to the shared schedules list; their boolean results are discarded. Callers then ask
 * canConvert, which is true once any recognizer added something, and read the list with
 * getSchedules. Expression splits the text into fields indexed by Field and expands number lists,
 * ranges and wildcards into sets.
 */
package com.melrelix.core.schedule.cron;

import com.melrelix.core.Day;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.NumberUtils;
import com.melrelix.core.Period;
import com.melrelix.core.StringUtils;
import com.melrelix.core.Time;
import com.melrelix.core.schedule.CronSchedule;
import com.melrelix.core.schedule.DailySchedule;
import com.melrelix.core.schedule.DateSchedule;
import com.melrelix.core.schedule.MonthlySchedule;
import com.melrelix.core.schedule.RepeatSchedule;
import com.melrelix.core.schedule.Schedule;

import java.time.LocalDateTime;
import java.time.Month;
import java.time.MonthDay;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

public class ScheduleConverter {
    private final static Logger logger = LogUtils.getLogger(ScheduleConverter.class);

    /**
     * Each pattern reads the fields second, minute, hour, day of month, month and day of week,
     * with an optional seventh year field that must be '*'. A 'start/step' form is allowed only in
     * the field of the pattern's unit. Fields before it may be a number or '*', and fields after
     * it must be wildcards.
     */
    private static Pattern INCREMENT_SECONDS = Pattern.compile("(\\d+)/(\\d+) [*] [*] [*?] [*] [*?]( [*])?");
    private static Pattern INCREMENT_MINUTES = Pattern.compile("((\\d+)|[*]) (\\d+)/(\\d+) [*] [*?] [*] [*?]( [*])?");
    private static Pattern INCREMENT_HOURS = Pattern.compile("((\\d+)|[*]) ((\\d+)|[*]) (\\d+)/(\\d+) [*?] [*] [*?]( [*])?");
    private static Pattern INCREMENT_MONTHS = Pattern.compile("((\\d+)|[*]) ((\\d+)|[*]) ((\\d+)|[*]) ((\\d+)|[*]) (\\d+)/(\\d+) [*?]( [*])?");

    /**
     * Same layout as the increment patterns, but the unit field is a comma list of at least two
     * numbers. The outer group holds the whole list and the next group holds its first number.
     */
    private static Pattern REPEAT_SECONDS = Pattern.compile("((\\d+)(,\\d+)+) [*] [*] [*?] [*] [*?]( [*])?");
    private static Pattern REPEAT_MINUTES = Pattern.compile("((\\d+)|[*]) ((\\d+)(,\\d+)+) [*] [*?] [*] [*?]( [*])?");
    private static Pattern REPEAT_HOURS = Pattern.compile("((\\d+)|[*]) ((\\d+)|[*]) ((\\d+)(,\\d+)+) [*?] [*] [*?]( [*])?");
    private static Pattern REPEAT_MONTHS = Pattern.compile("((\\d+)|[*]) ((\\d+)|[*]) ((\\d+)|[*]) ((\\d+)|[*]) ((\\d+)(,\\d+)+) [*?]( [*])?");

    /**
     * Matches a fixed time with a run of 'L' and 'W' letters in the day-of-month field, in any
     * month.
     */
    private static Pattern LAST_DAY_OF_MONTH = Pattern.compile("(\\d+) (\\d+) (\\d+) ([LW]+) [*] [*?]( [*])?");
    /**
     * Matches a fixed time with a three-letter day name followed by 'L' in the day-of-week field,
     * such as '0 0 17 ? * FRIL', with day of month '?' or '*'.
     */
    private static Pattern LAST_WEEKDAY_OF_MONTH = Pattern.compile("(\\d+) (\\d+) (\\d+) [*?] [*] (SUN|MON|TUE|WED|THU|FRI|SAT)L( [*])?");

    /**
     * This is the only pattern with a fixed month name and a numeric year: group 6 is the optional
     * ' year' part and group 7 its digits.
     */
    private static Pattern DATE = Pattern.compile("(\\d+) (\\d+) (\\d+) (\\d+) (JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC) [*?]( (\\d+))?");

    /**
     * Shared output of all recognizers; getSchedules returns this list itself, so callers see and
     * can change the same instance.
     */
    private List<Schedule> schedules = new ArrayList<>();
    private Expression expression;

    /**
     * Create a schedule converter
     * @param schedule - cron schedule
     */
    public ScheduleConverter(CronSchedule schedule) {
        // Every recognizer reads this field, so it must be set before init runs.
        expression = new Expression(schedule.getExpression());
        init();
    }

    /**
     * Every recognizer runs in turn and their results are ignored; the list simply collects what
     * each one adds.
     */
    private void init() {
        isIncrementSchedule();
        isRepeatSchedule();
        isDayMonthSchedule();
        isLastDayOfMonthSchedule();
        isLastWeekdayOfMonthSchedule();
        isDateSchedule();
    }

    /**
     * Indicate if the expression is one that can reasonably be converted to a schedule
     * @return true if conversion is supported
     */
    public boolean canConvert() {
        // An expression that matched a pattern but failed the step alignment test leaves the list
        // empty, so this reports false.
        return !schedules.isEmpty();
    }

    /**
     * Get non-Cron schedules that can be used to approximate this schedule
     * @return list of schedules
     */
    public List<Schedule> getSchedules() {
        return schedules;
    }

    /**
     * Accepts only fixed clock times (numbers, lists or ranges, with no '*' or '/') in any month
     * of any year, then expands them. It adds one MonthlySchedule per day of month and time, and
     * one DailySchedule per time for the day-of-week set. For '0 30 9 1,15 * ?' the times are
     * {09:30:00} and the days of month {1, 15}, giving two monthly schedules. The '?' in day of
     * week yields an empty set, so no daily schedule is added. A '*' day of month expands to 1..31
     * and adds 31 monthly schedules per time.
     */
    private boolean isDayMonthSchedule() {
        // The check runs on the rejoined fields, so a step in any field rejects the expression
        // before getIntegers could throw on it.
        if (expression.toString().contains("/")) {  // increments not supported
            return false;
        }
        for (Expression.Field field : Arrays.asList(Expression.Field.SECOND, Expression.Field.MINUTE, Expression.Field.HOUR)) {
            String value = expression.getField(field);
            if (value.contains("*")) { // repetition not supported
                return false;
            }
        }
        String value = expression.getField(Expression.Field.DAY_OF_MONTH);
        if (value.contains("W") || value.contains("L")) {
            return false;   // functional dates not supported
        }
        value = expression.getField(Expression.Field.DAY_OF_WEEK);
        if (value.contains("#") || value.contains("L")) {
            return false;   // functional dates not supported
        }
        // A missing year field reads as '*' through getField, so six-field expressions pass this
        // test.
        if (!expression.getField(Expression.Field.MONTH).equals("*") || !expression.getField(Expression.Field.YEAR).equals("*")) {
            return false;   // does not operate on a rolling schedule
        }

        // getTimes is the cross product of hours, minutes and seconds, so '0 0,30 9-10 ...' gives
        // four times.
        Set<Time> times = expression.getTimes();
        for (int dayOfMonth : expression.getDaysOfMonth()) {
            for (Time time : times) {
                schedules.add(new MonthlySchedule(time, dayOfMonth));
            }
        }
        Set<Day> daysOfWeek = expression.getDaysOfWeek();
        if (!daysOfWeek.isEmpty()) {
            for (Time time : times) {
                schedules.add(new DailySchedule(time, daysOfWeek));
            }
        }
        return true;
    }

    /**
     * Tries the step patterns from seconds up to months and stops at the first match. The step is
     * kept only when it divides the unit's cycle (60 seconds or minutes, 24 hours, 12 months). For
     * '0 0/15 * * * ?' the seconds pattern fails and the minute pattern gives second 0, start
     * minute 0 and step 15. Since 60 % 15 == 0, a 15-minute repeat is added. A 7-minute step
     * matches but adds nothing. The result reports a match, not an added schedule.
     */
    private boolean isIncrementSchedule() {
        String value = expression.getValue();
        // These are the defaults for fields a pattern leaves as '*' or does not capture: midnight
        // on 1 January.
        int second = 0, minute = 0, hour = 0, day = 1;
        Month month = Month.JANUARY;

        int increment = -1;
        Period.Unit unit = null;
        Matcher m = INCREMENT_SECONDS.matcher(value);
        if (m.matches()) {
            unit = Period.Unit.SECOND;
            second = Integer.parseInt(m.group(1));
            int i = Integer.parseInt(m.group(2));
            if (60 % i == 0) {
                increment = i;
            }
        }
        if (unit == null) {
            m = INCREMENT_MINUTES.matcher(value);
            if (m.matches()) {
                unit = Period.Unit.MINUTE;
                // Group 1 is either digits or '*'; the current default is passed as the fallback
                // for the '*' alternative.
                second = NumberUtils.parseInt(m.group(1), second);
                minute = Integer.parseInt(m.group(3));
                int i = Integer.parseInt(m.group(4));
                if (60 % i == 0) {
                    increment = i;
                }
            }
        }
        if (unit == null) {
            m = INCREMENT_HOURS.matcher(value);
            if (m.matches()) {
                unit = Period.Unit.HOUR;
                second = NumberUtils.parseInt(m.group(1), second);
                minute = NumberUtils.parseInt(m.group(3), minute);
                hour = Integer.parseInt(m.group(5));
                int i = Integer.parseInt(m.group(6));
                if (24 % i == 0) {
                    increment = i;
                }
            }
        }
        if (unit == null) {
            m = INCREMENT_MONTHS.matcher(value);
            if (m.matches()) {
                unit = Period.Unit.MONTH;
                second = NumberUtils.parseInt(m.group(1), second);
                minute = NumberUtils.parseInt(m.group(3), minute);
                hour = NumberUtils.parseInt(m.group(5), hour);
                day = NumberUtils.parseInt(m.group(7), day);
                // The start month becomes the anchor month, so '0 0 0 1 3/3 ?' starts in March and
                // steps every 3 months.
                month = Month.of(Integer.parseInt(m.group(9)));
                int i = Integer.parseInt(m.group(10));
                if (12 % i == 0) {
                    increment = i;
                }
            }
        }

        if (increment > 0) { // increment values that do not align with time units are not supported
            schedules.add(getRepeatSchedule(second, minute, hour, day, month, unit, increment));
        }

        return unit != null;
    }

    /**
     * Mirrors isIncrementSchedule but works on comma lists. A list counts as a repeat only when
     * getIncrement finds an even step that wraps back to the first value. For '0 0,15,30,45 * * *
     * ?' the minute pattern gives first minute 0 and step 15, so a 15-minute repeat is added. The
     * expression '0 0,20 * * * ?' matches but adds nothing.
     */
    private boolean isRepeatSchedule() {
        String value = expression.getValue();
        int second = 0, minute = 0, hour = 0, day = 1;
        Month month = Month.JANUARY;

        int increment = -1;
        Period.Unit unit = null;
        Matcher m = REPEAT_SECONDS.matcher(value);
        if (m.matches()) {
            unit = Period.Unit.SECOND;
            // Group 2 is the first number of the list and becomes the anchor; group 1, the whole
            // list, goes to getIncrement.
            second = Integer.parseInt(m.group(2));
            int i = getIncrement(m.group(1), 60);
            if (i > 0) {
                increment = i;
            }
        }
        if (unit == null) {
            m = REPEAT_MINUTES.matcher(value);
            if (m.matches()) {
                unit = Period.Unit.MINUTE;
                second = NumberUtils.parseInt(m.group(1), second);
                minute = Integer.parseInt(m.group(4));
                int i = getIncrement(m.group(3), 60);
                if (i > 0) {
                    increment = i;
                }
            }
        }
        if (unit == null) {
            m = REPEAT_HOURS.matcher(value);
            if (m.matches()) {
                unit = Period.Unit.HOUR;
                second = NumberUtils.parseInt(m.group(1), second);
                minute = NumberUtils.parseInt(m.group(3), minute);
                hour = Integer.parseInt(m.group(6));
                int i = getIncrement(m.group(5), 24);
                if (i > 0) {
                    increment = i;
                }
            }
        }
        if (unit == null) {
            m = REPEAT_MONTHS.matcher(value);
            if (m.matches()) {
                unit = Period.Unit.MONTH;
                second = NumberUtils.parseInt(m.group(1), second);
                minute = NumberUtils.parseInt(m.group(3), minute);
                hour = NumberUtils.parseInt(m.group(5), hour);
                day = NumberUtils.parseInt(m.group(7), day);
                month = Month.of(Integer.parseInt(m.group(10)));
                int i = getIncrement(m.group(9), 12);
                if (i > 0) {
                    increment = i;
                }
            }
        }

        if (increment > 0) { // increment values that do not align with time units are not supported
            schedules.add(getRepeatSchedule(second, minute, hour, day, month, unit, increment));
        }

        return unit != null;
    }

    /**
     * The fixed time applies in any month. A day token containing 'W' becomes Day.WEEKDAY,
     * otherwise Day.DAILY. The day is passed to MonthlySchedule with the same other arguments as
     * in isLastWeekdayOfMonthSchedule.
     */
    private boolean isLastDayOfMonthSchedule() {
        Matcher m = LAST_DAY_OF_MONTH.matcher(expression.getValue());
        if (!m.matches()) {
            return false;
        }
        Day day = m.group(4).contains("W") ? Day.WEEKDAY : Day.DAILY;
        // Time takes hour, minute and second, while the cron groups run second, minute and hour,
        // hence the reversed group order.
        Time time = new Time(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)));
        schedules.add(new MonthlySchedule(time, 0, day, 0, true));
        return true;
    }

    private boolean isLastWeekdayOfMonthSchedule() {
        Matcher m = LAST_WEEKDAY_OF_MONTH.matcher(expression.getValue());
        if (!m.matches()) {
            return false;
        }
        // The three-letter name before 'L' picks the Day, for example 'FRI' from 'FRIL'.
        Day day = Day.forName(m.group(4));
        Time time = new Time(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)));
        schedules.add(new MonthlySchedule(time, 0, day, 0, true));
        return true;
    }

    /**
     * A date with a year becomes a single DateSchedule; without a year it becomes a yearly repeat
     * anchored at that month, day and time. For example, '0 0 12 25 DEC ?' repeats every year on
     * 25 December at noon.
     */
    private boolean isDateSchedule() {
        Matcher m = DATE.matcher(expression.getValue());
        if (!m.matches()) {
            return false;
        }
        int hour = Integer.parseInt(m.group(3));
        int minute = Integer.parseInt(m.group(2));
        int second = Integer.parseInt(m.group(1));
        int day = Integer.parseInt(m.group(4));
        Month month;
        switch(m.group(5)) {
            case "JAN" : month = Month.JANUARY; break;
            case "FEB" : month = Month.FEBRUARY; break;
            case "MAR" : month = Month.MARCH; break;
            case "APR" : month = Month.APRIL; break;
            case "MAY" : month = Month.MAY; break;
            case "JUN" : month = Month.JUNE; break;
            case "JUL" : month = Month.JULY; break;
            case "AUG" : month = Month.AUGUST; break;
            case "SEP" : month = Month.SEPTEMBER; break;
            case "OCT" : month = Month.OCTOBER; break;
            case "NOV" : month = Month.NOVEMBER; break;
            case "DEC" : month = Month.DECEMBER; break;
            // The regex admits only the twelve names, but Java's definite-assignment rule needs
            // this branch so that month is set on every path.
            default : Localise.logError(logger, "Unexpected month - %1$", m.group(5));
                return false;
        }
        // Group 7 is absent when no year was given, and 0 is the fallback. Any value not above 0
        // leads to the yearly repeat.
        int year = NumberUtils.parseInt(m.group(7), 0);
        if (year > 0) {
            schedules.add(new DateSchedule(LocalDateTime.of(year, month, day, hour, minute, second)));
        } else {
            schedules.add(getRepeatSchedule(second, minute, hour, day, month, Period.Unit.YEAR, 1));
        }
        return true;
    }

    /**
     * Returns the common difference of an ascending comma list when all differences are equal and
     * the step after the last value wraps round to the first within size; otherwise it returns -1.
     * For '5,20,35,50' with size 60 the step is 15, and (50 + 15) % 60 = 5 equals the first value,
     * so 15 is returned. Repeated values such as '5,5' give a step of 0, which callers reject with
     * their i > 0 test.
     */
    private int getIncrement(String value, int size) {
        int first = -1;
        int previous = -1;
        int increment = -1;
        for (String s : value.split(",")) {
            int i = Integer.parseInt(s);
            if (previous >= 0) {
                if (increment > 0) {
                    if (i - previous != increment) {
                        return -1; // increment needs to be the same in each case or this is not going to work
                    }
                } else {
                    increment = i - previous;
                }
            } else {
                first =  i;
            }
            previous = i;
        }
        // For '0,20' the step is 20, but (20 + 20) % 60 = 40, so the list is refused rather than
        // read as every 20 minutes, which would also fire at 40.
        if ((previous + increment) % size != first) {
            return -1; // last + increment must wrap around to the first value
        }
        return increment;
    }

    /**
     * Anchors the repeat in the current year, or the next year in which the date exists, at the
     * given month, day and time.
     */
    private RepeatSchedule getRepeatSchedule(int second, int minute, int hour, int day, Month month, Period.Unit unit, int increment) {
        // Starts from the current calendar year, so the anchor can fall earlier in the year than
        // now.
        int year = LocalDateTime.now().getYear();
        // Only a date missing from a year moves the anchor on: 29 February steps to the next leap
        // year. MonthDay.of throws for a day no year has, such as 31 April, so that input fails
        // here instead of looping.
        while (!MonthDay.of(month, day).isValidYear(year)) {
            year++;
        }
        return new RepeatSchedule(new Period(increment, unit), LocalDateTime.of(
                    year, month, day, hour, minute, second));
    }

    /**
     * Holds the raw expression and its fields split apart; the getters index the split array by
     * Field.
     */
    public static class Expression {
        /**
         * Cron symbols recognised by getIntegers and getDaysOfWeek.
         */
        public static final String ANY = "?";
        public static final String ALL = "*";
        public static final String RANGE = "-";
        public static final String INCREMENT = "/";
        public static final String COLLECTION = ",";
        public static final String WEEKDAY = "W";
        public static final String LAST_DAY = "L";
        public static final String NTH_DAY = "#";
        private String value;
        private String[] values;

        /**
         * Position of each field in the split expression; the year field may be omitted.
         */
        public enum Field {
            SECOND(0),
            MINUTE(1),
            HOUR(2),
            DAY_OF_MONTH(3),
            MONTH(4),
            DAY_OF_WEEK(5),
            YEAR(6);

            protected int index;

            Field(int index) {
                this.index = index;
            }
        }

        public Expression(String value) {
            this.value = value;
            values = StringUtils.split(value);
        }

        public String getValue() {
            return value;
        }

        /**
         * Fields past the end of the split array, such as an omitted year, read as '*'.
         */
        public String getField(Field field) {
            int index = field.index;
            return index < values.length ? values[field.index] : ALL;
        }

        /**
         * The TreeSet keeps the times sorted and removes duplicates, so each hour, minute and
         * second combination appears once.
         */
        public Set<Time> getTimes() {
            Set<Time> times = new TreeSet<>();
            for (int hour : getHours()) {
                for (int minute : getMinutes()) {
                    for (int second : getSeconds()) {
                        times.add(new Time(hour, minute, second));
                    }
                }
            }
            return times;
        }

        public Set<Integer> getHours() {
            return getIntegers(values[Field.HOUR.index], 0, 23);
        }

        public Set<Integer> getMinutes() {
            return getIntegers(values[Field.MINUTE.index], 0, 59);
        }

        public Set<Integer> getSeconds() {
            return getIntegers(values[Field.SECOND.index], 0, 59);
        }

        /**
         * Expands one field into a sorted set. A '*' adds every value from minValue to maxValue,
         * '?' adds nothing, 'a-b' adds the inclusive range, and anything else is parsed as one
         * number. For example, '1-3,10' gives {1, 2, 3, 10}. A step throws NumberFormatException,
         * and the bounds apply only to '*', not to ranges or single numbers.
         */
        private Set<Integer> getIntegers(String value, int minValue, int maxValue) {
            Set<Integer> integers = new TreeSet<>();
            for (String s : value.split(COLLECTION)) {
                if (s.contains(INCREMENT)) {
                    throw new NumberFormatException(Localise.format("increments not supported"));
                }
                if (s.equals(ALL)) {
                    for (int i = minValue; i <= maxValue; i++) {
                        integers.add(i);
                    }
                } else if (s.equals(ANY)) {
                    continue;
                } else if (s.contains(RANGE)) {
                    String[] a = s.split(RANGE);
                    int start = Integer.parseInt(a[0]);
                    int end = Integer.parseInt(a[1]);
                    for (int i = start; i <= end; i++) {
                        integers.add(i);
                    }
                } else {
                    integers.add(new Integer(s));
                }
            }
            return integers;
        }

        public Set<Integer> getDaysOfMonth() {
            return getIntegers(values[Field.DAY_OF_MONTH.index], 1, 31);
        }

        /**
         * Day names go through Day.forName, '*' becomes Day.DAILY and '?' adds nothing. The
         * collected set is returned through Day.consolidateDays.
         */
        public Set<Day> getDaysOfWeek() {
            Set<Day> days = new HashSet<>();
            for (String s : values[Field.DAY_OF_WEEK.index].split(COLLECTION)) {
                if (s.equals(ALL)) {
                    days.add(Day.DAILY);
                } else if (s.equals(ANY)) {
                    continue;
                } else if (s.contains(RANGE)) {
                    String[] a = s.split(RANGE);
                    days.addAll(Day.range(Day.forName(a[0]), Day.forName(a[1])));
                } else {
                    days.add(Day.forName(s));
                }
            }
            return Day.consolidateDays(days);
        }

        /**
         * Rejoins the split fields with single spaces; isDayMonthSchedule searches this string for
         * '/'.
         */
        @Override
        public String toString() {
            return StringUtils.join(" ", values);
        }
    }
}
