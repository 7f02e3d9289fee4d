/*
 * A composite form field for editing an EventBean: a menu for the condition type, a text field for
 * the job name, a menu for the expected status, and a row for the maximum age.
 * setPresentationValue pushes a bean into these widgets, and generateModelValue builds a new bean
 * from them, so type and status come from private fields rather than the binder. Menu clicks and
 * name drops change the widgets and then call updateValue. Error and warning messages share the
 * name field's error display, and an error takes precedence over a warning.
 */
package com.melrelix.web.component

import com.melrelix.core.Name
import com.melrelix.core.job.Condition
import com.melrelix.core.job.Status
import com.melrelix.web.converter.NameConverter
import com.melrelix.web.data.EventBean
import com.melrelix.web.util.DragDrop
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Tooltip
import com.melrelix.web.validator.RequiredValidator
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.checkbox.Checkbox
import com.vaadin.flow.component.contextmenu.MenuItem
import com.vaadin.flow.component.contextmenu.SubMenu
import com.vaadin.flow.component.dnd.DropTarget
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Label
import com.vaadin.flow.component.menubar.MenuBar
import com.vaadin.flow.component.orderedlayout.FlexComponent
import com.vaadin.flow.component.orderedlayout.HorizontalLayout
import com.vaadin.flow.component.textfield.TextField
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

