/*
 * A single date-time picker is placed in the form, and each change calls updateValue to rebuild
 * the DATE bean. Values are cut to whole seconds in both directions, so what is shown and what is
 * stored agree.
 */
package com.melrelix.web.component

import com.melrelix.core.schedule.Schedule
import com.melrelix.web.data.ScheduleBean
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.datetimepicker.DateTimePicker
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

/**
 * Runs the job once, at a date and time in the job's time zone.
 */
class ScheduleEditorDate(form: FormLayout) : ScheduleEditor.Editor(ScheduleBean(Schedule.Type.DATE)) {

    private val dateTimeField = DateTimePicker()
    private val dateTimeItem: FormLayout.FormItem

    init {
        dateTimeField.addClassName("bc-date-time")
        dateTimeField.addValueChangeListener { updateValue() }
        dateTimeItem = form.addFormItem(dateTimeField, Intl.format("At"))
    }

    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        dateTimeItem.isVisible = visible
    }

    override fun isEmpty(): Boolean = dateTimeField.isEmpty

    /**
     * The editor stays in error while no date and time has been picked.
     */
    override fun apply(value: ScheduleBean?, context: ValueContext?): ValidationResult =
        if (value?.dateTime != null) ValidationResult.ok() else ValidationResult.error("")

    override fun setPresentationValue(value: ScheduleBean?) {
        // Nanoseconds are dropped so the picker receives only whole seconds.
        dateTimeField.value = value?.dateTime?.withNano(0)
    }

    /**
     * A cleared picker gives a DATE bean with no date-time, which apply then rejects.
     */
    override fun generateModelValue(): ScheduleBean =
        ScheduleBean(type = Schedule.Type.DATE, dateTime = dateTimeField.value?.withNano(0))
}
