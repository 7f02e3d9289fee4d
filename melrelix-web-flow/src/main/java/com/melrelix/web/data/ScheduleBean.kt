/*
 * Bridges a Schedule and its editor form. The secondary constructor starts from the defaults of
 * the schedule's type and fills only that type's fields. The schedule property rebuilds a Schedule
 * from the current type's fields on every read, and gives null when a field is missing or a
 * constructor throws; isValid only tests for that null. Fields of the other types keep their
 * values when the type changes.
 */
package com.melrelix.web.data

import com.melrelix.core.City
import com.melrelix.core.Day
import com.melrelix.core.Period
import com.melrelix.core.schedule.CalendarSchedule
import com.melrelix.core.schedule.CronSchedule
import com.melrelix.core.schedule.DailySchedule
import com.melrelix.core.schedule.DateSchedule
import com.melrelix.core.schedule.MonthlySchedule
import com.melrelix.core.schedule.RepeatSchedule
import com.melrelix.core.schedule.Schedule
import com.melrelix.core.schedule.SolarSchedule
import java.time.LocalDateTime

/**
 * A schedule as edited: the fields of every schedule type, of which those of its type are used.
 *
 * A monthly schedule is held as the editor shows it: a position (1 to 31, or 1 to 5 for a day of
 * the week), "last" and a day (DAILY for a day of the month, WEEKDAY for the closest weekday, or a
 * day of the week). With last set, position n of DAILY is the nth last day of the month.
 */
