/*
 * Draws a live dependency graph of jobs in the browser with the vis.js network library, and keeps
 * it in step with Hazelcast-backed job data. Setting data registers entry listeners on the jobs
 * and job status maps; their callbacks, and selection changes, go through jobAdded, jobUpdated and
 * selectJob into the inner Network. Network keeps the server-side copy of nodes and edges and
 * turns every change into a JavaScript snippet. Snippets wait in a queue and are only sent while
 * the component is active and attached to a UI. The browser reports selections back through
 * handleEvent, which records the selection and forwards it to data.
 */
package com.melrelix.web.component

import com.melrelix.core.Localise
import com.melrelix.core.LogUtils
import com.melrelix.core.Name
import com.melrelix.core.NameUtils
import com.melrelix.core.job.Condition
import com.melrelix.core.job.Job
import com.melrelix.core.job.JobModeValidator
import com.melrelix.core.job.Status
import com.melrelix.web.data.NameData
import com.hazelcast.core.EntryEvent
import com.hazelcast.map.listener.EntryAddedListener
import com.hazelcast.map.listener.EntryRemovedListener
import com.hazelcast.map.listener.EntryUpdatedListener
import com.vaadin.flow.component.ClientCallable
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.html.Div
import elemental.json.JsonArray
import org.apache.logging.log4j.Logger
import org.json.JSONArray
import org.json.JSONObject

class JobFlow : Div() {

    companion object {
        private val logger: Logger = LogUtils.getLogger(JobFlow::class.java)
    }

    /**
     * Hex of System.nanoTime() at construction, so each instance gets its own element id and
     * JavaScript variable; for example 255 gives "ff", containerId "bc_container_ff" and networkId
     * "bc_ff".
     */
    private val id: String
    private val containerId: String
    private val networkId: String

    private val network: Network

    /**
     * Decides each node's mode group in Node(job); null while data is null, and then no mode group
     * is assigned.
     */
    private var jobModeValidator: JobModeValidator? = null

    /**
     * Setting a non-null value hooks the component to that data's selection and to remote changes
     * in its jobs and jobStatuses maps.
     */
    var data: NameData? = null
        set(value) {
            field = value
            if (data != null) {
                // A selection made elsewhere is shown by rebuilding or selecting in the graph.
                data!!.addSelectListener { selected -> selectJob(selected.name) }

                // map of jobs for detecting remote changes
                val jobsUpdatedListenerId = data!!.jobs.addEntryListener(EntryUpdatedListener {
                    // The last argument of each addEntryListener is Hazelcast's includeValue flag;
                    // the callbacks only read the key.
                    evt: EntryEvent<Any, Any> -> jobUpdated(evt.key as Name) },
                    false)
                val jobsAddedListenerId = data!!.jobs.addEntryListener(EntryAddedListener {
                        evt: EntryEvent<Any, Any> -> jobAdded(evt.key as Name) },
                    false)
                // A removed job is dropped from the graph directly, with no lookup, since it is no
                // longer in the map.
                val jobsRemovedListenerId = data!!.jobs.addEntryListener(EntryRemovedListener {
                        evt: EntryEvent<Any, Any> -> network.removeNode(evt.key as Name) },
                    false)

                // map for job status only to capture remote job status updates
                val jobStatusesListenerId = data!!.jobStatuses.addEntryListener(EntryUpdatedListener {
                    // Status changes only refresh the node's look; edges are left alone.
                    evt: EntryEvent<Any, Any> -> jobUpdated(evt.key as Name, true) },
                    true)
                // The listeners are removed when the UI closes.
                val jobs = data!!.jobs
                // The maps are held in locals so the detach listener removes from these same maps
                // even if data is replaced later.
                val jobStatuses = data!!.jobStatuses
                UI.getCurrent()?.addDetachListener {
                    jobs.removeEntryListener(jobsUpdatedListenerId)
                    jobs.removeEntryListener(jobsAddedListenerId)
                    jobs.removeEntryListener(jobsRemovedListenerId)
                    jobStatuses.removeEntryListener(jobStatusesListenerId)
                }

                // Obtained per Hazelcast instance; Node(job) asks it for each job's mode.
                jobModeValidator = JobModeValidator.getInstance(data!!.connection.hazelcast)
            } else {
                jobModeValidator = null
            }
        }

