/*
 * Parses trimmed text into a URL, with blank text meaning no URL, and turns a malformed URL into a
 * localised error that carries the exception's reason.
 */
package com.melrelix.web.converter

import com.melrelix.web.util.Intl
import com.vaadin.flow.data.binder.Result
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.converter.Converter
import java.net.MalformedURLException
import java.net.URL

/**
 * Text to a URL; empty text is no URL.
 */
class URLConverter : Converter<String, URL?> {

    override fun convertToModel(value: String?, context: ValueContext?): Result<URL?> {
        val text = value?.trim() ?: ""
        if (text.isEmpty()) return Result.ok(null)
        return try {
            // Unlike a URI, a URL needs a scheme with a known protocol handler, so "a/b" fails
            // while "file:/a/b" passes.
            Result.ok(URL(text))
        } catch (e: MalformedURLException) {
            Result.error(Intl.format("Invalid URL: %1\$s", e.message))
        }
    }

    override fun convertToPresentation(value: URL?, context: ValueContext?): String = value?.toString() ?: ""
}
