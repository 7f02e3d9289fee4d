package com.melrelix.web.component

import com.melrelix.web.util.Intl
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.button.ButtonVariant
import com.vaadin.flow.component.dialog.Dialog
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.H3
import com.vaadin.flow.component.orderedlayout.FlexComponent
import com.vaadin.flow.component.orderedlayout.HorizontalLayout

/**
 * Asks the user to confirm an action. The dialog closes on either button; isConfirmed tells which
 * one it was.
 */
class ConfirmDialog(title: String?, message: String?, confirmText: String? = null) : Dialog() {

    /**
     * It is only ever set to true, so it stays true if the same dialog is reopened after a
     * confirm.
     */
    var isConfirmed = false
        private set

    val confirmButton = Button(confirmText ?: Intl.format("Confirm"))
    val cancelButton = Button(Intl.format("Cancel"))

    init {
        addClassName("bc-confirm")
        isCloseOnEsc = true
        // Esc closes like Cancel and leaves isConfirmed false; an outside click does nothing.
        isCloseOnOutsideClick = false
        if (!title.isNullOrBlank()) {
            add(H3(title))
        }
        if (!message.isNullOrBlank()) {
            // Each line of the message is shown on a line of its own.
            add(Div().apply {
                addClassName("bc-message")
                style.set("white-space", "pre-line")
                text = message
            })
        }
        confirmButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY)
        confirmButton.addClickListener {
            // Set before close, so listeners reacting to the close already see the result.
            isConfirmed = true
            close()
        }
        cancelButton.addClickListener { close() }
        add(HorizontalLayout(cancelButton, confirmButton).apply {
            setWidthFull()
            justifyContentMode = FlexComponent.JustifyContentMode.END
        })
        // Focusing Confirm on open lets Enter accept straight away.
        addOpenedChangeListener { if (it.isOpened) confirmButton.focus() }
    }
}
