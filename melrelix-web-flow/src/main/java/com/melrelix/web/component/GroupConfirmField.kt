package com.melrelix.web.component

import com.vaadin.flow.component.checkbox.Checkbox
import com.vaadin.flow.component.customfield.CustomField

/**
 * Whether the jobs of a group must be confirmed before they start: checked, unchecked, or
 * indeterminate when the group does not say, which then shows the setting it inherits.
 */
class GroupConfirmField : CustomField<Boolean?>() {

    private val checkbox = Checkbox()
    private var effectiveText = ""

    init {
        addClassName("bc-group-confirm")
        add(checkbox)
        // Only clicks advance the cycle. setPresentationValue sets the checkbox from the server,
        // which is not from the client, so it does not re-enter here.
        checkbox.addValueChangeListener { event ->
            if (event.isFromClient) {
                // From indeterminate to checked, to unchecked and back to indeterminate.
                setPresentationValue(
                    when (value) {
                        null -> true
                        true -> false
                        false -> null
                    }
                )
                updateValue()
            }
        }
        // A new field starts indeterminate, so it reads null and shows the inherited text.
        setPresentationValue(null)
    }

    /**
     * The inherited setting, shown while the group does not set its own.
     */
    fun setEffectiveText(text: String) {
        effectiveText = text
        updateLabel()
    }

    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)
        checkbox.isEnabled = !readOnly
    }

    override fun setPresentationValue(newPresentationValue: Boolean?) {
        checkbox.isIndeterminate = newPresentationValue == null
        checkbox.value = newPresentationValue == true
        updateLabel()
    }

    override fun generateModelValue(): Boolean? = if (checkbox.isIndeterminate) null else checkbox.value

    private fun updateLabel() {
        // The inherited text is the label only while indeterminate. Once the group sets its own
        // value, the label is blank.
        checkbox.setLabelAsHtml(if (checkbox.isIndeterminate) effectiveText else "")
    }
}
