/*
 * Serves a Vaadin tree of Names assembled from several Hazelcast maps (group trees, ACLs,
 * calendars, jobs, properties) plus groups known only to this session, hiding every child the user
 * cannot read. Listeners registered in init turn Hazelcast map events into Vaadin data change
 * events, but only for groups the grid has already fetched, and deliver them through the attached
 * UI. The provider also holds the current selection and fans it out to select listeners, and it
 * answers permission questions by delegating to the connection's ACL validator and the host ACL
 * validator.
 */
package com.melrelix.web.data

import com.melrelix.core.Name
import com.melrelix.core.Property
import com.melrelix.core.calendar.ICalendarData
import com.melrelix.core.job.Job
import com.melrelix.core.job.Status
import com.melrelix.core.security.ACL
import com.melrelix.core.security.HostACLValidator
import com.melrelix.messaging.CommandConnection
import com.melrelix.messaging.Hazelcast
import com.melrelix.messaging.Message
import com.melrelix.messaging.message.CommandMessage
import com.melrelix.messaging.message.ResultMessage
import com.melrelix.messaging.message.calendar.Calendar
import com.melrelix.web.util.Notify
import com.melrelix.web.util.TreeState
import com.hazelcast.core.EntryEvent
import com.hazelcast.core.HazelcastInstance
import com.hazelcast.core.IMap
import com.hazelcast.core.MapEvent
import com.hazelcast.core.MultiMap
import com.hazelcast.map.listener.EntryAddedListener
import com.hazelcast.map.listener.EntryRemovedListener
import com.hazelcast.map.listener.EntryUpdatedListener
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.data.provider.DataChangeEvent
import com.vaadin.flow.data.provider.DataProviderListener
import com.vaadin.flow.data.provider.hierarchy.HierarchicalDataProvider
import com.vaadin.flow.data.provider.hierarchy.HierarchicalQuery
import com.vaadin.flow.shared.Registration
import java.net.URI
import java.net.URISyntaxException

/**
 * Construction registers the Hazelcast listeners at once, but events reach the grid only after the
 * component attaches and sets ui. Its detach removes every registration again.
 */
class NameData(val connection: CommandConnection, component: Component) : HierarchicalDataProvider<Name, NameData.Filter> {

    /**
     * getAccess returns the highest of these that applies, checking WRITE before READ.
     */
    enum class Access { NONE, READ, WRITE }

    class Filter

    enum class Type(val title: String, val label: String) {
        ACL("ACL", "ACL"),
        CALENDAR("Calendar", "calendar"),
        JOB("Job", "job"),
        PROPERTY("Property", "property"),
        GROUP("Group", "group")
        ;
    }

    /**
     * isSame compares only name and type, so a selection that differs only in isFromExplorer does
     * not notify listeners.
     */
    data class Selected(var name: Name? = null, var type: Type? = null, var isFromExplorer: Boolean = false) {
        val isComplete get() = name != null && type != null
        fun isSame(that: Selected) = this.name == that.name && this.type == that.type
    }

    fun interface SelectListener {
        fun nameSelected(selected: Selected)
    }

    var selected = Selected()

    /**
     * Re-entrancy guard for select: a listener that calls select while listeners are being
     * notified is ignored.
     */
    var selectActive = false

    /**
     * Groups whose children the grid has requested. Map events refresh only these, so groups that
     * were never expanded cost nothing. Entries are added in getChildren(query) and are not
     * removed here.
     */
    private val fetchedGroups = mutableSetOf<Name>()

    val treeState = TreeState()

    /**
     * Stays null until the component attaches, so notifyDataListeners drops every event before
     * then.
     */
    private var ui: UI? = null
    private val dataListeners = mutableSetOf<DataProviderListener<Name>>()

    /**
     * One instance is shared by the five group maps. Its updateChildren is true, so an add or
     * remove refreshes the changed group together with its children.
     */
    private val groupListener = EntryListener<Name>()

    private val selectListeners = mutableSetOf<NameData.SelectListener>()

