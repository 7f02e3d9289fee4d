/*
 * A full-size overlay that blocks the desktop until the user re-enters a password. The lock is
 * recorded as a State in the Vaadin session, so a newly built instance starts out visible while a
 * lock is pending. show stores that State, resets the attempt counter and reveals the overlay.
 * unlock reads the State back and authenticates through its connection: on success it clears the
 * state and hides, on failure it counts the miss or falls back to logout. The binder only tracks
 * whether the password field is non-empty, which gates both the Unlock button and the Enter
 * shortcut.
 */
package com.melrelix.web.component

import com.melrelix.core.Configs
import com.melrelix.core.Program
import com.melrelix.messaging.CommandConnection
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Notify
import com.melrelix.web.util.Styles
import com.melrelix.web.util.Tooltip
import com.melrelix.web.view.DesktopView
import com.vaadin.flow.component.Key
import com.vaadin.flow.component.ShortcutEventListener
import com.vaadin.flow.component.Shortcuts
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.button.ButtonVariant
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Image
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.orderedlayout.HorizontalLayout
import com.vaadin.flow.component.textfield.PasswordField
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.value.ValueChangeMode

class ScreenLock(private val desktopView: DesktopView) : Div() {
    private val dialog: Div
    private val logo: Image
    private val messageSection: Div
    private val messageText: Span
    private val inputSection: Div
    private val passwordField: PasswordField
    private val actionsSection: HorizontalLayout
    private val unlockButton: Button
    private val logoutButton: Button

    /**
     * Read when the lock is built and again on each show; every wrong password decrements it, so
     * with a value of 3 the third failure logs out instead of showing "Incorrect password".
     */
    private var unlockAttempts = (Configs.get("melrelix.connection.unlock.attempts") as Number).toInt()

    /**
     * Its presence as a session attribute is what marks the screen as locked; the connection is
     * the one unlock authenticates against.
     */
    data class State(var connection: CommandConnection?, var message: String?)

    private val binder: Binder<Item>

    /**
     * Bound to the password field; readBean(Item()) is how the field is emptied after each attempt
     * and on show.
     */
    data class Item(var password: String = "")

    init {
        addClassName("bc-screen-lock")
        style[Styles.Z_INDEX] = Styles.Z_INDEX_SCREEN_LOCK

        setSizeFull()

        dialog = Div()
        dialog.addClassName("bc-dialog")
        add(dialog)

        logo = Image("images/logo-splash.svg", Intl.format("MelreLix logo"))
        Tooltip.set(logo, Program.getVersion().toString())
        dialog.add(logo)

        messageSection = Div()
        messageSection.addClassName("bc-message")
        dialog.add(messageSection)

        messageText = Span()
        messageSection.add(messageText)

        inputSection = Div()
        inputSection.addClassName("bc-inputs")
        dialog.add(inputSection)

        this.passwordField = PasswordField(Intl.format("Password"))
        this.passwordField.setWidthFull()
        this.passwordField.setRevealButtonVisible(false)
        this.passwordField.setValueChangeMode(ValueChangeMode.EAGER)
        this.passwordField.addInputListener {
            Notify.closeAll()
        }
        this.passwordField.clear()
        inputSection.add(passwordField)

        actionsSection = HorizontalLayout()
        actionsSection.addClassName("bc-actions")
        dialog.add(actionsSection)

        this.unlockButton = Button(Intl.format("Unlock"))
        this.unlockButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY)
        // Disabling on click stops repeat submissions while unlock runs; the binder status
        // listener below re-enables the button once the field is valid again.
        this.unlockButton.setDisableOnClick(true)
        this.unlockButton.addClickListener {
            unlock()
        }
        actionsSection.add(unlockButton)

