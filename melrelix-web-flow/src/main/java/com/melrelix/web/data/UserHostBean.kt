package com.melrelix.web.data

/**
 * The user a command job runs as and the host it runs on.
 */
data class UserHostBean(var user: String = "", var host: String = "") {

    /**
     * Whitespace counts as blank, and both user and host must be blank.
     */
    val isEmpty: Boolean
        get() = user.isBlank() && host.isBlank()
}
