/*
 * Drives the Vaadin Flow console on the server side with Karibu-Testing, against a server started
 * once in this JVM and logged into as admin. The companion object starts the server and puts its
 * address in the MELRELIX_SERVER_NAMES system property for the console to join, and each test gets
 * a fresh mocked UI from setup that tearDown discards. Tests find components with Karibu's
 * lookups, act on them through the helpers and call roundtrip to process pending work as a browser
 * round trip would. They then check the Hazelcast maps, the views and the JavaScript sent, and
 * wait for asynchronous results with await.
 */
package com.melrelix.web

import com.github.mvysny.kaributesting.v10.*
import com.melrelix.core.Name
import com.melrelix.core.Program
import com.melrelix.core.job.CommandJob
import com.melrelix.core.job.Job
import com.melrelix.core.job.Status
import com.melrelix.core.schedule.RepeatSchedule
import com.melrelix.messaging.CommandConnection
import com.melrelix.messaging.Hazelcast
import com.melrelix.messaging.message.Announcement
import com.melrelix.messaging.message.CalendarCommand
import com.melrelix.messaging.message.JobCommand
import com.melrelix.messaging.message.calendar.Calendar
import com.melrelix.stub.server.Server
import com.melrelix.web.component.ConfirmDialog
import com.melrelix.web.component.GroupModeField
import com.melrelix.web.component.JobFlow
import com.melrelix.web.component.JobModeField
import com.melrelix.web.component.JobStatusesField
import com.melrelix.web.component.OutputField
import com.melrelix.web.component.PeriodField
import com.melrelix.web.component.SchedulesField
import com.melrelix.web.component.ScreenLock
import com.melrelix.web.component.Text
import com.melrelix.web.component.UserHostField
import com.melrelix.web.data.UserHostBean
import com.melrelix.web.panel.CalendarPanel
import com.melrelix.web.panel.ExplorerPanel
import com.melrelix.web.panel.HistoryPanel
import com.melrelix.web.panel.JobOutputPanel
import com.melrelix.web.panel.JobPanel
import com.melrelix.web.panel.PropertiesPanel
import com.melrelix.web.panel.TerminalPanel
import com.melrelix.web.view.DesktopView
import com.melrelix.web.view.LoginView
import com.melrelix.web.window.AboutWindow
import com.melrelix.web.window.LicensesWindow
import com.melrelix.web.window.LimitsWindow
import com.vaadin.flow.component.AbstractField
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.ComponentUtil
import com.vaadin.flow.component.HasValue
import com.vaadin.flow.component.Key
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.contextmenu.MenuItem
import com.vaadin.flow.component.dnd.DropEvent
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.grid.Grid
import com.vaadin.flow.component.grid.dnd.GridDragStartEvent
import com.vaadin.flow.component.menubar.MenuBar
import com.vaadin.flow.component.radiobutton.RadioButtonGroup
import com.vaadin.flow.component.tabs.Tab
import com.vaadin.flow.component.tabs.Tabs
import com.vaadin.flow.component.textfield.PasswordField
import com.vaadin.flow.component.textfield.TextField
import com.vaadin.flow.component.treegrid.TreeGrid
import com.vaadin.flow.router.QueryParameters
import elemental.json.Json
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import javax.servlet.http.Cookie
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * One test per job of the Flow console, each driving the console's views on the
 * server side as admin against the server stand-in started in this JVM, and checking what the
 * server then holds and what the views show.
 */
class ConsoleTest {

    companion object {
        /**
         * The date as yyMMdd, used for the version set in start and for the versions listed in
         * desktop.
         */
        private val TODAY = LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd"))
        /**
         * The views are discovered once by scanning the package and reused by every setup.
         */
        private val routes = Routes().autoDiscoverViews("com.melrelix.web")
        private lateinit var server: Server

        @BeforeAll
        @JvmStatic
        fun start() {
            // as the jar's manifest would give it, so the evaluation licence is valid
            Program.setVersion("1.$TODAY.0")
            // Port 0 on the loopback address lets the system pick a free port, which is released
            // when use closes the socket.
            val port = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
            server = Server()
            server.start(port)
            // as the launcher tells the console which servers to join
            System.setProperty("MELRELIX_SERVER_NAMES", "127.0.0.1:$port")
        }

        @AfterAll
        @JvmStatic
        fun stop() {
            // Cleared so the property does not reach later tests in the JVM.
            System.clearProperty("MELRELIX_SERVER_NAMES")
            server.stop()
        }
    }

