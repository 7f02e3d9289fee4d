/*
 * Builds the About window once, at construction: a tab of program and system details and a tab of
 * credits, each backed by its own Div, and only the selected tab's Div is visible. Both use the
 * shared Table of name and value rows. The licence links come from each credit, preferring a
 * bundled licence text over a licence URL.
 */
package com.melrelix.web.window

import com.melrelix.core.Program
import com.melrelix.web.component.Window
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.html.Anchor
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.tabs.Tab
import com.vaadin.flow.component.tabs.Tabs

/**
 * The program's version and the system it runs on, and the software it is made with.
 */
class AboutWindow : Window(Intl.format("About")) {

    init {
        val details = Table().apply {
            addRow(Program.getName(), Program.getVersion().toString())
            addRow(Intl.format("OS"), "${Program.getOsName()} ${Program.getOsArch()} ${Program.getOsVersion()}")
            addRow(Intl.format("Java"), "${Program.getJavaVersion()} ${Program.getJavaVendor()}")
        }
        val copyright = Div(Span(Program.getCopyright())).apply { addClassName("bc-copyright") }
        val detailsLayout = Div(details, copyright)

        val credits = Table()
        Program.getCredits().forEach { credit ->
            val name = credit.nameURL?.takeIf { it.isNotBlank() }
                ?.let { Anchor(it, credit.name).apply { setTarget("_blank") } }
                ?: Span(credit.name)
            // A bundled licence text wins over licenseURL and becomes a relative link under docs;
            // for example, licenseText "apache.txt" links to docs/apache.txt.
            val licenseUrl = credit.licenseText?.takeIf { it.isNotBlank() }?.let { "docs/$it" } ?: credit.licenseURL
            // With a link but no licence name, the link itself is the anchor text; with no link,
            // the licence name is plain text, and empty when there is none.
            val license = licenseUrl?.takeIf { it.isNotBlank() }
                ?.let { Anchor(it, credit.license ?: it).apply { setTarget("_blank") } }
                ?: Span(credit.license ?: "")
            credits.addRow(name.element.text, license)
        }
        // Hidden at first, because the details tab comes first and is the one the tabs start on.
        val creditsLayout = Div(credits).apply { isVisible = false }

        val detailsTab = Tab(Program.getName())
        val creditsTab = Tab(Intl.format("Credits"))
        val tabs = Tabs(detailsTab, creditsTab)
        // The layouts sit beside the tabs in content rather than inside them, so this listener is
        // what switches between them.
        tabs.addSelectedChangeListener {
            detailsLayout.isVisible = tabs.selectedTab == detailsTab
            creditsLayout.isVisible = tabs.selectedTab == creditsTab
        }
        content.add(tabs, detailsLayout, creditsLayout)
    }
}
