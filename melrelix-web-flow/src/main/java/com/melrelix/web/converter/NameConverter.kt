package com.melrelix.web.converter

import com.melrelix.core.Name
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Intl
import com.vaadin.flow.data.binder.Result
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.converter.Converter

/**
 * Text to a name; a name without a leading "/" is taken from the root. Empty text is no name.
 * The root itself is only a name where allowRoot is set, as for a group. The data is kept for the
 * fields that look names up.
 */
class NameConverter(var data: NameData? = null, private val allowRoot: Boolean = false) : Converter<String, Name?> {

    override fun convertToModel(value: String?, context: ValueContext?): Result<Name?> {
        // Null and blank text both trim to empty, which means no name rather than an error.
        val text = value?.trim() ?: ""
        if (text.isEmpty()) return Result.ok(null)
        val name = Name.parse(text) ?: return Result.error(Intl.format("Invalid name"))
        // The root parses as a name but is refused unless allowRoot is set, with the same message
        // as unparsable text.
        if (name.isRoot && !allowRoot) return Result.error(Intl.format("Invalid name"))
        return Result.ok(name)
    }

    /**
     * No name shows as empty text, the same text that converts back to null.
     */
    override fun convertToPresentation(value: Name?, context: ValueContext?): String = value?.toString() ?: ""
}
