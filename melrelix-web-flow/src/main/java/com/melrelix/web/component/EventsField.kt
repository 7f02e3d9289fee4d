/*
 * A list editor for event rows in which each new row takes its type, state, result and maxAge from
 * the last edited row. Validation walks every entry and checks, in order, the field's own
 * validation, a missing job, a reference to `job`, a clash with `hasSchedule`, repeats, names that
 * exist but are not jobs, and recursive wildcards. The NameData given to `data` is passed on to
 * the shared converter and validator. Each row's error message is set through the UI's access
 * call.
 */
package com.melrelix.web.component

import com.melrelix.core.Name
import com.melrelix.core.job.Condition
import com.melrelix.core.job.Status
import com.melrelix.web.converter.NameConverter
import com.melrelix.web.data.EventBean
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Intl
import com.melrelix.web.validator.NameValidator
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

class EventsField(var job: Name? = null, var hasSchedule: Boolean = false) :
    ListField<EventBean, EventField>() {
    /**
     * This one converter instance is handed to every EventField that newField builds, so setting
     * `data` reaches all rows.
     */
    private var nameConverter: NameConverter = NameConverter()
    private var nameValidator: NameValidator = NameValidator()
    var data: NameData? = null
        set(value) {
            nameConverter.data = value
            nameValidator.data = value
            field = value
        }
    private var editable = false

    override fun isEditable(): Boolean {
        return editable
    }

    override fun setEditable(isEditable: Boolean) {
        editable = isEditable
    }

    /**
     * The job is not copied, so each new row starts without one. The listener overwrites the
     * shared lastValue on every change to the row, so the next added row inherits that row's
     * latest settings.
     */
    override fun newField(ignore: Boolean): EventField {
        val bean = EventBean()
        bean.type = lastValue.type
        bean.state = lastValue.state
        bean.result = lastValue.result
        bean.maxAge = lastValue.maxAge
        val field = EventField(nameConverter)
        field.value = bean
        field.addValueChangeListener { lastValue = it.value }
        return field
    }

    /**
     * A null bean, a null job or a job whose string form is empty all give false.
     */
    override fun isValid(field: EventField): Boolean {
        val bean = field.value
        return bean?.job?.toString()?.isNotEmpty() ?: false
    }

    /**
     * The list and context arguments are ignored; the rows are read from entries instead.
     */
    override fun apply(list: List<EventBean>?, context: ValueContext?): ValidationResult {
        val errors = mutableSetOf<Error>()
        val set = mutableSetOf<Name>()

        for (entry in entries) {
            // The trailing blank row is skipped, so an add row left unfilled does not fail
            // validation.
            if (entry == newEntry && newEntry?.field?.isEmpty == true) {
                continue
            }
            val field = entry.field
            if (field.validate().isError) {
                errors.add(Error.INVALID)
            }
            val bean = field.value
            val job = bean.job
            if (job == null) {
                errors.add(Error.INVALID)
                // The field's message is not updated for a row without a job.
                continue
            }
            // an empty message clears any error shown on the field
            var message = ""
            if (job == this.job) {
                message = Intl.format("Cannot refer to self")
                errors.add(Error.INVALID)
            } else if (hasSchedule && bean.type == Condition.Type.ANY) {
                message = Intl.format("Job cannot have both schedules and triggers")
                errors.add(Error.INVALID)
            } else {
                val data = this.data
                if (data != null) {
                    // The first occurrence of a job passes and later ones are flagged. Repeats are
                    // only detected while `data` is set.
                    if (!set.add(job)) {
                        message = Intl.format("Duplicate job")
                        errors.add(Error.DUPLICATE)
                    }
                    // A later message replaces the duplicate text. A recursive wildcard under ALL
                    // listed twice records DUPLICATE and INVALID but shows only the recursion
                    // message.
                    if (!job.isWildcard) {
                        // Names that `data` does not know about are accepted; only existing names
                        // that are not jobs fail.
                        if (data.exists(job) && !data.isJob(job)) {
                            message = Intl.format("Not a job")
                            errors.add(Error.INVALID)
                        }
                    } else if (bean.type == Condition.Type.ALL && job.isWildcardRecursive) {
                        message = Intl.format("Job conditions cannot be recursive")
                        errors.add(Error.INVALID)
                    }
                }
            }
            ui.get().access { field.errorMessage = message }
        }
        // The error has empty text because the details are already shown on each field.
        return if (errors.isEmpty()) ValidationResult.ok() else ValidationResult.error("")
    }

    private companion object {
        // settings of the last edited event, used as the defaults for new rows
        @Deprecated("")
        var lastValue: EventBean = EventBean().apply {
            // Until a row is edited, new rows default to a SUCCESS result.
            result = Status.Result.SUCCESS
        }
    }

    init {
        element.classList.add("bc-event-list")
    }
}
