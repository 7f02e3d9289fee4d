/*
 * Builds a Vaadin form panel that edits a Data bean through a Binder and switches between
 * read-only and editing states with two footer buttons. Fields are registered with addItem or
 * addFormItem and tagged with sections that show() uses to hide them. setValue loads a bean and
 * reveals the form. Edits go into a clone of the stored bean, which replaces it only when
 * valueChanged accepts the clone.
 */
package com.melrelix.web.panel

import com.melrelix.web.component.Icon
import com.melrelix.web.util.Data
import com.melrelix.web.util.Editable
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.HasStyle
import com.vaadin.flow.component.HasValue
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.checkbox.Checkbox
import com.vaadin.flow.component.checkbox.CheckboxGroup
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.orderedlayout.FlexComponent
import com.vaadin.flow.component.orderedlayout.HorizontalLayout
import com.vaadin.flow.component.select.Select
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.binder.BinderValidationStatus

// Source of unique form ids; each form's id is also the default section of its fields.
private var lastFormId = -1L

/**
 * The binder is passed in, so bindings made on it elsewhere are what readBean, writeBean and
 * isValid act on.
 */
open class FormPanel<T : Data<T>>(
    title: String,
    icon: Icon? = null,
    layerMessage: String? = null,
    val binder: Binder<T>,
    scrollable: Boolean = true,
) : AbstractPanel(title, icon, layerMessage) {

    /**
     * For addFormItem entries the component is the FormItem wrapper, not the field, and sections
     * holds the ids under which show() makes it visible.
     */
    data class Field(
        val component: Component,
        var binding: Binder.Binding<*, *>? = null,
        var canEnable: Boolean = true,
        val sections: MutableSet<Any> = LinkedHashSet(),
    ) {
        fun addClassName(className: String) {
            if (component is HasStyle) component.addClassName(className)
        }

        val value: Any?
            get() {
                // A FormItem's first child is the field given to addFormItem, so the value is read
                // from that child.
                @Suppress("NAME_SHADOWING")
                val component = if (component is FormLayout.FormItem)
                    component.children.findFirst().get()
                else
                    component
                return if (component is HasValue<*, *>) component.value else null
            }
    }

    var formId: Long
    private var _enabled = true
    /**
     * Keyed by the caller's own component, so getFormItem finds the Field even when a FormItem
     * wraps it.
     */
    private var fields = mutableMapOf<Component, Field>()
    var keyField: Field? = null
    var keyValue: Any? = null
    @JvmField protected var value: T? = null
    private var editable = true
    private var update = false
    private var active = false
    private val sections = mutableMapOf<Any, MutableSet<Component>>()
    private val form = FormLayout()
    private val controls: Controls

    init {
        // lastFormId starts at -1, so the first panel gets 0.
        formId = ++lastFormId

        sections[id] = mutableSetOf()

        form.addClassName("bc-panel")
        if (scrollable) form.addClassName("bc-scroll-vertical")
        form.setResponsiveSteps(FormLayout.ResponsiveStep("1em", 1))

        addLayer(form)
        showLayer(EMPTY_LAYER)

        controls = Controls()
        addFooterItem(controls)
    }

    val isActive get() = active
    val isUpdate get() = update

    private fun setActive(value: Boolean) {
        active = value
        stateChanged(active)
    }

    fun showControls(show: Boolean, enabled: Boolean = false) {
        controls.isVisible = show
        controls.isEnabled = enabled
    }

    fun updateControls() {
        controls.updateButtons()
    }

    fun addItem(field: Component, vararg sections: Any): Field {
        val formField = Field(field)
        // Without explicit sections the field belongs only to formId, which show() always
        // includes, so it is never hidden.
        if (sections.isNotEmpty()) {
            formField.sections.addAll(sections.toList())
        } else {
            formField.sections.add(formId)
        }
        fields[field] = formField
        form.add(field)
        return formField
    }

    fun addFormItem(field: Component, label: String, vararg sections: Any): Field {
        val item = form.addFormItem(field, label)
        return addField(field, Field(item), *sections)
    }

    fun addFormItem(field: Component, label: Component, vararg sections: Any): Field {
        val item = form.addFormItem(field, label)
        return addField(field, Field(item), *sections)
    }

    private fun addField(field: Component, formField: Field, vararg sections: Any): Field {
        if (sections.isNotEmpty()) {
            formField.sections.addAll(sections.toList())
        } else {
            formField.sections.add(formId)
        }
        fields[field] = formField
        return formField
    }

    fun getFormItem(field: Component): Field? {
        return fields[field]
    }

    /**
     * With a stored bean, compares it against a draft clone holding the current field values;
     * without one, uses the binder's own change tracking.
     */
    val isChanged get() = value?.let { !it.isSameAs(getDraftValue()) } ?: binder.hasChanges()

    open fun isValid() = binder.isValid

    fun validate(): BinderValidationStatus<T>? = binder.validate()

    fun clear() {
        showLayer(EMPTY_LAYER)
        value = null
    }

    /**
     * Returns a filled clone only when every binding validates, else null; the stored bean is not
     * touched.
     */
    fun getValue(): T? {
        value?.clone()?.let {
            if (binder.writeBeanIfValid(it)) {
                return it
            }
        }
        return null
    }

    /**
     * The true argument writes values even if they fail validation.
     */
    fun getDraftValue(): T? {
        return value?.clone()?.let {
            binder.writeBeanAsDraft(it, true)
            it
        }
    }

    /**
     * With update false a new bean opens straight into editing; with true it opens read-only
     * behind an Edit button. controls.reset reads update and active, so both are set before it
     * runs.
     */
    open fun setValue(value: T, update: Boolean, editable: Boolean) {
        this.value = value
        binder.readBean(value)
        this.editable = editable
        fields.forEach { (c, field) ->
            if (c is Editable) c.setEditable(editable)
            if (field == keyField) keyValue = field.value
        }
        this.update = update
        setActive(!update)
        controls.reset()
        setEnabled(active)
        showLayer(CONTENT_LAYER)
    }

    /**
     * writeBean validates before writing. The base valueChanged returns false, so without an
     * override no save succeeds and the form stays in editing mode.
     */
    private fun saveValue(): Boolean {
        value?.clone()?.let {
            binder.writeBean(it)
            val wasSuccess = valueChanged(it)
            if (wasSuccess) value = it
            return wasSuccess
        }
        return false
    }

    open fun stateChanged(active: Boolean) {}

    open fun valueChanged(value: T) = false

    override fun isEnabled() = _enabled

    /**
     * True only when setValue recorded a non-null key and the key field now differs; this shows
     * Rename instead of Update.
     */
    fun keyChanged() = keyValue != null && keyValue != keyField?.value

    /**
     * A non-editable form can be disabled but not re-enabled. Checkbox, CheckboxGroup and Select
     * are matched before HasValue, so they are disabled; other value fields become read-only.
     */
    override fun setEnabled(enabled: Boolean) {
        if (editable || !enabled) {
            _enabled = enabled
            for ((component, field) in fields) {
                if (field.canEnable) {
                    when (component) {
                        is Checkbox -> component.isEnabled = enabled
                        is CheckboxGroup<*> -> component.setEnabled(enabled)
                        is Select<*> -> component.isEnabled = enabled
                        is HasValue<*, *> -> component.isReadOnly = !enabled
                    }
                }
            }
        }
    }

    /**
     * Example: a field tagged "advanced" is shown after show("advanced") and hidden after show().
     * Hidden fields have their validators disabled so they cannot block validation.
     */
    fun show(vararg sectionIds: Any) {
        val sections = sectionIds.toMutableSet()
        sections.add(formId)
        for (field in fields.values) {
            var show = false
            for (section in field.sections) {
                if (sections.contains(section)) {
                    show = true
                    break
                }
            }
            field.component.isVisible = show
            val binding = field.binding
            if (binding != null) {
                binding.setValidatorsDisabled(!show)
            }
        }
    }

    /**
     * The undo button reads Cancel or Revert. The action button's label depends on update, active
     * and the binder state.
     */
    private inner class Controls : HorizontalLayout() {

        private val cancelLabel = Intl.format("Cancel")
        private val createLabel = Intl.format("Create")
        private val doneLabel = Intl.format("Done")
        private val editLabel = Intl.format("Edit")
        private val renameLabel = Intl.format("Rename")
        private val revertLabel = Intl.format("Revert")
        private val updateLabel = Intl.format("Update")

        val undoButton = Button()
        val actionButton = Button()

        init {
            // In update mode it reverts the fields to the stored bean and returns to read-only. In
            // create mode it hides the form and calls reselect on the panel's data.
            undoButton.addClickListener {
                setActive(false)
                if (update) {
                    binder.readBean(value)
                    this@FormPanel.setEnabled(active)
                    updateButtons()
                } else {
                    showLayer(EMPTY_LAYER)
                    data?.reselect()
                }
            }

            actionButton.text = editLabel
            // A rejected save keeps the form in editing mode.
            actionButton.addClickListener {
                if (!active) {
                    setActive(true)
                } else {
                    if (!isChanged || saveValue()) {
                        setActive(false)
                    }
                }
                this@FormPanel.setEnabled(active)
                updateButtons()
            }

            addClassName("bc-flex-fill")
            justifyContentMode = FlexComponent.JustifyContentMode.END
            add(undoButton, actionButton)

            updateButtons()

            // readBean changes are not from the client, so reset and the undo handler refresh the
            // buttons themselves.
            binder.addValueChangeListener {
                if (it.isFromClient) {
                    updateButtons()
                }
            }
        }

        fun reset() {
            undoButton.text = if (update) revertLabel else cancelLabel
            updateButtons()
        }

        fun updateButtons() {
            val valid = isValid()
            if (active) {
                updateButtonsActive(valid)
            } else {
                updateButtonsInactive()
            }
        }

        /**
         * Update example: with nothing changed the button reads Done and is enabled; after editing
         * the key field it reads Rename and is enabled only if valid. Create is enabled only once
         * something changed and validates.
         */
        private fun updateButtonsActive(valid: Boolean) {
            val changed = isChanged
            if (update) {
                undoButton.isVisible = changed
                undoButton.isEnabled = changed
                actionButton.text = when {
                    !changed -> doneLabel
                    keyChanged() -> renameLabel
                    else -> updateLabel
                }
                actionButton.isEnabled = when {
                    changed -> valid
                    else -> true
                }
            } else {
                undoButton.isVisible = true
                undoButton.isEnabled = true
                actionButton.text = createLabel
                actionButton.isEnabled = changed && valid
                actionButton.isVisible = true
            }
        }

        /**
         * The Edit button is shown only for editable existing beans.
         */
        private fun updateButtonsInactive() {
            undoButton.isVisible = false
            if (update) actionButton.text = editLabel
            actionButton.isVisible = update && editable
            actionButton.isEnabled = update
        }
    }
}
