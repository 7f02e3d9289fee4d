/*
 * The three fields are added as items of the form passed in, and every change to one of them calls
 * updateValue, which rebuilds the value through generateModelValue. setPresentationValue works the
 * other way, copying a bean into the fields and using the defaults when the bean is null. Because
 * the items live in the shared form rather than inside this component, visibility has to be
 * forwarded to them. The editor counts as empty while all three fields still hold their defaults.
 */
package com.melrelix.web.component

import com.melrelix.core.Period
import com.melrelix.core.schedule.CalendarSchedule.Boundary
import com.melrelix.core.schedule.CalendarSchedule.Direction
import com.melrelix.core.schedule.Schedule
import com.melrelix.web.data.PeriodBean
import com.melrelix.web.data.ScheduleBean
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.select.Select
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

/**
 * Runs the job at the start or end of each period of the job's calendar, or both, moved by an
 * offset.
 */
class ScheduleEditorCalendar(form: FormLayout) : ScheduleEditor.Editor(ScheduleBean(Schedule.Type.CALENDAR)) {

    /**
     * This bean supplies the starting values of the fields and the baseline for isEmpty, and it
     * stands in for a null presentation value.
     */
    private val defaultBean = ScheduleBean(Schedule.Type.CALENDAR)
    private val boundaryField = Select<Boundary>()
    private val boundaryItem: FormLayout.FormItem
    private val offsetField = PeriodField(Period.Unit.SECOND, Period.Unit.DAY, defaultBean.calendarOffset)
    private val offsetItem: FormLayout.FormItem
    private val directionField = Select<Direction>()
    private val directionItem: FormLayout.FormItem

    init {
        boundaryField.setItems(*Boundary.values())
        // The constant name is lower-cased and its first letter capitalized before translation: a
        // name ABC becomes "Abc".
        boundaryField.setItemLabelGenerator { Intl.format(it.name.lowercase().replaceFirstChar { c -> c.uppercase() }) }
        boundaryField.value = defaultBean.calendarBoundary
        boundaryField.addValueChangeListener { updateValue() }
        boundaryItem = form.addFormItem(boundaryField, Intl.format("At"))

        offsetField.addValueChangeListener { updateValue() }
        offsetItem = form.addFormItem(offsetField, Intl.format("Offset"))

        directionField.setItems(*Direction.values())
        directionField.setItemLabelGenerator { Intl.format(it.name.lowercase()) }
        directionField.value = defaultBean.calendarOffsetDirection
        directionField.addValueChangeListener { updateValue() }
        // The direction item has an empty label, so it appears as an unlabelled row below the
        // offset.
        directionItem = form.addFormItem(directionField, "")
    }

    /**
     * The form items are not children of this editor, so hiding the editor alone would leave its
     * rows showing.
     */
    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        boundaryItem.isVisible = visible
        offsetItem.isVisible = visible
        directionItem.isVisible = visible
    }

    /**
     * Changing any one field, even back to a value that is not the default, makes the editor
     * non-empty.
     */
    override fun isEmpty(): Boolean =
        boundaryField.value == defaultBean.calendarBoundary &&
            offsetField.value == defaultBean.calendarOffset &&
            directionField.value == defaultBean.calendarOffsetDirection

    /**
     * Any bean from which a schedule can be built passes; a null bean or schedule fails with an
     * empty message.
     */
    override fun apply(value: ScheduleBean?, context: ValueContext?): ValidationResult =
        if (value?.schedule != null) ValidationResult.ok() else ValidationResult.error("")

    override fun setPresentationValue(value: ScheduleBean?) {
        val bean = value ?: defaultBean
        boundaryField.value = bean.calendarBoundary
        offsetField.value = bean.calendarOffset
        directionField.value = bean.calendarOffsetDirection
    }

    /**
     * A cleared offset field is read as zero minutes, so the bean always has an offset.
     */
    override fun generateModelValue(): ScheduleBean = ScheduleBean(
        type = Schedule.Type.CALENDAR,
        calendarBoundary = boundaryField.value,
        calendarOffset = offsetField.value ?: PeriodBean(0, Period.Unit.MINUTE),
        calendarOffsetDirection = directionField.value
    )
}
