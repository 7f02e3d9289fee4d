/*
 * Parses trimmed text into a URI, with blank text meaning no URI; a syntax error becomes a
 * localised message carrying the parser's reason, which the binder then shows beside the field.
 */
package com.melrelix.web.converter

import com.melrelix.web.util.Intl
import com.vaadin.flow.data.binder.Result
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.converter.Converter
import java.net.URI
import java.net.URISyntaxException

/**
 * Text to a URI; empty text is no URI.
 */
class URIConverter : Converter<String, URI?> {

    override fun convertToModel(value: String?, context: ValueContext?): Result<URI?> {
        val text = value?.trim() ?: ""
        if (text.isEmpty()) return Result.ok(null)
        return try {
            // Only the syntax is checked, so relative references such as "a/b" pass and nothing is
            // fetched or resolved.
            Result.ok(URI(text))
        } catch (e: URISyntaxException) {
            Result.error(Intl.format("Invalid URI: %1\$s", e.message))
        }
    }

    override fun convertToPresentation(value: URI?, context: ValueContext?): String = value?.toString() ?: ""
}