    private val hazelcast: HazelcastInstance = connection.hazelcast
    private val hostACLValidator = HostACLValidator.getInstance(hazelcast)

    val groups: MultiMap<Name, Name> = Hazelcast.getGroupTreeMap(hazelcast)
    val acls: MultiMap<Name, ACL> = Hazelcast.getACLMap(hazelcast)
    val aclGroups: MultiMap<Name, Name> = Hazelcast.getACLGroupMap(hazelcast)
    val calendars: IMap<Name, Calendar> = Hazelcast.getCalendarMap(hazelcast)
    val calendarGroups: MultiMap<Name, Name> = Hazelcast.getCalendarGroupMap(hazelcast)
    val calendarJobs = Hazelcast.getCalendarJobMap(hazelcast)
    val icalendars: IMap<URI, ICalendarData> = Hazelcast.getICalendarMap(hazelcast)
    val jobs: IMap<Name, Job> = Hazelcast.getJobMap(hazelcast)
    val jobGroups: MultiMap<Name, Name> = Hazelcast.getJobGroupMap(hazelcast)
    val jobListeners: MultiMap<Name, Name> = Hazelcast.getJobListenerMap(hazelcast)
    val jobStatuses: IMap<Name, Status> = Hazelcast.getJobStatusMap(hazelcast)
    val properties: MultiMap<Name, Property> = Hazelcast.getPropertyMap(hazelcast)
    private val propertyGroups: MultiMap<Name, Name> = Hazelcast.getPropertyGroupMap(hazelcast)

    /**
     * Maps a parent to the child groups this session knows of, even if no Hazelcast map holds
     * them. exists, isGroup and getChildren read it.
     */
    private val localGroups = mutableMapOf<Name, MutableSet<Name>>()

    init {
        component.addAttachListener { ui = component.ui.get() }

        // Listeners are registered with includeValue false, so each event carries only its key.
        val groupsListenerId = groups.addEntryListener(groupListener, false)
        val aclsListenerId = acls.addEntryListener(EntryListener<ACL>(false), false)
        val aclGroupsListenerId = aclGroups.addEntryListener(groupListener, false)
        val calendarsListenerId = calendars.addEntryListener(MapListener<Calendar>(), false)
        val calendarGroupsListenerId = calendarGroups.addEntryListener(groupListener, false)
        val jobsListenerId = jobs.addEntryListener(MapListener<Job>(), false)
        val jobGroupsListenerId = jobGroups.addEntryListener(groupListener, false)
        // Only updates matter for job status, and they refresh the job's row when its parent group
        // was fetched.
        val jobStatusesListenerId = jobStatuses.addEntryListener(EntryUpdatedListener<Name, Status> { updateEntry(it.key) }, false)
        val propertiesListenerId = properties.addEntryListener(EntryListener<Property>(false), false)
        val propertyGroupsListenerId = propertyGroups.addEntryListener(groupListener, false)
        // The component is the desktop view, built anew for each visit, so its detach ends this
        // provider.
        component.addDetachListener {
            groups.removeEntryListener(groupsListenerId)
            acls.removeEntryListener(aclsListenerId)
            aclGroups.removeEntryListener(aclGroupsListenerId)
            calendars.removeEntryListener(calendarsListenerId)
            calendarGroups.removeEntryListener(calendarGroupsListenerId)
            jobs.removeEntryListener(jobsListenerId)
            jobGroups.removeEntryListener(jobGroupsListenerId)
            jobStatuses.removeEntryListener(jobStatusesListenerId)
            properties.removeEntryListener(propertiesListenerId)
            propertyGroups.removeEntryListener(propertyGroupsListenerId)
        }

        // Registers the user's home group so that it and each of its ancestors appear in the tree.
        connection.user.home?.let { addLocalGroup(it) }
    }

    fun getAccess(name: Name?) = when {
        name == null -> Access.NONE
        canWrite(name) -> Access.WRITE
        canRead(name) -> Access.READ
        else -> Access.NONE
    }

