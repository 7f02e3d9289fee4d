package com.melrelix.web.util

import com.vaadin.flow.component.html.Div

/**
 * The modifier keys the user holds down in the browser. The bc_modifiers script (js/Modifiers.js)
 * reports them through the view's modifiersChanged; listeners hear when Alt changes.
 */
class Modifiers : Div() {

    /**
     * Only modifiersChanged updates these.
     */
    var isAlt = false
        private set
    var isControl = false
        private set
    var isShift = false
        private set

    private val listeners = mutableListOf<(Boolean) -> Unit>()

    init {
        style.set("display", "none")
        // The script is added on every attach, so a reattached component still gets reports.
        addAttachListener { it.ui.page.addJavaScript("js/Modifiers.js") }
    }

    fun addListener(listener: (Boolean) -> Unit) {
        listeners.add(listener)
    }

    /**
     * All three states are stored, but listeners hear only Alt changes, and are given the new Alt
     * state.
     */
    fun modifiersChanged(alt: Boolean, control: Boolean, shift: Boolean) {
        val altChanged = alt != isAlt
        isAlt = alt
        isControl = control
        isShift = shift
        if (altChanged) listeners.forEach { it(alt) }
    }
}
