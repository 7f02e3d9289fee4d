/*
 * PeriodField is a form field for a period, made of a digits-only number box and a unit drop-down,
 * and its value is a PeriodBean. Every edit to either part calls updateValue, which builds a new
 * bean through generateModelValue. Edits to the number also re-check it against minValue and
 * maxValue and mark both the inner box and the whole field invalid when it fails. The class is
 * also its own unit label generator and its own validator, so the labels and the checks read the
 * number box directly.
 */
package com.melrelix.web.component

import com.melrelix.core.Period.Unit
import com.melrelix.web.data.PeriodBean
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Spacer
import com.vaadin.flow.component.ItemLabelGenerator
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.select.Select
import com.vaadin.flow.component.textfield.TextField
import com.vaadin.flow.component.textfield.TextFieldVariant
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.Validator
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.value.ValueChangeMode

/**
 * The units offered run from the smallest to the largest of minUnit, maxUnit and the default's
 * unit, so the default unit is always selectable.
 */
class PeriodField(
    minUnit: Unit = Unit.SECOND,
    maxUnit: Unit = Unit.HOUR,
    defaultValue: PeriodBean = PeriodBean(null, Unit.SECOND)
) : CustomField<PeriodBean>(defaultValue), ItemLabelGenerator<Unit>, Validator<PeriodBean> {

    var defaultValue: PeriodBean = defaultValue

    /**
     * Negative minimums are raised to zero.
     */
    var minValue: Int = 0
        set(value) {
            field = value.coerceAtLeast(0)
        }

    /**
     * The floor is whatever minValue holds at the time of assignment, so minValue should be set
     * first.
     */
    var maxValue: Int = Int.MAX_VALUE
        set(value) {
            field = value.coerceAtLeast(minValue)
        }

    private val units: MutableList<Unit> = mutableListOf()

    private val valueField: TextField
    private val unitField: Select<Unit>

    private val content: Div

    init {
        classList.add("bc-period")

        var unitList = arrayListOf(minUnit, maxUnit, defaultValue.unit)
        // With the defaults (SECOND, HOUR, SECOND) the sorted list is SECOND, SECOND, HOUR, so
        // first() is SECOND and last() is HOUR.
        unitList.sort()

        // offer only the units between the smallest and the largest given unit
        for(unit in Unit.values()) {
            if (unit <= unitList.last() && unit >= unitList.first()) {
                units.add(unit)
            }
        }

        valueField = TextField().apply {
            valueChangeMode = ValueChangeMode.LAZY
            // Only digits can be typed, so the number is never negative, but toIntOrNull still
            // gives null for an empty box or for a number too large for Int.
            allowedCharPattern = "[0-9]"
            placeholder = Intl.format("n")
            value = defaultValue.value?.toString() ?: ""
            element.classList.add("bc-period-value")
            element.classList.add("bc-first")
            addThemeVariants(TextFieldVariant.LUMO_ALIGN_RIGHT)

            addValueChangeListener {
                val result = validate()
                if (result.isError) {
                    this.isInvalid = true
                    this@PeriodField.setErrorMessage(result.errorMessage)
                    this@PeriodField.isInvalid = true
                } else {
                    this.isInvalid = false
                    this@PeriodField.setErrorMessage(null)
                    this@PeriodField.isInvalid = false
                }

                // refresh the unit labels so singular/plural follows the entered number
                if ((it.oldValue.toIntOrNull() ?: 0) > 1 && (it.value.toIntOrNull() ?: 0) <= 1) {
                    // Setting the generator again makes the Select redraw its labels through
                    // apply(Unit), which reads the new number.
                    unitField.setItemLabelGenerator(this@PeriodField)
                } else if ((it.oldValue.toIntOrNull() ?: 0) <= 1) {
                    unitField.setItemLabelGenerator(this@PeriodField)
                }

                // updateValue makes CustomField pull a new bean from generateModelValue and fire
                // its own value change.
                updateValue()
            }
        }

        unitField = Select<Unit>().apply {
            element.classList.add("bc-period-unit")
            element.classList.add("bc-last")
            setItemLabelGenerator(this@PeriodField)
            setItems(units)
            value = defaultValue.unit

            addValueChangeListener {
                updateValue()
            }
        }

        content = Div().apply {
            add(valueField, Spacer.thin(), unitField)
        }

        add(content)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        valueField.isEnabled = enabled
        unitField.isEnabled = enabled
    }

    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)
        // The inner changes are queued through the current UI, so a UI must be bound to the
        // calling thread. The unit drop-down is disabled rather than made read-only.
        UI.getCurrent().access {
            valueField.isReadOnly = readOnly
            unitField.isEnabled = !readOnly
        }
    }

    override fun getEmptyValue(): PeriodBean {
        // An empty value has no number but keeps the default unit.
        return PeriodBean(null, defaultValue.unit)
    }

    override fun apply(item: Unit): String {
        // The box holds "1" only for the singular form. For example "2", "0" or an empty box give
        // label plus "s", and the result is then passed through Intl.format.
        val intValue = valueField.value?.toIntOrNull() ?: 0
        return Intl.format(
            if (intValue != 1) {
                "${item.label}s"
            } else item.label
        )
    }

    override fun apply(value: PeriodBean?, context: ValueContext?): ValidationResult {
        var result: ValidationResult? = null
        // With minValue 5, a period of 3 gives "Must be at least 5". When the bean or its period
        // is null, no branch runs and the result is an error with an empty message.
        value?.period?.also { period ->
            if (period.value < minValue) {
                result = ValidationResult.error("Must be at least $minValue")
            } else if (period.value > maxValue) {
                result = ValidationResult.error("Must be at most $maxValue")
            } else {
                result = ValidationResult.ok()
            }
        }

        return result ?: ValidationResult.error("")
    }

    fun validate(): ValidationResult {
        return apply(generateModelValue(), ValueContext(this))
    }

    override fun setPresentationValue(value: PeriodBean?) {
        // A null value, or one without a number, falls back to the default's number and then to an
        // empty box.
        valueField.value = value?.value?.toString() ?: defaultValue.value?.toString() ?: ""
        unitField.value = value?.unit ?: defaultValue.unit
    }

    override fun generateModelValue(): PeriodBean {
        return PeriodBean(
            valueField.value.toIntOrNull(),
            unitField.value, minValue, maxValue
        )
    }
}
