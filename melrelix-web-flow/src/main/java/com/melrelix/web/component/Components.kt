package com.melrelix.web.component

import com.melrelix.core.City
import com.melrelix.core.schedule.Schedule
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.HasStyle
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.dom.ClassList

/**
 * The schedule type picked last, with which a new schedule editor starts.
 */
var lastType: Schedule.Type = Schedule.Type.DAILY

/**
 * The city picked last for a solar schedule, with which a new solar editor starts.
 */
var lastCity: City? = null

/**
 * The class names of a component, as on its element.
 */
val HasStyle.classList: ClassList
    get() = classNames

/**
 * One cell of a help table: a label is shown in bold, and html text is shown as markup.
 */
fun createHelpEntry(text: String, label: Boolean = false, html: Boolean = false): Component =
    Span().apply {
        addClassName(if (label) "bc-help-label" else "bc-help-text")
        // With html set, text is written as innerHTML as given; otherwise setText shows it as
        // plain text.
        if (html) element.setProperty("innerHTML", text) else setText(text)
    }