    /**
     * A null name yields an empty ACL rather than a validator lookup.
     */
    fun getACL(name: Name?) = if (name != null) connection.aclValidator.getACLs(name) else ACL()

    fun canRead(name: Name?) =
            name != null && connection.aclValidator.hasPermission(name, ACL.Permission.READ)

    fun canWrite(name: Name?) =
            name != null && connection.aclValidator.hasPermission(name, ACL.Permission.WRITE)

    fun canExecute(name: Name?) =
            name != null && connection.aclValidator.hasPermission(name, ACL.Permission.EXECUTE)

    fun canExecuteAs(user: String, host: String) = hostACLValidator.hasPermission(connection.user, user, host)

    fun canExecuteAs(user: String) = hostACLValidator.hasUserPermission(connection.user, user)

    fun canExecuteOn(host: String) = hostACLValidator.hasHostPermission(connection.user, host)

    /**
     * True only when the name is free in every job, calendar, property and group map and in
     * localGroups.
     */
    fun canCreate(name: Name) = !exists(name)

    /**
     * Deletion needs write permission and no non-empty entry in calendarJobs for the name. A
     * missing entry counts as deletable.
     */
    fun canDelete(name: Name) = when {
        !canWrite(name) -> false
        calendarJobs[name]?.isNotEmpty() ?: false -> false
        else -> true
    }

    /**
     * Returns false only when a top-level call fails the read check. Example: for home H with
     * parent P directly under ROOT and nothing known, H gets an empty set, then P is added holding
     * {H}, then ROOT holding {P}, and the walk ends at the root.
     */
    fun addLocalGroup(name: Name, child: Name? = null): Boolean {
        if (child == null && !canRead(name))
            return false
        // When the group is already known, the child is added. When it is new, it starts with the
        // child alone, or an empty set for the first call.
        localGroups[name]?.let { if (child != null) it.add(child) } ?: localGroups.put(name, listOfNotNull(child).toMutableSet())
        // Walks up the parents so every ancestor lists the next level down. An unknown parent is
        // registered through the child form, which skips the read check. The walk stops at the
        // first ancestor already in localGroups; a top-level group's parent is the root.
        if (!name.isRoot) (name.group ?: Name.ROOT).let { parent ->
            localGroups[parent]?.let { it.add(name) } ?: addLocalGroup(parent, name)
        }
        return true
    }

    fun isCalendar(name: Name) = name in calendars

    @Throws(URISyntaxException::class)
    fun getICalendar(uri: String) = getICalendar(URI(uri))

    /**
     * Returns null when no iCalendar data is stored under the URI.
     */
    fun getICalendar(uri: URI) = icalendars[uri]

    fun exists(name: Name) = name in jobs || name in calendars || properties.containsKey(name) || groups.containsKey(name)
            || jobGroups.containsKey(name) || calendarGroups.containsKey(name) || propertyGroups.containsKey(name)
            || name in localGroups

    fun isJob(name: Name) = name in jobs

    /**
     * The order matters. Any group map or a local group wins first. A name with only ACLs or
     * properties counts as a group unless it is also a job or calendar.
     */
    fun isGroup(name: Name) = when {
        groups.containsKey(name) -> true
        jobGroups.containsKey(name) -> true
        calendarGroups.containsKey(name) -> true
        propertyGroups.containsKey(name) -> true
        name in localGroups -> true
        name !in jobs && name !in calendars && (acls.containsKey(name) || properties.containsKey(name)) -> true
        else -> false
    }

    fun hasProperty(name: Name) = properties.containsKey(name)

    fun hasACL(name: Name) = acls.containsKey(name)

    /**
     * The first match wins, so a job that also has properties reports JOB. Names matching nothing
     * fall back to GROUP.
     */
    fun getType(name: Name) = when {
        name in jobs -> Type.JOB
        name in calendars -> Type.CALENDAR
        properties.containsKey(name) -> Type.PROPERTY
        acls.containsKey(name) -> Type.ACL
        else -> Type.GROUP
    }

    fun getStatus(name: Name) = jobStatuses[name]

    fun addSelectListener(listener: SelectListener) {
        selectListeners.add(listener)
    }

