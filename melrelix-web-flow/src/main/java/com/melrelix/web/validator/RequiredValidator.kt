/*
 * Rejects a missing value for a field of any type, with the translated message Required.
 */
package com.melrelix.web.validator

import com.melrelix.web.util.Intl
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.binder.Validator

/**
 * A value must be given; blank text counts as none.
 */
class RequiredValidator<T> : Validator<T> {

    /**
     * Only CharSequence values are tested for blankness, so text of spaces fails, while a non-text
     * value such as zero or an empty list passes.
     */
    override fun apply(value: T?, context: ValueContext?): ValidationResult =
        if (value == null || value is CharSequence && value.isBlank()) ValidationResult.error(Intl.format("Required"))
        else ValidationResult.ok()
}
