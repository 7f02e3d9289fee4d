package com.melrelix.web.component

import com.melrelix.core.Name
import com.melrelix.core.Period
import com.melrelix.core.Service
import com.melrelix.core.job.Status
import com.melrelix.core.job.StatusConsolidator
import com.melrelix.messaging.Hazelcast
import com.melrelix.messaging.message.JobHistoryQuery
import com.melrelix.web.data.NameData
import com.melrelix.web.data.StatusBean
import com.vaadin.flow.component.grid.Grid
import com.vaadin.flow.component.grid.GridVariant

/**
 * A job's recent runs, newest first: those of the last week from the status service, when there
 * is one, and each run that ends while the job is shown. Picking a run tells the listeners.
 */
class JobStatusesField : Grid<StatusBean>() {

    companion object {
        /** Runs shown at most */
        const val ROWS = 10
    }

    fun interface Listener {
        fun statusSelected(status: Status, fromClient: Boolean)
    }

    val listeners = mutableListOf<Listener>()

    private var data: NameData? = null
    private var jobName: Name? = null
    private val rows = mutableListOf<StatusBean>()

    init {
        addClassName("bc-history")
        addThemeVariants(GridVariant.LUMO_COMPACT, GridVariant.LUMO_NO_BORDER)
        isAllRowsVisible = true
        addColumn { it.time }.setHeader("").setAutoWidth(true)
        addColumn { it.result }.setHeader("").setAutoWidth(true)
            .setClassNameGenerator { "bc-result-" + it.status.result.label.lowercase() }
        setSelectionMode(SelectionMode.SINGLE)
        // A deselection has no first item, so only a new selection reaches the listeners.
        addSelectionListener { event ->
            event.firstSelectedItem.ifPresent { bean ->
                listeners.forEach { it.statusSelected(bean.status, event.isFromClient) }
            }
        }
    }

    fun setData(data: NameData?) {
        this.data = data
    }

    /**
     * Shows the runs of another job, from the status service when there is one.
     */
    fun setJobName(name: Name?) {
        // The same job with rows shown is kept as is. An empty grid is reloaded, so a job with no
        // runs is queried again on each call.
        if (name == jobName && rows.isNotEmpty()) return
        jobName = name
        rows.clear()
        val data = data
        // History is read only while the status service reports connected; otherwise the grid
        // stays empty after the clear above.
        if (name != null && data != null &&
            Hazelcast.getServiceStatusMap(data.connection.hazelcast)[Service.Type.STATUS]?.connected == true) {
            val end = System.currentTimeMillis()
            val start = end - Period.Unit.WEEK.getMilliseconds(1)
            val response = data.executeCommand(JobHistoryQuery(name, start, end), false)
            // A failed query leaves the rows cleared, so no runs of the previous job remain.
            if (response.result.wasSuccess()) {
                // The same filter as addStatus, so loaded and live rows follow one rule: finished
                // runs with a known result, newest first, at most ROWS.
                StatusConsolidator.consolidate((response as JobHistoryQuery.Response).statuses)
                    .filter { it.isInactive && it.result != Status.Result.UNKNOWN }
                    .sortedByDescending { it.timestamp }
                    .take(ROWS)
                    .forEach { rows.add(StatusBean(it)) }
            }
        }
        setItems(rows)
    }

    /**
     * Adds a finished run on top and selects it; a running job, a status without a result (such
     * as a job just enabled) or a run already shown adds nothing.
     */
    fun addStatus(status: Status) {
        if (status.isActive || status.result == Status.Result.UNKNOWN || status.name != jobName) return
        val bean = StatusBean(status)
        // Duplicates are found through StatusBean equality, so a run already loaded from history
        // is not added again.
        if (bean in rows) return
        rows.add(0, bean)
        // Trims from the bottom: with ROWS at 10, an eleventh row pushes out the oldest.
        while (rows.size > ROWS) rows.removeAt(rows.size - 1)
        setItems(rows)
        // Selecting notifies the listeners with fromClient false, because the selection is made on
        // the server.
        select(bean)
    }
}
