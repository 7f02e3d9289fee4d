/*
 * Shows and edits the properties of one group name in a Vaadin form whose fields are bound to a
 * PropertiesBean. Selections from NameData, direct setValue calls, new names and data refresh
 * events all lead into setValue, which fills the form and sets the confirm text. Edits go back
 * through valueChanged as a REPLACE PropertyCommand. The data property must be set before
 * selections can load anything, because the converter, validator and confirm lookup all depend on
 * it.
 */
package com.melrelix.web.panel

import com.melrelix.core.Name
import com.melrelix.core.job.JobConfirmValidator
import com.melrelix.messaging.message.PropertyCommand
import com.melrelix.web.component.GroupConfirmField
import com.melrelix.web.component.GroupModeField
import com.melrelix.web.component.Icon
import com.melrelix.web.component.PropertiesField
import com.melrelix.web.converter.NameConverter
import com.melrelix.web.data.NameData
import com.melrelix.web.data.PropertiesBean
import com.melrelix.web.util.DragDrop
import com.melrelix.web.util.HasName
import com.melrelix.web.util.Intl
import com.melrelix.web.validator.NameValidator
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.tabs.Tab
import com.vaadin.flow.component.tabs.Tabs
import com.vaadin.flow.component.textfield.TextField
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.provider.DataChangeEvent
import com.vaadin.flow.data.provider.DataProviderListener
import com.vaadin.flow.server.Command

/**
 * The panel listens to NameData for selections and to its data provider for refreshes, so the same
 * NameData drives both loading and reloading.
 */
class PropertiesPanel constructor() : FormPanel<PropertiesBean>("Properties", Icon.PROPERTIES, Intl.format("Select or create a property using the Jobs/Calendar panel."), Binder<PropertiesBean>(PropertiesBean::class.java)), NameData.SelectListener, HasName, DataProviderListener<Name> {
    /**
     * Stays null until data is set; until then the confirm text falls back to an empty string.
     */
    private var jobConfirmValidator: JobConfirmValidator? = null
    private val nameConverter: NameConverter
    private val nameValidator: NameValidator
    private val groupField: TextField
    private val detailsView: Tab
    val views: Tabs
    private val jobModeField: GroupModeField
    private val jobConfirmField: GroupConfirmField
    private val propertiesField: PropertiesField

    init {
        setId("properties")
        // The converter and validator start without data; the data setter supplies it later.
        nameConverter = NameConverter(null, true)
        nameValidator = NameValidator(null, NameData.Type.PROPERTY)
        groupField = TextField()
        groupField.setWidthFull()
        var item: FormPanel.Field = addFormItem(groupField, Intl.format("Group"))
        // The group must be present, must convert to a Name and must pass the name validator
        // before the binder accepts it.
        item.binding = (binder.forField(groupField).asRequired().withConverter(nameConverter).withValidator(nameValidator).bind("group"))
        DragDrop.createSource(groupField, Name::class.java)
        detailsView = Tab(Intl.format("Details"))
        views = Tabs(detailsView)
        addFormItem(views, "")
        jobModeField = GroupModeField()
        item = addFormItem(jobModeField, Intl.format("Job mode"))
        item.binding = (binder.forField(jobModeField).bind("jobMode"))
        jobConfirmField = GroupConfirmField()
        item = addFormItem(jobConfirmField, Intl.format("Job confirm"))
        item.binding = (binder.forField(jobConfirmField).bind("jobConfirm"))
        propertiesField = PropertiesField()
        item = addFormItem(propertiesField, Intl.format("Properties"))
        // The field validates its own value, so invalid properties block the bean update.
        item.binding = (binder.forField(propertiesField).withValidator(propertiesField).bind("properties"))
    }

