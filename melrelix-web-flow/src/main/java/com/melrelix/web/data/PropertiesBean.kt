package com.melrelix.web.data

import com.melrelix.core.Name
import com.melrelix.core.Property
import com.melrelix.core.PropertyDefaults
import com.melrelix.core.job.Job
import com.melrelix.web.util.Data
import com.melrelix.web.util.Intl

/**
 * A group's properties as edited: its job mode and job confirm, set by the system properties
 * ":job-mode" and ":job-confirm", and its other properties next to those it inherits.
 */
data class PropertiesBean(
    var group: Name = Name.ROOT,
    var jobMode: Job.Mode? = null,
    var jobConfirm: Boolean? = null,
    var properties: List<PropertyBean> = listOf(),
) : Data<PropertiesBean> {

    companion object {
        const val JOB_CONFIRM = ":job-confirm"
    }

    /**
     * Properties the group sets take over the inherited default of the same name. That default is
     * removed from defaults so it is not listed twice, and job mode and job confirm are kept out
     * of the list.
     */
    constructor(group: Name, data: NameData) : this(group) {
        val defaults = PropertyDefaults(data.connection, Intl.timeZone, group).properties
        val values = mutableMapOf<String, PropertyBean>()
        data.properties[group].forEach { property ->
            when (property.name) {
                // The value is trimmed and upper-cased before valueOf, so a stored value that
                // names no constant throws here.
                Job.Mode.propertyName -> jobMode = Job.Mode.valueOf(property.value.trim().uppercase())
                // Any value other than "enabled", ignoring case, reads as false.
                JOB_CONFIRM -> jobConfirm = property.value.trim().equals("enabled", true)
                else -> values[property.name] = defaults.remove(property.name)
                    ?.let { PropertyBean(property, default = it, showSecrets = it.showSecrets()) }
                    ?: PropertyBean(property)
            }
        }
        // The inherited properties the group does not override are shown as defaults.
        defaults.values.forEach {
            // This filters only inherited system properties; system properties the group sets
            // itself were already added above.
            if (it.type != Property.Type.SYSTEM) {
                values[it.name] = PropertyBean(it, default = it, showSecrets = it.showSecrets())
            }
        }
        // The list is sorted by property name, so its order does not depend on the order of the
        // group's properties or the defaults.
        properties = values.toSortedMap().values.toList()
    }

    /**
     * The group's properties as stored: the overrides and the job mode and job confirm that are
     * set.
     */
    val value: List<Property>
        get() = mutableListOf<Property>().apply {
            jobMode?.let { add(Property(Job.Mode.propertyName, it.name.lowercase())) }
            jobConfirm?.let { add(Property(JOB_CONFIRM, if (it) "enabled" else "disabled")) }
            // A property equal to its default is left out. A property without a default is always
            // kept, since isDefault is then false.
            properties.filter { !it.isDefault }.forEach { add(Property(it.value).setGroup(group)) }
        }

    override fun clone(): PropertiesBean = copy()

    override fun isSameAs(other: Any?): Boolean = equals(other)
}
