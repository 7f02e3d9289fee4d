package com.melrelix.web.data

import com.melrelix.core.Time

/**
 * A time of day as typed, part by part; a part not yet typed is null.
 */
data class TimeBean(var hour: Int? = null, var minute: Int? = null, var second: Int? = null) {

    constructor(time: Time) : this(time.hour, time.minute, time.second)

    /**
     * The time, or null while a part is missing or out of range.
     */
    val time: Time?
        get() {
            val hour = hour ?: return null
            val minute = minute ?: return null
            val second = second ?: return null
            // An IllegalArgumentException from Time, such as one for an out-of-range part, gives
            // null; other exceptions propagate.
            return try {
                Time(hour, minute, second)
            } catch (e: IllegalArgumentException) {
                null
            }
        }
}
