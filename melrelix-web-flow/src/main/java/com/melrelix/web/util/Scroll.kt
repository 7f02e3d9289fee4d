package com.melrelix.web.util

import com.vaadin.flow.component.Component

/**
 * Works on the element's own scroll position, not on the page.
 */
object Scroll {

    /**
     * Scrolls the component's own content to the end once the browser has laid it out.
     */
    fun toEnd(component: Component) {
        // Browsers cap scrollTop at its maximum, so scrollHeight always lands at the bottom.
        component.element.executeJs("this.scrollTop = this.scrollHeight")
    }
}
