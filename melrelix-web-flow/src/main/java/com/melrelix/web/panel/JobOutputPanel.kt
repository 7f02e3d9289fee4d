/*
 * Shows one job run in a Vaadin panel: its name, time span, what started it, its result and its
 * captured output. A caller pushes a Status into setValue. When that status is a different run
 * from the one on screen, setValue may merge the run from job history through the status service,
 * fills the form fields, and then calls setOutput to fetch or derive the output. The data setter
 * must run before setValue, because it loads the service status map that every history and output
 * query depends on; until then the map is empty and nothing is queried. The panel shows
 * AbstractPanel's empty layer until a status is accepted and its content layer after that.
 */
package com.melrelix.web.panel

import com.melrelix.core.Localise.logWarn
import com.melrelix.core.LogUtils
import com.melrelix.core.Name
import com.melrelix.core.Service.Type
import com.melrelix.core.ServiceStatus
import com.melrelix.core.TimeUtils.format
import com.melrelix.core.TimeUtils.formatDuration
import com.melrelix.core.TimeUtils.formatTime
import com.melrelix.core.TimeUtils.isSameDay
import com.melrelix.core.job.ConsolidatedStatus
import com.melrelix.core.job.Output
import com.melrelix.core.job.Status
import com.melrelix.core.job.StatusConsolidator
import com.melrelix.core.job.Trigger
import com.melrelix.messaging.Hazelcast
import com.melrelix.messaging.message.JobHistoryQuery
import com.melrelix.messaging.message.JobOutputQuery
import com.melrelix.web.component.Icon
import com.melrelix.web.component.OutputField
import com.melrelix.web.component.ResultField
import com.melrelix.web.component.Text
import com.melrelix.web.data.NameData
import com.melrelix.web.util.HasName
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Tooltip
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.formlayout.FormLayout.FormItem
import com.vaadin.flow.component.formlayout.FormLayout.ResponsiveStep
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Label
import com.vaadin.flow.component.textfield.TextField

import dev.mett.vaadin.tooltip.Tooltips

import org.apache.logging.log4j.Logger

