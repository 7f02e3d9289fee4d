/*
 * Shows a login form that opens a command connection via ConnectionManager and, on success, stores
 * it in the Vaadin session and navigates to DesktopView. A Binder ties the two required fields to
 * an Item bean, and its validity gates both the login button and the Enter shortcut. Every
 * navigation to this route first tears down any stored connection and UserSession, then reads the
 * optional "eap" and "user" query parameters. earlyAccess is set in afterNavigation and read in
 * login, so the flag reaches the session only through a prior navigation.
 */
package com.melrelix.web.view

import com.melrelix.core.Configs
import com.melrelix.core.Localise
import com.melrelix.core.LogUtils
import com.melrelix.core.Program
import com.melrelix.messaging.CommandConnection
import com.melrelix.web.component.ScreenLock
import com.melrelix.web.util.ConnectionManager
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Notify
import com.melrelix.web.util.PageUtils
import com.melrelix.web.util.Tooltip
import com.melrelix.web.util.UserSession
import com.vaadin.flow.component.Key
import com.vaadin.flow.component.ShortcutEventListener
import com.vaadin.flow.component.Shortcuts
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.button.ButtonVariant
import com.vaadin.flow.component.dependency.StyleSheet
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Image
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.textfield.PasswordField
import com.vaadin.flow.component.textfield.TextField
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.value.ValueChangeMode
import com.vaadin.flow.router.AfterNavigationEvent
import com.vaadin.flow.router.AfterNavigationObserver
import com.vaadin.flow.router.PageTitle
import com.vaadin.flow.router.Route
import com.vaadin.flow.server.VaadinSession

@Route(value = "login")
@PageTitle(value = "MelreLix | Login")
@StyleSheet(value = "fonts/MelreLix/style.css")
@StyleSheet(value = "fonts/font-awesome-4.6.3/css/font-awesome.min.css")
@StyleSheet(value = "fonts/fontawesome-free-5.15.4-web/css/all.min.css")
@StyleSheet(value = "fonts/Roboto-Mono/css/fonts.css")
class LoginView : Div(), AfterNavigationObserver {
    companion object {
        /**
         * Query parameter key whose first value prefills the user name field in afterNavigation.
         */
        private const val USER_NAME = "user"
    }

    /**
     * The binder writes into this bean, and an empty Item() passed to readBean clears both fields.
     */
    data class Item(var name: String = "", var password: String = "")

    private val logger = LogUtils.getLogger(LoginView::class.java)

    /**
     * True when the "eap" query parameter is present, whatever its value, and copied into the
     * session on a successful login.
     */
    private var earlyAccess: Boolean = false

    /**
     * Receives the field values through writeBean just before connecting; passing a new Item to
     * readBean leaves it unchanged.
     */
    private var user: Item

    private val dialog: Div
    private val logo: Image
    private val inputSection: Div
    private val nameField: TextField
    private val passwordField: PasswordField
    private val actionsSection: Div
    private val loginButton: Button
    private val version: Div

    private val binder: Binder<Item>

    private val enterListener: ShortcutEventListener

    init {
        addClassName("bc-login-view")

        // Expects the key to hold a String, and a blank value adds no theme class.
        val theme = Configs.get("melrelix.environment.theme") as String
        if (theme.isNotBlank()) {
            addClassName("bc-$theme")
        }

        setSizeFull()

        Intl.init()
        user = Item()

        // Splash
        dialog = Div()
        dialog.addClassName("bc-dialog")
        add(dialog)

        logo = Image("images/logo-splash.svg", Intl.format("MelreLix logo"))
        Tooltip.set(logo, Program.getVersion().toString())
        dialog.add(logo)

        // Inputs
        inputSection = Div()
        inputSection.addClassNames("bc-inputs")
        dialog.add(inputSection)

        nameField = TextField(Intl.format("User name"))
        nameField.setWidthFull()
        // EAGER updates the value and binder status on every keystroke, so the button's enabled
        // state tracks typing.
        nameField.setValueChangeMode(ValueChangeMode.EAGER)
        // Typing closes any open notifications, such as an error from the last attempt.
        nameField.addInputListener {
            Notify.closeAll()
        }
        inputSection.add(nameField)

        passwordField = PasswordField(Intl.format("Password"))
        passwordField.setWidthFull()
        passwordField.isRevealButtonVisible = false
        passwordField.setValueChangeMode(ValueChangeMode.EAGER)
        passwordField.addInputListener {
            Notify.closeAll()
        }
        inputSection.add(passwordField)

        // Actions
        actionsSection = Div()
        actionsSection.addClassName("bc-actions")
        dialog.add(actionsSection)

        loginButton = Button(Intl.format("Login"))
        loginButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY)
        // Disabling on click blocks a second submission while login runs.
        loginButton.setDisableOnClick(true)
        loginButton.addClickListener {
            login()
        }
        actionsSection.add(loginButton)

