/*
 * A form panel for viewing and editing one calendar: its name, description, access permissions,
 * in-use and refresh dates, and the lists of included and excluded calendars. A Binder ties the
 * name, description, includes and excludes fields to a CalendarBean, while the NameData provider
 * supplies lookups, runs CalendarCommands and calls back into the panel through its select and
 * data-provider listeners. The Status tab shows read-only information and a refresh button, and
 * the Details tab holds the include and exclude lists, which are checked together for duplicates.
 * valueChanged picks rename, update or create from the key and update state. Until data is
 * assigned, lookups give nothing and commands report false.
 */
package com.melrelix.web.panel

import com.melrelix.core.Name
import com.melrelix.core.security.ACL.Permission
import com.melrelix.messaging.message.CalendarCommand
import com.melrelix.messaging.message.calendar.Calendar
import com.melrelix.web.component.ICalendarField
import com.melrelix.web.component.ICalendarsField
import com.melrelix.web.component.Icon
import com.melrelix.web.converter.NameConverter
import com.melrelix.web.data.CalendarBean
import com.melrelix.web.data.NameData
import com.melrelix.web.util.DragDrop
import com.melrelix.web.util.HasName
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Tooltip
import com.melrelix.web.validator.NameValidator
import com.melrelix.web.validator.RequiredValidator
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.checkbox.Checkbox
import com.vaadin.flow.component.checkbox.CheckboxGroup
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.orderedlayout.FlexComponent
import com.vaadin.flow.component.orderedlayout.HorizontalLayout
import com.vaadin.flow.component.tabs.Tab
import com.vaadin.flow.component.tabs.Tabs
import com.vaadin.flow.component.textfield.TextField
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.provider.DataChangeEvent
import com.vaadin.flow.data.provider.DataProviderListener
import java.net.URI

