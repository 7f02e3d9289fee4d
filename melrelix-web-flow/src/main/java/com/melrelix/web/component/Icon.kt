/*
 * Builds icon markup by putting the shared "bc-icon" class together with the classes given to the
 * constructor. The instance only holds those classes, so one Icon can be rendered many times.
 * asElement and asComponent apply the same classes to different element types. The companion holds
 * the icons the web UI uses.
 */
package com.melrelix.web.component

import com.vaadin.flow.component.Component
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.dom.Element

/**
 * Icon defined by CSS classes, added next to the common "bc-icon" class.
 */
class Icon(vararg val classes: String) {
    /**
     * Makes a new bare <i> DOM element on each call, for use where a raw Element rather than a
     * Flow Component is needed.
     */
    fun asElement(): Element =
            Element("i").also {
                it.classList.add("bc-icon")
                it.classList.addAll(classes)
            }

    /**
     * Makes a new Span on each call, with the same class list as asElement, so one shared constant
     * can appear in several layouts at once.
     */
    fun asComponent(): Component =
            Span().also {
                it.classNames.add("bc-icon")
                it.classNames.addAll(classes)
            }

    companion object {
        /**
         * The first three icons use one project-specific class each; the rest pair a style-set
         * class ("fas" or "far") with a glyph class.
         */
        val TONBO = Icon("icon-logo-small")
        val MELRELIX = Icon("icon-logo")
        val MELRELIX_LANDSCAPE = Icon("icon-logo-large")
        val ACLS = Icon("fas", "fa-shield-alt")
        val CALENDAR = Icon("far", "fa-calendar-alt")
        val CLOCK = Icon("fas", "fa-clock")
        val CLOSE = Icon("fas", "fa-window-close")
        val ELLIPSIS = Icon("fas", "fa-ellipsis-h")
        val EXPAND = Icon("fas", "fa-expand-arrows-alt")
        val FORWARD = Icon("fas", "fa-forward")
        val ITEM_CREATE = Icon("fas", "fa-file")
        val ITEM_COPY = Icon("fas", "fa-copy")
        val JOB_FLOW = Icon("fas", "fa-sitemap")
        val HISTORY = Icon("fas", "fa-history")
        val HOME = Icon("fas", "fa-home")
        val INHERIT = Icon("fas", "fa-arrow-circle-up")
        val JOB = Icon("fas", "fa-cog")
        val JOB_OUTPUT = Icon("fas", "fa-upload")
        val LOCK_CLOSED = Icon("fas", "fa-lock")
        val LOCK_OPEN = Icon("fas", "fa-lock-open")
        val MINUS_CIRCLE = Icon("fas", "fa-minus-circle")
        val PROPERTIES = Icon("fas", "fa-code")
        val PUBLIC = Icon("fas", "fa-eye")
        val REFRESH = Icon("fas", "fa-sync")
        val HELP = Icon("fas", "fa-question-circle")
        val SECRET = Icon("fas", "fa-eye-slash")
        val SHOUT = Icon("fas", "fa-bullhorn")
        val SERVER = Icon("fas", "fa-server")
        val START = Icon("fas", "fa-play")
        val STOP = Icon("fas", "fa-stop")
        val TERMINAL = Icon("fas", "fa-terminal")
        val TRASH = Icon("fas", "fa-trash-alt")
        val USER = Icon("fas", "fa-user")
    }
}
