/*
 * Lays out facts as pairs of name and value. Each row adds two children in turn, a bc-name span
 * and then a bc-value div, to one Div styled as a grid.
 */
package com.melrelix.web.window

import com.vaadin.flow.component.Component
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span

/**
 * Rows of a name and a value, as the windows show facts.
 */
internal class Table : Div() {

    init {
        addClassNames("bc-table", "bc-grid")
    }

    fun addRow(name: String, value: String, error: Boolean = false) =
        addRow(name, Span(value).apply { if (error) addClassName("bc-error") })

    fun addRow(name: String, value: Component) {
        add(Span(name).apply { addClassName("bc-name") })
        add(Div(value).apply {
            addClassName("bc-value")
            // With pre-line, line breaks inside a value are kept, such as a licence's properties
            // listed one to a line, while other runs of whitespace collapse.
            style.set("white-space", "pre-line")
        })
    }
}
