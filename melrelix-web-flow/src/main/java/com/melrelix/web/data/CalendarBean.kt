/*
 * Holds a calendar while it is edited: the secondary constructor copies a Calendar's name,
 * description and URI sets into the bean, and reading calendar builds a new Calendar from the
 * current fields every time.
 */
package com.melrelix.web.data

import com.melrelix.core.Name
import com.melrelix.messaging.message.calendar.Calendar
import com.melrelix.web.util.Data
import java.net.URI

/**
 * A calendar as edited: its name, description and the iCalendars it includes and excludes.
 */
data class CalendarBean(
    var name: Name? = null,
    var description: String = "",
    var includes: List<URI> = listOf(),
    var excludes: List<URI> = listOf(),
) : Data<CalendarBean> {

    /**
     * A missing description becomes empty text, so the form never holds null.
     */
    constructor(calendar: Calendar) : this(
        calendar.name,
        calendar.description ?: "",
        calendar.inclusiveCalendars.toList(),
        calendar.exclusiveCalendars.toList()
    )

    val calendar: Calendar
        get() = Calendar(name, description).also { calendar ->
            includes.forEach { calendar.addInclusiveCalendar(it) }
            excludes.forEach { calendar.addExclusiveCalendar(it) }
        }

    override fun clone(): CalendarBean = copy()

    /**
     * Uses the data class equality over all four fields, so the same URIs in another order count
     * as a change.
     */
    override fun isSameAs(other: Any?): Boolean = equals(other)
}
