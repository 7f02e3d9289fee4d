package com.melrelix.web.util

import com.vaadin.flow.component.UI
import com.vaadin.flow.server.VaadinRequest
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * Browser cookies. Values are URI-encoded, so any text can be stored.
 */
object CookieUtils {

    /** A year, in seconds */
    private const val MAX_AGE = 365 * 24 * 60 * 60

    /**
     * Reads the cookie sent with the current request; null when there is none.
     */
    fun getCookieValue(name: String): String? =
        VaadinRequest.getCurrent()?.cookies
            ?.firstOrNull { it.name == name }
            ?.let { URLDecoder.decode(it.value, StandardCharsets.UTF_8) }

    /**
     * The browser sets the cookie, so it can be set from outside a request too.
     */
    fun setCookie(name: String, value: String) {
        // The value is encoded in the browser with encodeURIComponent, which getCookieValue undoes
        // with URLDecoder. The path includes the context path, so the cookie belongs to this
        // application. Without a current UI nothing is set.
        UI.getCurrent()?.page?.executeJs(
            "document.cookie = $0 + '=' + encodeURIComponent($1) + '; path=' + $2 + '; max-age=' + $3 + '; samesite=strict';",
            name, value, PageUtils.getEffectivePath("/"), MAX_AGE
        )
    }
}
