/*
 * Builds a Vaadin form for viewing and editing one job, bound through a Binder to a JobBean. The
 * constructor creates every form item and ties it either to the Status/Details tab or to one or
 * more job types; updateView then shows the items that match the selected tab and the type select.
 * Selections and refresh events from NameData reach nameSelected, which loads a JobBean through
 * setValue; setValue turns validators off while loading and then refreshes types, access, history
 * and controls inside UI.access. Saving goes through valueChanged, which sends a JobCommand to
 * create, update or rename, while mode edits and the start/kill buttons send JobControl commands
 * straight away. Most actions do nothing until the data property is set, because commands,
 * validators and permission checks all go through it.
 */
package com.melrelix.web.panel

import com.melrelix.core.Configs
import com.melrelix.core.Name
import com.melrelix.core.Property
import com.melrelix.core.TimeUtils
import com.melrelix.core.job.Job
import com.melrelix.core.job.JobConfirmValidator
import com.melrelix.core.job.JobModeValidator
import com.melrelix.core.job.Status
import com.melrelix.core.job.URLJob
import com.melrelix.core.job.VariableFormatter
import com.melrelix.core.security.ACL
import com.melrelix.messaging.message.JobCommand
import com.melrelix.messaging.message.JobControl
import com.melrelix.web.component.EventsField
import com.melrelix.web.component.Icon
import com.melrelix.web.component.IndeterminateCheckbox
import com.melrelix.web.component.JobModeField
import com.melrelix.web.component.JobStatusesField
import com.melrelix.web.component.PeriodField
import com.melrelix.web.component.PropertiesField
import com.melrelix.web.component.RadioButtonGroup
import com.melrelix.web.component.SchedulesField
import com.melrelix.web.component.TextArea
import com.melrelix.web.component.UserHostField
import com.melrelix.web.converter.FileConverter
import com.melrelix.web.converter.FileToURLConverter
import com.melrelix.web.converter.NameConverter
import com.melrelix.web.converter.URIConverter
import com.melrelix.web.converter.URLConverter
import com.melrelix.web.data.JobBean
import com.melrelix.web.data.NameData
import com.melrelix.web.data.StatusBean
import com.melrelix.web.util.DragDrop
import com.melrelix.web.util.HasName
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Modifiers
import com.melrelix.web.util.Tooltip
import com.melrelix.web.validator.FileValidator
import com.melrelix.web.validator.JDBCURIValidator
import com.melrelix.web.validator.NameValidator
import com.melrelix.web.view.DesktopView
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.checkbox.CheckboxGroup
import com.vaadin.flow.component.dnd.DropTarget
import com.vaadin.flow.component.grid.GridSingleSelectionModel
import com.vaadin.flow.component.orderedlayout.FlexComponent
import com.vaadin.flow.component.orderedlayout.HorizontalLayout
import com.vaadin.flow.component.select.Select
import com.vaadin.flow.component.tabs.Tab
import com.vaadin.flow.component.tabs.Tabs
import com.vaadin.flow.component.textfield.TextField
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.provider.DataChangeEvent
import com.vaadin.flow.data.provider.DataProviderListener
import com.vaadin.flow.data.renderer.TextRenderer
import com.vaadin.flow.data.validator.EmailValidator
import com.vaadin.flow.data.value.ValueChangeMode
import java.util.TimeZone

/**
 * The panel registers itself as a NameData select listener and data-provider listener in the data
 * setter, so it gets selection and refresh events only once data has been assigned; HasName is met
 * by getName, which parses the name field's text.
 */
class JobPanel() : FormPanel<JobBean>("Job", Icon.JOB, Intl.format("Select or create a job using the Jobs/Calendar panel."), Binder(JobBean::class.java)), NameData.SelectListener, DataProviderListener<Name>, HasName {
    /**
     * Used only to bring jobOutputPanel to the front when the user picks a history row; if null,
     * the panel is not switched.
     */
    var desktopView: DesktopView? = null
    /**
     * Receives the status picked in the history grid; if null, picking a history row has no
     * effect.
     */
    var jobOutputPanel: JobOutputPanel? = null

    /**
     * Gets its NameData in the data setter, as does nameValidator below; setValue also sets
     * nameValidator.self for the loaded job.
     */
    private val nameConverter = NameConverter()
    private val nameValidator = NameValidator()

    private val statusControls = StatusControls()

    private val nameField: TextField
    private val descriptionField: TextField
    /**
     * Obtained from the hazelcast instance in the data setter; while null, updateEffectiveJobMode
     * shows empty helper text and leaves the status controls disabled.
     */
    private var modeValidator: JobModeValidator? = null
    private val modeField: JobModeField

    private val statusView: Tab
    private val detailsView: Tab
    private val views: Tabs

