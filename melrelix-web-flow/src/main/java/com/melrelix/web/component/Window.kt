package com.melrelix.web.component

import com.vaadin.flow.component.ComponentUtil
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.dialog.Dialog
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.H3

/**
 * A dialog with a title and a close button, that can be moved. The open windows of a UI can be
 * closed together, as when the connection ends.
 */
open class Window(title: String? = null) : Dialog() {

    companion object {
        /**
         * A private class as the data key keeps other code from reading or replacing the set;
         * LinkedHashSet keeps windows in opening order.
         */
        private class Open : MutableSet<Window> by LinkedHashSet()

        /**
         * Closes every window open in the current UI.
         */
        fun closeAll() {
            /**
             * With no current UI there is nothing to close.
             */
            val ui = UI.getCurrent() ?: return
            /**
             * close removes the window from the set through the opened listener, so the set is
             * copied to a list before iterating.
             */
            ComponentUtil.getData(ui, Open::class.java)?.toList()?.forEach { it.close() }
        }
    }

    protected val content = Div()

    init {
        addClassName("bc-window")
        isDraggable = true
        isResizable = false
        val header = Div().apply {
            addClassNames("bc-header", "bc-flex-horizontal")
            // A null title gives an empty heading.
            add(H3(title ?: "").apply { addClassName("bc-title") })
            add(Icon.CLOSE.asComponent().apply {
                element.classList.add("bc-button")
                element.addEventListener("click") { close() }
            })
        }
        content.addClassName("bc-content")
        add(header, content)
        addOpenedChangeListener { event ->
            val ui = UI.getCurrent() ?: return@addOpenedChangeListener
            val open = ComponentUtil.getData(ui, Open::class.java)
                ?: Open().also { ComponentUtil.setData(ui, Open::class.java, it) }
            if (event.isOpened) open.add(this) else open.remove(this)
        }
    }
}
