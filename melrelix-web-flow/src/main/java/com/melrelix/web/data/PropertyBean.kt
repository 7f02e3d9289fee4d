package com.melrelix.web.data

import com.melrelix.core.Property

/**
 * A property as edited, with the default it inherits from a group above, if any. A property equal
 * to its default only shows the default and is not stored.
 */
data class PropertyBean(
    var value: Property = Property(),
    var default: Property? = null,
    var showSecrets: Boolean = false,
) {

    /**
     * The property is its default: same name, value and secrecy, and the same type unless either
     * type is DEFAULT.
     */
    val isDefault: Boolean
        get() = default?.let { default ->
            default.name == value.name && default.value == value.value && default.isSecret == value.isSecret &&
                (default.type == value.type || default.type == Property.Type.DEFAULT || value.type == Property.Type.DEFAULT)
        } ?: false

    /**
     * The property overrides its default.
     */
    val isNotDefault: Boolean
        get() = hasDefault && !isDefault

    /**
     * This is also true when the property equals its default; only isNotDefault tells an override
     * apart.
     */
    val hasDefault: Boolean
        get() = default != null

    /**
     * The user may see the default's value when it is secret.
     */
    val showDefaultSecret: Boolean
        get() = showSecrets

    /**
     * Sets the property back to its default; without a default it is left as it is.
     */
    fun reset(): PropertyBean {
        // value is replaced by a Property built from the default, not by the default object
        // itself.
        default?.let { value = Property(it) }
        return this
    }
}
