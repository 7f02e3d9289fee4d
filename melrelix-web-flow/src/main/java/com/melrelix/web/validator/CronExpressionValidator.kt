/*
 * Checks cron schedule text in a form field: it passes when CronSchedule.isValidExpression accepts
 * the value, and otherwise fails with the message given when the validator was made.
 */
package com.melrelix.web.validator

import com.melrelix.core.schedule.CronSchedule
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.binder.Validator

class CronExpressionValidator(private val message: String) : Validator<String> {

    override fun apply(value: String?, context: ValueContext?): ValidationResult =
        if (CronSchedule.isValidExpression(value)) ValidationResult.ok() else ValidationResult.error(message)
}