    /**
     * Declared as a getter, so it reads the server set in start each time.
     */
    private val hazelcast get() = server.hazelcast

    @BeforeEach
    fun setup() {
        // Each test gets a new mocked session and UI, so no connection or other session attribute
        // carries over.
        MockVaadin.setup(routes)
    }

    @AfterEach
    fun tearDown() {
        // The roundtrip lets the test's pending work finish while the UI still exists.
        roundtrip()
        UI.getCurrent().navigate("login")
        MockVaadin.tearDown()
    }

    @Test
    fun loginAndLogout() {
        // user=admin prefills the name field, as the next line checks.
        UI.getCurrent().navigate("login", QueryParameters.fromString("user=admin&eap"))
        assertEquals("admin", _get<TextField> { label = "User name" }._value)
        // A wrong password keeps the login view, shows a notification and leaves no connection in
        // the session.
        enter("admin", "wrong")
        expectView<LoginView>()
        assertTrue(notifications().any { it.contains("Login failed") }, notifications().toString())
        assertNull(UI.getCurrent().session.getAttribute(CommandConnection::class.java))

        enter("admin", "admin")
        expectView<DesktopView>()
        val connection = UI.getCurrent().session.getAttribute(CommandConnection::class.java)
        // The UUID of the connection's Hazelcast client keys its entry in the connection map,
        // which records the user name.
        val id = connection.hazelcast.localEndpoint.uuid
        assertEquals("admin", Hazelcast.getConnectionMap(hazelcast)[id]?.clientUserName)
        // ?eap shows the history panel
        assertTrue(tab("History").isVisible)

        // the root route leads a signed-in user to the desktop
        UI.getCurrent().navigate("")
        roundtrip()
        expectView<DesktopView>()

        // Logout closes the session's connection and removes it, so the root route then leads back
        // to login.
        menu("Logout")
        expectView<LoginView>()
        assertFalse(connection.isConnected)
        assertNull(UI.getCurrent().session.getAttribute(CommandConnection::class.java))
        UI.getCurrent().navigate("")
        roundtrip()
        expectView<LoginView>()
    }