    /**
     * The type the user last chose in the type select, starting as COMMAND; createName uses it so
     * a new job starts with that type.
     */
    private var lastType: Job.Type = Job.Type.COMMAND
    private val typeField: Select<Job.Type>

    private val userHostField: UserHostField

    private val commandField: TextField
    private val inputField: TextArea

    private val imageField: TextField

    private val emailField: TextField
    private val subjectField: TextField
    private val messageField: TextArea

    private val uriField: TextField
    private val sqlField: TextArea

    private val delayField: PeriodField

    private val urlField: TextArea
    private val methodField: RadioButtonGroup<URLJob.Method>

    private val propertiesField: PropertiesField
    private val contentField: TextArea

    private val outputField: TextField

    /**
     * Set in the data setter; while null, the confirm checkbox shows an empty label.
     */
    private var confirmValidator: JobConfirmValidator? = null
    private val confirmField: IndeterminateCheckbox
    private val timeZoneField: Select<TimeZone>

    /**
     * Checks the calendar field against NameData names of type CALENDAR; its data is assigned in
     * the data setter.
     */
    private val calendarValidator = NameValidator(null, NameData.Type.CALENDAR, false, true)
    private val calendarField: TextField
    private val calendarTarget: DropTarget<TextField>

    private val accessField: CheckboxGroup<ACL.Permission>
    private val stateField: TextField
    private val historyField: JobStatusesField

    private val schedulesField: SchedulesField
    private val eventsField: EventsField

