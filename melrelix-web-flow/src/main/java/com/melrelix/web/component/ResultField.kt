/*
 * Shows a job status as a read-only pair of text fields, one for the exit code and one for a
 * one-line message or the name of whoever killed the job. setValue fills the fields, hides the
 * code field when there is no code to show, moves the per-result CSS class, and returns the
 * localized label. The caller is left to place that label, since the class only stores it in the
 * public label property. The resultStyle field carries the class applied on the previous call, so
 * repeated calls swap classes instead of piling them up.
 */
package com.melrelix.web.component

import com.melrelix.core.job.Status
import com.melrelix.core.job.Trigger
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.Unit
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.textfield.TextField
import com.vaadin.flow.component.textfield.TextFieldVariant

class ResultField : Div() {
    private val codeField: TextField
    private val messageField: TextField
    /**
     * Holds the result class now on both fields; it stays blank until the first setValue call.
     */
    private var resultStyle: String = ""
    var label: String = ""
    
    init {
        addClassName("bc-result")
        
        codeField = TextField().apply {
            addClassName("bc-first")
            addThemeVariants(TextFieldVariant.LUMO_ALIGN_CENTER)
            isReadOnly = true
        }
        add(codeField)
        
        messageField = TextField().apply {
            addClassName("bc-last")
            isReadOnly = true
        }
        add(messageField)
    }
    
    fun setValue(status: Status, trigger: Trigger?): String {
        val result = status.result
        // EXCEPTION and KILLED results hide the code field; in a KILLED result the code field also
        // keeps whatever value it had before.
        val hasCode = result !in setOf(Status.Result.EXCEPTION, Status.Result.KILLED)
        
        if (result == Status.Result.KILLED) {
            label = Intl.format("Killed by")
            messageField.value = trigger?.text ?: Intl.format("Unknown user/process")
        } else {
            label = Intl.format(result.label)
            val code = status.exitValue.toString()
            codeField.value = code
            // The field is sized one character wider than the code, so an exit value of 127 gives
            // a width of 4em.
            codeField.setWidth((code.length + 1).toFloat(), Unit.EM)
            // only the first line of the message, split on a literal backslash-n
            messageField.value = status.message?.split("\\n")?.firstOrNull() ?: ""
        }
        
        // Visibility is set on every call, so a later result that has a code shows the field
        // again.
        codeField.isVisible = hasCode
        if (hasCode) {
            messageField.addClassName("bc-last")
        } else {
            messageField.removeClassName("bc-last")
        }
        
        // The class is built from the unlocalized result label, so a label of Failed gives
        // bc-result-failed whatever the UI language.
        val style = "bc-result-${result.label.lowercase()}"
        if (style != resultStyle) {
            // On the first call there is no earlier class to remove.
            if (resultStyle.isNotBlank()) {
                codeField.removeClassName(resultStyle)
                messageField.removeClassName(resultStyle)
            }
            resultStyle = style
            codeField.addClassName(resultStyle)
            messageField.addClassName(resultStyle)
        }
        
        return label
    }
}