    @Test
    fun desktop() {
        // The temporary versions file lists the running version and one newer patch version. The
        // properties point the update check at this file and name admin as the user to notify, so
        // the newer version is written to the terminal.
        val versions = Files.createTempFile("versions", ".txt")
        Files.writeString(versions, "1.$TODAY.0\n1.$TODAY.1\n")
        System.setProperty("melrelix.updates.url", versions.toUri().toString())
        System.setProperty("melrelix.updates.notify", "admin")
        Hazelcast.getUserCache(hazelcast).remove("admin")
        // the saved layout puts the terminal next to the job panel
        val layout = """{"splitters":[25,60],"frames":[{"panels":[{"name":"ExplorerPanel"}]},""" +
            """{"panels":[{"name":"JobPanel"},{"name":"TerminalPanel"}],"selected":"TerminalPanel"},""" +
            """{"panels":[{"name":"JobOutputPanel"}]}]}"""
        // The layout is URL-encoded JSON holding two splitter positions and three frames, with the
        // second frame showing TerminalPanel.
        currentRequest.mock.addCookie(Cookie("desktop-layout", URLEncoder.encode(layout, StandardCharsets.UTF_8)))
        try {
            login()
            val desktop = _get<DesktopView>()
            assertEquals(listOf(25, 60), desktop.panels.splitters.map { it.position })
            // The panels the cookie does not name, CalendarPanel and PropertiesPanel, follow the
            // cookie's panels in the second frame.
            assertEquals(listOf("ExplorerPanel", "JobPanel", "TerminalPanel", "CalendarPanel", "PropertiesPanel"),
                desktop.panels.frames.take(2).flatMap { frame -> frame.panels.map { it.javaClass.simpleName } })
            assertEquals(TerminalPanel::class.java, desktop.panels[1].selected?.javaClass)

            // the update notice is written to the terminal
            await { terminal().any { it.contains("1.$TODAY.1") } }

            // An announcement on the topic becomes a notification, and both lines of its two-line
            // message are checked.
            Hazelcast.getAnnouncementTopic(hazelcast).publish(Announcement("Maintenance\nat noon", Announcement.Level.WARN))
            await { notifications().any { it.contains("Maintenance") && it.contains("at noon") } }

            menu("Reset desktop")
            // Reset restores the default positions 33 and 50 and the default panels of each of the
            // three frames.
            assertEquals(listOf(33, 50), desktop.panels.splitters.map { it.position })
            assertEquals(listOf(listOf("ExplorerPanel"), listOf("JobPanel", "CalendarPanel", "PropertiesPanel"),
                    listOf("JobOutputPanel", "HistoryPanel", "JobFlowPanel", "TerminalPanel")),
                desktop.panels.frames.map { frame -> frame.panels.map { it.javaClass.simpleName } })
            // the reset layout is kept in the cookie at once
            assertTrue(javaScript().any { it.contains("desktop-layout") && it.contains("\"splitters\":[33,50]") })

            // the layout is saved in the cookie when the user logs out
            menu("Logout")
            // javaScript drains the pending invocations, so this finds the cookie write sent at
            // logout and not the earlier one.
            assertTrue(javaScript().any { it.contains("desktop-layout") && it.contains("\"splitters\":[33,50]") })
        } finally {
            System.clearProperty("melrelix.updates.url")
            System.clearProperty("melrelix.updates.notify")
        }
    }

    @Test
    fun explorer() {
        login()
        terminal("job add /f3/hello")
        val tree = showTree()
        val hello = Name.parse("/f3/hello")
        // _rowSequence lists the tree's rows, which include the job because showTree expanded
        // every group.
        assertTrue(hello in tree._rowSequence().toList())

        // a home group under groups the server does not hold shows with its whole path
        val home = Name.parse("/f3home/a/b")
        // The group is added only to the panel's own data, and refreshAll then redraws the tree.
        _get<ExplorerPanel>().data!!.apply { addLocalGroup(home); refreshAll() }
        assertTrue(home in showTree()._rowSequence().toList())

        // picking a job in the tree shows it in the job panel
        tree._select(hello)
        roundtrip()
        assertEquals(hello, _get<JobPanel>().name)

        // Duplicate stores a disabled copy named with _copy appended. The tree receives it later,
        // hence the await.
        explorerMenu()._click(explorerButton("Duplicate"))
        roundtrip()
        val copy = Name.parse("/f3/hello_copy")
        assertEquals(Job.Mode.DISABLED, Hazelcast.getJobMap(hazelcast)[copy]?.mode)
        await { copy in tree._rowSequence().toList() }

        // the copy is selected and disabled, so it can be deleted
        explorerMenu()._click(explorerButton("Delete"))
        roundtrip()
        // Delete asks first, and the dialog's confirm button carries it out.
        _get<ConfirmDialog>().confirmButton._click()
        roundtrip()
        assertNull(Hazelcast.getJobMap(hazelcast)[copy])
        await { copy !in tree._rowSequence().toList() }

        // adding a job opens a new job in the selected group
        tree._select(Name.parse("/f3"))
        roundtrip()
        add("Job")
        assertTrue(_get<JobPanel>().isActive)
        assertEquals("/f3", _get<JobPanel>().formField("Name")._value)
    }

