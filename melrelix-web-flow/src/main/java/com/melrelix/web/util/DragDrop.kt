/*
 * Keeps per-browser-UI drag-and-drop state so that, while a registered source is dragged, only
 * drop targets registered for the same data type are highlighted and report themselves active. The
 * `instance` getter lazily creates one Instance per UI, loads the client script, and drops the
 * entry when the UI detaches or `closed()` runs. Sources map a component to a data type, and
 * targets map each type to a set of DropTargets. Targets are initialized in the browser through a
 * JavaScript call that is retried on each attach until it returns null. `dragStart` and `dragEnd`
 * toggle the TARGET_ACTIVE class and the active flag that `isActive` reads, and `getValue` pulls
 * the dropped value out of a DropEvent.
 */
package com.melrelix.web.util

import com.melrelix.core.Name
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.HasValue
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.dnd.DragSource
import com.vaadin.flow.component.dnd.DropEvent
import com.vaadin.flow.component.dnd.DropTarget
import com.vaadin.flow.component.tabs.Tab
import com.vaadin.flow.component.treegrid.TreeGrid
import elemental.json.JsonType

object DragDrop : UserSession.Listener {

    /**
     * The data type defaults to the component's runtime class, so only targets registered with
     * that same class light up when this component is dragged.
     */
    fun <T : Component> createSource(
            component: T,
            dataType: Class<*> = component.javaClass): DragSource<T> {

        // Keyed by component, so registering the same component again replaces its earlier type.
        instance.sources[component] = dataType

        val source = DragSource.create(component)

        source.addDragStartListener { dragStart(component) }

        source.addDragEndListener { dragEnd(component) }

        return source
    }

    /**
     * Rows of the grid become the drag source; no DragSource is returned, and the grid itself is
     * the key that dragStart and dragEnd look up.
     */
    fun createTreeSource(tree: TreeGrid<*>, dataType: Class<*>) {

        instance.sources[tree] = dataType

        tree.isRowsDraggable = true

        tree.addDragStartListener { dragStart(tree) }

        tree.addDragEndListener { dragEnd(tree) }
    }

    fun <T : Component> createTarget(
            component: T,
            vararg dataTypes: Class<*>): DropTarget<T> {

        // The Instance is captured once, so the attach listener below updates this UI's state
        // without resolving the current UI again.
        val instance = instance

        val target = DropTarget.create(component)

        // Starts inactive, so isActive is false until a matching drag begins.
        instance.active[target] = false

        // With no types given, the target only matches sources registered with the target
        // component's own class.
        val cs = if (dataTypes.isEmpty())
            arrayOf(component.javaClass)
        else
            dataTypes

        cs.forEach { instance.targets.getOrPut(it) { mutableSetOf() }.add(target) }

        // Stays pending until the client-side init answers with JSON null; the attach listener
        // keeps retrying while it is pending.
        instance.unattached += component

        initTarget(instance, component)

        component.addAttachListener { event ->

            if (instance.unattached.contains(component)) {

                initTarget(instance, component)
            } else {
                // Once init has succeeded, the next attach removes this listener, so later
                // re-attaches skip init.
                event.unregisterListener()
            }
        }
        return target
    }

    private fun initTarget(instance: Instance, component: Component) {

        // Needs a current UI, so it must run on the UI thread; the escaped $0 is bound to the
        // component's element.
        UI.getCurrent().page.executeJs(
                "return bc_drop.initTarget(\$0);", component.element)
                .then { result ->
                    if (result.type == JsonType.NULL) {
                        // Any non-null result leaves the component pending for another try on the
                        // next attach.
                        instance.unattached.remove(component)
                    }
                }
    }

    fun isActive(target: DropTarget<*>) = instance.active[target] ?: false

    internal fun dragStart(component: Component) {

        val instance = instance

        // Unregistered components, or types with no targets, do nothing.
        instance.sources[component]?.let { dataType ->

            instance.targets[dataType]?.let { set ->

                set.forEach { target ->

                    val targetComponent = target.dropTargetComponent

                    // only editable fields and tabs accept drops
                    if (targetComponent is HasValue<*, *> && !targetComponent.isReadOnly
                            || targetComponent is Tab) {

                        // Read-only fields and other components are skipped and stay inactive.
                        target.element.classList.add(Styles.TARGET_ACTIVE)

                        instance.active[target] = true
                    }
                }
            }
        }
    }

    internal fun dragEnd(component: Component) {

        val instance = instance

        instance.sources[component]?.let { dataType ->

            instance.targets[dataType]?.forEach {

                // Clears every target of the type, whether or not dragStart activated it.
                it.element.classList.remove(Styles.TARGET_ACTIVE)

                instance.active[it] = false
            }
        }
    }

    fun getValue(event: DropEvent<*>): Any? {

        var value: Any? = try {

            // Optional.get throws when there is no drag data; the catch turns that into null so
            // the fallback below runs.
            event.dragData.get()
        } catch (e: Exception) {

            null
        }
        // For example, a list of rows yields its first row, and a missing payload from a HasValue
        // source registered with Name::class.java yields Name.parse of its value's string; any
        // other case gives null.
        value = when (value) {
            is List<*> -> value.first()
            null -> {

                val component = event.dragSourceComponent.orElse(null)

                when (component) {
                    is HasValue<*, *> -> when (instance.sources[component]) {
                        Name::class.java -> Name.parse(component.value.toString())
                        else -> null
                    }
                    else -> null
                }
            }
            else -> value
        }
        return value
    }

    override fun closed() {
        // Removes only the current UI's state; other UIs keep theirs.
        synchronized(instances) { instances.remove(UI.getCurrent()) }
    }

    /**
     * Shared by all UIs, so every access is synchronized on this map.
     */
    private val instances = mutableMapOf<UI, Instance>()

    private val instance: Instance
        get() {
            val ui = UI.getCurrent()

            return synchronized(instances) {
                instances.getOrPut(ui) {

                    Instance().also {

                        ui.page.addJavaScript("js/DragDrop.js")
                        // Without this, a detached UI's components and targets would stay
                        // referenced in the map.
                        ui.addDetachListener { synchronized(instances) { instances.remove(ui) } }
                        UserSession.add(this)
                    }
                }
            }
        }

    /**
     * Holds one UI's state: source types, targets per type, active flags, and targets still
     * waiting for client init.
     */
    private data class Instance(

            val sources: MutableMap<Component, Class<*>> = mutableMapOf(),

            val targets: MutableMap<Class<*>, MutableSet<DropTarget<*>>> = mutableMapOf(),

            val active: MutableMap<DropTarget<*>, Boolean> = mutableMapOf(),

            val unattached: MutableSet<Component> = mutableSetOf())
}
