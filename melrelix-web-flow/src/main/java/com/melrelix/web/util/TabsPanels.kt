package com.melrelix.web.util

import com.melrelix.web.panel.AbstractPanel
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.tabs.Tab
import com.vaadin.flow.component.tabs.Tabs

/**
 * The desktop's frames: each frame shows one of its panels at a time, chosen with a row of tabs.
 * A panel is known by its name (its class name), which the saved desktop layout uses.
 */
class TabsPanels {

    fun interface ChangeListener {
        fun changed()
    }

    /**
     * Told when the user picks another tab.
     */
    val listeners = mutableListOf<ChangeListener>()

    private val frames = mutableListOf<Frame>()

    /**
     * Adds a frame, shown or hidden.
     */
    fun addFrame(visible: Boolean): Frame = Frame().also {
        it.isVisible = visible
        frames.add(it)
    }

    /**
     * Shows the panel in its frame; with focus, the panel also takes the keyboard focus.
     */
    fun select(panel: Component, focus: Boolean) {
        // Throws for any component that is not an AbstractPanel.
        val abstractPanel = panel as AbstractPanel
        // A panel that is in no frame is neither shown nor focused.
        frames.firstOrNull { it.contains(panel) }?.let { frame ->
            frame.select(abstractPanel)
            if (focus) abstractPanel.focus()
        }
    }

    /**
     * Shows the panel of that name; a hidden or unknown panel is not shown.
     */
    fun select(name: String) {
        // Names come from class names, so in each frame the first panel of that class is selected.
        frames.forEach { frame ->
            frame.panels.firstOrNull { getName(it) == name }?.let { frame.select(it) }
        }
    }

    /**
     * Hides the panel's tab; another tab of its frame is shown in its place.
     */
    fun hide(panel: Component) {
        frames.firstOrNull { it.contains(panel) }?.hide(panel as AbstractPanel)
    }

    /**
     * Moves the panel of that name to a frame, at the given tab position.
     */
    fun moveTab(name: String, frameIndex: Int, tabIndex: Int) {
        // A frame index out of range moves nothing.
        val target = frames.getOrNull(frameIndex) ?: return
        frames.forEach { frame ->
            frame.panels.firstOrNull { getName(it) == name }?.let { panel ->
                val hidden = frame.isHidden(panel)
                frame.remove(panel)
                target.addTab(panel, tabIndex)
                if (hidden) target.hide(panel)
                // Returns from moveTab itself, so only the first panel found is moved.
                return
            }
        }
    }

    companion object {
        /**
         * The simple class name, so TerminalPanel gives "TerminalPanel".
         */
        fun getName(panel: AbstractPanel): String = panel.javaClass.simpleName
    }

    /**
     * A row of tabs above the panel of the selected tab.
     */
    inner class Frame : Div() {

        private val tabs = Tabs()
        private val content = Div()
        private val tabPanels = mutableMapOf<Tab, AbstractPanel>()

        init {
            addClassNames("bc-frame", Styles.FLEX_VERTICAL)
            tabs.addClassName("bc-tabs")
            content.addClassNames("bc-frame-content", Styles.FLEX_FILL)
            add(tabs, content)
            tabs.addSelectedChangeListener { event ->
                showSelected()
                // Only a user's choice notifies listeners; selections made in code do not.
                if (event.isFromClient) {
                    listeners.forEach { it.changed() }
                }
            }
        }

        /**
         * The panels in tab order.
         */
        val panels: List<AbstractPanel>
            get() = tabs.children.toList().mapNotNull { tabPanels[it] }

        val selected: AbstractPanel?
            get() = tabs.selectedTab?.let { tabPanels[it] }

        fun addTab(panel: AbstractPanel) = addTab(panel, tabs.componentCount)

        fun addTab(panel: AbstractPanel, index: Int) {
            val tab = Tab().apply {
                panel.icon?.let { add(it.asComponent()) }
                add(Span(panel.title))
            }
            tabPanels[tab] = panel
            // Out-of-range indexes are clamped: with 3 tabs, 99 becomes 3 (the end) and -1 becomes
            // 0.
            tabs.addComponentAtIndex(index.coerceIn(0, tabs.componentCount), tab)
            // Added hidden; showSelected shows it only if its tab is the selected one.
            panel.isVisible = false
            content.add(panel)
            showSelected()
        }

        fun contains(panel: Component) = tabPanels.containsValue(panel)

        fun select(panel: AbstractPanel) {
            // A hidden tab cannot be selected.
            getTab(panel)?.takeIf { it.isVisible }?.let { tabs.selectedTab = it }
        }

        fun hide(panel: AbstractPanel) {
            getTab(panel)?.let { tab ->
                tab.isVisible = false
                if (tabs.selectedTab == tab) {
                    // The next visible tab follows the order in which tabs were added; with none
                    // visible, no panel is shown.
                    tabs.selectedTab = tabPanels.keys.firstOrNull { it.isVisible }
                }
                showSelected()
            }
        }

        /**
         * An unknown panel counts as not hidden.
         */
        fun isHidden(panel: AbstractPanel) = getTab(panel)?.isVisible == false

        fun remove(panel: AbstractPanel) {
            getTab(panel)?.let { tab ->
                tabs.remove(tab)
                tabPanels.remove(tab)
                content.remove(panel)
                showSelected()
            }
        }

        private fun getTab(panel: Component) = tabPanels.entries.firstOrNull { it.value == panel }?.key

        /**
         * Only the selected panel is visible; a panel shown again selects its item once more.
         */
        private fun showSelected() {
            val selected = selected
            // Visibility is set only where it changes, so no needless updates go to the browser.
            tabPanels.values.forEach { if (it != selected && it.isVisible) it.isVisible = false }
            if (selected != null && !selected.isVisible) selected.isVisible = true
        }
    }
}