    @Test
    fun jobOutputAndHistory() {
        // eap makes the History tab available for the check further down.
        login("eap")
        showTree()._select(Name.ROOT)
        add("Job")
        val panel = _get<JobPanel>()
        val name = Name.parse("/f4/hello")
        // Fields are filled through type so that the panel's change listeners run. The created job
        // is stored disabled.
        type(panel.formField("Name"), name.toString())
        type(panel._get<UserHostField>(), UserHostBean(Program.getUserName(), "localhost"))
        type(panel.formField("Command"), "echo hello")
        panel._get<Button> { text = "Create" }._click()
        roundtrip()
        val job = Hazelcast.getJobMap(hazelcast)[name] as CommandJob
        assertEquals("echo hello", job.command.command)
        assertEquals(Job.Mode.DISABLED, job.mode)

        // the mode is sent as soon as it is picked, once unlocked
        val mode = panel._get<JobModeField>()
        val radio = mode._get<RadioButtonGroup<Job.Mode>>()
        // The click is fired as a DOM event on that element, so the server handles it as if it
        // came from the browser. Only then is the mode picked.
        radio.parent.get().children.toList()[1].children.findFirst().get()._fireDomEvent("click")
        roundtrip()
        type(radio, Job.Mode.ENABLED)
        // The mode reaches the server asynchronously.
        await { Hazelcast.getJobMap(hazelcast)[name]?.mode == Job.Mode.ENABLED }

        // The Start button is found by its tooltip and shows once the enabled mode has reached the
        // panel.
        await { button(panel, "Start job").isVisible }
        button(panel, "Start job")._click()
        // let gives null when the job has no status yet, and the comparison with true treats that
        // as not met.
        await { Hazelcast.getJobStatusMap(hazelcast)[name]?.let { it.isInactive && it.result == Status.Result.SUCCESS } == true }
        // the run is listed in the job's history and picked, and its output shown
        await { panel.formField("State")._value == "Stopped" }
        val runs = panel._get<JobStatusesField>()
        await { runs._size() == 1 }
        // Column 1 of the statuses field holds the result.
        assertEquals("Success", runs._getFormattedRow(0)[1])
        val output = _get<JobOutputPanel>()
        await { output._get<OutputField>()._textRecursively.contains("hello") }
        assertEquals(name.toString(), output.formField("Name")._value)

        // the history panel lists the run
        selectTab("History")
        val history = _get<HistoryPanel>()._get<Grid<*>>()
        await { history._size() == 1 }
        // In the history grid the result is in column 2.
        assertEquals("Success", history._getFormattedRow(0)[2])

        // a job with a schedule opens read-only, and Edit, a new period and Update save it
        terminal("job disable $name")
        terminal("job schedule add $name every 5 minutes")
        showTree()._select(Name.ROOT)
        showTree()._select(name)
        selectTab("Details")
        val schedules = panel._get<SchedulesField>()
        // The schedules field holds one repeat schedule with period 5.
        await { schedules.value.map { it.repeatPeriod.value } == listOf(5) }
        panel._get<Button> { text = "Edit" }._click()
        roundtrip()
        // The text field of the period in the first schedule entry gets 10.
        type(schedules.entries[0].field._get<PeriodField>()._get<TextField>(), "10")
        panel._get<Button> { text = "Update" }._click()
        roundtrip()
        // single fails unless the job has exactly one schedule, so the Update replaced the period
        // rather than adding a schedule.
        val schedule = Hazelcast.getJobMap(hazelcast)[name]!!.schedules.single() as RepeatSchedule
        assertEquals(10, schedule.period.value)
    }

    @Test
    fun calendarPanel() {
        login()
        showTree()._select(Name.ROOT)
        // The calendar is created and then edited through the same panel, and each step is read
        // back from the calendar map.
        add("Calendar")
        val panel = _get<CalendarPanel>()
        val name = Name.parse("/f5/holidays")
        type(panel.formField("Name"), name.toString())
        type(panel.formField("Description"), "Days off")
        panel._get<Button> { text = "Create" }._click()
        roundtrip()
        assertEquals("Days off", Hazelcast.getCalendarMap(hazelcast)[name]?.description)

        panel._get<Button> { text = "Edit" }._click()
        roundtrip()
        type(panel.formField("Description"), "Public holidays")
        panel._get<Button> { text = "Update" }._click()
        roundtrip()
        assertEquals("Public holidays", Hazelcast.getCalendarMap(hazelcast)[name]?.description)

        selectTab("Status")
        // Refreshing a calendar that has no iCalendars raises no notification.
        button(panel, "Refresh calendar")._click()
        roundtrip()
        assertTrue(notifications().isEmpty(), notifications().toString())
    }

