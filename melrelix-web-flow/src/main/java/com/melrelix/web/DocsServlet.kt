/*
 * Each GET maps the request's path info onto the share/docs tree of the context class loader and
 * streams the file found there. Before any lookup, a bare /docs is redirected to /docs/, a folder
 * path gets index.html appended, and any ".." segment is refused. The file's extension then
 * selects the content type from the fixed map. The only state shared between requests is the
 * constant data in the companion object.
 */
package com.melrelix.web

import com.melrelix.core.LogUtils
import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.apache.logging.log4j.Logger

/**
 * Serves the documentation under /docs from the classpath's share/docs tree, as the Vaadin 8
 * console does: a folder gives its index.html, and a missing page leads to the index.
 */
@WebServlet(name = "MelreLixDocs", urlPatterns = ["/docs", "/docs/*"])
class DocsServlet : HttpServlet() {

    companion object {
        private val logger: Logger = LogUtils.getLogger(DocsServlet::class.java)

        private const val SHARE_PATH = "share/docs"
        private const val DEFAULT_FILE = "index.html"

        private val mimeTypes = mapOf(
            "css" to "text/css",
            "html" to "text/html",
            "ico" to "image/x-icon",
            "png" to "image/png",
            "txt" to "text/plain",
            "js" to "application/javascript",
            "eot" to "application/vnd.ms-fontobject",
            "otf" to "application/font-sfnt",
            "svg" to "image/svg+xml",
            "ttf" to "application/font-ttf",
            "woff" to "application/font-woff",
            "woff2" to "application/font-woff2",
        )
    }

    override fun doGet(request: HttpServletRequest, response: HttpServletResponse) {
        val pathInfo = request.pathInfo
        // "/docs" becomes "/docs/", so relative links in the index resolve under /docs.
        if (pathInfo == null) {
            response.sendRedirect(request.contextPath + "/docs/")
            return
        }
        // For example, a path info of "/guide/" gives "share/docs/guide/", which then becomes
        // "share/docs/guide/index.html".
        var path = SHARE_PATH + pathInfo
        if (path.endsWith("/")) path += DEFAULT_FILE
        // The path is split on both slash kinds, so a ".." segment is caught whichever separator
        // it uses, and no path reaching above share/docs is looked up.
        if (path.split('/', '\\').any { it == ".." }) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND)
            return
        }
        // Only the last segment is examined, so a dot in a folder name is ignored: "a.min.js"
        // gives "js". A name without a dot gives "txt" and is served as plain text.
        val suffix = path.substringAfterLast('/').substringAfterLast('.', "txt")
        val type = mimeTypes[suffix]
        // An extension missing from the map is answered before the class path is read at all.
        if (type == null) {
            logger.error("Unsupported name type - {}", suffix)
            response.sendError(HttpServletResponse.SC_NOT_FOUND)
            return
        }
        val input = Thread.currentThread().contextClassLoader.getResourceAsStream(path)
        if (input == null) {
            logger.warn("File not found - {}", path)
            // A missing index answers 404 instead of redirecting, since redirecting to /docs/
            // would request the same missing index again.
            if (path == "$SHARE_PATH/$DEFAULT_FILE") {
                response.sendError(HttpServletResponse.SC_NOT_FOUND)
            } else {
                response.sendRedirect(request.contextPath + "/docs/")
            }
            return
        }
        response.contentType = type
        // use closes the resource stream after copying; the response stream is left to the
        // container.
        input.use { it.copyTo(response.outputStream) }
    }
}