        this.logoutButton = Button(Intl.format("or Log out"))
        val environment = Configs.get("melrelix.environment.name") as String
        if (environment.isNotBlank()) {
            logoutButton.text = Intl.format("or Log out of %1\$s", environment)
        }
        this.logoutButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY)
        this.logoutButton.setDisableOnClick(true)
        this.logoutButton.addClickListener {
            logout()
        }
        actionsSection.add(logoutButton)

        this.binder = Binder<Item>(Item::class.java)
        this.binder.forField(this.passwordField).asRequired().bind("password")
        // The password is required, so the button stays disabled while the field is empty.
        this.binder.addStatusChangeListener {
            this.unlockButton.isEnabled = binder.isValid
        }
        this.binder.readBean(Item())

        // A State already in the session shows the overlay at once with its message; without one
        // the lock stays hidden until show.
        val state = getState()
        state?.let { state ->
            this.messageText.text = state.message
        }
        this.isVisible = state != null
        // Enter in the password field clicks Unlock on the client side, so it goes through the
        // same disable-on-click path as a mouse click; nothing happens while the field is empty.
        val shortcut = Shortcuts.addShortcutListener(
            this,
            ShortcutEventListener {
                if (binder.isValid) {
                    UI.getCurrent().access {
                        this.unlockButton.clickInClient()
                    }
                }
            },
            Key.ENTER
        )
        shortcut.listenOn(this.passwordField)
    }

    /**
     * Undoes what a logout click changes: the overlay goes back to the lock z-index and the logout
     * button, disabled on click, becomes usable again.
     */
    fun rearm() {
        UI.getCurrent().access {
            style[Styles.Z_INDEX] = Styles.Z_INDEX_SCREEN_LOCK
            this.logoutButton.isEnabled = true
        }
    }

    private fun getState(): State? {
        return UI.getCurrent().session.getAttribute(State::class.java)
    }

    /**
     * The write runs inside ui.access and only while attached; on a detached instance it is
     * dropped and the session keeps its previous State.
     */
    private fun setState(state: State?) {
        if (this.isAttached) {
            this.ui.get().let { ui ->
                ui.access {
                    ui.session.setAttribute(State::class.java, state)
                }
            }
        }
    }

    /**
     * Does nothing if already visible, so a second lock keeps the first connection and message. It
     * also does nothing while detached, because both the state write and the UI update need an
     * attached UI.
     */
    fun show(connection: CommandConnection?, message: String?) {
        if (this.isVisible) {
            return
        }
        val state = State(connection, message)
        this.setState(state)
        if (this.isAttached) {
            this.ui.get().let { ui ->
                ui.access {
                    unlockAttempts = (Configs.get("melrelix.connection.unlock.attempts") as Number).toInt()
                    this.messageText.text = state.message
                    this.passwordField.focus()
                    this.binder.readBean(Item())
                    this.isVisible = true
                    // Push sends the changes to the browser without waiting for a client round
                    // trip.
                    ui.push()
                }
            }
        }
    }

    private fun logout() {
        UI.getCurrent().access {
            // The z-index is raised to the logout level before the view logs out.
            style[Styles.Z_INDEX] = Styles.Z_INDEX_LOGOUT
            desktopView.logout(true)
        }
    }

    private fun unlock() {
        val state = getState()
        if (state != null) {
            // A missing or closed connection cannot authenticate, so the only way forward is
            // logging out.
            if (state.connection?.isConnected != true) {
                Notify.error(Intl.format("Connection closed"))
                logout()
            } else if (state.connection?.authenticate(passwordField.value) == true) {
                // The state is cleared before hiding, so a lock built later in this session does
                // not start visible. The early return skips the field reset below.
                this.setState(null)
                super.setVisible(false)
                desktopView.checkForUpdates()
                return
            } else {
                unlockAttempts--
                if (unlockAttempts <= 0) {
                    Notify.error(Intl.format("Too many password failures"))
                    logout()
                } else {
                    Notify.error(Intl.format("Incorrect password"))
                }
            }
        } else {
            // No State means unlock ran without a prior show; the stack trace is dumped and the
            // user is logged out.
            Thread.dumpStack()
            Notify.error(Intl.format("Unknown state"))
            logout()
        }
        // Every path that does not succeed empties the password and puts focus back on it.
        this.binder.readBean(Item())
        this.passwordField.focus()
    }
}