    // an update the server refuses keeps the form in edit mode with the edits
    @Test
    fun failedUpdateStaysInEdit() {
        login()
        showTree()._select(Name.ROOT)
        add("Job")
        val panel = _get<JobPanel>()
        val name = Name.parse("/f4/gone")
        type(panel.formField("Name"), name.toString())
        type(panel._get<UserHostField>(), UserHostBean(Program.getUserName(), "localhost"))
        type(panel.formField("Command"), "echo hello")
        panel._get<Button> { text = "Create" }._click()
        roundtrip()
        // isActive is false after Create, and the failed Update leaves it true.
        assertFalse(panel.isActive)
        panel._get<Button> { text = "Edit" }._click()
        roundtrip()
        type(panel.formField("Description"), "changed")
        // another user deletes the job meanwhile
        connection().sendReceive(JobCommand(name, JobCommand.Action.DELETE))
        panel._get<Button> { text = "Update" }._click()
        roundtrip()
        assertTrue(panel.isActive)
        assertEquals("changed", panel.formField("Description")._value)
        assertTrue(panel._get<Button> { text = "Revert" }.isVisible)
    }

    @Test
    fun propertiesPanel() {
        login()
        // A calendar in /f6 gives the tree a /f6 group to select.
        connection().sendReceive(CalendarCommand(Calendar(Name.parse("/f6/calendar")), CalendarCommand.Action.CREATE))
        val tree = showTree()
        val group = Name.parse("/f6")
        tree._select(group)
        roundtrip()
        add("Properties")
        val panel = _get<PropertiesPanel>()
        assertEquals("/f6", panel.formField("Group")._value)
        // The group mode field sets bypass, which is stored as the property named
        // Job.Mode.propertyName with the value bypass.
        type(panel._get<GroupModeField>(), Job.Mode.BYPASS)
        panel._get<Button> { text = "Create" }._click()
        roundtrip()
        // The properties are mapped from name to value so the mode property can be looked up.
        val properties = Hazelcast.getPropertyMap(hazelcast)[group].associate { it.name to it.value }
        assertEquals("bypass", properties[Job.Mode.propertyName], properties.toString())

        // the selected properties are deleted from the tree
        explorerMenu()._click(explorerButton("Delete"))
        roundtrip()
        _get<ConfirmDialog>().confirmButton._click()
        roundtrip()
        assertTrue(Hazelcast.getPropertyMap(hazelcast)[group].isEmpty())
    }

    @Test
    fun jobFlow() {
        login()
        terminal("job add /f7/first")
        terminal("job add /f7/second")
        // The trigger makes /f7/second listen to /f7/first, which gives the graph its edge.
        terminal("job trigger add /f7/second success /f7/first")
        selectTab("Job flow")
        showTree()._select(Name.parse("/f7/first"))
        // the graph holds the job and the job that listens to it, joined by an edge
        val script = StringBuilder()
        // Each javaScript call drains the pending invocations, so the text is gathered across
        // polls until every expected call and name has been sent.
        await {
            javaScript().forEach { script.append(it) }
            listOf("createNetwork", "data.nodes.add", "\"/f7/first\"", "\"/f7/second\"", "data.edges.add", "setSelection")
                .all { script.contains(it) }
        }

        // picking a node in the graph picks its job
        _get<JobFlow>().handleEvent("selectNode", Json.createArray().apply { set(0, "/f7/second") })
        roundtrip()
        assertEquals(Name.parse("/f7/second"), _get<JobPanel>().name)
    }