    init {
        setSizeFull()

        // Loads the vis.js library and JobFlow.js, which defines bc_jobFlow.createNetwork used by
        // the network init script.
        val page = UI.getCurrent().page
        page.addStyleSheet("fonts/font-awesome-4.6.3/css/font-awesome.min.css")
        page.addStyleSheet("js/vis-4.16.1.min.css")
        page.addJavaScript("js/vis-4.16.1.melrelix.js")
        page.addJavaScript("js/JobFlow.js")

        id = System.nanoTime().toString(16)
        containerId = "bc_container_${id}"
        networkId = "bc_${id}"
        setId(containerId)

        // Network must be created after containerId and networkId are set, because its script
        // strings embed them.
        network = Network()
    }

    fun showAll() {
        network.showAll()
    }

    private fun jobAdded(name: Name?) {
        if (name == null)
            return

        // Jobs not, or no longer, present in the map are ignored.
        val job = data?.jobs?.get(name) ?: return

        // job added, only add job if connected to one already on network
        val connected = getConnectedJobs(job)
        // Keeps the graph to jobs linked to what is already shown; an unrelated new job never
        // appears.
        if (connected.any { o -> network.nodes.containsKey(o) })
            addJob(job)
    }

    /**
     * Called from Hazelcast listeners; onlyStatus true refreshes node styling without touching
     * edges or neighbours.
     */
    private fun jobUpdated(name: Name?, onlyStatus: Boolean = false) {
        if (name == null)
            return

        val job = data?.jobs?.get(name) ?: return

        if (network.nodes.containsKey(name))
            network.updateNode(name, onlyStatus)

        // Only the first missing neighbour is passed to addJob and the method returns; addJob then
        // expands from that neighbour. If that neighbour is not in the map, nothing is added.
        if (!onlyStatus) {
            // job updated, add first connected job missing from network
            val connected = getConnectedJobs(job)
            for (cjob in connected) {
                if (!network.nodes.containsKey(cjob)) {
                    addJob(data?.jobs?.get(cjob))
                    return
                }
            }
        }
    }

    /**
     * Refreshes, status only, every shown node whose name the group name contains.
     */
    private fun groupUpdated(group: Name) {
        for (grouped in network.nodes.values) {
            if (group.contains(grouped.name))
                network.updateNode(grouped.name, true)
        }
    }

    private fun selectJob(name: Name?) {
        // Non-jobs, unreadable jobs and null all just clear the selection.
        if (name == null || data?.isJob(name) == false || data?.canRead(name) == false) {
            network.deselectNode()

        } else {
            // A job outside the current graph replaces the whole graph: clear, rebuild around the
            // job, then fit it into view.
            if (!network.hasNode(name)) {
                val job = data?.jobs?.get(name)
                if (job != null) {
                    network.clear()
                    addJob(job)
                    network.showAll()
                }
            }
            network.selectNode(name)
        }
    }

    /**
     * Adds the job and, recursively, everything connected to it. Recursion stops because addNode
     * returns false for names already present, so cycles end.
     */
    private fun addJob(job: Job?) {
        if (job == null || job.name == null)
            return

        val name = job.name

        // A job the user cannot read is still drawn, but its neighbours are not expanded.
        if (network.addNode(job) && data?.canRead(name) == true) {
            // new job added, add any connected jobs also
            val connected = getConnectedJobs(job)
            // Connected names with no job in the map become placeholder nodes built from the name
            // alone.
            for (cjob in connected) {
                val njob = data?.jobs?.get(cjob)
                if (njob != null)
                    addJob(njob)
                else
                    network.addNode(cjob)
            }
        }
    }

