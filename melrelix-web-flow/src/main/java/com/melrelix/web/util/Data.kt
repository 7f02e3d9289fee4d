package com.melrelix.web.util

/**
 * A form's bean: it can be copied for editing and compared with an edited copy.
 */
interface Data<T> {
    /**
     * Edits go to the copy, leaving the original bean as it was.
     */
    fun clone(): T

    /**
     * Takes Any?, so it can be given null or an object of another type.
     */
    fun isSameAs(other: Any?): Boolean
}
