package com.melrelix.web.data

import com.melrelix.web.util.HasName
import com.melrelix.web.util.TabsPanels
import com.melrelix.web.view.DesktopView
import kotlinx.serialization.Serializable

/**
 * The layout of the desktop, kept in a cookie: the splitter positions, and for each frame its
 * panels in tab order, with the item each shows, and the panel selected.
 */
@Serializable
data class DesktopBean(
    val splitters: List<Int> = listOf(),
    val frames: List<Frame> = listOf(),
) {

    /**
     * Every field has a default, so a cookie that lacks one of them still decodes.
     */
    @Serializable
    data class Frame(val panels: List<Panel> = listOf(), val selected: String? = null)

    @Serializable
    data class Panel(val name: String, val value: String? = null)

    /**
     * Panels are stored by their TabsPanels name. The item is the HasName name as text, or null
     * for panels without one. No selected panel is stored as null.
     */
    constructor(view: DesktopView) : this(
        view.panels.splitters.map { it.position },
        view.panels.frames.map { frame ->
            Frame(
                frame.panels.map { Panel(TabsPanels.getName(it), (it as? HasName)?.name?.toString()) },
                frame.selected?.let { TabsPanels.getName(it) }
            )
        }
    )
}
