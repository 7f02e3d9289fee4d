/*
 * Builds the monthly schedule editor inside a shared form from four fields: a position select, a
 * "Last" checkbox, a day select and a time field, each added as its own form item. A change to any
 * field calls updateValue. A change to the checkbox or the day also recomputes how many positions
 * are offered and how they are labelled, so the position list stays consistent with the chosen
 * day. setPresentationValue copies a ScheduleBean into the fields, generateModelValue builds one
 * back from them, and apply accepts a bean only when a time is set.
 */
package com.melrelix.web.component

import com.melrelix.core.Day
import com.melrelix.core.NumberUtils
import com.melrelix.core.schedule.Schedule
import com.melrelix.web.data.ScheduleBean
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.checkbox.Checkbox
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.formlayout.FormLayout.FormItem
import com.vaadin.flow.component.select.Select
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

internal class ScheduleEditorMonthly(form: FormLayout) : ScheduleEditor.Editor(
    ScheduleBean(Schedule.Type.MONTHLY)
) {
    private val positionField = Select<Int>()
    private val positionItem: FormItem
    private val lastDayField: Checkbox
    private val lastDayItem: FormItem
    private val dayField: Select<Day>
    private val dayItem: FormItem
    private val timeField: TimeField
    private val timeItem: FormItem
    private var positionSize = 0

    init {
        positionField.value = 1
        // When the day is WEEKDAY, its label depends on the position, so the renderer is reset
        // before the value is updated.
        positionField.addValueChangeListener { if (dayField.value === Day.WEEKDAY) refreshDayItems();updateValue() }
        positionItem = form.addFormItem(positionField, "On")
        lastDayField = Checkbox(Intl.format("Last"))
        lastDayField.addValueChangeListener { updatePositionField();refreshDayItems();updateValue() }
        lastDayItem = form.addFormItem(lastDayField, "")
        dayField = Select()
        dayField.setItems(
            listOf(
                Day.DAILY, Day.WEEKDAY, Day.MONDAY, Day.TUESDAY, Day.WEDNESDAY, Day.THURSDAY,
                Day.FRIDAY, Day.SATURDAY, Day.SUNDAY
            )
        )
        dayField.value = Day.DAILY
        dayField.addValueChangeListener { updatePositionField();updateValue() }
        dayItem = form.addFormItem(dayField, "")
        timeField = TimeField()
        timeField.addValueChangeListener { updateValue() }
        timeItem = form.addFormItem(timeField, Intl.format("At"))
        // These calls run after every field exists because the renderers read the other fields.
        // The list starts at 31 positions because the day starts as DAILY and the checkbox starts
        // unchecked.
        refreshPositionItems()
        updatePositionItems(31)
        refreshDayItems()
    }

    private fun refreshDayItems() {
        dayField.setTextRenderer {
            when (it) {
                Day.DAILY -> Intl.format("Day")
                // Position 15 gives the closest-weekday wording, while position 1 or no position
                // shows the day's own name.
                Day.WEEKDAY -> if ((positionField.value ?: 0) > 1) Intl.format("or closest weekday") else it.getName()
                else -> it.getName()
            }
        }
    }

    private fun refreshPositionItems() {
        positionField.setTextRenderer {
            if (lastDayField.value) {
                // With "Last" checked, position 1 renders blank so the row reads as just "Last";
                // positions 2 and up keep their ordinal.
                if (it > 1) NumberUtils.getOrdinalHybrid(it) else ""
            } else {
                NumberUtils.getOrdinalHybrid(it)
            }
        }
    }

    private fun updatePositionItems(size: Int) {
        // An unchanged count skips the rebuild, which also leaves the current selection untouched.
        if (size == positionSize) return
        positionSize = size
        UI.getCurrent().access {
            val value = positionField.value ?: 1
            positionField.setItems((1..size).asIterable().toList())
            // The old selection is kept if it still fits and is otherwise reset to 1; for example,
            // position 4 with a new size of 1 becomes 1.
            positionField.value = if (value <= size) value else 1
            // With a single choice there is nothing to pick, so the select is disabled.
            positionField.isEnabled = size > 1
        }
    }

    private fun updatePositionField() {
        val lastDay = lastDayField.value
        val day = dayField.value
        // number of selectable positions for the chosen day and "last" option
        val size = when (day) {
            Day.DAILY -> 31
            // WEEKDAY with "Last" checked allows one position, while a named day without "Last"
            // allows 5, the most times it can occur in a month.
            Day.WEEKDAY -> if (lastDay) 1 else 31
            else -> if (lastDay) 1 else 5
        }
        refreshPositionItems()
        updatePositionItems(size)
    }

    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        positionItem.isVisible = visible
        lastDayItem.isVisible = visible
        dayItem.isVisible = visible
        timeItem.isVisible = visible
    }

    override fun apply(value: ScheduleBean?, context: ValueContext?): ValidationResult {
        return value?.let {
            // A missing bean or a missing time both fail with an empty message.
            if (timeField.value?.time != null) ValidationResult.ok() else ValidationResult.error("")
        } ?: ValidationResult.error("")
    }

    override fun setPresentationValue(value: ScheduleBean?) {
        value?.also {
            positionField.value = it.monthlyPosition
            lastDayField.value = it.monthlyLastDay
            dayField.value = it.monthlyDay
            timeField.value = it.monthlyTime
        } ?: let {
            positionField.clear()
            lastDayField.clear()
            dayField.clear()
            timeField.clear()
        }
    }

    override fun generateModelValue(): ScheduleBean {
        return ScheduleBean(
            type = Schedule.Type.MONTHLY,
            monthlyPosition = positionField.value ?: 1,
            monthlyLastDay = lastDayField.value,
            monthlyDay = dayField.value,
            monthlyTime = timeField.value
        )
    }
}
