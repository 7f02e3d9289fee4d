package com.melrelix.web.component

import com.vaadin.flow.component.checkbox.Checkbox
import com.vaadin.flow.component.customfield.CustomField

/**
 * A check box with three values: checked (true), unchecked (false) and indeterminate (null).
 * Clicking it goes from indeterminate to checked, to unchecked and back to indeterminate.
 */
class IndeterminateCheckbox : CustomField<Boolean?>() {

    private val checkbox = Checkbox()

    init {
        addClassName("bc-indeterminate-checkbox")
        add(checkbox)
        checkbox.addValueChangeListener { event ->
            if (event.isFromClient) {
                // value still holds the model value from before the click, since updateValue runs
                // only after the new presentation is set.
                val next = when (value) {
                    null -> true
                    true -> false
                    false -> null
                }
                setPresentationValue(next)
                updateValue()
            }
        }
        setPresentationValue(null)
    }

    var isIndeterminate: Boolean
        get() = checkbox.isIndeterminate
        set(indeterminate) {
            // This changes only the display and does not call updateValue. value keeps its old
            // model value until the next click or setValue.
            checkbox.isIndeterminate = indeterminate
        }

    /**
     * The text beside the box, in HTML.
     */
    fun setLabelAsHtml(html: String) {
        checkbox.setLabelAsHtml(html)
    }

    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)
        checkbox.isEnabled = !readOnly
    }

    override fun setPresentationValue(newPresentationValue: Boolean?) {
        checkbox.isIndeterminate = newPresentationValue == null
        // Indeterminate shows unchecked. generateModelValue reads null from the flag, not from the
        // box.
        checkbox.value = newPresentationValue == true
    }

    override fun generateModelValue(): Boolean? = if (checkbox.isIndeterminate) null else checkbox.value
}