    /**
     * The type falls back to getType both by default and when null is passed explicitly.
     */
    fun select(name: Name, type: Type? = getType(name), isFromExplorer: Boolean = false) =
            select(Selected(name, type ?: getType(name), isFromExplorer))

    private fun select(selected: Selected, reselect: Boolean = false) {
        if (!selectActive) {
            try {
                selectActive = true
                // reselect forces notification even when the selection is unchanged.
                if (reselect || !this.selected.isSame(selected)) {
                    this.selected = selected
                    selectListeners.forEach { it.nameSelected(selected) }
                }
            } finally {
                selectActive = false
            }
        }
    }

    fun reselect() = select(selected, reselect = true)

    /**
     * Picks the next sibling, else the previous one, else the parent. With siblings [a, b, c], c
     * gives b and a gives b. A sole child gives its parent. A name not found (index -1) gives the
     * first sibling if any exists.
     */
    fun getSibling(name: Name): Name {
        val parent = name.group ?: Name.ROOT
        val siblings = getChildren(parent)
        val nameIndex = siblings.indexOf(name)
        return when {
            nameIndex + 1 < siblings.size -> siblings.get(nameIndex + 1)
            nameIndex > 0 -> siblings.get(nameIndex - 1)
            else -> parent
        }
    }

    /**
     * Hazelcast events arrive on other threads, so listeners are run inside UI.access, which takes
     * the Vaadin session lock.
     */
    private fun notifyDataListeners(event: DataChangeEvent<Name>) {
        ui?.let { it.access { dataListeners.forEach { listener -> listener.onDataChange(event) } } }
    }

    private fun updateGroup(group: Name, updateChildren: Boolean = true) {
        if (group in fetchedGroups) {
            refreshItem(group, updateChildren)
        }
    }

    /**
     * Refreshes only the entry's own row, and only when its parent group has been fetched.
     * Top-level entries use ROOT as their parent.
     */
    private fun updateEntry(name: Name) {
        val group = name.group ?: Name.ROOT
        if (group in fetchedGroups) {
            refreshItem(name, false)
        }
    }

    override fun isInMemory() = true

    override fun refreshItem(item: Name) = refreshItem(item, false)

    /**
     * Clearing treeState's children first makes them be rebuilt on the next fetch. The root has no
     * row of its own, so it triggers a full refresh event instead.
     */
    override fun refreshItem(item: Name, refreshChildren: Boolean) {
        if (refreshChildren)
            treeState.removeChildren(item)
        if (item.isRoot)
            notifyDataListeners(DataChangeEvent(this))
        else
            notifyDataListeners(DataChangeEvent.DataRefreshEvent(this, item, refreshChildren))
    }

    override fun refreshAll() {
        notifyDataListeners(DataChangeEvent<Name>(this))
    }

    /**
     * A null listener gets a registration whose remove does nothing.
     */
    override fun addDataProviderListener(listener: DataProviderListener<Name>?): Registration {
        return if (listener != null) {
            dataListeners.add(listener)
            Registration { dataListeners.remove(listener) }
        } else {
            Registration { }
        }
    }

    override fun fetchChildren(query: HierarchicalQuery<Name, NameData.Filter>?) = getChildren(query).stream()

    /**
     * A query without a parent asks for the top level, which is ROOT alone. Any other parent is
     * marked as fetched before its children are paged.
     */
    private fun getChildren(query: HierarchicalQuery<Name, NameData.Filter>?): List<Name> {
        val name = query?.parent
        return if (name == null) {
            listOf(Name.ROOT)
        } else {
            fetchedGroups.add(name)
            val children = getChildren(name)
            val offset = query.offset
            val limit = query.limit
            // Slices the children by offset and limit. Example: 10 children with offset 8 and
            // limit 5 gives start 8, and since 5 > 2 the result is subList(8, 10). An offset past
            // the end gives an empty list.
            if (offset <= 0 && limit >= children.size) {
                children
            } else {
                // clamp the requested page to the available children
                val start = minOf(offset, children.size)
                children.subList(start, if (limit > children.size - start) children.size else start + limit)
            }
        }
    }

