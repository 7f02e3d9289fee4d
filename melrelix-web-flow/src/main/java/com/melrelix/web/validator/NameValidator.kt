package com.melrelix.web.validator

import com.melrelix.core.Name
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Intl
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.binder.Validator

/**
 * Checks a name against the cluster's names. With exists set, the name must be one of the given
 * type, such as the calendar a job uses; otherwise it is a new name for an item of the type,
 * which must be free, unless it is the item's own name (self), and in a group the user may
 * change. Without data only required is checked; while disabled nothing is.
 */
class NameValidator(
    var data: NameData? = null,
    private val type: NameData.Type? = null,
    private val required: Boolean = true,
    private val exists: Boolean = false,
) : Validator<Name?> {

    var self: Name? = null

    var isEnabled = true

    override fun apply(value: Name?, context: ValueContext?): ValidationResult {
        // Disabled skips even the required check.
        if (!isEnabled) return ValidationResult.ok()
        if (value == null) {
            return if (required) ValidationResult.error(Intl.format("Name required")) else ValidationResult.ok()
        }
        // Without data any non-null name passes once required is met.
        val data = data ?: return ValidationResult.ok()
        if (exists) {
            // A null type, or a type not listed here, accepts any existing name.
            val found = when (type) {
                NameData.Type.CALENDAR -> data.isCalendar(value)
                NameData.Type.JOB -> data.isJob(value)
                NameData.Type.PROPERTY -> data.hasProperty(value)
                NameData.Type.GROUP -> data.isGroup(value)
                else -> data.exists(value)
            }
            return if (found) ValidationResult.ok()
            else ValidationResult.error(Intl.format("%1\$s %2\$s does not exist", type?.title ?: Intl.format("Name"), value))
        }
        // Keeping the item's own name skips the wildcard, taken and permission checks below.
        if (value == self) return ValidationResult.ok()
        if (value.isWildcard) return ValidationResult.error(Intl.format("Name cannot be a wildcard"))
        val taken = when (type) {
            // A group has at most one set of properties.
            NameData.Type.PROPERTY -> data.hasProperty(value)
            else -> data.exists(value)
        }
        if (taken) return ValidationResult.error(Intl.format("%1\$s already exists", value))
        // Properties are named by their group, so permission is checked on the name itself; other
        // items on their parent group, or the root for a top-level name.
        val group = if (type == NameData.Type.PROPERTY) value else value.group ?: Name.ROOT
        if (!data.canWrite(group)) {
            return ValidationResult.error(Intl.format("Insufficient permissions to write to %1\$s", group))
        }
        return ValidationResult.ok()
    }
}