    @Test
    fun terminalCommandsAndDrop() {
        login()
        terminal("version")
        // version prints the program version as a terminal line.
        assertTrue(terminal().any { it.contains(Program.getVersion().toString()) }, terminal().toString())
        terminal("calendar add /f10/calendar")
        assertNotNull(Hazelcast.getCalendarMap(hazelcast)[Name.parse("/f10/calendar")])

        // the history is walked with the arrow keys
        val input = terminalPanel()._get<TextField>()
        // The up arrow brings the last command back into the input, which is cleared before the
        // drop.
        input._fireShortcut(Key.ARROW_UP)
        roundtrip()
        assertEquals("calendar add /f10/calendar", input._value)
        input._value = ""

        // a calendar dragged from the tree and dropped on the input is shown
        val tree = showTree()
        val name = Name.parse("/f10/calendar")
        // The key is the one the data communicator gives the row, which the browser would send in
        // the draggedItems of the drag start event.
        val key = tree.dataCommunicator.keyMapper.key(name)
        ComponentUtil.fireEvent(tree, GridDragStartEvent(tree, true,
            Json.parse("""{"draggedItems":[{"key":"$key"}]}""")))
        // The drop on the input takes the dragged name and puts a calendar show for it into the
        // terminal.
        ComponentUtil.fireEvent(input, DropEvent(input, true, "move"))
        roundtrip()
        assertTrue(terminal().any { it.contains("calendar show /f10/calendar") }, terminal().toString())
    }

    @Test
    fun screenLock() {
        login()
        // The connection is kept so it can be checked after the logout below.
        val connection = connection()
        menu("Lock desktop")
        val lock = _get<ScreenLock>()
        assertTrue(lock.isVisible)
        // A wrong password keeps the lock and shows a notification.
        unlock("wrong")
        assertTrue(lock.isVisible)
        assertTrue(notifications().any { it.contains("Incorrect password") }, notifications().toString())
        unlock("admin")
        assertFalse(lock.isVisible)

        // too many wrong passwords log the user out
        menu("Lock desktop")
        // Three wrong passwords on this lock log the user out and close the connection.
        repeat(3) { unlock("wrong") }
        expectView<LoginView>()
        assertFalse(connection.isConnected)
    }

    @Test
    fun menus() {
        login()
        menu("About")
        // The windows are read with the text helper because their content is not under their own
        // element.
        assertTrue(_get<AboutWindow>().text().contains(Program.getVersion().toString()))
        _get<AboutWindow>().close()

        menu("Licenses")
        val licenses = _get<LicensesWindow>().text()
        assertTrue(licenses.contains("Evaluation"), licenses)
        _get<LicensesWindow>().close()

        menu("Limits")
        val jobs = Hazelcast.getJobMap(hazelcast).size
        val limits = _get<LimitsWindow>().text()
        // The window's label and count run together, so with 12 jobs the text holds Jobs12/.
        assertTrue(limits.contains("Jobs$jobs/"), limits)
        _get<LimitsWindow>().close()

        // Drains the pending JavaScript so the check below sees only what Docs sends.
        javaScript()
        menu("Docs")
        assertTrue(javaScript().any { it.contains("/docs") }, javaScript().toString())
    }

    private fun connection(): CommandConnection = UI.getCurrent().session.getAttribute(CommandConnection::class.java)

    /**
     * The explorer's tree with every group expanded, its rows fetched as the browser would.
     */
    private fun showTree(): TreeGrid<Name> {
        val tree = _get<ExplorerPanel>()._get<TreeGrid<Name>>()
        // Int.MAX_VALUE expands every depth below the root, and fetching the rows makes the tree
        // load them as the browser would.
        tree.expandRecursively(listOf(Name.ROOT), Int.MAX_VALUE)
        tree._rowSequence().toList()
        roundtrip()
        return tree
    }

    private fun explorerMenu(): MenuBar = _get<ExplorerPanel>()._get<MenuBar>()

    /**
     * Explorer buttons are told apart by their aria-label. An absent label counts as empty, which
     * is how add finds the add menu.
     */
    private fun explorerButton(description: String): MenuItem =
        explorerMenu().items.first { (it.element.getAttribute("aria-label") ?: "") == description }

    /**
     * Clicks an entry of the explorer's add menu.
     */
    private fun add(kind: String) {
        // A roundtrip first lets the last selection update the menu before the add button's
        // enabled state is checked.
        roundtrip()
        val button = explorerButton("")
        assertTrue(button.isEnabled)
        explorerMenu()._click(button.subMenu.items.first { it._textRecursively.trim() == kind })
        roundtrip()
    }

