/*
 * Shows the job, calendar and property names of an assigned NameData as a Vaadin tree, with add,
 * duplicate and delete actions in a footer menu bar. Assigning data wires the tree's provider,
 * expands root and the user's home group, and registers this panel for selection and data-change
 * events. Clicks in rows, and selections made by the user in the tree, are passed to
 * NameData.select, and selection events return through nameSelected, which recomputes which
 * buttons are enabled. Selections reported as not coming from the explorer also expand, select and
 * scroll the tree. The desktop view and editor panels are set from outside after construction, and
 * the actions check each of them for null before use.
 */
package com.melrelix.web.panel

import com.melrelix.core.Name
import com.melrelix.core.job.Job
import com.melrelix.messaging.message.CalendarCommand
import com.melrelix.messaging.message.JobCommand
import com.melrelix.messaging.message.PropertyCommand
import com.melrelix.messaging.message.calendar.Calendar
import com.melrelix.messaging.proto.ProtoJob
import com.melrelix.web.component.ConfirmDialog
import com.melrelix.web.component.Icon
import com.melrelix.web.data.NameData
import com.melrelix.web.data.NameData.Type
import com.melrelix.web.util.DragDrop
import com.melrelix.web.util.HasName
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Notify
import com.melrelix.web.util.Tooltip
import com.melrelix.web.view.DesktopView
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.Text
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.contextmenu.HasMenuItems
import com.vaadin.flow.component.contextmenu.MenuItem
import com.vaadin.flow.component.contextmenu.SubMenu
import com.vaadin.flow.component.grid.GridVariant
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.menubar.MenuBar
import com.vaadin.flow.component.menubar.MenuBarVariant
import com.vaadin.flow.component.treegrid.TreeGrid
import com.vaadin.flow.data.provider.DataChangeEvent
import com.vaadin.flow.data.provider.DataProviderListener
import kotlin.math.max

/**
 * Serves as both the selection listener and the data provider listener of whatever NameData is
 * assigned; every menu-item field is assigned once in init.
 */