    /**
     * Gathers child names from every group map and localGroups into a set, so duplicates collapse.
     * It drops the unreadable ones and sorts by Name's natural order, which keeps paging stable
     * between calls.
     */
    private fun getChildren(name: Name): List<Name> {
        val children = mutableSetOf<Name>()
        children.addAll(groups[name])
        children.addAll(aclGroups[name])
        children.addAll(calendarGroups[name])
        children.addAll(jobGroups[name])
        children.addAll(propertyGroups[name])
        localGroups[name]?.let { children.addAll(it) }
        children.iterator().let {
            while (it.hasNext()) {
                if (!canRead(it.next())) {
                    it.remove()
                }
            }
        }
        return children.sorted()
    }

    override fun getChildCount(query: HierarchicalQuery<Name, NameData.Filter>?): Int {
        val children = getChildren(query)
        // Records whether each child is a group, then flushes the cache for the parent; the grid
        // asks for the count before it fetches the children.
        children.forEach { child -> treeState.add(child, isGroup(child), false) }
        treeState.flushCache(query?.parent ?: Name.ROOT)
        return children.size
    }

    /**
     * Matches isGroup, so a group with no readable children still shows an expander.
     */
    override fun hasChildren(name: Name?) = name != null && isGroup(name)

    /**
     * Sends the command through the connection and shows the error message when the result is not
     * a success. The response is returned either way, so callers must check it themselves.
     */
    fun <T : Message<T>> executeCommand(command: CommandMessage<T>,
                                        displayError: Boolean = true,
                                        ignoreLock: Boolean = false): ResultMessage {
        val response = connection.sendReceive(command, ignoreLock)
        if (displayError) {
            when {
                !response.result.wasSuccess() -> Notify.error(response.result.message)
            }
        }
        return response
    }

    /**
     * Serves the multimaps, whose key is the group itself, so the key is the group refreshed. ACL
     * and property maps pass false, so their events refresh the row but not the children. A null
     * event falls back to ROOT.
     */
    private inner class EntryListener<V>(val updateChildren: Boolean = true) : com.hazelcast.core.EntryListener<Name, V> {
        override fun entryAdded(event: EntryEvent<Name, V>?) {
            this@NameData.updateGroup(event?.key ?: Name.ROOT, updateChildren)
        }

        /**
         * Evictions and map-wide clears are ignored, so the tree does not change for them.
         */
        override fun entryEvicted(event: EntryEvent<Name, V>?) {
        }

        /**
         * Updates refresh the key's row even if its parent was never fetched.
         */
        override fun entryUpdated(event: EntryEvent<Name, V>?) {
            event?.key?.let { this@NameData.notifyDataListeners(DataChangeEvent.DataRefreshEvent(this@NameData, it, false)) }
        }

        override fun entryRemoved(event: EntryEvent<Name, V>?) {
            this@NameData.updateGroup(event?.key ?: Name.ROOT, updateChildren)
        }

        override fun mapEvicted(event: MapEvent?) {
        }

        override fun mapCleared(event: MapEvent?) {
        }
    }

    /**
     * Serves the job and calendar maps, whose key is the item, so adds and removes refresh its
     * parent group without rebuilding the children in treeState.
     */
    private inner class MapListener<V> : EntryAddedListener<Name, V>, EntryRemovedListener<Name, V>, EntryUpdatedListener<Name, V> {
        override fun entryAdded(event: EntryEvent<Name, V>?) {
            this@NameData.updateGroup(event?.key?.group ?: Name.ROOT, false)
        }

        override fun entryRemoved(event: EntryEvent<Name, V>?) {
            this@NameData.updateGroup(event?.key?.group ?: Name.ROOT, false)
        }

        override fun entryUpdated(event: EntryEvent<Name, V>?) {
            event?.key?.let { this@NameData.notifyDataListeners(DataChangeEvent.DataRefreshEvent(this@NameData, it, false)) }
        }
    }
}
