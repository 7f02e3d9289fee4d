package com.melrelix.web.component

import com.melrelix.web.util.TabsPanels
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.splitlayout.SplitLayout

/**
 * Frames side by side with a splitter between each two. The splitter after frame n is splitters[n];
 * its position is the percentage of the width left of it that its left side takes.
 */
class SplitPanel : Div() {

    fun interface PositionChangeListener {
        fun positionChanged(splitter: Splitter)
    }

    /**
     * Told when the user drags a splitter.
     */
    val listeners = mutableListOf<PositionChangeListener>()

    /**
     * The splitters, left to right.
     */
    val splitters = mutableListOf<Splitter>()

    /**
     * The frames, left to right.
     */
    val frames = mutableListOf<TabsPanels.Frame>()

    init {
        addClassName("bc-split-panel")
    }

    /**
     * An index outside frames throws IndexOutOfBoundsException.
     */
    operator fun get(index: Int): TabsPanels.Frame = frames[index]

    /**
     * Adds a frame on the right; from the second frame on, a splitter goes before it.
     */
    fun add(frame: TabsPanels.Frame) {
        val last = frames.lastOrNull()
        frames.add(frame)
        if (last == null) {
            // The first frame is added alone, with no splitter.
            super.add(frame)
        } else {
            // The last frame's place is taken by a split of it and the new frame.
            val parent = splitters.lastOrNull()?.layout
            val layout = SplitLayout().apply { setSizeFull() }
            // While there is no splitter the last frame sits directly in this div; otherwise it
            // sits in the parent's secondary slot.
            if (parent == null) remove(last) else parent.remove(last)
            layout.addToPrimary(last)
            layout.addToSecondary(frame)
            if (parent == null) super.add(layout) else parent.addToSecondary(layout)
            splitters.add(Splitter(layout))
        }
    }

    inner class Splitter(val layout: SplitLayout) {

        /**
         * Starts as an even split. In nested layouts it is a share of the width left over: two
         * splitters at 50 give frames of 50%, 25% and 25%.
         */
        var position: Int = 50
            private set

        init {
            layout.setSplitterPosition(position.toDouble())
            layout.addSplitterDragendListener {
                // The layout does not report where the splitter was dropped, so the browser
                // measures it.
                layout.element.executeJs(
                    "const p = this.querySelector(':scope > [slot=\"primary\"]');" +
                    "return p && this.offsetWidth > 0 ? Math.round(100 * p.offsetWidth / this.offsetWidth) : -1;"
                ).then(Int::class.javaObjectType) { measured ->
                    if (measured >= 0) {
                        position = measured
                        listeners.forEach { it.positionChanged(this) }
                    }
                }
            }
        }

        /**
         * Setting the position in code does not notify the listeners.
         */
        fun setSplitterPosition(position: Int) {
            this.position = position
            layout.setSplitterPosition(position.toDouble())
        }
    }
}