        val environment = Configs.get("melrelix.environment.name") as String
        if (environment.isNotBlank()) {
            val description = Span()
            description.addClassName("bc-description")
            description.add(Intl.format("to %1\$s", environment))
            actionsSection.add(description)
        }

        version = Div()
        version.addClassName("bc-copyright")
        version.add(Program.getVersion().toString())
        add(version)

        // Binder
        binder = Binder(Item::class.java)
        binder.forField(nameField).asRequired().bind("name")
        binder.forField(passwordField).asRequired().bind("password")

        // The button is enabled only while both required fields hold text; after a failed login
        // the cleared form disables it until the user types again.
        binder.addStatusChangeListener {
            loginButton.isEnabled = binder.isValid
        }

        binder.readBean(user)

        // Shortcut
        enterListener = ShortcutEventListener {
            // When both fields are filled, Enter clicks in the client so disable-on-click applies;
            // otherwise, with a name typed and an empty password, Enter in the name field moves
            // focus to the password field.
            if (binder.isValid) loginButton.clickInClient()
            else if (it.source == nameField && nameField.isEmpty.not()) passwordField.focus()
            else if (it.source == passwordField && passwordField.isEmpty.not()) nameField.focus()
        }

        PageUtils.init()

        // Mnemonics
        val enterRegistration = Shortcuts.addShortcutListener(this, enterListener, Key.ENTER)
        // The shortcut fires only when Enter is pressed inside one of the two fields.
        enterRegistration.listenOn(nameField, passwordField)
    }

    private fun login() {
        // writeBean throws if a field is invalid, which the button's enabled state normally
        // prevents.
        binder.writeBean(user)

        // A null connection counts as a failed login, so the form is cleared and focus returns to
        // the name field.
        val connection = ConnectionManager.connect(user.name, user.password)
        if (connection != null) {
            val ui = UI.getCurrent()
            // Session attributes and navigation run under the session lock through ui.access.
            ui.access {
                ui.session.setAttribute(CommandConnection::class.java, connection)
                ui.session.setAttribute("MELRELIX_EARLY_ACCESS", earlyAccess)
                ui.navigate(DesktopView::class.java)
            }
        } else {
            binder.readBean(Item())
            nameField.focus()
        }
    }

    private fun logout() {
        val session = VaadinSession.getCurrent() ?: return
        val connection = session.getAttribute(CommandConnection::class.java)
        if (connection != null) {
            connection.setConnectionListener(null)
            // The user is read before close so an error message can still name it.
            val user = connection.user

            // A failing close is logged and reported, but the session attributes below are cleared
            // anyway.
            try {
                connection.close()
            } catch (ex: Exception) {
                Localise.logError(logger, ex, "Unexpected exception - %1\$s", ex.message)
                Notify.error(
                    "Unexpected exception",
                    Intl.format("Disconnecting %1\$s - %2\$s", user.name, ex.message)
                )
            }

            // Clearing the lock state and the connection leaves later views with no stored
            // connection.
            session.access {
                session.setAttribute(ScreenLock.State::class.java, null)
                session.setAttribute(CommandConnection::class.java, null)
            }
        }

        // Runs whenever a Vaadin session exists, even if no connection was stored.
        UserSession.close()
    }

    override fun afterNavigation(event: AfterNavigationEvent?) {
        // Logging out first means any arrival on this route ends the previous session.
        this.logout()

        earlyAccess = event?.location?.queryParameters?.parameters?.containsKey("eap") ?: false

        // Only the first value is used, so ?user=a&user=b prefills "a" and focuses the password
        // field.
        val user = event?.location?.queryParameters?.parameters?.get(USER_NAME)
        if (user != null) {
            binder.readBean(Item(user.first()))
            passwordField.focus()
        } else {
            binder.readBean(Item())
            nameField.focus()
        }
    }
}