    /**
     * Several listeners below refer to fields assigned further down in this block, such as
     * eventsField and outputField. This works because each programmatic value change made here
     * either comes before its listener is registered or comes at the very end.
     */
    init {
        setId("job")

        addFooterItem(statusControls)

        nameField = TextField()
        nameField.setWidthFull()

        var item = addFormItem(nameField, Intl.format("Name"))
        // Marks the name item as the form's key; valueChanged treats a change of this key as a
        // rename.
        keyField = item
        item.binding = binder.forField(nameField)
                .asRequired()
                .withConverter(nameConverter)
                .withValidator(nameValidator)
                .bind(JobBean::name.name)

        // Keeps eventsField pointed at the typed name. Properties are rebuilt only when the group
        // part of the name changes and validators are on, so loading a bean through setValue,
        // which turns validators off, does not rebuild them.
        nameField.addValueChangeListener { event ->
            val name = Name.parse(event.value)

            eventsField.job = name

            if (name != null && !binder.isValidatorsDisabled) {
                val oldName = Name.parse(event.oldValue)
                if (name != oldName) {
                    if (name.group != oldName?.group) {
                        updateProperties(name)
                    }
                }
            }
        }

        val nameItem = item
        // Validating on focus loss shows required-field and name errors before the form is
        // submitted; the other blur listeners below do the same for their fields.
        nameField.addBlurListener {
            nameItem.binding?.validate()
        }

        // Makes the job name draggable as a Name, for example onto another panel's drop target.
        DragDrop.createSource(nameField, Name::class.java)

        descriptionField = TextField()
        descriptionField.isClearButtonVisible = true
        descriptionField.setWidthFull()

        item = addFormItem(descriptionField, Intl.format("Description"))
        item.binding = binder.forField(descriptionField).bind(JobBean::description.name)

        modeField = JobModeField()
        modeField.locked = true
        modeField.setWidthFull()

        // Only a client-side change sends a JobControl. Programmatic changes, such as loading a
        // bean or the rollback in updateJobMode, just refresh the view, so that rollback does not
        // loop back into another command.
        modeField.addValueChangeListener { event ->
            if (event.isFromClient) {
                updateJobMode(event.value)
            }
            updateView()
        }

        item = addFormItem(modeField, Intl.format("Mode"))
        item.binding = binder.forField(modeField).bind(JobBean::mode.name)
        item.canEnable = false

        statusView = Tab(Intl.format("Status"))
        detailsView = Tab(Intl.format("Details"))

        views = Tabs(statusView, detailsView)
        // The tab strip is a form item with an empty label; switching tabs calls updateView, which
        // shows the items registered for that tab.
        item = addFormItem(views, "")
        item.canEnable = false

        views.addSelectedChangeListener { updateView() }
        // A disabled job opens on Details and any other mode on Status; changing the tab here also
        // fires the tab listener above, so updateView runs again.
        modeField.addValueChangeListener { views.setSelectedTab(if (modeField.value == Job.Mode.DISABLED) detailsView else statusView) }

        typeField = Select()
        typeField.addClassName("bc-job-type")
        typeField.setItemLabelGenerator { it.label }

        // Fills the select with the non-internal types and picks the first one; this happens
        // before the listener below is added, so it does not update lastType.
        setJobTypes()

        // Only user picks update lastType and the output placeholder: COMMAND jobs show the
        // melrelix.file.log.user config value and other types show melrelix.file.log.
        typeField.addValueChangeListener { event ->
            if (event.isFromClient) {
                lastType = typeField.value
                if (event.value == Job.Type.COMMAND) {
                    outputField.setPlaceholder(Configs.get("melrelix.file.log.user") as String?)
                } else {
                    outputField.setPlaceholder(Configs.get("melrelix.file.log") as String?)
                }
                updateView()
            }
        }

        // Items given a tab appear when that tab is selected; items given job types appear on
        // Details through show(view, jobType) when one of those types is selected.
        item = addFormItem(typeField, Intl.format("Type"), detailsView)
        item.binding = binder.forField(typeField).bind(JobBean::type.name)

        userHostField = UserHostField()
        userHostField.setWidthFull()

        item = addFormItem(userHostField, Intl.format("User/User"), Job.Type.COMMAND)
        item.binding = binder.forField(userHostField)
                .asRequired()
                .withValidator(userHostField)
                .bind(JobBean::userHost.name)

        commandField = TextField()
        commandField.valueChangeMode = ValueChangeMode.EAGER
        commandField.isClearButtonVisible = true
        commandField.isClearButtonVisible = true
        commandField.setWidthFull()

        // Shared by COMMAND and CONTAINER jobs, so the same bound command value is kept when
        // switching between them.
        item = addFormItem(commandField, Intl.format("Command"), Job.Type.COMMAND, Job.Type.CONTAINER)
        item.binding = binder.forField(commandField).asRequired().bind(JobBean::command.name)

        val commandItem = item
        commandField.addBlurListener {
            commandItem.binding?.validate()
        }

        // Lets a dragged property be inserted at the caret as a variable reference (see
        // initPropertyTarget).
        initPropertyTarget(commandField)

        inputField = TextArea()
        inputField.setOneRow(true)
        inputField.addClassName("bc-input")
        inputField.isClearButtonVisible = true
        inputField.setWidthFull()

        item = addFormItem(inputField, Intl.format("Input"), Job.Type.COMMAND)
        item.binding = binder.forField(inputField).bind(JobBean::input.name)

        initPropertyTarget(inputField)

        imageField = TextField()
        imageField.setWidthFull()

        item = addFormItem(imageField, Intl.format("Image"), Job.Type.CONTAINER)
        item.binding = binder.forField(imageField).asRequired().bind(JobBean::image.name)

        val imageItem = item
        imageField.addBlurListener {
            imageItem.binding?.validate()
        }

        emailField = TextField()
        emailField.setWidthFull()

        item = addFormItem(emailField, Intl.format("Email"), Job.Type.MAIL)
        item.binding = binder.forField(emailField)
                .asRequired()
                .withValidator(EmailValidator(Intl.format("Invalid email address")))
                .bind(JobBean::email.name)

        val emailItem = item
        emailField.addBlurListener {
            emailItem.binding?.validate()
        }

        subjectField = TextField()
        subjectField.setWidthFull()

        item = addFormItem(subjectField, Intl.format("Subject"), Job.Type.MAIL)
        item.binding = binder.forField(subjectField).asRequired().bind(JobBean::subject.name)

        val subjectItem = item
        subjectField.addBlurListener {
            subjectItem.binding?.validate()
        }

        initPropertyTarget(subjectField)

        messageField = TextArea()
        messageField.setOneRow(true)
        messageField.isClearButtonVisible = true
        messageField.setWidthFull()

        item = addFormItem(messageField, Intl.format("Message"), Job.Type.MAIL)
        item.binding = binder.forField(messageField).bind(JobBean::message.name)

        initPropertyTarget(messageField)

        uriField = TextField()
        uriField.setWidthFull()

        // For SQL jobs the text is converted to a URI and then checked as a JDBC URI; an empty
        // value fails asRequired before either runs.
        item = addFormItem(uriField, Intl.format("URL"), Job.Type.SQL)
        item.binding = binder.forField(uriField)
                .asRequired()
                .withConverter(URIConverter())
                .withValidator(JDBCURIValidator(Intl.format("Invalid URL")))
                .bind(JobBean::uri.name)

        initPropertyTarget(uriField)

        sqlField = TextArea()
        sqlField.setOneRow(true)
        sqlField.setWidthFull()

        item = addFormItem(sqlField, Intl.format("SQL"), Job.Type.SQL)
        item.binding = binder.forField(sqlField).asRequired().bind(JobBean::sql.name)

        val sqlItem = item
        sqlField.addBlurListener {
            sqlItem.binding?.validate()
        }

        initPropertyTarget(sqlField)

        delayField = PeriodField()

        item = addFormItem(delayField, Intl.format("Delay"), Job.Type.TRIGGER)
        item.binding = binder.forField(delayField).asRequired().withValidator(delayField).bind(JobBean::delay.name)

        urlField = TextArea()
        urlField.setOneRow(true)
        urlField.setWidthFull()

        item = addFormItem(urlField, Intl.format("URL"), Job.Type.URL)
        // The URL job's text is stored as a URL through URLConverter; no separate validator is
        // attached, so conversion errors are the only format check.
        item.binding = binder.forField(urlField).asRequired().withConverter(URLConverter()).bind(JobBean::url.name)

        initPropertyTarget(urlField)

        methodField = RadioButtonGroup()
        methodField.setWidthFull()

        // The default is set to GET before the value listener is added, so no placeholder update
        // runs during construction.
        methodField.setItems(URLJob.Method.values().asList())
        methodField.setRenderer(TextRenderer { it.label })
        methodField.setValue(URLJob.Method.GET)

        item = addFormItem(methodField, Intl.format("Method"), Job.Type.URL)
        item.binding = binder.forField(methodField).bind(JobBean::method.name)

        methodField.addValueChangeListener { updateContentField() }

        propertiesField = PropertiesField()

        item = addFormItem(propertiesField, Intl.format("Properties"), detailsView)
        item.addClassName("bc-properties")
        item.binding = binder.forField(propertiesField).withValidator(propertiesField).bind(JobBean::properties.name)

        // FileValidator holds a reference to propertiesField, so the output path is checked again
        // whenever properties change; the URL content placeholder also depends on the properties.
        propertiesField.addValueChangeListener {
            val formItem = getFormItem(outputField)
            if (formItem != null) {
                formItem.binding?.validate()
            }

            updateContentField()
        }

        contentField = TextArea()
        contentField.setOneRow(true)
        contentField.setWidthFull()
        contentField.isClearButtonVisible = true

        item = addFormItem(contentField, Intl.format("Content"), Job.Type.URL)
        item.binding = binder.forField(contentField).bind(JobBean::content.name)

        initPropertyTarget(contentField)

        outputField = TextField()
        outputField.isClearButtonVisible = true
        outputField.setWidthFull()

        item = addFormItem(outputField, Intl.format("Output"), detailsView)
        // The text becomes a file, is validated against the current properties, and is then turned
        // into a URL, which is what JobBean.output stores.
        item.binding = binder.forField(outputField)
                .withConverter(FileConverter())
                .withValidator(FileValidator(propertiesField = propertiesField))
                .withConverter(FileToURLConverter())
                .bind(JobBean::output.name)

        initPropertyTarget(outputField)

        confirmField = IndeterminateCheckbox()
        // Starts in the indeterminate state (null value); while it is null, updateJobConfirmLabel
        // shows the confirm message for the current job.
        confirmField.isIndeterminate = true
        confirmField.label = ""
        confirmField.addValueChangeListener { updateJobConfirmLabel() }

        item = addFormItem(confirmField, Intl.format("Confirm"), detailsView)
        item.binding = binder.forField(confirmField).bind(JobBean::confirm.name)

        timeZoneField = Select()
        // Zones are listed sorted by ID, and UTC is preselected until a bean is bound.
        timeZoneField.setItems(TimeUtils.timeZones.values.sortedBy { it.id })
        timeZoneField.setItemLabelGenerator { it.id }
        timeZoneField.value = TimeUtils.timeZoneUTC

        item = addFormItem(timeZoneField, Intl.format("Timezone"), detailsView)
        item.binding = binder.forField(timeZoneField).bind(JobBean::timeZone.name)

        calendarField = TextField()
        calendarField.isClearButtonVisible = true
        calendarField.setWidthFull()

        item = addFormItem(calendarField, Intl.format("Calendar"))
        item.binding = binder.forField(calendarField)
                .withConverter(NameConverter())
                .withValidator(calendarValidator)
                .bind(JobBean::calendar.name)

        calendarTarget = DragDrop.createTarget(calendarField, Name::class.java)
        // Drops are taken only while the target is active; the value is written inside UI.access
        // so the change reaches the client, and updateControls refreshes the footer state.
        calendarTarget.addDropListener { event ->
            if (DragDrop.isActive(calendarTarget)) {
                val value = DragDrop.getValue(event)
                if (value != null) {
                    UI.getCurrent().access {
                        calendarField.value = value.toString()
                        updateControls()
                    }
                }
            }
        }

        accessField = CheckboxGroup()
        // Not bound to the bean: setValue fills it from the job's ACL, so it only displays
        // permissions.
        accessField.setItems(ACL.Permission.READ, ACL.Permission.EXECUTE, ACL.Permission.ENABLE, ACL.Permission.WRITE)
        accessField.setItemLabelGenerator { it.label }
        addFormItem(accessField, Intl.format("Access"), statusView)

        // Not bound; updateJobStatus and StatusControls.update write the state text into it.
        stateField = TextField()
        stateField.setWidthFull()
        addFormItem(stateField, Intl.format("State"), statusView)

        historyField = JobStatusesField()
        (historyField.selectionModel as GridSingleSelectionModel<StatusBean>).setDeselectAllowed(false)
        historyField.setTabIndex(-1)
        historyField.setWidthFull()

        addFormItem(historyField, Intl.format("History"), statusView)

        // Shows the chosen status in the output panel, and switches the desktop to that panel only
        // when the user picked the row.
        historyField.listeners.add(JobStatusesField.Listener { status, fromClient ->
            jobOutputPanel?.let {
                it.setValue(status)
                if (fromClient) {
                    desktopView?.selectPanel(it)
                }
            }
        })

        schedulesField = SchedulesField()
        // eventsField is told whether the job has at least one schedule, for example 0 schedules
        // gives hasSchedule false.
        schedulesField.addValueChangeListener { event -> eventsField.hasSchedule = !event.value.isEmpty() }

        item = addFormItem(schedulesField, Intl.format("Schedules"), detailsView)
        item.binding = binder.forField(schedulesField).bind(JobBean::schedules.name)

        eventsField = EventsField()

        item = addFormItem(eventsField, Intl.format("Events"), detailsView)
        item.addClassName("bc-select")
        item.binding = binder.forField(eventsField).withValidator(eventsField).bind(JobBean::events.name)

        // If this changes the mode, the listeners refresh the view and switch to Details; the next
        // line then selects Status so the panel opens there.
        modeField.value = Job.Mode.DISABLED

        views.setSelectedTab(statusView)
    }

