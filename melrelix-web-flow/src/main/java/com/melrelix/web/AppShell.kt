package com.melrelix.web

import com.melrelix.core.Configs
import com.melrelix.core.LogUtils
import com.melrelix.core.Program
import com.vaadin.flow.component.page.AppShellConfigurator
import com.vaadin.flow.component.page.BodySize
import com.vaadin.flow.component.page.Meta
import com.vaadin.flow.component.page.Push
import com.vaadin.flow.component.page.Viewport
import com.vaadin.flow.router.PageTitle
import org.apache.logging.log4j.Logger

/**
 * Use the @Push annotation to enable server-side messages to the UI
 */
@Viewport("width=device-width, initial-scale=1")
@PageTitle("Examplesoft")
@BodySize(height = "100vh", width = "100vw")
@Meta.Container(
    Meta(name = "author", content = "Examplesoft"),
    Meta(name = "copyright", content = "Examplesoft Pty Ltd and related entities")
)
/**
 * Push lets server threads send changes to an open browser page; without it, updates made outside
 * a request only show on the next user action.
 */
@Push
class AppShell : AppShellConfigurator
{
    // A companion init block runs once, when the class is first loaded, so the banner prints once
    // per JVM rather than per session.
    companion object
    {
        // Print the startup banner when the shell class is loaded
        init
        {
            // the version comes from the war's manifest, as in the Vaadin 8 console's servlet
            Program.setMainClass(AppShell::class.java)
            val logger: Logger = LogUtils.getLogger(AppShell::class.java)
            LogUtils.consolePrint(logger, "${Program.getName()} ${Program.getVersion()}")
            LogUtils.consolePrint(logger, Program.getCopyright())
            LogUtils.consolePrint(logger, "OS: ${Program.getOsName()} ${Program.getOsVersion()} ${Program.getOsArch()}")
            LogUtils.consolePrint(logger, "Java: ${Program.getJavaVersion()} ${Program.getJavaVendor()}")
            LogUtils.consolePrint(logger, "Process ID: ${Program.posix.getpid()}")
            LogUtils.consolePrintConfigURL(logger)

            // The service line is printed only when Configs reports a service, so service is never
            // read otherwise.
            if (Configs.hasService()) LogUtils.consolePrint(logger, "Configuration service: " + Configs.getService().getServiceDescription())
        }

    }
}
