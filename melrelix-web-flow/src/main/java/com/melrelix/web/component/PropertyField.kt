/*
 * Edits one PropertyBean as a row with a type menu, a name text field and a value text field whose
 * prefix icon toggles a secret flag. setPresentationValue copies an incoming bean into the widgets
 * and private state (type, secret, group), and generateModelValue rebuilds a Property from that
 * state. Menu clicks and icon clicks change the state and then call updateValue(). Read-only mode,
 * the bean's default flags and the secret flag together decide whether values are masked, whether
 * names are locked and whether the name can be dragged.
 */
package com.melrelix.web.component

import com.melrelix.core.Name
import com.melrelix.core.Property
import com.melrelix.web.data.PropertyBean
import com.melrelix.web.util.DragDrop
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Tooltip
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.contextmenu.MenuItem
import com.vaadin.flow.component.contextmenu.SubMenu
import com.vaadin.flow.component.dnd.DragSource
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.menubar.MenuBar
import com.vaadin.flow.component.textfield.TextField
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.value.ValueChangeMode

class PropertyField(
    var editable: Boolean
) : BaseField<PropertyBean>(), ListField.HasActions {

    companion object {
        /**
         * Shown in place of a secret value whenever updateValueField does not reveal it.
         */
        const val SECRET_MASK = "*************"

        /**
         * All types except DEFAULT and SYSTEM. setTypes falls back to this list when given an
         * empty one, and its first entry is the initial defaultType.
         */
        @Suppress("UsePropertyAccessSyntax")
        private val defaultTypes = Property.Type.values().toMutableList()
            .apply {
                remove(Property.Type.DEFAULT)
                remove(Property.Type.SYSTEM)
            }
            .toMutableList()
    }

    /**
     * Bean type for the Binder, which here only serves to mark the name field required.
     */
    data class NameValueBean(
        var name: String = "",
        var value: String = ""
    )

    private val binder = Binder(NameValueBean::class.java)

    /**
     * Last bean received by setPresentationValue. The inherit icon resets back to it, not to the
     * current edits.
     */
    private var initValue: PropertyBean = PropertyBean()

    var defaultType = defaultTypes.first()

    /**
     * Stored type. DEFAULT means "use defaultType", and type() stores DEFAULT whenever defaultType
     * itself is chosen.
     */
    var type = initValue.value.type

    private var secret = initValue.value.isSecret

    private var group: Name? = initValue.value.group

    private val content: Div

    private val typeWrapper: Div

    private val typeField: MenuBar

    private val types: MutableList<Property.Type>

    private val typeMenu: MenuItem

    private val typeSubMenu: SubMenu

    /**
     * The stored type with DEFAULT resolved to defaultType. Its tag is the menu's visible text.
     */
    private var effectiveType: Property.Type

    private val nameWrapper: Div

    private val nameField: TextField

    private val nameDragSource: DragSource<TextField>

    private val valueWrapper: Div

    private val valueField: TextField

    private val publicIcon: Component

    private val privateIcon: Component

    private val defaultIcon: Component

    init {
        element.classList.add("bc-property")

        setWidthFull()

        content = Div().also {
            add(it)
        }

        typeWrapper = Div().also {
            typeField = MenuBar().apply {
                addThemeName("bc-select")
                addClassName("bc-first")
            }
            it.add(typeField)

            content.add(it)
        }

        types = mutableListOf()
        // A single top-level menu item whose text type() keeps in sync. The choices live in its
        // submenu.
        typeMenu = typeField.addItem("")
        typeSubMenu = typeMenu.subMenu
        setTypes(Property.Type.values().asList())

        effectiveType = if (type != Property.Type.DEFAULT) type else types.first()

        nameWrapper = Div().also {
            it.addClassName("bc-name-wrapper")

            nameField = TextField().apply {
                setPlaceholder(Intl.format("Name"))
                addClassNames("bc-property", "bc-name")
                valueChangeMode = ValueChangeMode.LAZY
                addValueChangeListener {
                    updateNameDrag()
                }
            }
            binder.forField(nameField).asRequired().bind("name")
            it.add(nameField)

            content.add(it)
        }

        // Starts non-draggable. updateNameDrag later replaces the drag data with a Property built
        // from the fields.
        nameDragSource = DragDrop.createSource(nameField, Property::class.java).apply {
            isDraggable = false
            dragData = this@PropertyField
        }

        valueWrapper = Div().also {
            nameWrapper.addClassName("bc-value-wrapper")
            it.addClassName("bc-flex-horizontal")

            valueField = TextField().apply {
                setPlaceholder(Intl.format("Value"))
                addClassNames("bc-property", "bc-value")
            }
            binder.forField(valueField).bind("value")
            it.add(valueField)

            content.add(it)
        }

        // The prefix icon shows the current visibility; clicking it switches to the other one
        publicIcon = Icon.PUBLIC.asComponent().apply {
            Tooltip.set(this, Intl.format("Public property"))
            element.classList.add("bc-button")
            element.addEventListener("click") {
                // Clicks on the visibility icon are ignored in read-only mode.
                if (!isReadOnly) {
                    UI.getCurrent().access {
                        secret(true)
                        updateValue()
                    }
                }
            }
        }

        privateIcon = Icon.SECRET.asComponent().apply {
            Tooltip.set(this, Intl.format("Private property"))
            element.classList.add("bc-button")
            element.addEventListener("click") {
                if (!isReadOnly) {
                    UI.getCurrent().access {
                        secret(false)
                        updateValue()
                    }
                }
            }
        }

        defaultIcon = Icon.INHERIT.asComponent().apply {
            element.run {
                classList.add("bc-button")
                classList.add("bc-action-icon")
                classList.add("bc-action-default")
                addEventListener("click") {
                    // Builds the new value from initValue with a copied Property, then calls
                    // reset() on it.
                    value = initValue.copy(Property(initValue.value)).reset()
                }
            }
            Tooltip.set(this, Intl.format("Delete override"))
        }
    }

    /**
     * Stores the flag and swaps the value field's prefix icon, so the visible icon always matches
     * the stored flag.
     */
    private fun secret(secret: Boolean) {
        this.secret = secret
        UI.getCurrent().access {
            valueField.prefixComponent = if (secret) privateIcon else publicIcon
        }
    }

    /**
     * Rebuilds the type submenu. An empty list means defaultTypes, and the first entry becomes
     * defaultType. For example, setTypes(emptyList()) makes defaultType the first type that is
     * neither DEFAULT nor SYSTEM.
     */
    fun setTypes(newTypes: List<Property.Type>) {
        types.clear()
        types.addAll(if (newTypes.isNotEmpty()) newTypes else defaultTypes)

        defaultType = types.first()

        typeSubMenu.removeAll()
        types.forEach { itemType ->
            typeSubMenu.addItem(if (itemType != Property.Type.DEFAULT) itemType.label else defaultType.label) {
                UI.getCurrent().access {
                    type(itemType)
                    updateValue()
                }
            }
        }

        UI.getCurrent().access {
            // Hides the whole field when its current type is not offered and is not DEFAULT. For
            // example, type SYSTEM with setTypes(listOf(VARIABLE)) hides it.
            isVisible = (type == Property.Type.DEFAULT || types.contains(type))
            if (isVisible) {
                type(type)
            }
        }
    }

    /**
     * Normalizes the stored type and refreshes the menu text, tooltip and unset styling. For
     * example, with defaultType VARIABLE, type(VARIABLE) stores DEFAULT, yet effectiveType stays
     * VARIABLE, so the menu still shows VARIABLE's tag.
     */
    private fun type(type: Property.Type) {
        this.type = if (type != defaultType) type else Property.Type.DEFAULT
        effectiveType = if (type != Property.Type.DEFAULT) type else defaultType

        UI.getCurrent().access {
            typeMenu.element.text = effectiveType.tag
            element.classList["bc-unset"] = type == Property.Type.UNSET
            nameField.element.classList["bc-unset"] = type == Property.Type.UNSET
            valueField.element.classList["bc-unset"] = type == Property.Type.UNSET
            Tooltip.set(
                typeWrapper,
                effectiveType.description
            )

            updateNameDrag()
        }
    }

    /**
     * Marks default/inherited state with CSS classes. A null bean clears every class and hides the
     * inherit icon.
     */
    private fun updatePresentation(value: PropertyBean?) {
        content.classNames["bc-default"] = value?.isDefault ?: false
        nameField.classNames["bc-default"] = value?.hasDefault ?: false
        valueField.classNames["bc-default"] = value?.isDefault ?: false
        // The inherit icon is offered only when the field is editable and the bean is not in its
        // default state.
        defaultIcon.isVisible = !isReadOnly && (value?.isNotDefault ?: false)
    }

    /**
     * Enables dragging only for a non-read-only VARIABLE with a non-empty name. The drag data is a
     * fresh Property snapshot of the fields, not this component.
     */
    private fun updateNameDrag() {
        val property = Property(
            nameField.value,
            valueField.value,
            type,
            secret
        )
        if (!isReadOnly && property.type == Property.Type.VARIABLE && property.name.isNotEmpty()) {
            nameDragSource.run {
                dragData = property
                isDraggable = true
            }
        } else {
            nameDragSource.isDraggable = false
        }
    }

    /**
     * In the secret branch the real value is shown only if the field is not read-only, is
     * editable, and the bean is either not default or shows default secrets. Otherwise the mask is
     * shown.
     */
    private fun updateValueField() {
        if (!secret) {
            valueField.value = value.value.value
        } else {
            valueField.value = when {
                !isReadOnly && editable && (!value.isDefault || value.showDefaultSecret) -> value.value.value
                else -> SECRET_MASK
            }
            // In read-only mode the real value is exposed through the tooltip instead, under the
            // same editable/default conditions.
            if (isReadOnly && editable && (!value.isDefault || value.showDefaultSecret)) {
                Tooltip.set(valueWrapper, value.value.value)
            } else {
                Tooltip.clear(valueWrapper)
            }

            nameDragSource.run {
                isDraggable = type == Property.Type.VARIABLE && !isReadOnly
            }
        }
    }

    override fun isEmpty(): Boolean = nameField.isEmpty && valueField.isEmpty

    /**
     * Error state lives entirely on the name field, so the value field never shows a validation
     * error.
     */
    override fun getErrorMessage(): String = nameField.errorMessage

    override fun setErrorMessage(errorMessage: String?) {
        nameField.run {
            this.errorMessage = errorMessage
            // A blank or null message also clears the invalid marker.
            isInvalid = !errorMessage.isNullOrBlank()
        }
    }

    override fun isInvalid(): Boolean = nameField.isInvalid

    override fun setInvalid(invalid: Boolean) {
        nameField.isInvalid = invalid
    }

    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)
        UI.getCurrent().access {
            typeMenu.isEnabled = !readOnly
            // Names stay locked for beans that carry a default, even when the field is editable.
            nameField.isReadOnly = readOnly || value.hasDefault
            valueField.isReadOnly = readOnly

            // Drag and masking both depend on isReadOnly, so they are recomputed after the change.
            updateNameDrag()
            updateValueField()
        }
    }

    /**
     * Inherited properties cannot be deleted. Their only action is the inherit icon.
     */
    override fun canDelete() = !value.hasDefault

    override fun getActionButtons(): List<Component> {
        return if (value.hasDefault) {
            listOf(defaultIcon)
        } else {
            emptyList()
        }
    }

    /**
     * Ignores its arguments and reports the name field's current invalid state.
     */
    override fun apply(value: PropertyBean?, context: ValueContext?): ValidationResult {
        return if (!isInvalid()) {
            ValidationResult.ok()
        } else {
            ValidationResult.error(getErrorMessage())
        }
    }

    override fun setPresentationValue(newPresentationValue: PropertyBean?) {
        initValue = newPresentationValue ?: PropertyBean()
        updatePresentation(initValue)
        // Fills the type menu with every type on first use, if setTypes has not run yet.
        if (typeSubMenu.items.isEmpty()) {
            setTypes(Property.Type.values().toList())
        }

        val property = initValue.value
        // Group is not editable here. It is kept so generateModelValue can carry it over.
        group = property.group
        type(property.type)

        nameField.value = property.name
        // Names are locked in read-only mode and whenever the property carries a default.
        nameField.isReadOnly = isReadOnly || initValue.hasDefault
        if (initValue.hasDefault) {
            Tooltip.set(
                nameWrapper,
                Intl.format("Inherited from %1\$s", initValue.default?.group ?: "")
            )
        }
        updateNameDrag()

        secret(property.isSecret)

        // This runs after secret() above, so it checks the new bean's secret flag.
        updateValueField()
    }

    /**
     * The copy keeps the current bean's other data but swaps in a Property built from the fields,
     * the stored type (possibly DEFAULT), the secret flag and the kept group.
     */
    override fun generateModelValue(): PropertyBean {
        return value.copy(
            Property(
                nameField.value,
                valueField.value,
                type,
                secret
            ).setGroup(group)
        ).also {
            // Refreshes default styling against the freshly built bean.
            updatePresentation(it)
        }
    }
}
