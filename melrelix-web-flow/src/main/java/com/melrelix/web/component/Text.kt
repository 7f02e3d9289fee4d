package com.melrelix.web.component

import com.vaadin.flow.component.html.Div
import org.jsoup.Jsoup
import org.jsoup.safety.Safelist

/**
 * Lines of text, each with its own styles. A line holding markup (a closing tag or a line break,
 * such as a link) is shown as HTML, cleaned of anything but basic formatting and links; any other
 * line is shown as it is, so "job add <name>" keeps its "<name>".
 */
class Text : Div() {

    companion object {
        /**
         * Only a closing tag or a line break counts as markup, so a lone "<name>" does not match
         * and stays plain text.
         */
        private val markup = Regex("</[a-zA-Z]+\\s*>|<br\\s*/?>", RegexOption.IGNORE_CASE)

        /**
         * Basic formatting, plus a target on links and a class on any element.
         */
        private val safelist = Safelist.basic()
            .addAttributes("a", "target")
            .addAttributes(":all", "class")
    }

    init {
        addClassName("bc-text")
    }

    fun addLine(text: String, vararg styles: String) = addLine(text, styles.toList())

    fun addLine(text: String, styles: Collection<String>) {
        add(Div().apply {
            addClassName("bc-line")
            styles.forEach { addClassName(it) }
            if (markup.containsMatchIn(text)) {
                element.setProperty("innerHTML", Jsoup.clean(text, safelist))
            } else {
                // setText shows angle brackets literally instead of as markup.
                setText(text)
            }
        })
    }

    fun clear() {
        removeAll()
    }
}