class EventField(
    val converter: NameConverter,
    defaultValue: EventBean = EventBean(),
) : BaseField<EventBean>(defaultValue) {
    /**
     * Binds by property name, so "job", "maxAge" and "sinceLastExecution" must match EventBean
     * properties.
     */
    private val binder: Binder<EventBean> = Binder(EventBean::class.java)
    private var type: Condition.Type = Condition.Type.ANY
    private var status: ResultState = ResultState.UNKNOWN
    /**
     * Kept apart from warningMessage so that setMessage can fall back to the warning when the
     * error is blank.
     */
    private var errorMessage: String? = null
    private var warningMessage: String? = null
    private val typeWrapper = Div()
    private val typeField = MenuBar()
    private val typeMenu: MenuItem
    private val nameWrapper: Div
    private val nameField = TextField()
    private val nameTarget: DropTarget<TextField>
    private val maxAgeIcon: Component
    private val statusField = MenuBar()
    private val statusMenu: MenuItem
    private val content: Div
    private val maxAgeField = PeriodField()
    private val sinceLastExecutionField = Checkbox()
    private val maxAgeLayout: HorizontalLayout

    /**
     * Merges a run state and a run result into one menu choice; entries with failed set are shown
     * in a submenu under FAILED.
     */
    private enum class ResultState(
        val state: Status.State?,
        val result: Status.Result?,
        val failed: Boolean = false
    ) {
        RUNNING(Status.State.RUNNING, null),
        STOPPED(Status.State.STOPPED, null),
        SUCCESS(null, Status.Result.SUCCESS),
        FAILED(null, Status.Result.FAILED),
        ERROR(null, Status.Result.ERROR, true),
        MISSED(null, Status.Result.MISSED, true),
        KILLED(null, Status.Result.KILLED, true),
        EXCEPTION(null, Status.Result.EXCEPTION, true),
        UNKNOWN(null, null);

        /**
         * The state label wins over the result label, so UNKNOWN, which has neither, is the only
         * entry labelled "Unknown".
         */
        val label: String = state?.label ?: result?.label ?: "Unknown"

        companion object {
            /**
             * SUCCESS is checked first, then each specific result before any state, so RUNNING
             * with result ERROR gives ERROR. If both are null the result is SUCCESS. UNKNOWN comes
             * only from a non-null state other than RUNNING or STOPPED paired with no listed
             * result.
             */
            fun valueOf(state: Status.State?, result: Status.Result?): ResultState {
                return when {
                    result == Status.Result.SUCCESS -> SUCCESS
                    state != null || result != null -> when {
                        result == Status.Result.FAILED -> FAILED
                        result == Status.Result.ERROR -> ERROR
                        result == Status.Result.MISSED -> MISSED
                        result == Status.Result.KILLED -> KILLED
                        result == Status.Result.EXCEPTION -> EXCEPTION
                        state == Status.State.RUNNING -> RUNNING
                        state == Status.State.STOPPED -> STOPPED
                        else -> UNKNOWN
                    }
                    else -> SUCCESS
                }
            }
        }
    }

    init {
        element.classList.add("bc-event")
        setWidthFull()

        typeField.apply {
            addThemeName("bc-select")
            addClassName("bc-first")
        }
        typeWrapper.add(typeField)
        // Starts with an empty label; setType writes the tag of the chosen type into it.
        this.typeMenu = typeField.addItem("").apply {
            element.classList.add("bc-event-type")
        }
        val typeSubMenu = typeMenu.subMenu
        Condition.Type.values().forEach { type ->
            typeSubMenu.addItem(type.label) {
                setType(type)
                updateValue()
            }
        }

        nameWrapper = Div().apply {
            addClassName("bc-name")
            setWidthFull()
        }
        nameField.apply {
            placeholder = Intl.format("Name")
            addClassName("bc-cont")
            setWidthFull()
            // Each edit re-checks the name against the converter's data and refreshes the warning.
            addValueChangeListener { event ->
                checkExists(event.value)
            }
        }
        nameWrapper.add(nameField)
        // The required check runs on the raw text before the converter turns it into a job name.
        binder.forField(nameField)
            .withValidator(RequiredValidator())
            .withConverter(converter)
            .bind("job")

        // Drops are ignored while DragDrop reports the target inactive; an accepted name is
        // written inside UI.access before updateValue runs.
        nameTarget = DragDrop.createTarget(nameField, *arrayOf(Name::class.java)).apply {
            addDropListener { event ->
                if (!DragDrop.isActive(nameTarget)) {
                    return@addDropListener
                }
                DragDrop.getValue(event)?.also { name ->
                    UI.getCurrent().access {
                        nameField.value = name.toString()
                        updateValue()
                    }
                }
            }
        }

        maxAgeIcon = Icon.CLOCK.asComponent().apply {
            element.classList.add("bc-button")
        }
        // The clock icon is only visible in read-only mode; updateMaxAgeFields decides this.
        nameField.suffixComponent = maxAgeIcon

        statusField.apply {
            addThemeName("bc-select")
            addClassName("bc-last")
            addClassName("bc-event-status")
        }
        statusMenu = statusField.addItem("")
        val statusSubMenu = statusMenu.subMenu

        // Failed results are grouped in a submenu below the FAILED entry, whose "Any" item selects FAILED itself
        var failedMenu: SubMenu? = null
        // Relies on the enum order: FAILED is declared before ERROR, MISSED, KILLED and EXCEPTION,
        // so failedMenu is set when those are reached. A failed entry met earlier would get a null
        // item and no listener.
        ResultState.values().forEach { status ->
            if (status != ResultState.UNKNOWN) {
                (if (!status.failed) {
                    statusSubMenu.addItem(status.label).let { item ->
                        if (status == ResultState.FAILED) {
                            failedMenu = item.subMenu
                            failedMenu!!.addItem(Intl.format("Any"))
                        } else {
                            item
                        }
                    }
                } else {
                    failedMenu?.addItem(status.label)
                })?.addClickListener {
                    setStatus(status)
                    updateValue()
                }
            }
        }

        content = Div().apply {
            addClassName("bc-main")
            add(typeWrapper, nameWrapper, statusField)
        }
        add(content)

        // Only edits made by the user untick the checkbox; values set by setPresentationValue
        // leave it as set there.
        maxAgeField.addValueChangeListener { event ->
            if (event.isFromClient) {
                sinceLastExecutionField.value = false
            }
        }
        maxAgeField.minValue = 1
        binder.forField(maxAgeField)
            .withValidator(maxAgeField)
            .bind("maxAge")
        // Ticking the box clears the period and its invalid mark, since no age limit applies then.
        // Unticking moves focus to the period.
        sinceLastExecutionField.addClickListener {
            if (sinceLastExecutionField.value) {
                maxAgeField.clear()
                maxAgeField.isInvalid = false
            } else {
                maxAgeField.focus()
            }
        }
        binder.forField(sinceLastExecutionField)
            .bind("sinceLastExecution")

        maxAgeLayout = HorizontalLayout().apply {
            addClassName("bc-secondary")
            isSpacing = false
            themeList.add("spacing-s")
            justifyContentMode = FlexComponent.JustifyContentMode.END
            // Hidden until updateMaxAgeFields finds type ALL on an editable field.
            isVisible = false
            alignItems = FlexComponent.Alignment.BASELINE
            add(
                sinceLastExecutionField,
                Label(Intl.format("since last execution, or within last")),
                maxAgeField
            )
        }
        add(maxAgeLayout)
    }

    /**
     * Runs only when the converter has data. A wildcard name is checked as a group, using the root
     * when it has none. Any other name must be a job. A name that does not parse, or one that
     * passes its check, leaves warning empty, which clears any earlier warning.
     */
    private fun checkExists(name: String) {
        converter.data?.also { data ->
            var warning = ""
            Name.parse(name)?.also { parsedName ->
                if (parsedName.isWildcard) {
                    val group = parsedName.group ?: Name.ROOT
                    if (!data.isGroup(group)) {
                        warning = if (data.exists(group)) {
                            Intl.format("$group is not a group")
                        } else {
                            Intl.format("$group does not exist")
                        }
                    }
                } else if (!data.isJob(parsedName)) {
                    warning = if (data.exists(parsedName)) {
                        Intl.format("Not a job")
                    } else {
                        Intl.format("Job does not exist")
                    }
                }
            }
            setWarningMessage(warning)
        }
    }

    /**
     * The field is updated at once, while the menu text, tooltip and max-age row are updated
     * inside UI.access.
     */
    private fun setType(type: Condition.Type) {
        this.type = type
        UI.getCurrent().access {
            typeMenu.element.text = type.tag
            Tooltip.set(typeWrapper, type.description)
            updateMaxAgeFields()
        }
    }

    private fun setStatus(status: ResultState) {
        this.status = status
        UI.getCurrent().access {
            statusMenu.element.text = status.label
        }
    }

    override fun isEmpty(): Boolean {
        return nameField.isEmpty
    }

    override fun getErrorMessage(): String {
        return nameField.errorMessage
    }

    override fun setErrorMessage(errorMessage: String?) {
        this.errorMessage = errorMessage
        setMessage(errorMessage)
    }

    private fun setWarningMessage(warningMessage: String?) {
        this.warningMessage = warningMessage
        setMessage(warningMessage, false)
    }

    /**
     * With error true, a non-blank message is shown as an error; otherwise the stored warning is
     * shown with the bc-warning class. For example, a blank error with warning "Job does not
     * exist" shows the warning. In read-only mode the text goes to a tooltip and the field is not
     * marked invalid. With no message at all, the class, the invalid flag and the tooltip are all
     * cleared.
     */
    private fun setMessage(message: String?, error: Boolean = true) {
        var warning = !error
        var msg = if (error) {
            if (!message.isNullOrBlank()) {
                message
            } else {
                warning = true
                warningMessage
            }
        } else {
            warning = true
            warningMessage
        }
        if (!msg.isNullOrBlank()) {
            nameField.classNames.set("bc-warning", warning)
            if (!isReadOnly) {
                nameField.errorMessage = msg
                nameField.isInvalid = true
                Tooltip.clear(nameWrapper)
            } else {
                nameField.isInvalid = false
                Tooltip.set(nameWrapper, msg)
            }
        } else {
            nameField.removeClassName("bc-warning")
            nameField.isInvalid = false
            Tooltip.clear(nameWrapper)
        }
    }

    override fun isInvalid(): Boolean {
        return nameField.isInvalid
    }

    override fun setInvalid(invalid: Boolean) {
        nameField.isInvalid = invalid
    }

    /**
     * The warning is applied again so that it moves between the field's error text and the tooltip
     * to match the new mode.
     */
    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)
        typeMenu.isEnabled = !readOnly
        nameField.isReadOnly = readOnly
        statusMenu.isEnabled = !readOnly
        updateMaxAgeFields()
        setWarningMessage(warningMessage)
    }

    /**
     * When editable, the period row is shown only for type ALL and the icon is hidden. When
     * read-only, the icon appears only for type ALL with a max age above zero. For example, a max
     * age of value 3 gives the icon plus a "Within last" tooltip, while a value of 0 or null hides
     * it.
     */
    private fun updateMaxAgeFields() {
        val isAll = type == Condition.Type.ALL
        val readOnly = isReadOnly
        maxAgeLayout.isVisible = isAll && !readOnly
        val shownMaxAge = if (readOnly) value.maxAge?.takeIf { isAll && (it.value ?: 0) > 0 } else null
        val showMaxAgeIcon = if (shownMaxAge != null) {
            Tooltip.set(maxAgeIcon, "Within last ${shownMaxAge.toString(true)}")
            true
        } else {
            false
        }
        maxAgeIcon.isVisible = showMaxAgeIcon
    }

    /**
     * Serves as the validator for the max-age binding: a ticked since-last-execution box always
     * passes, and otherwise the period's own validation decides.
     */
    override fun apply(value: EventBean?, context: ValueContext?): ValidationResult {
        return if (sinceLastExecutionField.value == true) {
            ValidationResult.ok()
        } else {
            maxAgeField.validate()
        }
    }

    /**
     * A null input is treated as a default bean. A null max age means "since last execution", so
     * the box is ticked and the period cleared.
     */
    override fun setPresentationValue(newPresentationValue: EventBean?) {
        val event = newPresentationValue ?: EventBean()
        setType(event.type)
        nameField.value = event.job?.toString().orEmpty()
        if (event.maxAge != null) {
            maxAgeField.value = event.maxAge
            sinceLastExecutionField.value = false
        } else {
            maxAgeField.clear()
            sinceLastExecutionField.value = true
        }
        setStatus(ResultState.valueOf(event.state, event.result))
    }

    /**
     * A blank name gives a null job, and type and status come from the last menu choices. maxAge
     * is read even when the box is ticked; it is empty then because ticking clears the period.
     */
    override fun generateModelValue(): EventBean {
        val name = nameField.value
        return EventBean(
            type = type,
            job = if (!name.isNullOrBlank()) Name.parse(name) else null,
            state = status.state,
            result = status.result,
            sinceLastExecution = sinceLastExecutionField.value,
            maxAge = maxAgeField.value
        )
    }
}
