package com.melrelix.web.component

/**
 * A text area that can start as high as one line of text, growing as lines are added.
 */
class TextArea : com.vaadin.flow.component.textfield.TextArea() {

    fun setOneRow(oneRow: Boolean) {
        // true adds the one-row class and false removes it.
        classNames.set("bc-one-row", oneRow)
    }
}