data class ScheduleBean(
    var type: Schedule.Type = Schedule.Type.DAILY,
    var cronExpression: String = "",
    var dailyDays: MutableSet<Day> = mutableSetOf(),
    var dailyTime: TimeBean? = null,
    var monthlyPosition: Int = 1,
    var monthlyLastDay: Boolean = false,
    var monthlyDay: Day? = Day.DAILY,
    var monthlyTime: TimeBean? = null,
    var solarOffset: PeriodBean = PeriodBean(0, Period.Unit.MINUTE),
    var solarOffsetDirection: Boolean? = true,
    var solarZenith: SolarSchedule.Zenith? = SolarSchedule.Zenith.OFFICIAL,
    var solarEvent: SolarSchedule.Event? = null,
    var solarCity: City? = null,
    var calendarBoundary: CalendarSchedule.Boundary? = CalendarSchedule.Boundary.START,
    var calendarOffsetDirection: CalendarSchedule.Direction? = CalendarSchedule.Direction.BEFORE,
    var calendarOffset: PeriodBean = PeriodBean(0, Period.Unit.MINUTE),
    var dateTime: LocalDateTime? = null,
    var repeatPeriod: PeriodBean = PeriodBean(null, Period.Unit.HOUR, 1),
    var repeatEpoch: LocalDateTime? = null,
) {

    /**
     * The fields of the other types keep the defaults of the primary constructor.
     */
    constructor(schedule: Schedule) : this(schedule.type) {
        when (schedule) {
            is CronSchedule -> cronExpression = schedule.expression
            is DailySchedule -> {
                dailyDays = schedule.days.toMutableSet()
                dailyTime = TimeBean(schedule.time)
            }
            is MonthlySchedule -> {
                // The day of the month is only kept in the schedule's JSON.
                val dayOfMonth = schedule.toJSON().optInt(MonthlySchedule.JSON_DAY_OF_MONTH, 0)
                monthlyDay = schedule.day
                monthlyLastDay = schedule.isLast
                // A stored day of the month wins. For a last DAILY schedule the stored position is
                // negative, so -3 shows as 3 (third last) and 0 shows as 1 (the last day itself);
                // any other last schedule shows 1.
                monthlyPosition = when {
                    dayOfMonth > 0 -> dayOfMonth
                    schedule.isLast && schedule.day == Day.DAILY -> maxOf(1, -schedule.position)
                    schedule.isLast -> 1
                    else -> schedule.position
                }
                monthlyTime = TimeBean(schedule.time)
            }
            is SolarSchedule -> {
                // The offset keeps minValue 0, so a negative number typed later makes the period,
                // and with it the schedule, null.
                solarOffset = PeriodBean(schedule.offset)
                solarOffsetDirection = schedule.isOffsetBefore
                solarZenith = schedule.zenith
                solarEvent = schedule.event
                solarCity = schedule.city
            }
            is CalendarSchedule -> {
                calendarBoundary = schedule.boundary
                calendarOffsetDirection = schedule.offsetDirection
                calendarOffset = PeriodBean(schedule.offset)
            }
            is DateSchedule -> dateTime = schedule.dateTime
            is RepeatSchedule -> {
                // Minimum 1 means a period typed as 0 later makes the schedule null.
                repeatPeriod = PeriodBean(schedule.period.value, schedule.period.unit, 1)
                repeatEpoch = schedule.epoch
            }
        }
    }

    /**
     * The schedule, or null while the fields of its type do not make one.
     */
    val schedule: Schedule?
        get() = try {
            when (type) {
                Schedule.Type.CRON -> CronSchedule(cronExpression)
                // Both a complete time and at least one day are needed; if either is missing the
                // schedule is null.
                Schedule.Type.DAILY -> dailyTime?.time?.takeIf { dailyDays.isNotEmpty() }
                    ?.let { DailySchedule(it, dailyDays) }
                Schedule.Type.MONTHLY -> monthlyTime?.time?.let { time -> getMonthlySchedule(time) }
                Schedule.Type.SOLAR -> {
                    // All five solar fields must be set before a SolarSchedule is built.
                    val offset = solarOffset.period
                    val before = solarOffsetDirection
                    val zenith = solarZenith
                    val event = solarEvent
                    val city = solarCity
                    if (offset != null && before != null && zenith != null && event != null && city != null)
                        SolarSchedule(zenith, event, before, offset, city) else null
                }
                Schedule.Type.CALENDAR -> {
                    val boundary = calendarBoundary
                    val direction = calendarOffsetDirection
                    val offset = calendarOffset.period
                    if (boundary != null && direction != null && offset != null)
                        CalendarSchedule(boundary, direction, offset) else null
                }
                Schedule.Type.DATE -> dateTime?.let { DateSchedule(it) }
                // A period below 1 gives null; without an epoch, the one-argument RepeatSchedule
                // constructor is used.
                Schedule.Type.REPEAT -> repeatPeriod.period?.let { period ->
                    repeatEpoch?.let { RepeatSchedule(period, it) } ?: RepeatSchedule(period)
                }
            }
        } catch (e: Exception) {
            // Whatever a schedule constructor throws makes the schedule null, so the form reports
            // it as invalid instead of failing.
            null
        }

    fun isValid(): Boolean = schedule != null

    private fun getMonthlySchedule(time: com.melrelix.core.Time): MonthlySchedule? {
        // When no day is chosen there is no schedule.
        val day = monthlyDay ?: return null
        return when {
            // Without last, a day of the month or a closest weekday goes in the second argument
            // and 1 in the fourth; day 15 gives (time, 15, DAILY, 1, false).
            day == Day.DAILY && !monthlyLastDay -> MonthlySchedule(time, monthlyPosition, Day.DAILY, 1, false)
            day == Day.WEEKDAY && !monthlyLastDay -> MonthlySchedule(time, monthlyPosition, Day.WEEKDAY, 1, false)
            // Position 3 becomes -3 (third last), while position 1 becomes 0, which the
            // constructor above turns back into 1.
            day == Day.DAILY -> MonthlySchedule(time, 0, Day.DAILY, if (monthlyPosition > 1) -monthlyPosition else 0, true)
            // A last weekday or a last day of the week ignores the position, which matches the
            // constructor showing it as 1.
            monthlyLastDay -> MonthlySchedule(time, 0, day, 0, true)
            else -> MonthlySchedule(time, 0, day, monthlyPosition, false)
        }
    }
}
