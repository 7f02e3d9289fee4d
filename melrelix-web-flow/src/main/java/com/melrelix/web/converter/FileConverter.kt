/*
 * Converts between a text field and an optional File, trimming the text first; blank text gives no
 * file and no file shows as empty text.
 */
package com.melrelix.web.converter

import com.vaadin.flow.data.binder.Result
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.converter.Converter
import java.io.File

/**
 * A path to a file; empty text is no file.
 */
class FileConverter : Converter<String, File?> {

    /**
     * Only the text is wrapped; the path is never looked up on disk, so a missing file still
     * converts.
     */
    override fun convertToModel(value: String?, context: ValueContext?): Result<File?> =
        Result.ok(value?.trim()?.takeIf { it.isNotEmpty() }?.let { File(it) })

    override fun convertToPresentation(value: File?, context: ValueContext?): String = value?.path ?: ""
}
