/*
 * Shows usage limits in a window built once at construction. It queries the server over the
 * command connection, once for the user's limits and once for the server's, and turns each answer
 * into a Table that pairs what is used with the most allowed. A failed query shows an error
 * notification and returns null. The user tab is then hidden, or the server tab disabled. The show
 * lambda keeps only the selected tab's table visible, and the server tab is selected when there is
 * no user table.
 */
package com.melrelix.web.window

import com.melrelix.core.Limit
import com.melrelix.core.user.User
import com.melrelix.messaging.CommandConnection
import com.melrelix.messaging.message.LimitQuery
import com.melrelix.web.component.Icon
import com.melrelix.web.component.Window
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Notify
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.tabs.Tab
import com.vaadin.flow.component.tabs.Tabs
import java.util.Date

/**
 * The user's and the server's limits, one tab each: what is used against the most allowed.
 */
class LimitsWindow(connection: CommandConnection) : Window(Intl.format("Limits")) {

    init {
        // The user table is given the connection's user so it starts with a Username row; the
        // server table gets null and has no such row.
        val userLayout = getLimit(connection, LimitQuery.Type.USER)?.let { getTable(it, connection.user) }
        val serverLayout = getLimit(connection, LimitQuery.Type.SERVER)?.let { getTable(it, null) }
        val userTab = Tab(Icon.USER.asComponent(), Span(Intl.format("User"))).apply { isVisible = userLayout != null }
        val serverTab = Tab(Icon.SERVER.asComponent(), Span(Intl.format("Server"))).apply { isEnabled = serverLayout != null }
        val tabs = Tabs(userTab, serverTab)
        val show = {
            userLayout?.isVisible = tabs.selectedTab == userTab
            serverLayout?.isVisible = tabs.selectedTab == serverTab
        }
        tabs.addSelectedChangeListener { show() }
        if (userLayout == null) tabs.selectedTab = serverTab
        show()
        content.add(tabs)
        userLayout?.let { content.add(it) }
        serverLayout?.let { content.add(it) }
    }

    private fun getTable(limit: Limit, user: User?): Table = Table().apply {
        user?.let { addRow(Intl.format("Username"), it.name) }
        // Limit.format builds each value from the amount used and its maximum.
        addRow(Intl.format("Calendars"), Limit.format(limit.calendars, limit.maxCalendars))
        addRow(Intl.format("Jobs"), Limit.format(limit.jobs, limit.maxJobs))
        addRow(Intl.format("Executions"), Limit.format(limit.executions, limit.maxExecutions))
        // The daily count of executions starts again at this time.
        if (limit.hasLimits()) {
            // Shown only when the limits have limits at all, as hasLimits reports.
            addRow(Intl.format("Jobs/day resets"), Intl.format(Date(limit.executionsEpoch).time))
        }
    }

    private fun getLimit(connection: CommandConnection, type: LimitQuery.Type): Limit? {
        val response = connection.sendReceive(LimitQuery(type))
        // The server's message becomes the notification's description, and null leaves this tab
        // without a table.
        if (!response.result.wasSuccess()) {
            Notify.error(Intl.format("Could not get %1\$s limits", type.toString().lowercase()), response.result.message)
            return null
        }
        // A successful response is cast to LimitQuery.Response; any other type would throw a
        // ClassCastException.
        return (response as LimitQuery.Response).limit
    }
}
