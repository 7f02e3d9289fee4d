/*
 * Builds the licence window by querying the server over the command connection, once for the
 * user's licence and once for the server's, and turning each answer into a Table. A failed query
 * shows an error notification and leaves that tab without a table. The user tab is then hidden,
 * while the server tab is disabled. The show lambda keeps only the selected tab's table visible;
 * it runs on every tab change and once at the end of setup.
 */
package com.melrelix.web.window

import com.melrelix.core.License
import com.melrelix.messaging.CommandConnection
import com.melrelix.messaging.message.LicenseQuery
import com.melrelix.web.component.Icon
import com.melrelix.web.component.Window
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Notify
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.tabs.Tab
import com.vaadin.flow.component.tabs.Tabs

/**
 * The user's licence and the server's, one tab each, as the server reports them.
 */
class LicensesWindow(connection: CommandConnection) : Window(Intl.format("Licenses")) {

    init {
        val userLayout = getLicense(connection, LicenseQuery.Type.USER)?.let { getTable(it) }
        val serverLayout = getLicense(connection, LicenseQuery.Type.SERVER)?.let { getTable(it) }
        val userTab = Tab(Icon.USER.asComponent(), Span(Intl.format("User"))).apply { isVisible = userLayout != null }
        val serverTab = Tab(Icon.SERVER.asComponent(), Span(Intl.format("Server"))).apply { isEnabled = serverLayout != null }
        val tabs = Tabs(userTab, serverTab)
        val show = {
            userLayout?.isVisible = tabs.selectedTab == userTab
            serverLayout?.isVisible = tabs.selectedTab == serverTab
        }
        tabs.addSelectedChangeListener { show() }
        // With no user table, the server tab is selected, so the starting selection is never a
        // hidden tab.
        if (userLayout == null) tabs.selectedTab = serverTab
        // Run once by hand, because the visibility of the tables has to be set before any tab
        // change happens.
        show()
        content.add(tabs)
        userLayout?.let { content.add(it) }
        serverLayout?.let { content.add(it) }
    }

    /**
     * Each row of the licence's table; the expiry row is shown as an error, and the properties
     * row lists one property a line.
     */
    private fun getTable(license: License): Table {
        val expired = Intl.format("expired")
        return Table().apply {
            // Each row is a list of fields: the first is translated as the label, a missing second
            // field shows as empty, and a row whose first field equals the translated word expired
            // gets the error style.
            license.toTable().rows.forEach { fields ->
                addRow(Intl.format(fields[0]), fields.getOrElse(1) { "" }, fields[0] == expired)
            }
        }
    }

    private fun getLicense(connection: CommandConnection, type: LicenseQuery.Type): License? {
        val response = connection.sendReceive(LicenseQuery(type))
        // The server's message becomes the notification's description, and returning null tells
        // init to leave this licence's tab without a table.
        if (!response.result.wasSuccess()) {
            Notify.error(Intl.format("Could not get %1\$s license", type.toString().lowercase()), response.result.message)
            return null
        }
        // A successful response is cast to LicenseQuery.Response; any other response type would
        // throw a ClassCastException here.
        return (response as LicenseQuery.Response).license
    }
}