class CalendarPanel : FormPanel<CalendarBean>("Calendar", Icon.CALENDAR,
    Intl.format("Select or create a calendar using the Jobs/Calendar panel."),
    Binder(CalendarBean::class.java)), NameData.SelectListener, HasName, DataProviderListener<Name> {
    
    /**
     * Ignores the value passed in and reads both list fields directly, so a URI is a duplicate if
     * it appears twice in either list or once in each. Example: includes [a, b] and excludes [b]
     * give names {a, b} and dups {b}, and both b entries get flagged.
     */
    inner class Validator : com.vaadin.flow.data.binder.Validator<List<URI>> {
        override fun apply(
            value: List<URI>?, context: ValueContext?
        ): ValidationResult {
            val names = LinkedHashSet<URI>()
            val dups = LinkedHashSet<URI>()
            for (name in this@CalendarPanel.includesField.value) {
                if (!names.add(name)) dups.add(name)
            }
            for (name in this@CalendarPanel.excludesField.value) {
                if (!names.add(name)) dups.add(name)
            }
            // Every entry is reassigned, so entries that were flagged on an earlier run are
            // cleared once their duplicate is gone.
            for (entry in includesField.entries) {
                (entry.field as ICalendarField).isDuplicate =
                    dups.contains((entry.field as ICalendarField).value)
            }
            for (entry in excludesField.entries) {
                (entry.field as ICalendarField).isDuplicate =
                    dups.contains((entry.field as ICalendarField).value)
            }
            val result: ValidationResult
            if (dups.isEmpty()) {
                // The message is shown on the excludes field, because this validator is bound to
                // excludes. The error result carries an empty message, so the binding still fails
                // without showing a second message.
                excludesField.error = ""
                result = ValidationResult.ok()
            }
            else {
                excludesField.error = Intl.format("One or more duplicate includes/excludes")
                result = ValidationResult.error("")
            }
            return result
        }
    }
    
    private inner class StatusControls : HorizontalLayout() {
        private val refreshButton: Button
        
        init {
            setWidthFull()
            setJustifyContentMode(FlexComponent.JustifyContentMode.END)
            refreshButton = Button()
            refreshButton.setIcon(Icon.REFRESH.asComponent())
            // The button disables itself on click to block repeat clicks, and the listener turns
            // it back on after the refresh command is sent.
            refreshButton.setDisableOnClick(true)
            refreshButton.addClickListener {
                this@CalendarPanel.value?.name?.also { name ->
                    this@CalendarPanel.data?.executeCommand(CalendarCommand(name, CalendarCommand.Action.REFRESH))
                    refreshButton.isEnabled = true
                    // The command's result is not checked; the dates are simply reread from data.
                    refreshDatesInUse()
                }
            }
            Tooltip.set(refreshButton, Intl.format("Refresh calendar"))
            add(refreshButton)
        }
    }
    
    private val nameConverter = NameConverter()
    private val nameValidator = NameValidator(type = NameData.Type.CALENDAR)
    private val nameField: TextField
    private val descriptionField: TextField
    private val statusView: Tab
    private val detailsView: Tab
    private val views: Tabs
    private val accessField: CheckboxGroup<Permission>
    private val inUseWrapper: Span
    private val inUseField: Checkbox
    private val updatedField: TextField
    private val refreshedField: TextField
    private val includesField: ICalendarsField
    private val excludesField: ICalendarsField
    private val statusControls: StatusControls
    
    init {
        setId("calendar")
        nameField = TextField()
        nameField.setSizeFull()
        val nameItem = addFormItem(nameField, Intl.format("Name"))
        keyField = nameItem
        // Order matters: the raw text must be present, is then converted to a Name, and only the
        // converted Name reaches nameValidator.
        nameItem.binding = binder.forField(nameField)
            .withValidator(RequiredValidator<String>())
            .withConverter(nameConverter)
            .withValidator(nameValidator)
            .bind("name")
        
        // createName turns nameValidator off so a new name is not flagged while the user types;
        // the first blur turns it back on and revalidates the name binding.
        nameField.addBlurListener {
            if (!nameValidator.isEnabled) {
                nameValidator.isEnabled = true
                nameItem.binding?.validate();
            }
        }
        
        DragDrop.createSource(nameField, Name::class.java)
        
        descriptionField = TextField()
        descriptionField.setWidthFull()
        val descItem = addFormItem(descriptionField, Intl.format("Description"))
        descItem.binding = binder.forField(descriptionField)
            .bind("description")
        
        statusView = Tab(Intl.format("Status"))
        detailsView = Tab(Intl.format("Details"))
        views = Tabs(statusView, detailsView)
        val viewsItem = addFormItem(views, "")
        viewsItem.canEnable = false
        // Changing tabs recomputes which section and which controls are shown.
        views.addSelectedChangeListener { updateView() }
        
        accessField = CheckboxGroup()
        accessField.setItems(Permission.READ, Permission.EXECUTE, Permission.WRITE)
        accessField.setItemLabelGenerator { it.label }
        addFormItem(accessField, Intl.format("Access"), statusView)
        
        inUseWrapper = Span()
        inUseField = Checkbox()
        // Display only; refreshDatesInUse sets its value.
        inUseField.isEnabled = false
        inUseWrapper.add(inUseField)
        addFormItem(inUseWrapper, Intl.format("In use"), statusView)
        
        updatedField = TextField()
        updatedField.setWidthFull()
        addFormItem(updatedField, Intl.format("Updated"), statusView)
            
        refreshedField = TextField()
        refreshedField.setWidthFull()
        addFormItem(refreshedField, Intl.format("Refreshed"), statusView)
        
        includesField = ICalendarsField()
        includesField.setWidthFull()
        val includesItem = addFormItem(includesField, Intl.format("Includes"), detailsView)
        includesItem.binding = binder.forField(includesField)
            .withValidator(includesField)
            .bind("includes")
        
        excludesField = ICalendarsField()
        excludesField.setWidthFull()
        val excludesItem = addFormItem(excludesField, Intl.format("Excludes"), detailsView)
        excludesItem.binding = binder.forField(excludesField)
            .withValidator(excludesField)
            .withValidator(Validator())
            .bind("excludes")
            
        statusControls = StatusControls()
        addFooterItem(statusControls)
        
        // Sets up the initial layout for the tab Tabs selects first, which is Status.
        updateView()
    }
    
    override var data: NameData?
        get() = super.data
        set(dataProvider) {
        // The same provider is passed to both list fields, the converter and the validator, so
        // they all resolve names against the same data.
        super.data = dataProvider
        includesField.setData(dataProvider)
        excludesField.setData(dataProvider)
        nameConverter.data = dataProvider
        nameValidator.data = dataProvider
        dataProvider?.also {
            it.addSelectListener(this)
            it.addDataProviderListener(this)
        }
    }
    
    /**
     * Runs under UI access. Updated comes from the calendar's lastUpdated, and Refreshed is the
     * latest lastRefreshed among its included and excluded icalendars, with missing ones counted
     * as 0. Example: includes refreshed at 100 and 250 and an unknown exclude give 250, while all
     * zero leaves the field empty.
     */
    private fun refreshDatesInUse() {
        UI.getCurrent().access {
            getName()?.also { name ->
                data?.calendars?.get(name)?.also { calendar ->
                    updatedField.value = Intl.format(calendar.lastUpdated)
                
                    var lastRefresh: Long = 0
                    for (include in calendar.inclusiveCalendars) {
                        lastRefresh = maxOf(
                            lastRefresh,
                            data?.icalendars?.get(include)?.lastRefreshed ?: 0)
                    }
                    for (exclude in calendar.exclusiveCalendars) {
                        lastRefresh = maxOf(
                            lastRefresh,
                            data?.icalendars?.get(exclude)?.lastRefreshed ?: 0)
                    }
                    refreshedField.value = if (lastRefresh > 0) Intl.format(lastRefresh) else ""
                }
                
                // This runs even when the calendar itself is not found. The tooltip lists the jobs
                // using the calendar, one per line.
                val jobs = data?.calendarJobs?.get(name)
                if (!jobs.isNullOrEmpty()) {
                    inUseField.value = true
                    Tooltip.set(inUseWrapper, jobs.joinToString("\n"))
                } else {
                    inUseField.value = false
                    Tooltip.clear(inUseWrapper)
                }
            }
        }
    }
    
    /**
     * The selected tab is read before UI access. Edit controls are shown according to whether
     * Details is active and whether the current name is writable.
     */
    private fun updateView() {
        val view = views.selectedTab
        val showStatus = view == statusView
        UI.getCurrent().access {
            show(view)
            val name = this@CalendarPanel.value?.name
            showControls(!showStatus, data?.canWrite(name) ?: false)
            // The elvis operator binds tighter than &&, so a missing provider hides the refresh
            // controls.
            statusControls.isVisible = showStatus && data?.canExecute(name) ?: false
        }
    }
    
    /**
     * When the calendar is in use, enabling the form makes the name read-only and adds a tooltip
     * explaining why; disabling only removes the tooltip.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        if (inUseField.value == true) {
            if (enabled) {
                nameField.setReadOnly(true)
                Tooltip.set(nameField, Intl.format("Calendar is in use"))
            } else {
                Tooltip.clear(nameField)
            }
        }
        // The Status tab can be clicked only while the form is disabled.
        statusView.setEnabled(!enabled)
    }
    
    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        // On showing, the current name is reselected in the provider so other views follow this
        // panel.
        if (visible) {
            getName()?.also { name -> data?.select(name) }
        }
    }
    
    /**
     * Names that are not calendars are ignored. Others go through nameSelected, so the same active
     * and read-permission checks apply.
     */
    fun setValue(name: Name) {
        name.takeIf { data?.isCalendar(name) ?: false }?.also {
            nameSelected(NameData.Selected(name, NameData.Type.CALENDAR))
        }
    }

    override fun setValue(bean: CalendarBean, fire: Boolean, editable: Boolean) {
        super.setValue(bean, fire, editable)
        val name = bean.name
            
        if (name != null) {
            // Takes permissions from the name's ACL, or an empty set without one. A null name
            // leaves the previous selection in place.
            accessField.value = data?.getACL(name)?.permissions?.toSet() ?: LinkedHashSet()
        }
        
        nameValidator.self = name
        
        // The early return keeps self and the dates of an existing calendar. For an unknown
        // calendar, the status fields are cleared and self is reset to null.
        bean.name?.also { name ->
            data?.calendars?.get(name)?.also { calendar ->
                nameValidator.self = name
                refreshDatesInUse()
                return
            }
        }
        inUseField.clear()
        updatedField.clear()
        refreshedField.clear()
        nameValidator.self = null
    }
    
    /**
     * Returns whether the chosen command succeeded.
     */
    override fun valueChanged(bean: CalendarBean): Boolean {
        return if (keyChanged()) {
            renameCalendar(bean)
        } else if (isUpdate) {
            updateCalendar(bean)
        } else {
            createCalendar(bean)
        }
    }
    
    private fun createCalendar(bean: CalendarBean): Boolean {
        var success = data?.executeCommand(
            CalendarCommand(bean.calendar, CalendarCommand.Action.CREATE))?.getResult()?.wasSuccess() ?: false
        if (success) {
            // On success the bean is shown again as editable with fire set, and the new name is
            // selected in the provider.
            setValue(bean, true, true)
            bean.name?.also {
                data?.select(it)
            }
        }
        return success
    }
    
    private fun updateCalendar(bean: CalendarBean): Boolean {
        return data?.executeCommand(
            CalendarCommand(bean.calendar, CalendarCommand.Action.UPDATE))?.getResult()?.wasSuccess() ?: false
    }
    
    /**
     * Creates the calendar under the new name first and deletes the old one, parsed from keyValue,
     * only if creation succeeded, so a failed create leaves the old calendar untouched. The result
     * is the delete's outcome. A null command reply throws through the !! operator.
     */
    private fun renameCalendar(bean: CalendarBean): Boolean {
        var success = false
        bean.name?.also { newName ->
            data?.also { data ->
                success = data.executeCommand(
                    CalendarCommand(bean.calendar, CalendarCommand.Action.CREATE))!!
                    .getResult().wasSuccess()
                if (success) {
                    success = data.executeCommand(CalendarCommand(
                        Name.parse(keyValue as String), CalendarCommand.Action.DELETE))!!
                        .getResult().wasSuccess()
                    // Runs after any successful create, even if the delete fails.
                    data.select(newName)
                }
            }
        }
        return success
    }

    override fun nameSelected(selected: NameData.Selected) {
        // Skips selections of other types and any selection made while the panel is active.
        selected.name?.takeIf { selected.type == NameData.Type.CALENDAR && !isActive }?.also { name ->
            data?.also { data ->
                if (data.canRead(name)) {
                    data.calendars[name]?.also { calendar ->
                        if (calendar.toJSON() != value?.calendar?.toJSON()) {
                            setValue(CalendarBean(calendar), true, data.canWrite(name))
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads a blank calendar with the given name, clears keyValue, switches to Details and holds
     * off name validation until the first blur.
     */
    override fun createName(name: Name) {
        setValue(CalendarBean(Calendar(name)), false, true)
        keyValue = null
        views.selectedTab = detailsView
        nameValidator.isEnabled = false
        nameField.focus()
        updateView()
    }

    override fun getName(): Name? {
        return Name.parse(nameField.value, null)
    }
    
    override fun onDataChange(event: DataChangeEvent<Name>?) {
        // NameData refreshed the currently displayed calendar
        if (event is DataChangeEvent.DataRefreshEvent<Name>) {
            // Only refresh events for the calendar currently shown by name are handled.
            event.item?.takeIf { it.toString() == nameField.value }?.also { name ->
                // Disregard tab changes in nameSelected
                views.selectedTab.also { view ->
                    nameSelected(NameData.Selected(name, NameData.Type.CALENDAR))
                    // nameSelected may change the tab through setValue. The tab that was open
                    // before the reload is put back.
                    views.selectedTab.takeIf { it != view }?.also {
                        UI.getCurrent()?.access { views.selectedTab = view }
                    }
                }
            }
        }
    }
}