    /**
     * Buttons without text are found by their title attribute, which holds their tooltip.
     */
    private fun button(panel: Component, tooltip: String): Button =
        panel._find<Button>().first { it.element.getAttribute("title") == tooltip }

    private fun unlock(password: String) {
        val lock = _get<ScreenLock>()
        lock._get<PasswordField>()._value = password
        lock._get<Button> { text = "Unlock" }._click()
        roundtrip()
    }

    /**
     * The field of a form item by its label.
     */
    @Suppress("UNCHECKED_CAST")
    private fun Component.formField(label: String): HasValue<*, Any?> = _find<FormLayout.FormItem>()
        .first { item -> item.children.anyMatch { it.element.getAttribute("slot") == "label" && it._text == label } }
        .children.findFirst().get() as HasValue<*, Any?>

    /**
     * Sets a field's value as the user would.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <V> type(field: Any, value: V) {
        (field as HasValue<*, V>)._value = value
        if (field is AbstractField<*, *>)
            ComponentUtil.fireEvent(field, AbstractField.ComponentValueChangeEvent<Component, V>(field, field, field.value, true))
        roundtrip()
    }

    /**
     * Processes pending UI work as a browser round trip would, and most helpers call it after
     * acting.
     */
    private fun roundtrip() = MockVaadin.clientRoundtrip()

    /**
     * Types a name and password into the login view and clicks Login.
     */
    private fun enter(user: String, password: String) {
        _get<TextField> { label = "User name" }._value = user
        _get<PasswordField> { label = "Password" }._value = password
        _get<Button> { text = "Login" }._click()
        roundtrip()
    }

    private fun login(query: String = "") {
        UI.getCurrent().navigate("login", QueryParameters.fromString(query))
        enter("admin", "admin")
        expectView<DesktopView>()
    }

    private fun menu(caption: String) {
        // The desktop's main menu bar is the one with the class bc-menu.
        _get<DesktopView>()._get<MenuBar> { classes = "bc-menu" }._clickItemWithCaption(caption)
        roundtrip()
    }

    private fun tab(caption: String): Tab = _find<Tab>().first { it._textRecursively.trim() == caption }

    private fun selectTab(caption: String) {
        // Selecting through the parent Tabs fires its selection change, which the roundtrip then
        // processes.
        tab(caption).let { (it.parent.get() as Tabs).selectedTab = it }
        roundtrip()
    }

    private fun notifications(): List<String> = getNotifications().map { it.text() }

    /**
     * The text of a component whose children are kept out of its element, as a dialog's are.
     */
    private fun Component.text(): String = children.toList().joinToString("\n") { it._textRecursively }

    /**
     * The text of the terminal's lines; lines with markup are kept as HTML.
     */
    private fun terminal(): List<String> = terminalPanel()._get<Text>().children.toList()
        .map { line -> line.element.text.ifEmpty { line.element.getProperty("innerHTML") ?: "" } }

    private fun terminalPanel(): TerminalPanel {
        // The Terminal tab is selected first so that its panel is the one shown.
        selectTab("Terminal")
        return _get<TerminalPanel>()
    }

    /**
     * Runs a command line in the terminal as the user would, with Enter.
     */
    private fun terminal(command: String) {
        val input = terminalPanel()._get<TextField>()
        input._value = command
        // Enter is fired as a shortcut on the input, and that runs the command.
        input._fireShortcut(Key.ENTER)
        roundtrip()
    }

    /**
     * The JavaScript sent to the browser since the last call.
     */
    private fun javaScript(): List<String> = UI.getCurrent().internals.dumpPendingJavaScriptInvocations()
        .map { it.invocation.expression + " " + it.invocation.parameters.joinToString(" ") }

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        // Polls every 100 ms for up to 30 seconds, with a roundtrip before each check so that
        // pushed changes reach the components.
        while (System.currentTimeMillis() < end) {
            roundtrip()
            if (condition()) return
            Thread.sleep(100)
        }
        fail<Unit>("condition not met")
    }
}
