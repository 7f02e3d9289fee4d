package com.melrelix.web.util

import com.melrelix.core.InetSocketAddress
import com.melrelix.core.Localise
import com.melrelix.core.LogUtils
import com.melrelix.messaging.CommandConnection
import com.melrelix.messaging.Connection
import com.melrelix.messaging.ConnectionException
import com.vaadin.flow.server.VaadinSession
import org.apache.logging.log4j.Logger

/**
 * Opens the connection of a web user: each user signs in to the cluster with their own
 * CommandConnection, next to the web server's own connection that the launcher keeps.
 */
object ConnectionManager {

    private val logger: Logger = LogUtils.getLogger(ConnectionManager::class.java)

    /**
     * Returns null when the user cannot sign in; the reason is then shown to the user.
     */
    fun connect(user: String, password: String): CommandConnection? {
        // Only the browser's host is known, so the port is 0. An address that cannot be parsed is
        // logged, and the user connects without one.
        val clientAddress = VaadinSession.getCurrent()?.browser?.address?.let { address ->
            try {
                InetSocketAddress(address, 0)
            } catch (e: Exception) {
                logger.warn("could not parse {} - {}", address, e.message)
                null
            }
        }
        // A ConnectionException is treated as failed authentication and logged as a warning; any
        // other failure is logged as an error with its exception. Both show a notification and
        // return null.
        return try {
            CommandConnection(user, password, Connection.Type.WEB, null, clientAddress)
        } catch (e: ConnectionException) {
            Localise.logWarn(logger, "Could not authenticate %1\$s - %2\$s", user, e.message)
            Notify.error(Intl.format("Login failed"), e.message)
            null
        } catch (e: Exception) {
            Localise.logError(logger, e, "Could not connect %1\$s - %2\$s", user, e.message)
            Notify.error(Intl.format("Could not connect to %1\$s server", "MelreLix"), e.message)
            null
        }
    }
}
