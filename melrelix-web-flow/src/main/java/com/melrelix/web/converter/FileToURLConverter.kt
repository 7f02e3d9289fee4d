/*
 * Maps a File to a file URL through its URI and back again; a failure while building the URL
 * becomes a localised error naming the path instead of an exception.
 */
package com.melrelix.web.converter

import com.melrelix.web.util.Intl
import com.vaadin.flow.data.binder.Result
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.converter.Converter
import java.io.File
import java.net.URL

/**
 * A file to its file: URL, as jobs keep their output file.
 */
class FileToURLConverter : Converter<File?, URL?> {

    override fun convertToModel(value: File?, context: ValueContext?): Result<URL?> = try {
        // A null file gives a null URL, and toURI first makes a relative path absolute against the
        // working directory.
        Result.ok(value?.toURI()?.toURL())
    } catch (e: Exception) {
        Result.error(Intl.format("Invalid path: %1\$s", value?.path))
    }

    override fun convertToPresentation(value: URL?, context: ValueContext?): File? = value?.let { File(it.toURI()) }
}
