/*
 * Edits a schedule through one sub-editor per Schedule.Type, all placed on one form, with a select
 * choosing which editor is shown and supplies the field's value. Changing the select, or loading a
 * value through setPresentationValue, runs updateType. updateType hides the previously active
 * editor, shows the editor for the select's value, and pushes a new value unless the field is
 * read-only. Emptiness, validation and the model value are each taken from the editor that matches
 * the select. lastType is both read and written here, so the chosen type is kept for the next
 * editor that gets created.
 */
package com.melrelix.web.component

import com.melrelix.core.schedule.Schedule
import com.melrelix.web.data.ScheduleBean
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.select.Select
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

class ScheduleEditor : BaseField<ScheduleBean>() {
    
    private val form: ScheduleEditorFormLayout
    private val typeField: Select<Schedule.Type>
    /**
     * Remembers which editor is visible, so updateType can hide that editor after the select has
     * already changed.
     */
    private var activeType: Schedule.Type
    private var typeEditor: MutableMap<Schedule.Type, Editor>
    
    init {
        element.classList.add("bc-schedule-editor")
        
        form = ScheduleEditorFormLayout()
        form.setResponsiveSteps(FormLayout.ResponsiveStep("1em", 1))
        add(form)
        
        typeField = Select<Schedule.Type>().apply {
            setItems(Schedule.Type.values().toList())
            value = lastType
            addValueChangeListener {
                lastType = value
                updateType()
            }
        }
        form.addFormItem(typeField, Intl.format("Type"))
        // Must match the editor made visible in the loop below, because updateType hides
        // typeEditor[activeType] first.
        activeType = lastType
        
        // one editor per schedule type, only the selected one is visible
        typeEditor = mutableMapOf()
        for (type in Schedule.Type.values()) {
            val editor = when (type) {
                Schedule.Type.CALENDAR -> ScheduleEditorCalendar(form)
                Schedule.Type.CRON -> ScheduleEditorCron(form)
                Schedule.Type.DAILY -> ScheduleEditorDaily(form)
                Schedule.Type.DATE -> ScheduleEditorDate(form)
                Schedule.Type.MONTHLY -> ScheduleEditorMonthly(form)
                Schedule.Type.REPEAT -> ScheduleEditorRepeat(form)
                Schedule.Type.SOLAR -> ScheduleEditorSolar(form)
            }
            typeEditor[type] = editor
            editor.isVisible = type == lastType
            // no value from the editors while read-only: a read-only field sets its old value back,
            // which would call updateType and this again
            editor.addValueChangeListener { if (!isReadOnly) updateValue() }
        }
    }
    
    /**
     * With a type given, the select is moved to it first; with null, the select's current value is
     * kept. The work runs inside UI.access, so it is made under the session lock.
     */
    private fun updateType(type: Schedule.Type? = null) {
        UI.getCurrent().access {
            type?.let {
                typeField.value = it
                lastType = it
            }
            typeEditor[activeType]?.isVisible = false
            activeType = typeField.value
            typeEditor[activeType]?.isVisible = true
            if (!isReadOnly) updateValue()
        }
    }
    
    override fun isEmpty(): Boolean {
        // A missing editor counts as empty.
        return typeEditor[typeField.value]?.isEmpty() ?: true
    }
    
    override fun apply(value: ScheduleBean?, context: ValueContext?): ValidationResult {
        // Validation is done only by the selected editor, and a missing editor passes.
        return typeEditor[typeField.value]?.apply(value, context) ?: ValidationResult.ok()
    }
    
    /**
     * A null value, or one without a type, reaches no editor and leaves the selected type as it
     * is.
     */
    override fun setPresentationValue(value: ScheduleBean?) {
        val type = value?.type
        UI.getCurrent().access {
            typeEditor[type]?.let {
                it.value = value
            }
            updateType(type)
        }
    }
    
    override fun generateModelValue(): ScheduleBean? {
        // The value comes from whichever editor the select names, even when another editor was
        // edited before the type changed.
        return typeEditor[typeField.value]?.value
    }
    
    abstract class Editor(defaultValue: ScheduleBean) : BaseField<ScheduleBean>(defaultValue)
    
    /**
     * Adds the bc-schedule-editor class to every form item, whether its label is given as text or
     * as a component.
     */
    class ScheduleEditorFormLayout : FormLayout() {
        override fun addFormItem(field: Component?, label: String?): FormItem {
            return super.addFormItem(field, label).apply {
                addClassName("bc-schedule-editor")
            }
        }
        
        override fun addFormItem(field: Component?, label: Component?): FormItem {
            return super.addFormItem(field, label).apply {
                addClassName("bc-schedule-editor")
            }
        }
    }
    
    val type: Schedule.Type
        get() = typeField.value
}
