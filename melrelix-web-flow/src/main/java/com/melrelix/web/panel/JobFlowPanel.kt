/*
 * Shows a JobFlow component in a panel and keeps it in step with the panel's data, enabled state
 * and visibility. A footer button calls showAll on the flow to reset its view.
 */
package com.melrelix.web.panel

import com.melrelix.web.component.Icon
import com.melrelix.web.component.JobFlow
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Tooltip
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.orderedlayout.FlexComponent

class JobFlowPanel : AbstractPanel(Intl.format("Job flow"), Icon.JOB_FLOW) {

    private val jobFlow: JobFlow
    private val showAllButton: Button

    init {
        setId("job-flow")
        justifyFooter(FlexComponent.JustifyContentMode.END)

        jobFlow = JobFlow()
        addLayer(jobFlow)

        showAllButton = Button()
        showAllButton.setIcon(Icon.EXPAND.asComponent())
        Tooltip.set(showAllButton, Intl.format("Reset view"))
        showAllButton.addClickListener {
            jobFlow.showAll()
        }
        addFooterItem(showAllButton)
    }

    /**
     * The flow is handed the value read back through the getter, so it gets whatever the parent
     * panel stored.
     */
    override var data: NameData?
        get() = super.data
        set(value) {
            super.data = value
            jobFlow.data = data
        }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        jobFlow.isEnabled = enabled
    }

    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        jobFlow.isVisible = visible
    }
}
