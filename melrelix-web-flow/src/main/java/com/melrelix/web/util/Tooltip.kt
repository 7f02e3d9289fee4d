package com.melrelix.web.util

import com.vaadin.flow.component.Component
import dev.mett.vaadin.tooltip.Tooltips
import dev.mett.vaadin.tooltip.config.TooltipConfiguration

/**
 * Tooltips of the current UI. Texts are HTML (a line break is written as <br>) unless TEXT_CONFIG
 * is given.
 */
object Tooltip {

    /**
     * Shows the text as it is, for texts such as file names or URIs that are not HTML.
     */
    val TEXT_CONFIG: TooltipConfiguration = TooltipConfiguration().setAllowHTML(false)

    /**
     * Without a config the library's default settings apply, so the text is rendered as HTML; pass
     * TEXT_CONFIG for text that must show literally.
     */
    fun set(component: Component, text: String?, config: TooltipConfiguration? = null) {
        if (config != null) {
            Tooltips.getCurrent().setTooltip(component, text, config)
        } else {
            Tooltips.getCurrent().setTooltip(component, text)
        }
    }

    /**
     * Removes the tooltip from the current UI's tooltips only.
     */
    fun clear(component: Component) {
        Tooltips.getCurrent().removeTooltip(component)
    }
}
