/*
 * Shows the past week's runs of the job last selected elsewhere. Setting data registers the panel
 * as a selection listener, and a newly selected job is remembered. While the panel is visible,
 * refresh queries the job history, merges the statuses into runs with StatusConsolidator and fills
 * the grid inside UI access. Becoming visible also refreshes, so a job picked while the panel was
 * hidden is loaded when it shows.
 */
package com.melrelix.web.panel

import com.melrelix.core.Name
import com.melrelix.core.Period
import com.melrelix.core.TimeUtils
import com.melrelix.core.job.ConsolidatedStatus
import com.melrelix.core.job.Status
import com.melrelix.core.job.StatusConsolidator
import com.melrelix.messaging.message.JobHistoryQuery
import com.melrelix.web.component.Icon
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.grid.Grid
import com.vaadin.flow.component.grid.GridVariant
import com.vaadin.flow.component.html.Div

/**
 * The runs of the selected job in the last week, newest first, as the status service keeps them.
 * Shown only with early access.
 */
class HistoryPanel : AbstractPanel(Intl.format("History"), Icon.HISTORY, Intl.format("Select a job using the Jobs/Calendars panel.")),
    NameData.SelectListener {

    private val heading = Div()
    private val grid = Grid<ConsolidatedStatus>()
    /**
     * The job shown; null until a job is selected, and refresh does nothing until then.
     */
    private var name: Name? = null

    init {
        setId("history")
        val content = Div(heading, grid).apply {
            addClassNames("bc-panel", "bc-flex-vertical")
            setSizeFull()
        }
        heading.addClassName("bc-title")
        grid.addThemeVariants(GridVariant.LUMO_COMPACT)
        grid.addClassName("bc-history")
        grid.addColumn { Intl.format(it.startTimestamp) }.setHeader(Intl.format("Started")).setAutoWidth(true)
        grid.addColumn { TimeUtils.formatDuration(it.runTime) }.setHeader(Intl.format("Time")).setAutoWidth(true)
        grid.addColumn { Intl.format(it.result.label) }.setHeader(Intl.format("Result")).setAutoWidth(true)
            .setClassNameGenerator { "bc-result-" + it.result.label.lowercase() }
        grid.addColumn { it.exitValue }.setHeader(Intl.format("Exit")).setAutoWidth(true)
        grid.addColumn { it.message ?: "" }.setHeader(Intl.format("Message")).setFlexGrow(1)
        grid.setSizeFull()
        addLayer(content, false)
    }

    override var data: NameData?
        get() = super.data
        set(value) {
            super.data = value
            value?.addSelectListener(this)
        }

    override fun nameSelected(selected: NameData.Selected) {
        val name = selected.name
        // Selecting the same job again, or anything that is not a job, keeps the current rows.
        if (selected.type == NameData.Type.JOB && name != null && name != this.name) {
            this.name = name
            if (isVisible) refresh()
        }
    }

    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        if (visible) refresh()
    }

    /**
     * Asks the status service for the runs of the job shown.
     */
    private fun refresh() {
        val name = name ?: return
        val data = data ?: return
        val end = System.currentTimeMillis()
        // Start and end come from one clock reading, so the window is exactly one week up to now.
        val start = end - Period.Unit.WEEK.getMilliseconds(1)
        // The query runs on the calling thread; only the changes to the components go through UI
        // access.
        val response = data.executeCommand(JobHistoryQuery(name, start, end))
        // Without a current UI the response is dropped and nothing changes.
        UI.getCurrent()?.access {
            heading.text = Intl.format("%1\$s, last week", name)
            if (response.result.wasSuccess()) {
                // Statuses without a result, such as a job being enabled, are not runs.
                grid.setItems(StatusConsolidator.consolidate((response as JobHistoryQuery.Response).statuses)
                    .filter { it.result != Status.Result.UNKNOWN }
                    .sortedByDescending { it.startTimestamp })
            } else {
                // A failed query empties the grid instead of leaving the previous job's runs.
                grid.setItems(listOf())
            }
            // Switches from the hint layer to the grid even after a failure, so an empty grid is
            // shown.
            showLayer(CONTENT_LAYER)
        }
    }
}