    /**
     * Upstream jobs come from the job's conditions and downstream ones from jobListeners; the
     * LinkedHashSet drops duplicates and keeps that order.
     */
    private fun getConnectedJobs(job: Job): Set<Name> {
        // return jobs connected to job
        val connected = LinkedHashSet<Name>()
        for (condition in job.conditions)
            connected.add(condition.job)

        // add jobs listening to job
        data?.apply { connected.addAll(jobListeners.get(job.name)) }

        return connected
    }

    @ClientCallable
    fun handleEvent(event: String, params: JsonArray) {
        network.handleEvent(event, params)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Network only runs scripts while enabled, visible and attached; turning active on flushes
        // anything queued.
        network.active = enabled && isVisible() && isAttached()
    }

    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        network.active = visible && isEnabled() && isAttached()
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private abstract class NetworkObject {
        /**
         * The vis.js item sent to the browser; toString yields this JSON, so objects can be
         * embedded in script text.
         */
        val json = JSONObject()
        var id = ""

        override fun toString(): String {
            return json.toString()
        }

        /**
         * Hashing uses id, while equality here compares the JSON.
         */
        override fun hashCode(): Int {
            return id.hashCode()
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is NetworkObject) return false
            return json == other.json
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private inner class Node : NetworkObject, Comparable<Node?> {

        /**
         * Builds a full node from a job: label is the short name, title the display name plus a
         * state word, and group encodes mode and status for vis.js styling. Example: an enabled
         * job with a SUCCESS status and a schedule gets group "success_scheduled" and title ending
         * " success".
         */
        constructor(job: Job) : super() {
            name = job.name

            id = name.toString()
            json.put("id", id)
            json.put("label", name.name)

            var group: String? = null;
            var title = NameUtils.getDisplayName(name)

            // No validator or no mode leaves group null, so the node gets no group.
            val mode = jobModeValidator?.getMode(name)?.mode
            if (mode == Job.Mode.DISABLED) {
                group = "disabled";
                title += " disabled"

            } else if (mode == Job.Mode.BYPASS) {
                group = "bypass";
                title += " bypass"

            } else if (mode == Job.Mode.ENABLED) {
                val jobStatus = data?.jobStatuses?.get(name)
                // UNKNOWN picks "active" or "enabled" with no title suffix; a null status or any
                // unlisted result leaves no group.
                when (jobStatus?.result) {
                    Status.Result.UNKNOWN ->
                        group = if (jobStatus!!.isActive) "active" else "enabled";

                    Status.Result.SUCCESS -> {
                        group = "success";
                        title += " success"
                    }

                    Status.Result.ERROR -> {
                        group = "error";
                        title += " error"
                    }

                    Status.Result.MISSED -> {
                        group = "error";
                        title += " missed"
                    }

                    Status.Result.KILLED -> {
                        group = "error";
                        title += " killed"
                    }

                    Status.Result.EXCEPTION -> {
                        group = "error";
                        title += " exception"
                    }

                    else -> {}
                }
            }

            // Suffixes apply only when a group was chosen; both can stack, e.g.
            // "error_calendar_scheduled".
            if (group != null) {
                if (job.hasCalendar()) {
                    group += "_calendar";
                }

                if (job.hasSchedule()) {
                    group += "_scheduled";
                }
            }

            json.put("title", title);
            if (group != null) {
                json.put("group", group);
            }

            // add edges for conditions
            for (condition in job.conditions) {
                // One edge per condition, pointing from the condition's job into this job.
                edges.add(Edge(name, condition))
            }
        }

        /**
         * Builds a placeholder for a name with no job object, such as a referenced job missing
         * from the map, or a wildcard.
         */
        constructor(name: Name) : super() {
            this.name = name

            id = name.toString()
            json.put("id", id)

            var label: String
            // Wildcard labels keep the group so they stay distinguishable: a root-group wildcard
            // shows its full name, others show group name "/" name.
            if (!name.isWildcard)
                label = name.name

            else if (name.isRootGroup)
                label = name.toString()

            else {
                val group = name.group
                label = if (group.isRootGroup)
                            group.toString() + "/" + name.name
                        else
                            group.name + "/" + name.name
            }

            json.put("label", label)

            var title = NameUtils.getDisplayName(name)
            var group = "missing"

            // Only a plain name that is not a job is marked missing, with the "missing" group and
            // title suffix.
            if (data?.isJob(name) == true) {
                json.put("title", title)

            } else if (name.isWildcard) {
                json.put("title", title)

            } else {
                json.put("title", title + " missing");
                json.put("group", group);
            }
        }

        /**
         * Edges for this node's own conditions only; placeholder nodes have none.
         */
        val edges = LinkedHashSet<Edge>()

        val name: Name

        /**
         * Identity is the job name alone, so a rebuilt Node for the same job equals the old one.
         */
        override fun hashCode(): Int {
            return name.hashCode()
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Node) return false
            return compareTo(other) == 0
        }

        /**
         * A null other compares against Name.ROOT.
         */
        override fun compareTo(other: Node?): Int {
            return name.compareTo(other?.name ?: Name.ROOT)
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private inner class Edge : NetworkObject, Comparable<Edge?> {

        /**
         * Title is the condition text; the id joins the target job name, "->" and the title's
         * hash, which handleEvent later splits to find the job.
         */
        constructor(name: Name, condition: Condition) : super() {
            title = condition.toString(true, true)
            id = name.toString() + "->" + title.hashCode()

            json.put("id", name.toString() + "->" + title.hashCode())
            json.put("to", name)

            json.put("from", condition.job)
            json.put("title", title)

            // SUCCESS conditions are drawn green and failure-type results red; other results keep
            // the default colour.
            when (condition.result) {
                Status.Result.SUCCESS -> json.put("color", "#00B96F")
                Status.Result.FAILED, Status.Result.ERROR, Status.Result.MISSED, Status.Result.KILLED, Status.Result.EXCEPTION -> json.put("color", "#FF3F50")
                else -> {}
            }

            // ANY-type conditions are drawn dashed.
            if (condition.type == Condition.Type.ANY)
                json.put("dashes", true)
        }

        private val title: String

        /**
         * Identity is the id, so two conditions on one job with the same text collapse into one
         * edge in sets.
         */
        override fun hashCode(): Int {
            return id.hashCode()
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Edge) return false
            return compareTo(other) == 0
        }

        override fun compareTo(other: Edge?): Int {
            return id.compareTo(other?.id ?: "")
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private inner class Network {

        /**
         * Server-side mirror of the nodes shown in the browser, keyed by job name.
         */
        val nodes = LinkedHashMap<Name, Node>()

        private val edges = LinkedHashSet<Edge>()
        /**
         * Built once at construction, when nodes and edges are still empty, so it always creates
         * an empty network.
         */
        private val networkInit = "  $networkId = bc_jobFlow.createNetwork('$containerId', ${asArray(nodes.values)}, ${asArray(edges)});"
        private val networkClear = "$networkId.data.edges.clear(); $networkId.data.nodes.clear();"
        /**
         * Tracks the browser selection so repeated select or deselect calls send no script.
         */
        private var selectedNode: Name? = null
        /**
         * Set after the first successful script run; from then on clear() empties the existing
         * network instead of creating it again.
         */
        private var inited = false

        /**
         * Drops pending scripts, since the new clear or init script supersedes them, then resets
         * the server-side state.
         */
        fun clear() {
            javascriptQueue.clear()
            if (inited)
                javascriptQueue.add(networkClear)
            else
                javascriptQueue.add(networkInit)

            if (nodes.isNotEmpty()) {
                edges.clear()
                nodes.clear()
                selectedNode = null
            }

            if (active)
                execute()
        }

        fun hasNode(name: Name): Boolean {
            return nodes.containsKey(name)
        }

        /**
         * Returns true only if the name was new; addJob relies on this to stop recursion.
         */
        fun addNode(job: Job): Boolean {
            val added = !nodes.containsKey(job.name)

            if (added) {
                addNodes(Node(job))
            }

            return added;
        }

        fun addNode(name: Name): Boolean {
            val added = !nodes.containsKey(name)

            if (added) {
                addNodes(Node(name))
            }

            return added;
        }

        /**
         * Nodes are sent before their edges, in one add call each.
         */
        private fun addNodes(vararg nodes: Node) {
            val nodeEdges = LinkedHashSet<Edge>()
            for (node in nodes) {
                this.nodes.put(node.name, node)
                edges.addAll(node.edges)
                nodeEdges.addAll(node.edges)
            }

            execute("$networkId.data.nodes.add(${asArray(*nodes)});")
            addEdges(nodeEdges)
        }

        /**
         * Only the edges stored on the removed node, those for its own conditions, are removed
         * with it.
         */
        fun removeNode(name: Name?): Boolean {
            val removed = if (name != null) nodes.remove(name) else null

            if (removed != null) {
                edges.removeAll(removed.edges)
                removeNodes(removed)
            }

            return removed != null
        }

        fun removeNodes(vararg nodes: Node) {
            execute("$networkId.data.nodes.remove(${asArray(*nodes)});")

            val nodeEdges = LinkedHashSet<Edge>()
            for (node in nodes)
                nodeEdges.addAll(node.edges)

            removeEdges(nodeEdges)
        }

        /**
         * Rebuilds the node from the current job so state and conditions are re-read; a job gone
         * from the map is left as it is.
         */
        fun updateNode(name: Name, onlyUpdateItem: Boolean) {
            val job = data?.jobs?.get(name)
            if (job != null) {
                updateNode(Node(job), onlyUpdateItem);
            }
        }

        /**
         * Sends a node update only when its JSON differs, then, unless onlyUpdateItem, diffs the
         * edges by id. Example: old edges {A,B} and new {B,C} remove A and add C, leaving B
         * untouched.
         */
        fun updateNode(node: Node, onlyUpdateItem: Boolean) {
            val name = node.name

            val current = nodes.get(name)
            if (current == null) {
                logger.warn("updateNode call for unknown node - ${name}")
                return
            }

            // if node changed
            if (node.json != current.json) {
                // The new node is stored so later diffs compare against what the browser now has.
                nodes.put(name, node)
                execute("$networkId.data.nodes.update(${node.json});")
            }

            if (!onlyUpdateItem) {
                val add = LinkedHashSet<Edge>()
                val remove = LinkedHashSet<Edge>()

                remove.addAll(current.edges)

                for (edge in node.edges) {
                    if (!remove.remove(edge)) {
                        add.add(edge)
                    }
                }

                if (remove.isNotEmpty()) {
                    removeEdges(remove)
                }

                if (add.isNotEmpty()) {
                    addEdges(add)
                }

                if (remove.isNotEmpty() || add.isNotEmpty()) {
                    nodes.put(name, node)
                }
            }
        }

        /**
         * JSONObject.quote makes the name a quoted string literal inside the script.
         */
        fun selectNode(name: Name?) {
            if (name == null)
                deselectNode()

            else if (name != selectedNode) {
                selectedNode = name
                execute("$networkId.network.setSelection({nodes:[${JSONObject.quote(name.toString())}],edges:[]},{unselectAll:true, highlightEdges:false});")
            }
        }

        fun deselectNode() {
            if (selectedNode != null) {
                selectedNode = null
                execute("$networkId.network.unselectAll();")
            }
        }

        fun showAll() {
            execute("$networkId.network.fit();")
        }

        private fun addEdges(edges: Set<Edge>) {
            if (edges.isNotEmpty())
                execute("$networkId.data.edges.add(${asArray(edges)});")
        }

        private fun removeEdges(edges: Set<Edge>) {
            execute("$networkId.data.edges.remove(${asArray(edges)});")
        }

        /**
         * Browser selection events update selectedNode; recording it first means a following
         * selectNode for the same name sends no script.
         */
        fun handleEvent(event: String, params: JsonArray) {
            when (event) {
                "selectNode" -> {
                    selectedNode = if (params.length() > 0) Name.parse(params.getString(0)) else null
                }

                "deselectNode" -> {
                    selectedNode = if (params.length() > 0) Name.parse(params.getString(0)) else null
                }

                "selectEdge" -> {
                    // Edge ids look like "job->hash", so the part before "->" is the edge's target
                    // job, which is then selected as a node instead.
                    val edge = params.getString(0)
                    val jobName = edge.substring(0, edge.indexOf("->"))
                    selectedNode = Name.parse(jobName)
                    execute("$networkId.network.setSelection({nodes:[${JSONObject.quote(selectedNode.toString())}],edges:[]},{unselectAll:true, highlightEdges:false});")
                }
            }

            // Passes the browser's selection on to the shared data.
            if (selectedNode != null) {
                data?.select(selectedNode!!)
            }
        }

        /**
         * Turning active on flushes any queued scripts.
         */
        var active = false
            set(value) {
                field = value
                if (field)
                    execute()
            }

        ////////////////////////////////////////////////////////////////////////////////////////////

        private fun asArray(vararg values: NetworkObject): JSONArray {
            val array = JSONArray()
            for (value in values)
                array.put(value.json)

            return array
        }

        private fun asArray(values: Collection<NetworkObject>): JSONArray {
            val array = JSONArray()
            for (value in values)
                array.put(value.json)

            return array
        }

        /**
         * Scripts waiting to reach the browser, in order; it starts with the network init script.
         */
        private val javascriptQueue = ArrayDeque<String>()

        init {
            javascriptQueue.add(networkInit)
        }

        /**
         * Queues the script and sends the whole queue as one batch only when active, non-empty and
         * attached to a UI; otherwise it waits for a later call.
         */
        private fun execute(javascript: String? = null) {
            synchronized(javascriptQueue) {
                if (javascript != null)
                    javascriptQueue.add(javascript)

                // The queue is copied before it is cleared, so the batch keeps its scripts.
                if (active && !javascriptQueue.isEmpty() && ui.isPresent()) {
                    execute(javascriptQueue.toList())
                    javascriptQueue.clear()
                }
            }
        }

        /**
         * The scripts run inside one wrapper that returns 1 when the container is not yet in the
         * page, 2 after an exception and 0 on success.
         */
        private fun execute(javascript: List<String>) {
            // returns 1 when the container is not in the page yet, 2 when the script failed
            val wrapper = "if (!document.getElementById('%1\$s')) { return 1; } try { %2\$s; return 0; } catch (e) { console.error(e); return 2; }"
            // %1$s is the container id and %2$s the scripts joined by newlines.
            val command = wrapper.format(containerId, javascript.joinToString("\n"))
            Localise.logDebug(logger, "executing: %1\$s", command)

            // access runs under the UI session lock, needed because Hazelcast listener threads
            // reach this code.
            ui.get().access {
                element.executeJs(command)
                        .then { result ->
                            when (result.asNumber().toInt()) {
                                // Success marks the network as created, which switches clear() to
                                // the clear script.
                                0 -> {
                                    javascriptQueue.clear()
                                    inited = true
                                }

                                1 -> {
                                    Localise.logDebug(logger, "container %1\$s does not exist yet", containerId)
                                    // The batch is put back at the front of the queue, so the next
                                    // flush replays it before anything newer.
                                    javascriptQueue.addAll(0, javascript)
                                }

                                2 -> Localise.logError(logger, "unexpected exception executing - %1\$s", command)

                                else -> Localise.logError(logger, "unexpected result (%1\$s) executing - %2\$s", result, command)
                            }
                        }
            }
        }
    }
}
