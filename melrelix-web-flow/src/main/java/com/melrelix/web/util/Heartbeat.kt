package com.melrelix.web.util

import com.melrelix.messaging.CommandConnection
import com.vaadin.flow.component.AttachEvent
import com.vaadin.flow.component.ClientCallable
import com.vaadin.flow.component.html.Div

/**
 * Keeps the connection from locking while the user works in the browser: a key press or mouse
 * click counts as activity, reported to the server at most once a period. Without activity the
 * connection's own idle timer locks and later closes it.
 */
class Heartbeat(private val connection: CommandConnection) : Div() {

    /**
     * 30000 ms is one report per 30 seconds at most.
     */
    companion object {
        /** Milliseconds between two reports of activity */
        const val PERIOD = 30000
    }

    init {
        // Hidden by style only: an invisible component would not receive the activity calls.
        style.set("display", "none")
    }

    override fun onAttach(attachEvent: AttachEvent) {
        super.onAttach(attachEvent)
        // The listeners are on the document in the capture phase, so keys and clicks handled by
        // any element still count. last starts at 0, so the first activity is reported at once,
        // and $server is checked because it exists only while attached.
        element.executeJs(
            "const el = this; let last = 0;" +
            "const beat = function() { const now = Date.now();" +
            "  if (now - last >= $0 && el.\$server) { last = now; el.\$server.beat(); } };" +
            "document.addEventListener('keydown', beat, true);" +
            "document.addEventListener('mousedown', beat, true);",
            PERIOD
        )
    }

    /**
     * Exposes beat to the browser as $server.beat.
     */
    @ClientCallable
    fun beat() {
        connection.heartbeat()
    }
}