    /**
     * Assigning data registers this panel for selections and refreshes, gets the shared confirm
     * and mode validators from the data's hazelcast instance, and hands data to every name-aware
     * child component. A null value only clears the children's data.
     */
    override var data: NameData?
        get() = super.data
        set(value) {
            super.data = value

            if (value != null) {
                val data = value
                data.addSelectListener(this)
                data.addDataProviderListener(this)

                confirmValidator = JobConfirmValidator.getInstance(data.connection.hazelcast)
                modeValidator = JobModeValidator.getInstance(data.connection.hazelcast).apply {
                    // The listener fires for any job, so the helper text is refreshed only when
                    // the action concerns the job being shown. It is removed when the UI closes.
                    val listener = JobModeValidator.JobModeListener { name ->
                        if (name == this@JobPanel.name)
                            updateEffectiveJobMode(name)
                    }
                    addActionListener(listener)
                    UI.getCurrent()?.addDetachListener { removeActionListener(listener) }
                }
            }

            calendarValidator.data = value
            eventsField.data = value
            nameConverter.data = value
            nameValidator.data = value
            userHostField.data = value
            historyField.setData(value)
        }

    /**
     * mode starts as DISABLED and is set from the validator's effective mode inside the same
     * UI.access block, so the status controls are enabled only when an effective mode other than
     * DISABLED is known. The helper text appears only when effectiveMode.group is set, naming the
     * mode and the group that set it; a null name or missing validator gives empty text and
     * disabled controls.
     */
    private fun updateEffectiveJobMode(name: Name?) {
        var mode = Job.Mode.DISABLED

        UI.getCurrent()?.access {
            modeField.setHelperText(if (name == null) "" else {
                modeValidator?.getMode(name)?.let {
                    val effectiveMode = it
                    effectiveMode.mode?.let { mode = it }
                    if (effectiveMode.group == null) "" else Intl.format("Effective mode is <b>%1\$s</b> set at <b>%2\$s</b>", effectiveMode.mode.label, effectiveMode.group)
                } ?: ""
            })
            statusControls.setEnabled(mode != Job.Mode.DISABLED)
        }
    }