class JobOutputPanel :
    AbstractPanel("Job output", Icon.JOB_OUTPUT, Intl.format("Select a job using the Jobs/Calendars panel.")),
    HasName {

    val logger: Logger = LogUtils.getLogger(JobOutputPanel::class.java)
    private var status: Status? = null
    /**
     * Starts empty and is replaced only by the data setter; the entry under Type.STATUS decides
     * whether history and output queries are sent and which explanation text is shown.
     */
    private var serviceStatuses: MutableMap<Type, ServiceStatus> = mutableMapOf()

    val content = Div()

    var form = FormLayout()
    private val nameField = TextField()
    private val timeField = TextField()
    private val startedByField = TextField()
    private val resultLabel = Label()
    private val resultField = ResultField()
    private val outputField = OutputField()
    private val statusServiceField = Text()
    /**
     * Assigned in init as the last form item; it holds the explanation shown when setOutput ends
     * without any output.
     */
    private val statusServiceItem: FormItem

    init {
        setId("job-output")
        content.addClassName("bc-panel")
        content.addClassName("bc-flex-vertical")
        content.setSizeFull()
        addLayer(content)
        // The hint text passed to the constructor stays visible until setValue receives a non-null
        // status.
        showLayer(EMPTY_LAYER)

        // A single responsive step with one column, so each form item stacks vertically at every
        // width.
        form.setResponsiveSteps(ResponsiveStep("1em", 1))
        content.add(form)

        nameField.setWidthFull()
        nameField.isReadOnly = true

        form.addFormItem(nameField, Intl.format("Name"))

        timeField.setWidthFull()
        timeField.isReadOnly = true
        form.addFormItem(timeField, Intl.format("Time"))

        startedByField.setWidthFull()
        startedByField.isReadOnly = true
        form.addFormItem(startedByField, Intl.format("Started by"))

        resultField.setWidthFull()
        // The label text is not fixed here; setValue sets it to the string that
        // resultField.setValue returns.
        form.addFormItem(resultField, resultLabel)

        outputField.addClassName("bc-flex-fill")
        // Added to content rather than to the form, so the bc-flex-fill class can let it take the
        // height left below the form.
        content.add(outputField)

        statusServiceItem = form.addFormItem(statusServiceField, "")
    }

    override var data: NameData?
        get() = super.data
        set(data) {
            super.data = data
            if (data != null) {
                // Only a non-null value replaces the map, so setting data to null keeps the
                // previous connection's service statuses.
                serviceStatuses = Hazelcast.getServiceStatusMap(data.connection.hazelcast)
            }
        }

    fun setValue(status: Status?) {
        if (status == null) {
            this.status = null
            showLayer(EMPTY_LAYER)
        } else {
            val oldStatus = this.status
            // Repaint guard: a status with the same timestamp and name as the one shown counts as
            // the same run, so calling setValue again with it sends no queries and changes
            // nothing.
            if (oldStatus == null || status.timestamp != oldStatus.timestamp || status.name != oldStatus.name) {
                this.status = status
                val name = status.name
                nameField.setValue(name.toString())
                val timeZone = Intl.timeZone
                val job = data?.jobs?.get(name)
                // Tooltips use the job's own time zone, while the visible field text uses the
                // user's zone; an unknown job, or one without a zone, falls back to the user's
                // zone.
                val jobTimeZone = job?.timeZone ?: timeZone
                var displayStatus = status
                // Show the whole run, consolidated from the job history, when a status service is available
                if (status !is ConsolidatedStatus && serviceStatuses[Type.STATUS] != null) {
                    val result =
                        data?.executeCommand(JobHistoryQuery(name, status.startTimestamp, status.timestamp), false)
                    // A null or failed result is only logged, and displayStatus stays the status
                    // that was passed in.
                    if (result?.result?.wasSuccess() == true) {
                        val statuses = StatusConsolidator.consolidate((result as JobHistoryQuery.Response).statuses)
                        if (!statuses.isEmpty()) {
                            // Only the first consolidated entry is shown; an empty list keeps the
                            // original status.
                            displayStatus = statuses.first()
                        }
                    } else {
                        logWarn(logger, "Unexpected error - %1\$s", result?.result.toString())
                    }
                }
                val runTime = displayStatus.runTime
                val startTimestamp = displayStatus.startTimestamp
                val endTimestamp = displayStatus.timestamp
                // A positive run time shows a range; the start shows only the time of day when
                // start and end fall on the same day in the user's zone, and the full date
                // otherwise.
                if (runTime > 0) {
                    var startTime = if (isSameDay(startTimestamp, endTimestamp, timeZone))
                        formatTime(startTimestamp, timeZone) else
                        format(startTimestamp, timeZone)
                    timeField.setValue(
                        Intl.format(
                            "%1\$s to %2\$s",
                            startTime,
                            format(endTimestamp, timeZone)
                        )
                    )
                    // The tooltip carries an HTML line break, so it is set through the Tooltips
                    // library rather than the Tooltip helper used in the other branch.
                    val tooltip = String.format(
                        "%1\$s - %2\$s<br>Time: %3\$s",
                        format(startTimestamp, jobTimeZone, true),
                        format(endTimestamp, jobTimeZone, true),
                        formatDuration(runTime, true)
                    )
                    Tooltips.getCurrent().setTooltip(timeField, tooltip)
                } else {
                    timeField.setValue(format(startTimestamp, timeZone))
                    Tooltip.set(timeField, format(startTimestamp, jobTimeZone, true))
                }
                // A consolidated status carries a list of triggers, while a single status gives at
                // most one, so with one trigger "Started by" and the result both use that same
                // trigger.
                val triggers: List<Trigger> = if (displayStatus is ConsolidatedStatus)
                    displayStatus.triggers else
                    mutableListOf<Trigger>().apply {
                        if (displayStatus.hasTrigger()) {
                            add(displayStatus.trigger)
                        }
                    }
                // The last trigger goes to the result field and the first fills "Started by", so
                // across a merged run the result reflects the latest trigger.
                resultLabel.setText(resultField.setValue(displayStatus, if (triggers.isEmpty()) null else triggers.last()))
                if (!triggers.isEmpty()) {
                    startedByField.setValue(triggers.first().getText())
                } else {
                    startedByField.clear()
                }
                // The original status is passed, not displayStatus, so the output query uses the
                // name and timestamp of the status the caller gave.
                setOutput(status)
                showLayer(CONTENT_LAYER)
            }
        }
    }

    /**
     * Sets output only when the status service is connected; otherwise it fills statusServiceField
     * with an explanation and leaves output null, which shows that item instead of the output
     * field.
     */
    private fun setOutput(status: Status) {
        var output: Output? = null
        val serviceStatus = serviceStatuses[Type.STATUS]
        if (serviceStatus?.connected == true) {
            if (status.hasOutput()) {
                val result = data?.executeCommand(JobOutputQuery(status.name, status.timestamp), false, true)
                if (result != null) {
                    if (result.result.wasSuccess()) {
                        output = (result as JobOutputQuery.Response).output
                    } else {
                        // A failed query shows its error message as a one-line output, so the
                        // output area stays visible rather than falling back to the explanation.
                        output = Output.Builder().addLine(result.result.message).build()
                    }
                }
            } else {
                if (status.result == Status.Result.EXCEPTION) {
                    val message = status.message
                    if (!message.isNullOrBlank()) {
                        // An EXCEPTION result with a blank message leaves output null, which shows
                        // the status service item in place of the output field.
                        output = Output(message.split("\\n"), emptyList(), false)
                    }
                } else {
                    // Any other result without stored output becomes an empty Output, which hides
                    // both the output field and the explanation item.
                    output = Output.Builder().build()
                }
            }
        } else {
            // The explanation is rebuilt from scratch each time, starting with a spacing line.
            statusServiceField.clear()
            statusServiceField.addLine("", "bc-space-m")
            if (serviceStatus != null) {
                if (!serviceStatus.connected) {
                    val message = serviceStatus.message
                    if (!message.isNullOrBlank()) {
                        statusServiceField.addLine(
                            Intl.format(
                                "Cannot connect to <a href=\"https://docs.example/server/service/status/%1\$s.html\" target=\"_bc_docs\">%1\$s</a> status service",
                                serviceStatus.name
                            )
                        )
                        statusServiceField.addLine("", "bc-space-s")
                        statusServiceField.addLine(message, "bc-smaller")
                    } else {
                        statusServiceField.addLine(
                            Intl.format(
                                "%1\$s status service not connected",
                                serviceStatus.name
                            )
                        )
                    }
                }
            } else {
                statusServiceField.addLine(Intl.format("Configure a status service to see job output"))
                statusServiceField.addLine("", "bc-space-s")
                val message = Intl.format("To configure a JDBC service see <a href=\"%1\$s\" target=\"_bc_docs\">%1\$s</a>", "https://docs.example/server/service/status/JDBC.html")
                statusServiceField.addLine(message, "bc-smaller")
            }
        }
        if (output != null) {
            // An empty output hides the field without overwriting it, so the previous run's text
            // stays in the hidden field.
            val empty = output.isEmpty()
            if (!empty) {
                outputField.setValue(output)
            }
            outputField.setVisible(!empty)
            statusServiceItem.setVisible(false)
        } else {
            outputField.setVisible(false)
            statusServiceItem.setVisible(true)
        }
    }

    /**
     * When the panel is shown again, it passes the name of the displayed run back to data.select;
     * nothing is selected if no status has been accepted.
     */
    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        if (visible) {
            val name = name
            if (name != null) {
                data?.select(name)
            }
        }
    }

    /**
     * Null after setValue(null) or before the first status, because the name comes from the last
     * accepted status.
     */
    override fun getName(): Name? = status?.name
}
