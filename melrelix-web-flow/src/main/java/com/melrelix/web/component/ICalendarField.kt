/*
 * A combo-box field for picking a calendar URI. Choices come from the built-in default calendars
 * and the calendars in NameData, and a typed URI is loaded by constructing ICalendarData from it.
 * The current Item holds the URI, the loaded calendar and any load error, and it drives
 * validation, the read-only tooltip and whether custom input is allowed. The binder ties the combo
 * box to Item.uri with this field as validator, so validation reports the current Item. The blur,
 * custom-value and value-change listeners all rebuild the Item through getItem.
 */
package com.melrelix.web.component

import com.melrelix.core.calendar.ICalendarData
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Tooltip
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.combobox.ComboBox
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import java.net.URI

class ICalendarField(data: NameData?) : BaseField<URI>() {
    data class Item(
        var uri: URI? = null,
        var icalendar: ICalendarData? = null,
        var error: String? = null
    ) {
        /**
         * An Item is valid when it has no URI or when its calendar has loaded. A URI whose load
         * failed is invalid, and validate reports the stored error text.
         */
        fun isValid(): Boolean {
            return uri == null || icalendar != null
        }

        fun validate(): ValidationResult {
            return if (isValid()) {
                ValidationResult.ok()
            } else ValidationResult.error(error ?: "")
        }
    }

    /**
     * A cache of Items keyed by URI, filled by setItems and by custom entries that loaded.
     */
    private var items = mutableMapOf<URI, Item>()
    private var item: Item = Item()
    /**
     * Stays true until a valid calendar is chosen. After that, an invalid selection is reverted
     * instead of being cleared.
     */
    private var newField = true
    private val binder: Binder<Item> = Binder(Item::class.java)
    private val content: Div
    private val valueWrapper: Div
    private val valueField: ComboBox<URI>
    var data = data
        set(value) {
            field = value
            setItems()
        }
    var isDuplicate = false
        set(value) {
            field = value
            // The invalid mark is applied through UI access.
            UI.getCurrent().access { valueField.isInvalid = value }
        }

    /**
     * Defaults go in first, then the calendars from `data`, ordered by a "name:uri" key, so they
     * sort by name and then by URI. The items map is not cleared, so URIs added earlier stay
     * listed.
     */
    private fun setItems() {
        ICalendarData.defaultCalendars.values.forEach { item ->
            items[item.uri] = Item(item.uri, item)
        }
        val map = mutableMapOf<String, ICalendarData>()
        data?.icalendars?.values?.forEach { item ->
            map["${item.name}:${item.uri}"] = item
        }
        map.toSortedMap().values.forEach { item ->
            items[item.uri] = Item(item.uri, item)
        }
        valueField.setItems(items.keys)
        // Reselects the current URI after the item list is replaced.
        item.uri?.also { valueField.setValue(it) }
    }

    fun isValid(): Boolean {
        return item.isValid()
    }

    /**
     * A cached Item that is not valid gets its load retried. An unknown URI gets a fresh Item that
     * is not cached here. A failed load keeps the exception message as the error, and a null URI
     * gives an empty Item.
     */
    private fun getItem(uri: URI?): Item {
        return if (uri != null) {
            items[uri]?.apply {
                if (!isValid()) {
                    try {
                        icalendar = ICalendarData(uri)
                    } catch (e: Exception) {
                        error = e.message
                    }
                }
            } ?: Item(uri).apply {
                try {
                    icalendar = ICalendarData(uri)
                } catch (e: Exception) {
                    error = e.message
                }
            }
        } else Item()
    }

    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)
        valueField.isReadOnly = readOnly
        if (readOnly) {
            // The tooltip shows the calendar text only while read-only and a calendar is loaded;
            // otherwise it is cleared.
            item.icalendar
                ?.also { Tooltip.set(valueWrapper, it.toString(), Tooltip.TEXT_CONFIG) }
                ?: Tooltip.clear(valueWrapper)
        } else Tooltip.clear(valueWrapper)
    }

    override fun apply(value: URI?, context: ValueContext?): ValidationResult {
        // The value argument is ignored; the result comes from the current Item.
        return item.validate()
    }

    override fun setPresentationValue(value: URI?) {
        item = getItem(value)
        // Free typing is allowed only while no calendar is loaded.
        valueField.isAllowCustomValue = item.icalendar == null
        binder.readBean(item)
    }

    override fun generateModelValue(): URI? {
        return valueField.value
    }

    init {
        binder.bean = Item()
        content = Div()
        setWidthFull()
        add(content)
        valueWrapper = Div()
        valueWrapper.setWidthFull()
        content.add(valueWrapper)
        valueField = ComboBox<URI>().apply {
            setPreventInvalidInput(true)
            setWidthFull()
            setItemLabelGenerator {
                val item = items[it]
                item?.icalendar?.name ?: it.toString()
            }
        }
        setItems()
        binder.forField(valueField)
            .withValidator(this)
            .asRequired()
            .bind("uri")
        // When the box was emptied but the Item still holds a URI, the Item is reset to an empty
        // one.
        valueField.addBlurListener {
            if (valueField.value == null && item.uri != null) {
                item = getItem(valueField.value)
                binder.readBean(item)
            }
        }
        valueField.addCustomValueSetListener {
            // Text that does not parse as a URI is ignored. A URI that loads is cached and locks
            // out further custom input.
            item = getItem(try { URI(it.detail) } catch (e: java.net.URISyntaxException) { return@addCustomValueSetListener })
            if (item.icalendar != null) {
                item.uri?.also { uri -> items[uri] = item }
                valueField.isAllowCustomValue = false
                newField = false
            }
            binder.readBean(item)
            binder.validate()
        }
        valueField.addValueChangeListener {
            it.value.apply {
                item = getItem(this)
                // A valid pick locks custom input. An invalid one after a valid pick restores the
                // old value, which fires this listener again. A cleared value on a new field
                // resets the Item.
                if (item.isValid()) {
                    valueField.isAllowCustomValue = false
                    newField = false
                } else if (!newField) {
                    valueField.value = it.oldValue
                } else if (this == null) {
                    item = Item()
                    binder.readBean(item)
                }
                binder.validate()
            }
            updateValue()
        }
        valueWrapper.add(valueField)
    }
}
