/*
 * Shows an editable list of child fields, each wrapped in a ListEntry row with its own action
 * icons and delete button. The list's value is rebuilt from the rows by generateModelValue, and
 * setPresentationValue rebuilds the rows through add. While the list is writable, a trailing
 * unsaved row (newEntry) waits for input. Once that row holds a non-empty valid value, addNewEntry
 * commits it and appends a fresh blank row. Most UI changes are queued through
 * UI.getCurrent().access.
 */
package com.melrelix.web.component

import com.melrelix.web.util.Editable
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Tooltip
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.orderedlayout.FlexComponent
import com.vaadin.flow.component.orderedlayout.HorizontalLayout
import com.vaadin.flow.component.textfield.TextField

/**
 * Functional list of BaseField, providing functionality to add, edit, and delete list entries
 */
abstract class ListField<T : Any, F : BaseField<T>> : BaseField<List<T>>(), Editable {

    /**
     * Rows in the order they were created, including the unsaved row when there is one;
     * generateModelValue reads the list value from these.
     */
    val entries = mutableListOf<ListEntry>()

    private var editable = true

    override fun isEditable() = editable

    override fun setEditable(editable: Boolean) {
        this.editable = editable
    }

    /**
     * The blank trailing row that waits for input; it is null while read-only because
     * removeNewEntry clears it.
     */
    var newEntry: ListEntry? = null

    private val content: Div

    private val errorField: Div

    abstract fun newField(editable: Boolean): F
    abstract fun isValid(field: F): Boolean

    /**
     * Null or empty text hides the error line; any other text is shown below the list.
     */
    var error: String? = ""
        set(value) {
            field = value
            if (value.isNullOrEmpty()) {
                errorField.isVisible = false
            } else {
                errorField.text = value
                errorField.isVisible = true
            }
        }

    /**
     * Empty read-only text field kept at index 0 of content, shown in place of rows when there are
     * none.
     */
    private val placeHolder: TextField

    init {
        // The list starts read-only, so no unsaved row exists until setReadOnly(false) calls
        // addNewEntry.
        isReadOnly = true
        content = Div().apply {
            setWidthFull()
            addClassName("bc-list")
        }
        errorField = Div().apply {
            element.setAttribute("part", "error-message")
            setWidthFull()
            isVisible = false
        }
        placeHolder = TextField().apply {
            isReadOnly = true
            setWidthFull()
        }
        content.add(placeHolder)
    }

    // Attaches the list content and the error message to this field
    private val instantiated: Boolean by lazy {
        setWidthFull()
        add(content)
        add(errorField)
        true
    }

    init {
        // Reading instantiated runs the lazy block once, after the first init has created content
        // and errorField, which attaches both Divs to this field.
        if (!instantiated) throw Exception("Unexpected instantiation failure")
        value = emptyList()
    }

    fun add(value: T, updateValue: Boolean = true) {
        UI.getCurrent().access {
            val field = newField(isEditable)
            field.setValue(value)
            field.isReadOnly = isReadOnly
            field.addValueChangeListener { fieldUpdated(field) }
            val entry = ListEntry(field)
            entries.add(entry)
            // With an unsaved row present, the new row goes just before it: for entries [newEntry,
            // e], the index is 2 - 1 = 1, which falls after the placeholder at 0 and before
            // newEntry.
            if (newEntry == null) {
                content.add(entry)
            } else {
                content.addComponentAtIndex(entries.size - 1, entry)
            }
            placeHolder.isVisible = false
            // setPresentationValue passes false, so loading rows does not recompute the value for
            // each one.
            if (updateValue) updateValue()
        }
    }

    /**
     * An existing unsaved row is committed only when it is non-empty and valid; otherwise the
     * method returns without creating a second blank row.
     */
    private fun addNewEntry() {
        if (newEntry != null) {
            val field = newEntry!!.field
            if (field.isEmpty || !isValid(field)) return
            newEntry!!.removeClassName("bc-unsaved")
            newEntry!!.deleteButton?.isVisible = true
            UI.getCurrent().access { updateValue() }
        }
        val field = newField(isEditable)
        field.isReadOnly = isReadOnly
        field.addValueChangeListener { fieldUpdated(field) }
        newEntry = ListEntry(field).apply {
            addClassName("bc-unsaved")
            deleteButton?.isVisible = false
        }
        entries.add(newEntry!!)
        UI.getCurrent().access { content.add(newEntry) }
    }

