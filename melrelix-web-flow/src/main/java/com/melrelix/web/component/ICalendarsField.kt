package com.melrelix.web.component

import com.melrelix.web.data.NameData
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import java.net.URI

/**
 * The iCalendars a calendar includes or excludes, each chosen from those known or given by URI.
 */
class ICalendarsField : ListField<URI, ICalendarField>() {

    private var data: NameData? = null

    init {
        classList.add("bc-icalendar-list")
    }

    /**
     * The iCalendars known to the cluster are offered in each entry.
     */
    fun setData(data: NameData?) {
        this.data = data
        // Entries already shown get the new data too, which rebuilds their lists of calendars.
        entries.forEach { it.field.data = data }
    }

    override fun newField(editable: Boolean): ICalendarField = ICalendarField(data)

    /**
     * An entry counts only when it holds a URI whose calendar loaded.
     */
    override fun isValid(field: ICalendarField): Boolean = !field.isEmpty && field.isValid()

    /**
     * Every iCalendar entered must be readable; the blank entry at the end is not checked.
     */
    override fun apply(value: List<URI>?, context: ValueContext?): ValidationResult {
        val invalid = entries.any { entry ->
            !(entry == newEntry && entry.field.isEmpty) && !entry.field.isValid()
        }
        // The message is empty. The list only reports that some entry failed.
        return if (invalid) ValidationResult.error("") else ValidationResult.ok()
    }
}