class ExplorerPanel : AbstractPanel("Jobs/Calendars", Icon.HOME, Intl.format("Nothing to see here")),
    NameData.SelectListener, DataProviderListener<Name> {

    private val tree = TreeGrid<Name>()
    private val actionsMenu: MenuBar
    private val addButton: MenuItem
    private val addMenu: SubMenu
    /**
     * Used by createName to bring the target panel forward; when null that step is skipped.
     */
    var desktopView: DesktopView? = null
    /**
     * Receives Add job requests and is cleared after a job is deleted; the add action posts an
     * internal notice when it is null.
     */
    var jobPanel: JobPanel? = null
    private val addJobButton: MenuItem
    var calendarPanel: CalendarPanel? = null
    private val addCalendarButton: MenuItem
    var propertiesPanel: PropertiesPanel? = null
    private val addPropertiesButton: MenuItem
    private val duplicateButton: MenuItem
    private val deleteButton: MenuItem

    override var data: NameData?
        get() = super.data
        set(value) {
            super.data = value
            // Only a non-null value replaces the tree provider, so assigning null leaves the old
            // provider in place.
            if (value != null) tree.setDataProvider(value)
            tree.expand(Name.ROOT)

            // When the connection has a user with a home group, that group and its collapsed
            // parents are expanded and it is selected.
            value?.connection?.user?.home?.let {
                expand(it)
                value.select(it, Type.GROUP, true)
            }
            // Registering both listeners lets selection changes and item refreshes in NameData
            // update this panel's tree and buttons.
            value?.addSelectListener(this)
            value?.addDataProviderListener(this)
        }

    init {
        tree.apply {
            setSizeFull()
            addThemeVariants(GridVariant.LUMO_COMPACT)
            addThemeVariants(GridVariant.LUMO_NO_ROW_BORDERS)
            addClassName("bc-explorer")
            // Each row is rendered by getLabel, which builds the icons, status classes and click
            // handlers for that name.
            addComponentHierarchyColumn { getLabel(it) }
            // Collapse and expand events are copied into the data's treeState, which nameSelected
            // later uses to find row indexes for scrolling.
            addCollapseListener { e -> e.items.forEach { data?.treeState?.collapse(it) } }
            addExpandListener { e -> e.items.forEach { data?.treeState?.expand(it) } }
            // Only user-driven selections are forwarded; tree.select calls made from code have
            // isFromClient false and so are not sent back to the data.
            addSelectionListener { e ->
                if (e.isFromClient) data?.apply { e.firstSelectedItem.ifPresent { select(it, null, true) } }
            }
        }

        // Lets tree rows be dragged as Name items.
        DragDrop.createTreeSource(tree, Name::class.java)
        addLayer(tree)

        // Actions
        actionsMenu = MenuBar().apply {
            addThemeVariants(MenuBarVariant.LUMO_ICON)
        }
        addFooterItem(actionsMenu)

        // With a blank label and description the add item shows only its icon; its tooltip is set
        // later by updateActionButtons.
        addButton = createMenuItem(actionsMenu, Icon.ITEM_CREATE, "", "")
        // Stays disabled until a selection with write permission on its group enables it.
        addButton.isEnabled = false
        addMenu = addButton.subMenu

        // Each add entry hands the target group to its panel through createName.
        addJobButton = createMenuItem(addMenu, Icon.JOB, Intl.format("Job"), Intl.format("Add job"))
        addJobButton.addClickListener {
            jobPanel?.let { createName(it) } ?: Notify.internal("Job panel is unset")
        }
        addCalendarButton = createMenuItem(addMenu, Icon.CALENDAR, Intl.format("Calendar"), Intl.format("Add calendar"))
        addCalendarButton.addClickListener {
            calendarPanel?.let { createName(it) } ?: Notify.internal("Calendar panel is unset")
        }
        addPropertiesButton = createMenuItem(
            addMenu,
            Icon.PROPERTIES,
            Intl.format("Properties"),
            Intl.format("Add properties")
        )
        addPropertiesButton.addClickListener {
            propertiesPanel?.let { createName(it) } ?: Notify.internal("Properties panel is unset")
        }

        duplicateButton = createMenuItem(actionsMenu, Icon.ITEM_COPY, "", Intl.format("Duplicate"))
        duplicateButton.isEnabled = false
        duplicateButton.addClickListener {
            // Only a complete selection can be duplicated; otherwise the click does nothing.
            data?.let { data ->
                data.selected?.takeIf { it.isComplete }?.let { selected ->
                    val name = selected.name
                    // Find unique name
                    var newName = Name.parse(Intl.format("%1\$s_copy", name))
                    // The counter is pre-incremented, so names run name_copy, name_copy_2,
                    // name_copy_3 and so on; if name_copy and name_copy_2 cannot be created,
                    // name_copy_3 is used.
                    var i = 1
                    while (!data.canCreate(newName)) {
                        newName = Name.parse(Intl.format("%1\$s_copy_%2\$d", name, ++i))
                    }
                    // Any other type, a missing source entry, a null result or a failed command
                    // ends the action without a message; only a successful create moves the
                    // selection to the new name.
                    when (selected.type) {
                        // The job is copied through its proto form under the new name, then parsed
                        // back into a Job for a CREATE command.
                        Type.JOB -> data.jobs[name]?.toProto()
                            ?.let { builder ->
                                builder.setName(newName.toProto())
                                builder.setMode(ProtoJob.Job.Mode.DISABLED) // The copy starts disabled
                                JobCommand(
                                    Job.parseFromProto(builder.build().toByteArray()),
                                    JobCommand.Action.CREATE
                                )
                            }

                        // Calendars are copied the same way, changing only the name.
                        Type.CALENDAR -> data.calendars[name]?.toProto()
                            ?.let { builder ->
                                builder.setName(newName.toProto())
                                CalendarCommand(
                                    Calendar().fromProto(builder.build().toByteArray()),
                                    CalendarCommand.Action.CREATE
                                )
                            }

                        else -> null
                    }?.let { data.executeCommand(it).result }?.takeIf { it.wasSuccess() }
                        ?.let { data.select(newName) }
                }
            }
        }

        deleteButton = createMenuItem(actionsMenu, Icon.TRASH, "", Intl.format("Delete"))
        deleteButton.isEnabled = false
        deleteButton.addClickListener {
            data?.let { data ->
                data.selected?.takeIf { it.isComplete }?.let { selected ->
                    val name = selected.name
                    val type = selected.type
                    // Properties can be deleted here, although duplicate does not handle them.
                    when (type) {
                        Type.JOB -> JobCommand(selected.name, JobCommand.Action.DELETE)
                        Type.CALENDAR -> CalendarCommand(name, CalendarCommand.Action.DELETE)
                        Type.PROPERTY -> PropertyCommand(selected.name, PropertyCommand.Action.DELETE)
                        else -> null
                    }?.let { command ->
                        UI.getCurrent().access {
                            // The command runs only once the dialog closes with confirmation;
                            // closing it any other way does nothing.
                            val confirm =
                                ConfirmDialog(null, Intl.format("Delete %1\$s %2\$s", type?.label, name), null).apply {
                                    addOpenedChangeListener {
                                        if (!it.isOpened && isConfirmed) {
                                            // The sibling is looked up before deleting, while the
                                            // name still exists, so the selection can move to it
                                            // afterwards; a null name falls back to root.
                                            val sibling = data.getSibling(name ?: Name.ROOT)
                                            data.executeCommand(command).result?.takeIf { it.wasSuccess() }?.apply {
                                                // On success the matching editor panel is cleared,
                                                // so it no longer shows the deleted item.
                                                when (type) {
                                                    Type.JOB -> jobPanel?.clear()
                                                    Type.CALENDAR -> calendarPanel?.clear()
                                                    Type.PROPERTY -> propertiesPanel?.clear()
                                                    else -> {}
                                                }
                                                data.select(sibling)
                                            }
                                        }
                                    }
                                }
                            confirm.open()
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks up from the group through its parents, collecting only the collapsed ones, then
     * expands them root-first in one call; for group c under b under a, with a already open, the
     * list [c, b] is reversed to [b, c].
     */
    private fun expand(group: Name) {
        val groups = mutableListOf<Name?>()
        var g: Name? = group
        while (g != null) {
            if (!tree.isExpanded(g)) groups.add(g)
            g = g.group
        }
        if (!tree.isExpanded(Name.ROOT)) groups.add(Name.ROOT)
        if (groups.isNotEmpty()) tree.expand(groups.reversed())
    }

    /**
     * Builds a row's content: a type icon showing the job's state, the name text, then property
     * and ACL icons that have their own click handlers.
     */
    private fun getLabel(name: Name): Div = Div().apply {
        addClassName("bc-tree-item")

        // A row click selects the tree row, puts the name into the job or calendar editor and
        // reports the selection to the data; the stopPropagation event data stops the click in the
        // browser so it travels no further.
        element
            .addEventListener("click") {
                tree.select(name)
                data?.apply {
                    // Select panel based upon item clicked
                    if (getType(name) == Type.JOB) {
                        jobPanel?.setValue(name)
                    } else if (getType(name) == Type.CALENDAR) {
                        calendarPanel?.setValue(name)
                    }
                    select(name, null, true)
                }
            }
            .addEventData("event.stopPropagation()")

        data?.apply {
            if (isJob(name)) {
                add(Icon.JOB.asComponent().apply {
                    getStatus(name)?.let {
                        // Active jobs get a spinning icon; any other status adds a class built
                        // from the lowercased result, so a result printing as X gives bc-state-x.
                        if (it.isActive) {
                            element.classList.add("bc-state-active")
                            element.classList.add("fa-spin")
                        } else {
                            element.classList.add("bc-state-" + it.result.toString().lowercase())
                        }
                    }
                })
            } else if (isCalendar(name)) {
                add(Icon.CALENDAR.asComponent())
            }
        }

        add(Span(name.name))

        data?.apply {
            // The properties icon opens the properties editor and selects with Type.PROPERTY
            // instead of the row's default type; it also stops propagation in the browser.
            if (hasProperty(name)) {
                add(Icon.PROPERTIES.asComponent().apply {
                    element
                        .addEventListener("click") {
                            tree.select(name)
                            propertiesPanel?.setValue(name)
                            select(name, Type.PROPERTY, true)
                        }
                        .addEventData("event.stopPropagation()")
                })
            }
            // The ACL icon has a role tooltip and selects with Type.ACL.
            if (hasACL(name)) {
                add(Icon.ACLS.asComponent().apply {
                    Tooltip.set(this, getACLTooltip(name))
                    element
                        .addEventListener("click") {
                            tree.select(name)
                            select(name, Type.ACL, true)
                        }
                        .addEventData("event.stopPropagation()")
                })
            }
        }

        data?.apply {
            // When the row being rendered is the current selection, that selection is reported
            // again.
            if (name == selected.name) select(name, null, true)
        }

    }

    /**
     * Builds one HTML line per role, bold when the current user holds it; the map keeps the last
     * entry for each role and is sorted by role before joining with <br>, and the result is empty
     * when there is no user or no ACL list.
     */
    private fun getACLTooltip(name: Name): String {
        val lines = mutableMapOf<String, String>()
        data?.connection?.user?.apply {
            data?.acls?.get(name)?.forEach {
                if (hasUserRole(it.userRole)) {
                    lines[it.userRole] = "<b>${it.userRole}</b> - ${it.permissionLabels.joinToString(" ")}"
                } else {
                    lines[it.userRole] = "${it.userRole} - ${it.permissionLabels.joinToString(" ")}"
                }
            }
        }
        return lines.toSortedMap().values.joinToString("<br>")
    }

    /**
     * New items go into the selected group, or else into the parent of the selected item, or else
     * into root; nothing happens without a selection. The panel is then brought forward in the
     * desktop view in a further UI access call.
     */
    private fun <T> createName(panel: T) where T : Component, T : HasName {
        UI.getCurrent().access {
            data?.selected?.name?.let { name ->
                panel.createName(if (data?.isGroup(name) == true) name else name.group ?: Name.ROOT)
                desktopView?.apply {
                    UI.getCurrent().access {
                        selectPanel(panel)
                    }
                }
            }
        }
    }

    private fun updateActionButtons() {
        // Name and type are read before the access call, so the UI update uses the selection as it
        // stood when this method was called.
        val name = data?.selected?.name
        val type = data?.selected?.type
        UI.getCurrent().access {
            if (name != null && type != null) {
                data?.apply {
                    val isGroup = isGroup(name)
                    // Write permission is checked on the target group, not on the item itself.
                    val group = if (isGroup) name else name.group ?: Name.ROOT

                    val canWrite = canWrite(group)
                    addButton.isEnabled = canWrite
                    // Properties can be added only when a group is selected with a type other than
                    // PROPERTY.
                    if (isGroup && type != Type.PROPERTY) {
                        Tooltip.set(addButton, Intl.format("Add calendar/job/properties to %1\$s", group))
                        addPropertiesButton.isEnabled = true
                    } else {
                        Tooltip.set(addButton, Intl.format("Add calendar/job to %1\$s", group))
                        addPropertiesButton.isEnabled = false
                    }

                    // Duplicate needs write access and a job or calendar selection.
                    duplicateButton.isEnabled = canWrite && (type == Type.CALENDAR || type == Type.JOB)
                    Tooltip.set(
                        duplicateButton,
                        Intl.format("Duplicate %1\$s %2\$s", type.name.lowercase(), name)
                    )

                    // A job can be deleted only when it is disabled, a calendar only when its job
                    // list is present and empty, and properties always (all with write permission).
                    // Every other type, and any name missing from these maps, leaves delete disabled.
                    deleteButton.isEnabled = canDelete(name)
                            && if (type == Type.JOB) {
                        jobs[name]?.isDisabled ?: false
                    } else if (type == Type.CALENDAR) {
                        calendarJobs[name]?.isEmpty() ?: false
                    } else {
                        type == Type.PROPERTY
                    }
                    // The delete tooltip is set only when the button is enabled; a disabled button
                    // keeps its previous tooltip.
                    if (deleteButton.isEnabled) {
                        if (type != Type.PROPERTY) {
                            Tooltip.set(deleteButton, Intl.format("Delete %1\$s %2\$s", type.name.lowercase(), name))
                        } else {
                            Tooltip.set(deleteButton, Intl.format("Delete %1\$s properties", name))
                        }

                    }

                }
            } else {
                // With no selected name or type, all three actions are disabled.
                addButton.isEnabled = false
                duplicateButton.isEnabled = false
                deleteButton.isEnabled = false
            }
        }
    }

    /**
     * Icon-only items (blank label) get the description as a tooltip, and any item with a
     * description also gets it as its aria-label.
     */
    private fun createMenuItem(menu: HasMenuItems, icon: Icon, label: String, description: String): MenuItem {
        val item = menu.addItem(Div().apply {
            add(icon.asComponent())
            if (label.isNotBlank()) add(Text(label))
        }, null)
        if (description.isNotBlank()) {
            if (label.isBlank()) Tooltip.set(item, description)
            item.element.setAttribute("aria-label", description)
        }
        return item
    }

    /**
     * Buttons are always recomputed, but the tree moves only for selections reported as not from
     * the explorer; for those, a row that is not yet selected has its parent chain expanded and is
     * then selected.
     */
    override fun nameSelected(selected: NameData.Selected) {
        updateActionButtons()

        if (!selected.isFromExplorer)
            UI.getCurrent().access {
                selected.name?.apply {
                    if (!tree.selectedItems.contains(this)) {
                        group?.let { expand(it) }
                        tree.select(this)
                    }
                    // Scrolls so the row sits about three rows below the top; index 10 scrolls to
                    // 7, index 2 to 0, and an index of 0 or below does not scroll.
                    data?.treeState?.let { treeState ->
                        treeState.getIndex(this).let { if (it > 0) tree.scrollToIndex(max(it - 3, 0)) }
                    }
                }
            }
    }

    /**
     * Only refresh events whose item is currently selected recompute the buttons, because the
     * delete rules depend on that item's current state.
     */
    override fun onDataChange(event: DataChangeEvent<Name>?) {
        if (event is DataChangeEvent.DataRefreshEvent<Name>) {
            event.item?.apply {
                if (tree.selectedItems.contains(this)) {
                    updateActionButtons()
                }
            }
        }
    }

}
