package com.melrelix.web.component

import com.melrelix.core.job.Output
import com.vaadin.flow.component.html.Div

/**
 * A job's output, line by line as written; the lines left out between head and tail are marked by
 * the separator.
 */
class OutputField : Div() {

    init {
        addClassName("bc-output")
    }

    fun setValue(output: Output) {
        removeAll()
        output.lines.forEach { line ->
            add(Div().apply {
                addClassName("bc-line")
                // Set as text, not HTML, so each output line is shown exactly as written.
                text = line
            })
        }
    }
}
