package com.melrelix.web.component

import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.Validator
import com.vaadin.flow.data.binder.ValueContext

/**
 * A field made of other fields that also validates its own value, so it can be given to a binder
 * as its own validator.
 */
abstract class BaseField<T> : CustomField<T>, Validator<T> {

    constructor() : super()

    constructor(defaultValue: T) : super(defaultValue)

    /**
     * Recomputes the value from the inner fields; open to the inner fields' listeners.
     */
    public override fun updateValue() {
        super.updateValue()
    }

    /**
     * Runs this field's own validator on its current value, without going through a binder.
     */
    fun validate(): ValidationResult = apply(value, ValueContext(this))
}