    private fun removeNewEntry() {
        newEntry?.also { entry ->
            entries.remove(entry)
            newEntry = null
            UI.getCurrent().access { content.remove(entry) }
        }
    }

    /**
     * Any edit to the unsaved row tries to commit it, so entering a valid value spawns the next
     * blank row; the value is refreshed in either case.
     */
    private fun fieldUpdated(field: F) {
        newEntry?.also { if (field == it.field) addNewEntry() }
        UI.getCurrent().access { updateValue() }
    }

    protected fun delete(entry: ListEntry) {
        entries.remove(entry)
        content.remove(entry)
        // Removing the last row brings the placeholder back.
        placeHolder.isVisible = entries.isEmpty()
        updateValue()
    }

    override fun setReadOnly(readOnly: Boolean) {
        // A non-editable list can't be made writable
        if (!isEditable && !readOnly) return
        super.setReadOnly(readOnly)
        UI.getCurrent().access {
            // Going read-only drops the blank row; going writable commits the current one if
            // possible and adds a new blank row.
            if (readOnly) removeNewEntry()
            else addNewEntry()
            entries.forEach { it.isReadOnly = readOnly }
            placeHolder.isVisible = readOnly && entries.isEmpty()
        }
    }

    override fun setPresentationValue(newPresentationValue: List<T>?) {
        UI.getCurrent().access {
            // All rows are discarded and rebuilt from the new list; a null list leaves no rows.
            removeNewEntry()
            entries.forEach { content.remove(it) }
            entries.clear()
            newPresentationValue?.apply {
                if (isNotEmpty()) {
                    forEach { add(it, false) }
                }
            }
            if (!isReadOnly) addNewEntry()
            placeHolder.isVisible = entries.isEmpty()
        }
    }

    override fun generateModelValue(): MutableList<T> {
        val value = mutableListOf<T>()
        entries.forEach {
            // Hidden rows are skipped, and the unsaved row counts only when it holds input, so a
            // blank trailing row never adds an empty element.
            if (it.isVisible && (it != newEntry || !it.field.isEmpty)) {
                value.add(it.value)
            }
        }
        return value
    }

    inner class ListEntry(val field: F) : HorizontalLayout() {

        private val actionButtons: Div

        var deleteButton: Component? = null

        init {
            setSpacing(false)
            themeList.add("spacing-s")
            alignItems = FlexComponent.Alignment.END
            add(field)
            actionButtons = Div().apply {
                addClassName("bc-action-icons")
                // Icons start hidden when the wrapped field is already read-only.
                isVisible = !field.isReadOnly
            }
            add(actionButtons)
            if (field is HasActions) {
                field.getActionButtons().forEach {
                    actionButtons.add(it)
                }
            }
            // A delete button is added unless the field implements HasActions and canDelete
            // returns false.
            if (field !is HasActions || field.canDelete()) {
                deleteButton = Icon.MINUS_CIRCLE.asComponent()
                deleteButton?.also {
                    it.element.classList.add("bc-action-icon")
                    it.element.classList.add("bc-action-delete")
                    it.element.setAttribute("aria-label", Intl.format("Delete event"))
                    Tooltip.set(it, Intl.format("Delete event"))
                    it.element.addEventListener("click") {
                        UI.getCurrent().access { this@ListField.delete(this@ListEntry) }
                    }
                    actionButtons.add(it)
                }
            }
        }

        val value: T get() = this.field.value

        var isReadOnly = this.field.isReadOnly
            set(value) {
                // Inside this setter, bare field is the property's backing value and this.field is
                // the wrapped field; UI work runs only on an actual change.
                if (value != field) {
                    field = value
                    UI.getCurrent().access {
                        actionButtons.isVisible = !value && this.field.isVisible
                        this.field.isReadOnly = value
                    }
                }
            }

    }

    /**
     * Fields implementing this contribute their own buttons to the row and decide whether a delete
     * button is shown.
     */
    interface HasActions {

        fun getActionButtons(): List<Component>

        fun canDelete(): Boolean

    }

    protected enum class Error(val message: String) {

        DUPLICATE(Intl.format("Duplicate")), INVALID(Intl.format("Invalid"));

        /**
         * Returns the localized message, so string conversion of an Error yields the text to
         * display.
         */
        override fun toString() = message

    }

}
