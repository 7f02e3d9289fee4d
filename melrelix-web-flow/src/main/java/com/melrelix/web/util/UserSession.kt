package com.melrelix.web.util

import com.vaadin.flow.server.VaadinSession

/**
 * Objects that keep state for a user session and drop it when the user logs out.
 */
object UserSession {

    fun interface Listener {
        fun closed()
    }

    /**
     * The private class is the session attribute key, so the set is reached only through add and
     * close.
     */
    private class Listeners : MutableSet<Listener> by LinkedHashSet()

    /**
     * Adding the same listener again has no effect.
     */
    fun add(listener: Listener) {
        /**
         * Without a current session the listener is not kept and close will never call it.
         */
        val session = VaadinSession.getCurrent() ?: return
        val listeners = session.getAttribute(Listeners::class.java)
            ?: Listeners().also { session.setAttribute(Listeners::class.java, it) }
        listeners.add(listener)
    }

    /**
     * Tells each listener once that the session closed; a listener must be added again for the
     * next login.
     */
    fun close() {
        val session = VaadinSession.getCurrent() ?: return
        session.getAttribute(Listeners::class.java)?.let { listeners ->
            session.setAttribute(Listeners::class.java, null)
            listeners.forEach { it.closed() }
        }
    }
}
