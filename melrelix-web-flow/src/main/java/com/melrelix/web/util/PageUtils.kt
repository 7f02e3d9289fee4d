package com.melrelix.web.util

import com.vaadin.flow.component.UI
import com.vaadin.flow.server.VaadinServlet
import com.vaadin.flow.server.VaadinServletRequest
import com.vaadin.flow.server.VaadinSession

/**
 * Links to pages of this web application, such as the documentation under /docs, which open in a
 * browser window of their own.
 */
object PageUtils {

    private const val CONTEXT_PATH = "MELRELIX_CONTEXT_PATH"
    private const val DOCS_PATH = "/docs"
    private const val DOCS_TARGET = "_bc_docs"
    private const val DEFAULT_TARGET = "_blank"

    /**
     * Keeps the application's context path in the session, so links can be made outside a
     * request.
     */
    fun init() {
        val session = VaadinSession.getCurrent() ?: return
        // Only set during a servlet request; outside one, getEffectivePath falls back to the
        // servlet context.
        VaadinServletRequest.getCurrent()?.let { session.setAttribute(CONTEXT_PATH, it.contextPath) }
    }

    fun open(path: String) {
        // The target is chosen from the path as given, so the docs test sees "/docs" and not the
        // path with the context prefix.
        UI.getCurrent()?.page?.open(getEffectivePath(path), getTarget(path))
    }

    /**
     * An absolute path is taken from the application's context path, so "/docs" becomes
     * "/console/docs" when the application is deployed at /console; other paths are left as they
     * are.
     */
    fun getEffectivePath(path: String): String {
        // A relative path such as "docs/x" is returned unchanged.
        if (!path.startsWith("/")) return path
        // Tried in order: session, servlet context, then "" for an application at the root.
        val contextPath = VaadinSession.getCurrent()?.getAttribute(CONTEXT_PATH) as String?
            ?: VaadinServlet.getCurrent()?.servletContext?.contextPath
            ?: ""
        return contextPath + path
    }

    /**
     * The documentation opens in one shared window; everything else in a new one.
     */
    fun getTarget(path: String): String = if (path == DOCS_PATH || path.startsWith("$DOCS_PATH/")) DOCS_TARGET else DEFAULT_TARGET
}
