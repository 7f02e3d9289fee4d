/*
 * PropertiesField is a list field of PropertyField entries that edits a list of PropertyBean
 * values. setJobType limits the types every entry offers. Each new entry starts with the type of
 * the last value any entry reported. The validator flags blank names and repeated names, but skips
 * the trailing new entry while it is still empty.
 */
package com.melrelix.web.component

import com.melrelix.core.Property
import com.melrelix.core.job.Job
import com.melrelix.web.data.PropertyBean
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.UI
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

class PropertiesField : ListField<PropertyBean, PropertyField>() {
    /**
     * This holds the latest non-null value from any entry and only seeds the type of the next new
     * entry.
     */
    private var lastValue = Property()
    private val types = mutableListOf<Property.Type>()

    init {
        classList.add("bc-property-list")
    }

    fun setJobType(jobType: Job.Type?) {
        // A null job type leaves the type list empty. Otherwise UNSET is offered after the job's
        // own types.
        types.clear()
        if (jobType != null) {
            types.addAll(Job.getPropertyTypes(jobType))
            types.add(Property.Type.UNSET)
        }

        UI.getCurrent().access {
            for(entry in entries) {
                entry.field.setTypes(types)
            }
        }
    }

    override fun newField(editable: Boolean): PropertyField {
        val value = PropertyBean()
        value.value.type = lastValue.type

        return PropertyField(editable).apply {
            setTypes(types)
            this.value = value
            addValueChangeListener {
                if (it.value != null) {
                    lastValue = it.value.value
                }
            }
        }
    }

    override fun isValid(field: PropertyField): Boolean {
        // A name made only of spaces passes this check.
        val name = field.value?.value?.name
        return !name.isNullOrEmpty()
    }

    override fun apply(properties: List<PropertyBean>?, context: ValueContext?): ValidationResult {
        val errors: MutableSet<Error> = mutableSetOf()
        val names: MutableSet<String> = mutableSetOf()

        for(entry in entries) {
            // an untouched new entry is not validated
            if (entry == newEntry) {
                // The new entry is skipped only while its field reports empty. Once anything has
                // been entered, it is checked like the rest.
                newEntry?.field?.isEmpty.also {
                    if (it == true) continue
                }
            }

            val field = entry.field
            val name = field.value.value.name
            if (name.isNullOrBlank()) {
                UI.getCurrent().access {
                    field.isInvalid = true
                }
                errors.add(Error.INVALID)
            } else if (!names.add(name)) {
                errors.add(Error.DUPLICATE)

                UI.getCurrent().access {
                    field.setErrorMessage(Intl.format("Duplicate property"))
                }
            }
        }

        return if (errors.isEmpty()) {
            ValidationResult.ok()
        } else {
            // Any blank or repeated name fails the whole list with an empty message, and the
            // per-entry marks carry the details.
            ValidationResult.error("")
        }
    }
}
