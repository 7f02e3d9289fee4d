package com.melrelix.web.util

import com.melrelix.core.Localise
import com.melrelix.core.TimeUtils
import com.vaadin.flow.component.UI
import com.vaadin.flow.server.VaadinSession
import java.util.TimeZone

/**
 * Localised texts and times for the current user: texts go through Localise, and times are shown
 * in the browser's time zone, which init reads once per session.
 */
object Intl {

    private const val TIME_ZONE = "MELRELIX_TIME_ZONE"

    /**
     * Asks the browser for its time zone and keeps it in the session. Until the answer arrives, or
     * when the zone is unknown here, times are shown in the server's zone.
     */
    fun init() {
        val ui = UI.getCurrent() ?: return
        val session = ui.session
        // The locale is set again on every call, because it applies to the current thread only.
        Localise.setThreadLocale(ui.locale)
        // Asked once per session; when the zone is unknown the attribute stays unset, so the next
        // init asks again.
        if (session.getAttribute(TIME_ZONE) == null) {
            ui.page.retrieveExtendedClientDetails { details ->
                TimeUtils.getTimeZone(details.timeZoneId)?.let { session.setAttribute(TIME_ZONE, it) }
            }
        }
    }

    /**
     * The user's time zone, or the server's when the browser's is not known.
     */
    val timeZone: TimeZone
        get() = VaadinSession.getCurrent()?.getAttribute(TIME_ZONE) as TimeZone? ?: TimeZone.getDefault()

    /**
     * Without arguments the text is only translated, so a "%" in it is kept as is.
     */
    fun format(text: String, vararg args: Any?): String =
        if (args.isEmpty()) Localise.format(text) else Localise.format(text, *args)

    /**
     * Uses the user's zone in short form.
     */
    fun format(time: Long): String = TimeUtils.format(time, timeZone)

    /**
     * Ignores the user's zone in favour of the one given.
     */
    fun format(time: Long, timeZone: TimeZone, full: Boolean): String = TimeUtils.format(time, timeZone, full)
}
