package com.melrelix.web.route

import com.melrelix.messaging.CommandConnection
import com.melrelix.web.route.flag.Logout
import com.melrelix.web.view.DesktopView
import com.melrelix.web.view.LoginView
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.router.BeforeEnterEvent
import com.vaadin.flow.router.BeforeEnterObserver
import com.vaadin.flow.router.Route

/**
 * The application's root: a user who is signed in goes to the desktop, anyone else, and a user
 * who just logged out, to the login.
 */
@Route("")
class Default : Div(), BeforeEnterObserver {

    override fun beforeEnter(event: BeforeEnterEvent) {
        val session = event.ui.session
        // The flag is read and removed at once, so it sends the user to the login on the first
        // visit after logout only.
        val loggedOut = session.getAttribute(Logout::class.java) != null
        session.setAttribute(Logout::class.java, null)
        val connection = session.getAttribute(CommandConnection::class.java)
        // A stored connection that is no longer connected also leads to the login.
        if (!loggedOut && connection != null && connection.isConnected) {
            event.forwardTo(DesktopView::class.java)
        } else {
            event.forwardTo(LoginView::class.java)
        }
    }
}
