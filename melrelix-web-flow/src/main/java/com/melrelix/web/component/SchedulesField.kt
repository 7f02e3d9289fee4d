package com.melrelix.web.component

import com.melrelix.web.data.ScheduleBean
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

/**
 * A job's schedules, each in a schedule editor.
 */
class SchedulesField : ListField<ScheduleBean, ScheduleEditor>() {

    init {
        classList.add("bc-schedule-list")
    }

    override fun newField(editable: Boolean): ScheduleEditor = ScheduleEditor()

    /**
     * An entry is valid only if something was entered and it passes its own validation.
     */
    override fun isValid(field: ScheduleEditor): Boolean = !field.isEmpty && !field.validate().isError

    /**
     * Every schedule entered must be complete; the blank entry at the end is not checked.
     */
    override fun apply(value: List<ScheduleBean>?, context: ValueContext?): ValidationResult {
        // The trailing blank entry is skipped only while it is empty; once anything is typed in
        // it, it is validated like the rest.
        val invalid = entries.any { entry ->
            !(entry == newEntry && entry.field.isEmpty) && entry.field.validate().isError
        }
        return if (invalid) ValidationResult.error("") else ValidationResult.ok()
    }
}
