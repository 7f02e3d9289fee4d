/*
 * Edits a daily schedule inside a given form: an "Every" row with preset radio groups and one
 * checkbox per weekday, and an "At" time field. Picking a preset sets the checkboxes to that
 * preset's days. Ticking a checkbox consolidates the ticked days and selects the preset radio only
 * when the first consolidated entry is a preset. Both paths run through updateDays, which is
 * guarded by updateActive and ends in updateValue. generateModelValue, setPresentationValue and
 * apply move values between these controls and a ScheduleBean.
 */
package com.melrelix.web.component

import com.melrelix.core.Day
import com.melrelix.core.schedule.Schedule
import com.melrelix.web.data.ScheduleBean
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.checkbox.Checkbox
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.radiobutton.RadioButtonGroup
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.renderer.TextRenderer

class ScheduleEditorDaily(form: FormLayout) : ScheduleEditor.Editor(ScheduleBean(Schedule.Type.DAILY)) {

    /**
     * One single-item radio group per preset day; updateDays clears all but the one just picked.
     */
    private var daysButtons = mutableMapOf<Day, RadioButtonGroup<Day>>()
    private var dayButtons = mutableMapOf<Day, Checkbox>()

    private var daysItem: FormLayout.FormItem
    private var timeItem: FormLayout.FormItem

    private var timeField = TimeField()

    private var daysLayout = Div()
    /**
     * Set while updateDays rewrites controls, so that the listeners those writes fire return
     * early.
     */
    private var updateActive = false

    init {

        val presetLayout = Div().also {
            it.add(
                getDaysButton(Day.WEEKDAY),
                getDaysButton(Day.WEEKEND)
            )
            // Makes the preset group span from the second grid column to the end of the row.
            it.element.style.set("grid-column-start", "2")
            it.element.style.set("grid-column-end", "-1")
            it.element.style.set("display", "flex")
        }

        daysLayout.also {
            it.addClassName("bc-grid")
            it.add(getDaysButton(Day.DAILY), presetLayout)
            it.add(
                getDayButton(Day.MONDAY),
                getDayButton(Day.TUESDAY),
                getDayButton(Day.WEDNESDAY),
                getDayButton(Day.THURSDAY),
                getDayButton(Day.FRIDAY),
                getDayButton(Day.SATURDAY),
                getDayButton(Day.SUNDAY)
            )
        }

        daysItem = form.addFormItem(daysLayout, Intl.format("Every"))

        timeField.addValueChangeListener {
            updateValue()
        }

        timeItem = form.addFormItem(timeField, Intl.format("At"))
    }

    private fun getDaysButton(day: Day): RadioButtonGroup<Day> {
        val button = RadioButtonGroup<Day>()
        button.setItems(day)
        button.setRenderer(
            TextRenderer<Day> {
                it.name
            }
        )
        button.addValueChangeListener {
            // Clearing a radio also fires this listener with a null value; only an actual
            // selection drives updateDays.
            if (it.value != null) updateDays(day)
        }
        daysButtons[day] = button
        return button
    }

    private fun getDays(): Set<Day> {
        val days = mutableSetOf<Day>()
        dayButtons.forEach {
            if (it.value.value) days.add(it.key)
        }
        return days
    }

    private fun selectDays(days: Set<Day>) {
        dayButtons.forEach {
            it.value.value = days.contains(it.key)
        }
    }

    /**
     * Gives the radio keyed by day its value and clears every other one; a null day or a
     * non-preset day clears them all.
     */
    private fun selectDays(day: Day? = null) {
        daysButtons.forEach { radio ->
            radio.value.value = if (radio.key == day) day else null
        }
    }

    private fun getDayButton(day: Day): Checkbox {
        val button = Checkbox(Intl.format(day.abbreviation))
        button.addValueChangeListener {
            updateDays(day)
        }
        dayButtons[day] = button
        return button
    }


    private fun updateDays(day: Day) {

        // the value changes made below fire listeners again; ignore them until done
        if (updateActive) return
        updateActive = true
        // updateActive stays true until this block has run, so the button writes inside it do not
        // re-enter.
        UI.getCurrent().access {
            val days: MutableSet<Day>
            if (daysButtons.containsKey(day)) {
                daysButtons.forEach {
                    if (it.key != day) it.value.value = null
                }

                // A preset was picked, so its days replace the whole checkbox state.
                days = day.days
                dayButtons.forEach {
                    it.value.value = days.contains(it.key)
                }
            } else {
                days = mutableSetOf()
                dayButtons.forEach {
                    if (it.value.value) days.add(it.key)
                }

                if (days.isNotEmpty()) {
                    // Only the first consolidated entry decides the radio; any non-preset first
                    // entry leaves every radio cleared.
                    val compressedDays = Day.consolidateDays(days)
                    val firstDay = compressedDays.first()
                    if (setOf(Day.DAILY, Day.WEEKDAY, Day.WEEKEND).contains(firstDay)) {
                        selectDays(firstDay)
                    } else {
                        selectDays()
                    }
                } else {
                    selectDays()
                }
            }
            // Reset before updateValue so that later user clicks are handled again.
            updateActive = false
            updateValue()
        }
    }


    /**
     * The controls live in form items of the outer form, so those items must be hidden along with
     * this editor.
     */
    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        daysItem.isVisible = visible
        timeItem.isVisible = visible
    }

    override fun apply(value: ScheduleBean?, context: ValueContext?): ValidationResult =
        value?.let {
            // Valid only with at least one day and a set time; a null bean also fails, and both
            // failures carry an empty message.
            if (it.dailyDays.isNotEmpty() && it.dailyTime?.time != null) {
                ValidationResult.ok()
            } else {
                ValidationResult.error("")
            }
        } ?: ValidationResult.error("")

    override fun setPresentationValue(value: ScheduleBean?) {
        value?.let {
            val days = Day.consolidateDays(it.dailyDays)
            // The radio comes from the first consolidated entry and the checkboxes from the
            // expanded days, so a mixed selection shows no preset.
            selectDays(days.first())
            selectDays(Day.expandDays(days))
            timeField.value = it.dailyTime
        } ?: let {
            selectDays()
            selectDays(setOf())
            timeField.clear()
        }
    }

    /**
     * Days are stored consolidated; setPresentationValue expands them back into checkbox states.
     */
    override fun generateModelValue() = ScheduleBean(
        type = Schedule.Type.DAILY,
        dailyDays = Day.consolidateDays(getDays()).toMutableSet(),
        dailyTime = timeField.value
    )
}
