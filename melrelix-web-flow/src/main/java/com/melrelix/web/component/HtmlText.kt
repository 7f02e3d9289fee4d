package com.melrelix.web.component

import com.vaadin.flow.component.html.Div
import org.jsoup.Jsoup
import org.jsoup.safety.Safelist

/**
 * Text with basic formatting such as <b>, cleaned of anything else.
 */
class HtmlText : Div() {

    override fun setText(text: String?) {
        // Null becomes empty, and only tags allowed by Jsoup's basic safelist reach innerHTML.
        element.setProperty("innerHTML", Jsoup.clean(text ?: "", Safelist.basic()))
    }
}
