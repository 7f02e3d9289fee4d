package com.melrelix.web.util

import com.melrelix.core.LogUtils
import com.vaadin.flow.component.ComponentUtil
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.notification.Notification
import com.vaadin.flow.component.notification.NotificationVariant
import org.apache.logging.log4j.Logger

/**
 * Notifications on the current UI: a caption with an optional description below it. Errors stay
 * until clicked or closed with closeAll; warnings and information close by themselves.
 */
object Notify {

    private val logger: Logger = LogUtils.getLogger(Notify::class.java)

    private const val INFO_DURATION = 3000
    private const val WARNING_DURATION = 5000

    /**
     * A private class used as the key for per-UI data, so each UI keeps its own set of open
     * notifications.
     */
    private class Open : MutableSet<Notification> by mutableSetOf()

    /**
     * A duration of 0 means the notification does not close by itself.
     */
    fun error(caption: String?, description: String? = null) =
        show(caption, description, 0, NotificationVariant.LUMO_ERROR)

    fun warning(caption: String?, description: String? = null) =
        show(caption, description, WARNING_DURATION, NotificationVariant.LUMO_CONTRAST)

    fun info(caption: String?, description: String? = null) =
        show(caption, description, INFO_DURATION, NotificationVariant.LUMO_PRIMARY)

    /**
     * For states the code should never reach: the text is logged and shown as an error.
     */
    fun internal(message: String) {
        logger.error("Internal error - {}", message)
        error(Intl.format("Internal error"), message)
    }

    /**
     * Closes every notification this UI has open.
     */
    fun closeAll() {
        val ui = UI.getCurrent() ?: return
        getOpen(ui)?.let { open ->
            open.toList().forEach { it.close() }
            open.clear()
        }
    }

    private fun show(caption: String?, description: String?, duration: Int, variant: NotificationVariant) {
        // Without a current UI nothing is shown.
        val ui = UI.getCurrent() ?: return
        val content = Div().apply {
            addClassName("bc-notification")
            add(Div().apply {
                addClassName("bc-caption")
                // A null caption shows an empty line; a blank description is left out.
                text = caption ?: ""
            })
            if (!description.isNullOrBlank()) {
                add(Div().apply {
                    addClassName("bc-description")
                    text = description
                })
            }
        }
        val notification = Notification(content).apply {
            this.duration = duration
            position = Notification.Position.TOP_CENTER
            addThemeVariants(variant)
        }
        // A click closes the notification, which is the only way to close an error by hand.
        content.element.addEventListener("click") { notification.close() }
        // The set is created with the UI's first notification.
        val open = getOpen(ui) ?: Open().also { ComponentUtil.setData(ui, Open::class.java, it) }
        open.add(notification)
        // Removed however it closes, so the set holds only open notifications.
        notification.addOpenedChangeListener { if (!it.isOpened) open.remove(notification) }
        notification.open()
    }

    private fun getOpen(ui: UI): Open? = ComponentUtil.getData(ui, Open::class.java)
}
