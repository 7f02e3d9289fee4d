package com.melrelix.web.component

import com.vaadin.flow.component.html.Div
import org.jsoup.Jsoup
import org.jsoup.safety.Safelist

/**
 * An error message below a field, with an optional hint in HTML (such as a link to the help). It
 * is hidden while it has neither.
 */
class ErrorField : Div() {

    private val message = Div()
    private val hint = Div()

    init {
        addClassName("bc-error")
        message.addClassName("bc-message")
        hint.addClassName("bc-hint")
        add(message, hint)
        // Runs with both parts empty, so the field starts hidden.
        update()
    }

    fun setMessage(text: String) {
        message.text = text
        message.isVisible = text.isNotBlank()
        update()
    }

    fun setHint(html: String? = null) {
        // A null hint is cleaned as an empty string. The basic safelist is widened to keep target
        // on links.
        hint.element.setProperty("innerHTML", Jsoup.clean(html ?: "", Safelist.basic().addAttributes("a", "target")))
        // Visibility follows the text as it was before cleaning.
        hint.isVisible = !html.isNullOrBlank()
        update()
    }

    private fun update() {
        isVisible = message.text.isNotBlank() || hint.isVisible
    }
}