    /**
     * Sends a JobControl only when the chosen mode differs from the stored job's mode and the user
     * can write the job. If the command fails, the field is reset to the stored mode inside
     * UI.access; that change is not from the client, so it does not call back into this method.
     */
    private fun updateJobMode(mode: Job.Mode) {
        value?.let {
            val name = it.name
            data?.let {
                val data = it
                val storedJob = data.jobs[name]
                val currentMode = storedJob?.mode

                if (mode != currentMode) {
                    if (data.canWrite(name)) {
                        // The result is read straight away, so this call blocks until the command
                        // reports success or failure.
                        val result = data.executeCommand(JobControl(name, mode)).result
                        if (!result.wasSuccess()) {
                            UI.getCurrent().access {
                                modeField.value = currentMode
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For an internal type the select offers that type alone, so it cannot be changed to another
     * one. Otherwise every non-internal type is offered and the given type is selected, or the
     * first listed type when none is given.
     */
    private fun setJobTypes(type: Job.Type? = null) {
        val types = java.util.ArrayList<Job.Type>()

        if (type?.isInternal == true) {
            types.add(type)
        } else {
            for (it in Job.Type.values()) {
                if (!it.isInternal) {
                    types.add(it)
                }
            }
        }

        typeField.setItems(types)
        typeField.value = type ?: types.first()
    }

    /**
     * Builds a temporary URLJob from the selected method and the non-default properties and shows
     * its effectiveContent as the content placeholder, so the user sees what an empty content
     * field means; other job types are left untouched.
     */
    private fun updateContentField() {
        if (typeField.value == Job.Type.URL) {
            val job = URLJob()
            job.method = methodField.value
            for (it in propertiesField.value) {
                if (!it.isDefault) {
                    job.setProperty(it.value)
                }
            }

            contentField.setPlaceholder(job.effectiveContent)
        }
    }

    /**
     * The confirm message appears only while the checkbox is indeterminate and the form has a
     * parseable name; a checked or unchecked box, a null name or a missing validator gives an
     * empty label.
     */
    private fun updateJobConfirmLabel() {
        val label = if (confirmField.value == null) name?.let {
            confirmValidator?.getJobConfirmMessage(it)
        } ?: "" else ""
        confirmField.setLabelAsHtml(label)
    }


    /**
     * A null status shows UNKNOWN; otherwise the status is first appended to the history. An
     * inactive status with nextExecution of 0 or more shows the state and that time, with a
     * tooltip in the selected time zone; a negative time means no next run and shows the plain
     * state. An active status gets a Started tooltip, and any other status clears it.
     */
    private fun updateJobStatus(status: Status? = null) {
        UI.getCurrent().access {
            if (status == null) {
                stateField.value = Status.State.UNKNOWN.label
            } else {
                historyField.addStatus(status)

                val time = status.nextExecution
                if (status.isInactive && time >= 0) {
                    stateField.value = Intl.format("%1\$s for %2\$s", status.state.label, Intl.format(time))
                    Tooltip.set(stateField, Intl.format(time, timeZoneField.value, true))
                } else {
                    stateField.value = status.state.label
                    if (status.isActive) {
                        Tooltip.set(stateField, Intl.format("Started %1\$s", Intl.format(status.startTimestamp)))
                    } else {
                        Tooltip.clear(stateField)
                    }
                }
            }
        }
    }

    // Rebuilds the properties for the renamed job, keeping the ones that were set explicitly
    private fun updateProperties(name: Name) {
        // Only values that differ from their defaults are kept; JobBean(name).getProperties
        // combines them with the data for the new name, and nothing changes while data is null.
        val properties = java.util.ArrayList<Property>()
        for (property in propertiesField.value) {
            if (!property.isDefault) {
                properties.add(property.value)
            }
        }

        data?.let {
            propertiesField.value = JobBean(name).getProperties(properties, it)
        }
    }

    /**
     * When the panel becomes visible again, the job it shows is re-selected through data.select.
     */
    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        if (visible) {
            name?.let {
                data?.select(it)
            }
        }
    }

    /**
     * Goes through nameSelected, so the same checks apply: the panel must not be active, the job
     * must be readable and it must not duplicate the one already shown.
     */
    fun setValue(name: Name) {
        if (data?.isJob(name) == true) {
            nameSelected(NameData.Selected(name, NameData.Type.JOB))
        }
    }

    /**
     * Validators are off while super.setValue binds the bean, so loading neither rebuilds
     * properties in the name listener nor runs field validation. nameValidator.self is then set to
     * the stored job's name so the loaded name can be told apart from other jobs. The type comes
     * from the stored job when it exists and from the bean otherwise.
     */
    override fun setValue(value: JobBean, update: Boolean, editable: Boolean) {
        binder.isValidatorsDisabled = true
        super.setValue(value, update, editable)

        val name = value.name
        val job = name?.let { data?.jobs?.get(name) }
        nameValidator.self = job?.name
        binder.isValidatorsDisabled = false

        UI.getCurrent().access {
            val type = job?.type ?: value.type
            setJobTypes(type)

            val data = data
            if (data != null) {
                // Without data there is no ACL or history, so access and state are cleared and the
                // view is refreshed for the current field name.
                accessField.value = data.getACL(name).permissions.toSet()
                historyField.setJobName(name)
                updateView(name)
            } else {
                accessField.clear()
                stateField.clear()
                updateView()
            }
            updateJobConfirmLabel()
            updateControls()
        }
    }

    /**
     * The mode can be edited only while the form is not active, the job has a name, the user can
     * write it and the job allows enabling; job is non-null whenever name is, so the non-null
     * assertion holds. Leaving the active state refreshes the view.
     */
    override fun stateChanged(active: Boolean) {
        val job = value?.job
        val name = job?.name

        modeField.isEnabled = !active && name != null && data?.canWrite(name) == true && job!!.canEnable()

        if (!active) {
            updateView()
        }
    }

    /**
     * A changed key means a rename, an existing bean means an update, and anything else is a
     * create; each returns whether the command succeeded.
     */
    override fun valueChanged(value: JobBean) = if (keyChanged()) renameJob(value) else if (isUpdate) updateJob(value) else createJob(value)

    /**
     * On success the bean is bound again as an existing, editable job, so the next save becomes an
     * update, and the name is selected for the other panels. Without data this returns false.
     */
    private fun createJob(value: JobBean): Boolean {
        val result = data?.executeCommand(JobCommand(value.job, JobCommand.Action.CREATE))?.result
        val wasSuccess = data?.let { result?.wasSuccess() } ?: false

        if (wasSuccess) {
            setValue(value, true, true)

            value.name?.let {
                data?.select(it)
            }
        }

        return wasSuccess
    }

    private fun updateJob(value: JobBean): Boolean {
        val data = data
        if (data != null) {
            val result = data.executeCommand(JobCommand(value.job, JobCommand.Action.UPDATE))?.result
            return result?.wasSuccess() ?: false
        }

        return false
    }

    /**
     * Creates the job under its new name first and deletes the old one, named by keyValue, only if
     * that worked, so a failed create leaves the old job in place. The new name is selected after
     * a successful create even if the delete fails; the return value then reports the delete
     * result.
     */
    private fun renameJob(value: JobBean): Boolean {
        var wasSuccess = false

        value.name?.let {
            val name = it

            data?.let {
                val data = it
                val result = data.executeCommand(JobCommand(value.job, JobCommand.Action.CREATE)).result
                wasSuccess = result.wasSuccess()

                if (wasSuccess) {
                    wasSuccess = data.executeCommand(JobCommand(Name.parse(keyValue as String), JobCommand.Action.DELETE)).result.wasSuccess()
                    data.select(name)
                }
            }
        }

        return wasSuccess
    }

    /**
     * Ignored for non-job names and while the panel is active, so a selection elsewhere does not
     * overwrite edits in progress. A readable stored job is loaded editable only if the user can
     * write it and is then validated to show any errors; if it duplicates the job already shown,
     * only the view is refreshed.
     */
    override fun nameSelected(selected: NameData.Selected) {
        if (selected.type != NameData.Type.JOB || isActive) {
            return
        }

        selected.name?.let {
            val name = it

            data?.let {
                val data = it
                if (data.canRead(name)) {
                    data.jobs[name]?.let {
                        val job = it
                        if (!job.isDuplicate(value?.job)) {
                            setValue(JobBean(job, data), true, data.canWrite(name))
                            validate()
                        } else {
                            updateView()
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a disabled job of the last chosen type with default properties, bound with update
     * false so the first save creates it. keyValue is cleared so the form has no previous key,
     * then the Details tab opens with focus on the name.
     */
    override fun createName(name: Name) {
        val job = JobBean(name = name, mode = Job.Mode.DISABLED, type = lastType)
        data?.let { job.setProperties(data = it) }

        setValue(job, false, true)
        keyValue = null

        UI.getCurrent().access {
            views.setSelectedTab(detailsView)
            nameField.focus()
        }
    }

    /**
     * Footer buttons that send START and KILL commands for the job named in the name field; update
     * chooses which one is visible from the job's stored status.
     */
    private inner class StatusControls : HorizontalLayout() {
        private val startButton: Button
        private val stopButton: Button

        init {
            setWidthFull()
            setJustifyContentMode(FlexComponent.JustifyContentMode.END)

            startButton = Button()
            updateStartButton(false)
            // Holding Alt while clicking passes true to the START command, which the icon and
            // tooltip present as a forced start.
            startButton.addClickListener { event ->
                name?.let {
                    data?.executeCommand(JobControl(it, Job.Action.START, event.isAltKey))
                }
            }

            add(startButton)

            stopButton = Button()
            stopButton.icon = Icon.STOP.asComponent()
            Tooltip.set(stopButton, Intl.format("Kill job"))
            stopButton.isVisible = false

            stopButton.addClickListener {
                name?.let {
                    data?.executeCommand(JobControl(it, Job.Action.KILL))
                }
            }

            add(stopButton)

            // The session's Modifiers object reports modifier-key changes and swaps the start icon
            // between START and FORWARD; without it the icon stays on START.
            val modifiers = UI.getCurrent().session.getAttribute(Modifiers::class.java)
            if (modifiers != null) {
                modifiers.addListener {
                    updateStartButton(it)
                }
            } else {
                println("could not get modifiers object for session")
            }
        }

        fun updateStartButton(force: Boolean) {
            if (!force) {
                startButton.icon = Icon.START.asComponent()
                Tooltip.set(startButton, Intl.format("Start job"))
            } else {
                startButton.icon = Icon.FORWARD.asComponent()
                Tooltip.set(startButton, Intl.format("Force start job"))
            }
        }

        /**
         * Idle states such as SCHEDULED or WAITING show Start, STARTING and RUNNING show an
         * enabled Kill, and STOPPING and KILLING show Kill disabled. DISABLED, UNKNOWN and null
         * hide both buttons, and any other state keeps the current visibility. With no stored
         * status, both buttons are hidden and the state text is cleared.
         */
        fun update(name: Name? = null) {
            val jobStatus = data?.let { data ->
                name?.let { name ->
                    data.jobStatuses[name]
                }
            }

            if (jobStatus != null) {
                when (jobStatus.state) {
                    Status.State.BYPASS,
                    Status.State.SCHEDULED,
                    Status.State.STOPPED,
                    Status.State.WAITING -> {
                        startButton.isVisible = true
                        stopButton.isVisible = false
                    }
                    Status.State.STARTING,
                    Status.State.RUNNING -> {
                        startButton.isVisible = false
                        stopButton.isVisible = true
                        stopButton.isEnabled = true
                    }
                    Status.State.STOPPING,
                    Status.State.KILLING -> {
                        startButton.isVisible = false
                        stopButton.isVisible = true
                        stopButton.isEnabled = false
                    }
                    Status.State.DISABLED,
                    Status.State.UNKNOWN,
                    null -> {
                        startButton.isVisible = false
                        stopButton.isVisible = false
                    }
                    else -> {
                    }
                }
                updateJobStatus(jobStatus)
            } else {
                startButton.isVisible = false
                stopButton.isVisible = false
                stateField.clear()
            }
        }
    }

    /**
     * The name defaults to the field's current text when called. The Status tab shows only status
     * items, while Details also passes the selected type to the properties field and to show. The
     * status controls are visible only on Status for a user who can execute the job, and the
     * effective mode is refreshed last.
     */
    private fun updateView(name: Name? = this.name) {
        val view = views.selectedTab
        val showStatus = view == statusView

        UI.getCurrent().access {
            if (showStatus) {
                show(view)
            } else {
                val jobType = typeField.value
                propertiesField.setJobType(jobType)
                show(view, jobType)
            }
            showControls(!showStatus, modeField.value != Job.Mode.ENABLED)

            updateControls()
            name?.let {
                val name = it
                statusControls.isVisible = showStatus && data?.canExecute(name) == true
                statusControls.update(name)
            } ?: run {
                statusControls.isVisible = false
            }

            updateEffectiveJobMode(name)
        }
    }

    /**
     * The Status tab is disabled while the form is enabled for editing and enabled again when
     * editing ends.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        statusView.setEnabled(!enabled)
    }

    /**
     * The draft bean must also be valid; a null draft counts as invalid.
     */
    override fun isValid() = super.isValid() && getDraftValue()?.isValid() ?: false

    /**
     * Reads the field text rather than the bound bean, so it reflects a name typed but not yet
     * saved.
     */
    override fun getName(): Name? = Name.parse(nameField.value, null)

    /**
     * A refresh of the job being shown reloads it through nameSelected. Reloading can switch the
     * tab through the mode listener, so the tab selected before is restored afterwards; other
     * events and other names are ignored.
     */
    override fun onDataChange(event: DataChangeEvent<Name>?) {
        when (event) {
            is DataChangeEvent.DataRefreshEvent<Name> -> {
                event.item?.let {
                    val name = it
                    if (name.toString() == nameField.value) {
                        val tab = views.selectedTab
                        nameSelected(NameData.Selected(name, NameData.Type.JOB))
                        if (views.selectedTab != tab) {
                            UI.getCurrent()?.access {
                                views.setSelectedTab(tab)
                            }
                        }
                    }
                }
            }
        }
    }

    // Lets a dragged property be dropped into the field at the current selection
    private fun initPropertyTarget(field: Component) {
        // The script returns the input's selection as "start:end", which is split at the colon;
        // for "3:7", start is 3 and end is 7. VariableFormatter.insert then puts the property
        // reference into that range of the text, and updateControls refreshes the footer.
        val target = DragDrop.createTarget(field, Property::class.java)

        target.addDropListener { event ->
            val value = DragDrop.getValue(event)
            if (value is Property) {
                val name = value.name
                field.element.executeJs("return this.inputElement.selectionStart + ':' + this.inputElement.selectionEnd")
                        .then(String::class.java) { pos ->
                            val i = pos.indexOf(":")
                            val start = pos.removeRange(i, pos.length).toString().toInt()
                            val end = pos.removeRange(0, i + 1).toString().toInt()

                            if (field is TextArea) {
                                field.value = VariableFormatter.insert(field.value, name, start, end)
                                updateControls()
                            } else if (field is TextField) {
                                field.value = VariableFormatter.insert(field.value, name, start, end)
                                updateControls()
                            }
                        }
            }
        }
    }

}
