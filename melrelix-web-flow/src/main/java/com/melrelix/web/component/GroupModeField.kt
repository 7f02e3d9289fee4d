package com.melrelix.web.component

import com.melrelix.core.job.Job
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.select.Select

/**
 * The mode a group gives its jobs; empty when the group does not set one.
 */
class GroupModeField : Select<Job.Mode>() {

    init {
        addClassName("bc-group-mode")
        setItems(*Job.Mode.values())
        // emptySelectionCaption is read when a label is made, so the caption set below still
        // applies to a null item.
        setItemLabelGenerator { it?.label ?: emptySelectionCaption }
        isEmptySelectionAllowed = true
        emptySelectionCaption = Intl.format("Not set")
    }
}
