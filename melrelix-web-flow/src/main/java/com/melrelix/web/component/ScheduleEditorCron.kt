/*
 * Edits a CRON-type ScheduleBean through one text field, with a help panel listing the
 * expression's fields that the field's suffix icon toggles. Each value change parses the text,
 * rewrites edits made in the browser into the parsed expression's form, sets the field's helper
 * text from the parsed schedule entries in UTC, and then calls the inherited updateValue.
 * generateModelValue and apply accept an expression only when CronSchedule.isValidExpression
 * passes it, and setPresentationValue writes a bean's expression back into the field. The help
 * panel starts hidden and is hidden again on every setVisible call.
 */
package com.melrelix.web.component

import com.melrelix.core.StringUtils
import com.melrelix.core.TimeUtils
import com.melrelix.core.schedule.CronSchedule
import com.melrelix.core.schedule.Schedule
import com.melrelix.web.data.ScheduleBean
import com.melrelix.web.util.Intl
import com.melrelix.web.validator.CronExpressionValidator
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.textfield.TextField
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

class ScheduleEditorCron(form: FormLayout) : ScheduleEditor.Editor(ScheduleBean(Schedule.Type.CRON)) {
    /**
     * Serves only as the bean type for the binder, so that CronExpressionValidator can be attached
     * to the field.
     */
    data class Item(var expression: String = "")

    private val binder = Binder(Item::class.java)
    private val cronField = TextField()
    private val cronItem = form.addFormItem(cronField, Intl.format("Expression"))
    private val helpIcon = Icon.HELP.asComponent()
    private val helpField = Div()
    private val helpItem = form.addFormItem(helpField, "")

    init {
        cronField.addClassName("bc-cron")
        cronField.placeholder = "[s] m H d M E [y]"
        cronField.addValueChangeListener { event ->
            // show a readable description of the expression as helper text
            event.value?.let { expression ->
                try {
                    // If parsing throws, the exception is swallowed and the helper text keeps its
                    // previous value.
                    val schedule = CronSchedule(expression)
                    // Only edits made in the browser are rewritten; the assignment below fires
                    // this listener again with isFromClient false, so it cannot loop.
                    if (event.isFromClient && expression != schedule.expression) {
                        cronField.value = schedule.expression
                    }
                    val helperText = arrayListOf<String>()
                    for (scheduleEntry in schedule.convertSchedule()) {
                        helperText.add(scheduleEntry.getDefinition(TimeUtils.timeZoneUTC))
                    }
                    // Each schedule entry contributes one definition computed in UTC, and
                    // StringUtils.join combines them with the two separators.
                    cronField.helperText = StringUtils.join(", ", " & ", helperText)
                } catch (ignored: Exception) {
                }
            }
            if (event.isFromClient) {
                // A second normalization through parseExpressionOrNull; a null result for
                // unparseable text leaves the field untouched.
                CronSchedule.parseExpressionOrNull(event.value)?.let { expression ->
                    if (expression.cronExpression != event.value) {
                        cronField.value = expression.cronExpression
                    }
                }
            }
            // Runs for every change, valid or not, so the model value always follows the current
            // text.
            updateValue()
        }

        binder.forField(cronField)
            .withValidator(CronExpressionValidator(Intl.format("Invalid expression")))
            .bind(Item::expression.name)

        helpIcon.element.apply {
            classList.add("bc-button")
            classList.add("bc-help")
            addEventListener("click") {
                // Toggles the panel and swaps the icon style: when showing, "far" is set and "fas"
                // removed, and the reverse when hiding.
                val show = !helpItem.isVisible
                val classes = classList
                classes.set("far", show)
                classes.set("fas", !show)
                helpItem.isVisible = show
            }
        }
        cronField.setSuffixComponent(helpIcon)
        helpField.addClassName("bc-cron")
        val helpTable = Div().apply {
            addClassName("bc-grid")
            add(createHelpEntry(Intl.format("[s]"), true))
            add(createHelpEntry(Intl.format("Second (0-59) - optional, will be added if missing")))
            add(createHelpEntry(Intl.format("m"), true))
            add(createHelpEntry(Intl.format("Minute (0-59)")))
            add(createHelpEntry(Intl.format("H"), true))
            add(createHelpEntry(Intl.format("Hour (0-23)")))
            add(createHelpEntry(Intl.format("d"), true))
            add(createHelpEntry(Intl.format("Day of month (1-31")))
            add(createHelpEntry(Intl.format("M"), true))
            add(createHelpEntry(Intl.format("Month (1-12) or JAN, FEB, MAR,...")))
            add(createHelpEntry(Intl.format("E"), true))
            add(createHelpEntry(Intl.format("Day of week (0-6) Sunday = 0, or SUN, MON, TUE,...")))
            add(createHelpEntry(Intl.format("[y]"), true))
            add(createHelpEntry(Intl.format("Year (1970-2099) - optional")))
        }
        val helpReference = createHelpEntry(
            Intl.format(
                "For full details see: <a href=\"https://www.melrelix.com/docs/reference/cron-entry.html\" target=\"cron-entry\">Crontab entry</a>"
            ), false, true
        )
        helpField.add(helpTable, helpReference)
        /**
         * The icon classes are not set here, so they are first set by the first click.
         */
        helpItem.isVisible = false
    }

    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        cronItem.isVisible = visible
        // The help panel is hidden whether the editor is being shown or hidden.
        helpItem.isVisible = false
    }

    override fun apply(value: ScheduleBean?, context: ValueContext?): ValidationResult {
        // A null bean gets the same error as an invalid expression.
        return value?.let {
            if (CronSchedule.isValidExpression(it.cronExpression)) ValidationResult.ok() else ValidationResult.error(Intl.format("Invalid expression"))
        } ?: ValidationResult.error(Intl.format("Invalid expression"))
    }

    override fun setPresentationValue(value: ScheduleBean?) {
        // A null value clears the field instead of writing an expression.
        value?.also {
            cronField.value = it.cronExpression
        } ?: cronField.clear()
    }

    override fun generateModelValue(): ScheduleBean {
        return ScheduleBean(Schedule.Type.CRON).also { value ->
            cronField.value?.let {
                // Null or invalid text leaves cronExpression as the ScheduleBean constructor set
                // it; valid text is stored trimmed.
                if (CronSchedule.isValidExpression(it)) {
                    value.cronExpression = it.trim()
                }
            }
        }
    }

}
