/*
 * A period field and a start-time picker are added to the given form, and a change to either calls
 * updateValue to rebuild the REPEAT bean. Validation comes from the period field alone, so the
 * start time stays optional. A null presentation value shows the defaults, and a cleared period
 * falls back to an hour-based period in the model.
 */
package com.melrelix.web.component

import com.melrelix.core.Period
import com.melrelix.core.schedule.Schedule
import com.melrelix.web.data.PeriodBean
import com.melrelix.web.data.ScheduleBean
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.datetimepicker.DateTimePicker
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

/**
 * Runs the job every period, counted from a start time; without one the schedule picks its own.
 */
class ScheduleEditorRepeat(form: FormLayout) : ScheduleEditor.Editor(ScheduleBean(Schedule.Type.REPEAT)) {

    private val defaultBean = ScheduleBean(Schedule.Type.REPEAT)
    private val periodField = PeriodField(Period.Unit.MINUTE, Period.Unit.WEEK, defaultBean.repeatPeriod)
    private val periodItem: FormLayout.FormItem
    private val epochField = DateTimePicker()
    private val epochItem: FormLayout.FormItem

    init {
        // A period of at least one unit.
        periodField.minValue = 1
        periodField.addValueChangeListener { updateValue() }
        periodItem = form.addFormItem(periodField, Intl.format("Every"))

        epochField.addClassName("bc-date-time")
        epochField.addValueChangeListener { updateValue() }
        epochItem = form.addFormItem(epochField, Intl.format("From"))
    }

    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        periodItem.isVisible = visible
        epochItem.isVisible = visible
    }

    /**
     * The editor is empty only while the period has no number and no start time is set.
     */
    override fun isEmpty(): Boolean = periodField.value?.value == null && epochField.isEmpty

    /**
     * The value argument is ignored; the period field's own check is the result.
     */
    override fun apply(value: ScheduleBean?, context: ValueContext?): ValidationResult =
        periodField.validate()

    override fun setPresentationValue(value: ScheduleBean?) {
        val bean = value ?: defaultBean
        periodField.value = bean.repeatPeriod
        // Only whole seconds are shown, matching the truncation in generateModelValue.
        epochField.value = bean.repeatEpoch?.withNano(0)
    }

    /**
     * A cleared period field still yields a bean, with an hour-based fallback period.
     */
    override fun generateModelValue(): ScheduleBean = ScheduleBean(
        type = Schedule.Type.REPEAT,
        repeatPeriod = periodField.value ?: PeriodBean(null, Period.Unit.HOUR, 1),
        repeatEpoch = epochField.value?.withNano(0)
    )
}
