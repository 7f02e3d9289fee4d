/*
 * A composite field that edits a time of day as three two-digit text boxes for hours, minutes and
 * seconds, and builds a TimeBean from them. Each box checks itself on change: it pads a single
 * digit, marks itself invalid when empty or out of range, then calls the base updateValue.
 * setPresentationValue fills the boxes from a TimeBean. The class is also its own Validator and
 * accepts a value only when its time is non-null.
 */
package com.melrelix.web.component

import com.melrelix.web.data.TimeBean
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.textfield.TextField
import com.vaadin.flow.component.textfield.TextFieldVariant
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.Validator
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.value.ValueChangeMode

class TimeField : BaseField<TimeBean>(), Validator<TimeBean> {
    private val hourField: TextField
    private val minuteField: TextField
    private val secondField: TextField
    private val content: Div

    init {
        element.classList.add("bc-time")
        this.hourField = getNumberField(Type.HOUR)
        this.minuteField = getNumberField(Type.MINUTE)
        this.secondField = getNumberField(Type.SECOND)
        this.content = Div()
        this.content.add(this.hourField)
        this.content.add(getNumberSeparator())
        this.content.add(this.minuteField)
        this.content.add(getNumberSeparator())
        this.content.add(this.secondField)
        this.add(this.content)
    }

    /**
     * maxValue is the largest two-digit entry accepted, so an hour of "24" is invalid and a minute
     * of "59" is valid.
     */
    private enum class Type(val placeHolder: String, val className: String, val maxValue: Int) {
        HOUR(Intl.format("hh"), "bc-hour", 23),
        MINUTE(Intl.format("mm"), "bc-minute", 59),
        SECOND(Intl.format("ss"), "bc-second", 59),
    }

    private fun getNumberField(type: Type): TextField {
        val field = TextField()
        // LAZY mode fires after typing pauses. The two-character limit and digit-only pattern mean
        // user input reaches only the 1- and 2-character branches below.
        field.setValueChangeMode(ValueChangeMode.LAZY)
        field.setMaxLength(2)
        field.setAllowedCharPattern("[0-9]")
        field.setPlaceholder(type.placeHolder)
        field.addClassName(type.className)
        field.addThemeVariants(TextFieldVariant.LUMO_ALIGN_CENTER)
        field.addValueChangeListener { event ->
            var valid = true
            val value = event.value ?: ""
            // Length decides the check: "7" becomes "07" and is checked on the next event, "75" in
            // the minute box fails because 75 > 59, and an empty box is invalid.
            when (value.length) {
                0 -> valid = false
                1 -> {
                    // pad single digits; the resulting change event validates the padded value
                    field.value = "0" + value
                    return@addValueChangeListener
                }
                2 -> {
                    try {
                        if (value.toInt() > type.maxValue) {
                            valid = false
                        }
                    } catch (ignored: NumberFormatException) {
                        valid = false
                    }
                }
                else -> valid = false
            }
            // updateValue runs even when the box is invalid, so out-of-range text like "75" still
            // reaches generateModelValue.
            field.isInvalid = !valid
            this.updateValue()
        }
        return field
    }

    private fun getNumberSeparator(): Span {
        val separator = Span()
        separator.addClassName("bc-separator")
        separator.add(":")
        return separator
    }

    /**
     * Whether the time is present is left to TimeBean; the error carries an empty message.
     */
    override fun apply(value: TimeBean?, context: ValueContext?): ValidationResult {
        return if (value?.time != null) ValidationResult.ok() else ValidationResult.error("")
    }

    override fun setPresentationValue(value: TimeBean?) {
        if (value != null) {
            // Each part is zero-padded to the two-character form the boxes expect, so 7 is shown
            // as "07".
            this.hourField.value = value.hour.toString().padStart(2, '0')
            this.minuteField.value = value.minute.toString().padStart(2, '0')
            this.secondField.value = value.second.toString().padStart(2, '0')
        } else {
            this.hourField.clear()
            this.minuteField.clear()
            this.secondField.clear()
        }
    }

    override fun generateModelValue(): TimeBean {
        // toIntOrNull turns a blank or non-numeric box into null, so a partly filled field yields
        // a TimeBean with null parts.
        val hour: Int? = this.hourField.value.toIntOrNull()
        val minute: Int? = this.minuteField.value.toIntOrNull()
        val second: Int? = this.secondField.value.toIntOrNull()
        return TimeBean(hour, minute, second)
    }
}
