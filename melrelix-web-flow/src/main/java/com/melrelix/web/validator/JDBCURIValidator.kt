package com.melrelix.web.validator

import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.binder.Validator
import java.net.URI

/**
 * A database URL such as jdbc:postgresql://host/db; no URL passes, as required is checked
 * elsewhere.
 */
class JDBCURIValidator(private val message: String) : Validator<URI?> {

    /**
     * The scheme is compared ignoring case, so JDBC:... passes; a URI with no scheme, or "jdbc:"
     * with nothing after it, fails.
     */
    override fun apply(value: URI?, context: ValueContext?): ValidationResult =
        if (value == null || value.scheme.equals("jdbc", true) && !value.schemeSpecificPart.isNullOrBlank())
            ValidationResult.ok()
        else ValidationResult.error(message)
}