    override var data: NameData?
        get() = super.data
        set(value) {
            super.data = value
            // Keeps the converter and validator on the same NameData as the panel, including
            // clearing them to null.
            nameConverter.data = value
            nameValidator.data = value
            if (value != null) {
                value.addSelectListener(this)
                value.addDataProviderListener(this)
                jobConfirmValidator = JobConfirmValidator.getInstance(value.connection.hazelcast)
            }
        }

    /**
     * Goes through nameSelected so that the same type, read and non-empty checks apply as for a
     * selection made elsewhere.
     */
    fun setValue(group: Name) {
        nameSelected(NameData.Selected(group, NameData.Type.PROPERTY))
    }

    override fun setValue(value: PropertiesBean, update: Boolean, editable: Boolean) {
        super.setValue(value, update, editable)
        val group: Name = value.group
        // Looks up the confirm message for the group's parent, and uses Name.ROOT when the group
        // has no parent.
        jobConfirmField.setEffectiveText(jobConfirmValidator?.getJobConfirmMessage(group.group ?: Name.ROOT) ?: "")
        nameValidator.self = group
    }

    /**
     * Returns false when there is no data; otherwise success depends on the result of the REPLACE
     * command.
     */
    override fun valueChanged(value: PropertiesBean): Boolean {
        var wasSuccess: Boolean = false
        val data: NameData? = this.data
        if (data != null) {
            wasSuccess =
                data.executeCommand(PropertyCommand(value.group, value.value, PropertyCommand.Action.REPLACE)).result.wasSuccess()
        }
        return wasSuccess
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // The group field stays read-only even when the panel is enabled, so the group can only
        // change through selection.
        groupField.setReadOnly(true)
    }

    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        // When the panel becomes visible, it reselects its current name in NameData so that other
        // listeners follow it.
        if (visible) {
            val name: Name? = getName()
            if (name != null) {
                val data: NameData? = this.data
                if (data != null) {
                    data.select(name)
                }
            }
        }
    }

    override fun nameSelected(selected: NameData.Selected) {
        val name: Name? = selected.name
        val type: NameData.Type? = selected.type
        // Only PROPERTY selections are handled, and none while isActive is true.
        if (name != null && NameData.Type.PROPERTY == type && !isActive) {
            val data: NameData? = this.data
            if (data != null && data.canRead(name)) {
                val properties = data.properties[name]
                // A name with no properties leaves the form as it is.
                if (!properties.isEmpty()) {
                    // The form is editable only when the name can be written.
                    setValue(PropertiesBean(name, data), true, data.canWrite(name))
                }
            }
        }
    }

    override fun createName(name: Name) {
        val data: NameData? = this.data
        if (data != null) {
            // A new name is shown with update false and is always editable.
            setValue(PropertiesBean(name, data), false, true)
        }
    }

    override fun getName(): Name? {
        // This may return null, for example while the field is empty, and setVisible then does
        // nothing.
        return Name.parse(groupField.getValue(), null)
    }

    override fun onDataChange(event: DataChangeEvent<Name>?) {
        // Only refreshes for the group on display reload the form; for example, a refresh for
        // "a/b" while the field shows "a/c" returns early.
        if (event is DataChangeEvent.DataRefreshEvent<*>) {
            val name: Name? = (event as DataChangeEvent.DataRefreshEvent<Name>).getItem()
            if (name == null) {
                return
            }
            if (!name.toString().equals(groupField.getValue())) {
                return
            }
            val selectedTab: Tab? = views.getSelectedTab()
            nameSelected(NameData.Selected(name, NameData.Type.PROPERTY))
            // Reloading may change the selected tab, so restore the previous one.
            if (views.getSelectedTab() != selectedTab) {
                // The tab is restored in a later UI access, and when there is no current UI the
                // reloaded tab stays selected.
                val ui: UI? = UI.getCurrent()
                if (ui != null) {
                    ui.access(object : Command {
                        override fun execute() {
                            views.setSelectedTab(selectedTab)
                        }
                    })
                }
            }
        }
    }
}
