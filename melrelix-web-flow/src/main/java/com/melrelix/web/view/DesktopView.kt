/*
 * Builds the main desktop screen for a signed-in user: a header with logo, environment name and
 * menus, three split frames of tabbed panels, and a screen lock. On route entry it looks for a
 * connected CommandConnection in the session. If one is found, it gives a shared NameData to each
 * panel, starts heartbeat, connection and announcement listeners, restores the layout from a
 * cookie, and checks license expiry and updates; otherwise it navigates to login. Tab and splitter
 * changes write the layout back to the cookie once setup has finished, and logout asks before
 * discarding unsaved editor changes.
 */
package com.melrelix.web.view

import com.melrelix.cli.CommandOutput
import com.melrelix.core.Configs
import com.melrelix.core.Name
import com.melrelix.core.Updates
import com.melrelix.messaging.CommandConnection
import com.melrelix.messaging.Connection
import com.melrelix.messaging.Hazelcast
import com.melrelix.messaging.message.Announcement
import com.melrelix.messaging.message.LicenseQuery
import com.melrelix.web.component.ConfirmDialog
import com.melrelix.web.component.Icon
import com.melrelix.web.component.ScreenLock
import com.melrelix.web.component.SplitPanel
import com.melrelix.web.component.Window
import com.melrelix.web.data.DesktopBean
import com.melrelix.web.data.NameData
import com.melrelix.web.panel.CalendarPanel
import com.melrelix.web.panel.ExplorerPanel
import com.melrelix.web.panel.HistoryPanel
import com.melrelix.web.panel.JobFlowPanel
import com.melrelix.web.panel.JobOutputPanel
import com.melrelix.web.panel.JobPanel
import com.melrelix.web.panel.PropertiesPanel
import com.melrelix.web.panel.TerminalPanel
import com.melrelix.web.route.Default
import com.melrelix.web.route.flag.Logout
import com.melrelix.web.util.CookieUtils
import com.melrelix.web.util.Heartbeat
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Modifiers
import com.melrelix.web.util.Notify
import com.melrelix.web.util.PageUtils
import com.melrelix.web.util.TabsPanels
import com.melrelix.web.window.AboutWindow
import com.melrelix.web.window.LicensesWindow
import com.melrelix.web.window.LimitsWindow
import com.hazelcast.core.Message
import com.hazelcast.core.MessageListener
import com.vaadin.flow.component.ClientCallable
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.dependency.CssImport
import com.vaadin.flow.component.dependency.JsModule
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.menubar.MenuBar
import com.vaadin.flow.router.BeforeEnterEvent
import com.vaadin.flow.router.BeforeEnterObserver
import com.vaadin.flow.router.PageTitle
import com.vaadin.flow.router.Route
import kotlin.concurrent.thread
import org.json.JSONObject
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Each themeFor import is injected into the shadow DOM of the named Vaadin component; the first
 * one pulls in the Lumo utility classes loaded by the JsModule.
 */
@Route("desktop")
@PageTitle("MelreLix | Desktop")
@JsModule("@vaadin/vaadin-lumo-styles/utility.js")
@CssImport.Container(
	CssImport(value = "./styles/bc-styles.css", include = "lumo-utility"),
	CssImport(value = "./styles/bc-checkbox.css", themeFor = "vaadin-checkbox"),
	CssImport(value = "./styles/bc-combo-box.css", themeFor = "vaadin-combo-box"),
	CssImport(value = "./styles/bc-date-picker.css", themeFor = "vaadin-date-picker"),
	CssImport(value = "./styles/bc-date-time-picker.css", themeFor = "vaadin-date-time-picker-date-picker"),
	CssImport(value = "./styles/bc-dialog-overlay.css", themeFor = "vaadin-dialog-overlay"),
	CssImport(value = "./styles/bc-integer-field.css", themeFor = "vaadin-integer-field"),
	CssImport(value = "./styles/bc-form-item.css", themeFor = "vaadin-form-item"),
    CssImport(value = "./styles/bc-details.css", themeFor = "vaadin-details"),
	CssImport(value = "./styles/bc-grid.css", themeFor = "vaadin-grid"),
    CssImport(value = "./styles/bc-menu-bar.css", themeFor = "vaadin-menu-bar"),
	CssImport(value = "./styles/bc-notification-card.css", themeFor = "vaadin-notification-card"),
	CssImport(value = "./styles/bc-radio-button.css", themeFor = "vaadin-radio-button"),
	CssImport(value = "./styles/bc-radio-group.css", themeFor = "vaadin-radio-group"),
	CssImport(value = "./styles/bc-select.css", themeFor = "vaadin-select"),
    CssImport(value = "./styles/bc-text-area.css", themeFor = "vaadin-text-area"),
	CssImport(value = "./styles/bc-text-field.css", themeFor = "vaadin-text-field"),
	CssImport(value = "./styles/bc-time-picker.css", themeFor = "vaadin-time-picker")
)
class DesktopView : Div(), BeforeEnterObserver, NameData.SelectListener {
	// Stays null until beforeEnter finds a connected session connection; the menu actions and
	// checkForUpdates do nothing while it is null.
	private var connection: CommandConnection? = null

	// Created in setConnection and shared by every panel, so a selection made in one panel reaches
	// the others and nameSelected.
	private var data: NameData? = null
	// Captures the layout as built in code, before the cookie is applied; "Reset desktop" reloads
	// it.
	private var defaultState: DesktopBean? = null
	// Set only at the end of a successful beforeEnter, so listeners fired while the frames are
	// built and the view is set up never write the cookie.
	private var inited = false

	private val modifiers = Modifiers()
	private val header = Div()
	private val logo: Component
	private val menuBar = MenuBar()
	private val tabsPanels = TabsPanels()
	// Holds three frames, so it has two splitters: the first between frames 0 and 1, the second
	// between frames 1 and 2.
	val panels = SplitPanel()
	private val explorerPanel: ExplorerPanel
	private val jobPanel: JobPanel
	private val calendarPanel: CalendarPanel
	private val propertiesPanel: PropertiesPanel
	private val jobOutputPanel: JobOutputPanel
	private val historyPanel: HistoryPanel
	private val jobFlowPanel: JobFlowPanel
	private val terminalPanel: TerminalPanel
	private val screenLock: ScreenLock

	init {
		addClassName("bc-desktop-view")
		// A blank theme adds no extra class; a value such as "dark" adds "bc-dark".
		val theme = Configs.get("melrelix.environment.theme") as String
		if (theme.isNotBlank()) {
			addClassName("bc-$theme")
		}
		setSizeFull()

		// Lets context menus stay open on outside clicks while preventContextMenuClose is set
		val element = UI.getCurrent().element
		// The flag on the UI element keeps the capture listener from being added twice when this
		// view is built again in the same UI.
		element.executeJs("if (!this.preventContextMenuCloseListener) {  this.preventContextMenuCloseListener = function(e){ console.warn(e); this.preventContextMenuClose && e.stopPropagation() };  this.addEventListener('items-outside-click', this.preventContextMenuCloseListener, true);};");

		add(modifiers)
		// Stored in the session under its class, so other components in this session can read the
		// current key state.
		UI.getCurrent().session.setAttribute(Modifiers::class.java, modifiers)
		this.element.executeJs("bc_modifiers(\$0)", this.element)

		header.addClassName("bc-header")
		add(header)

		logo = Icon.MELRELIX_LANDSCAPE.asComponent()
		logo.element.classList.add("bc-logo")
		header.add(logo)

		val environmentName = Configs.get("melrelix.environment.name") as String
		header.add(Span(environmentName).apply { addClassName("bc-text") })

		menuBar.addThemeName("bc-header")
        menuBar.addClassName("bc-menu")
		initMenuBar()
		header.add(menuBar)

		// Every tab change rewrites the layout cookie, subject to the inited guard in saveState.
		tabsPanels.listeners.add(TabsPanels.ChangeListener { saveState() })

		panels.style.set("flex-grow", "1").set("flex-shrink", "1")
		panels.setWidthFull()

		// The order of these calls fixes the frame indexes used below and in DesktopBean state: 0
		// for navigation, 1 for editors, 2 for output panels.
		panels.add(tabsPanels.addFrame(true))
		panels.add(tabsPanels.addFrame(true))
		panels.add(tabsPanels.addFrame(true))
		// Config values must be Ints, or the cast throws while the view is being built.
		panels.splitters[0].setSplitterPosition(Configs.get("melrelix.web.panel.split.1") as Int)
		panels.splitters[1].setSplitterPosition(Configs.get("melrelix.web.panel.split.2") as Int)
		panels.listeners.add(SplitPanel.PositionChangeListener { saveState() })
		add(panels)

		// The explorer is given references to the editor panels and this view, so each editor must
		// be created after it and assigned to it.
		explorerPanel = ExplorerPanel().also {
			panels[0].addTab(it)
		}

		jobPanel = JobPanel().also {
			it.desktopView = this
			explorerPanel.jobPanel = it
			explorerPanel.desktopView = this
			panels[1].addTab(it)
		}

		calendarPanel = CalendarPanel().also {
			explorerPanel.calendarPanel = it
			panels[1].addTab(it)
		}

		propertiesPanel = PropertiesPanel().also {
			explorerPanel.propertiesPanel = it
			panels[1].addTab(it)
		}

		jobOutputPanel = JobOutputPanel().also {
			panels[2].addTab(it)
			jobPanel.jobOutputPanel = it
		}

		historyPanel = HistoryPanel().also {
			panels[2].addTab(it)
		}

		// Stays disabled until beforeEnter has set the connection and data.
		jobFlowPanel = JobFlowPanel().apply {
			isEnabled = false
			panels[2].addTab(this)
		}

		terminalPanel = TerminalPanel().also {
			panels[2].addTab(it)
		}

		screenLock = ScreenLock(this)
		add(screenLock)
	}

	// Called from the browser with the current Alt, Control and Shift state, which is passed on to
	// the shared Modifiers component.
	@ClientCallable
	fun modifiersChanged(alt: Boolean, control: Boolean, shift: Boolean) {
		modifiers.modifiersChanged(alt, control, shift)
	}

	private fun initMenuBar() {
		var subMenu = (menuBar.addItem(Intl.format("Help")).apply {
			element.classList.add("bc-menu")
		}).subMenu
		subMenu.addItem(Intl.format("Docs")).addClickListener {
			PageUtils.open("/docs")
		}
		subMenu.addItem(Intl.format("About")).addClickListener {
			AboutWindow().open()
		}

		subMenu = menuBar.addItem(Intl.format("User")).apply {
			element.classList.add("bc-menu")
		}.subMenu
		subMenu.addItem(Intl.format("Licenses")).addClickListener {
			// Both windows need the connection, so these items do nothing before one is set.
			connection?.let { LicensesWindow(it).open() }
		}
		subMenu.addItem(Intl.format("Limits")).addClickListener {
			connection?.let { LimitsWindow(it).open() }
		}
		subMenu.addItem(Intl.format("Reset desktop")).addClickListener {
			restoreState()
		}
		subMenu.addItem(Intl.format("Lock desktop")).addClickListener {
			screenLock.show(connection, Intl.format("Locked by user"))
		}
		subMenu.addItem(Intl.format("Logout")).addClickListener {
			logout()
		}
	}

	// Only panels that are active and changed are listed; with none, logout proceeds at once.
	// screenLocked re-arms the lock whenever the dialog's open state changes, so the lock returns
	// if the user cancels.
	fun logout(screenLocked: Boolean = false) {
		val openChanges = mutableListOf<String>()
		if (calendarPanel.isActive && calendarPanel.isChanged) {
			openChanges.add(Intl.format("Calendar ${calendarPanel.name}"))
		}
		if (jobPanel.isActive && jobPanel.isChanged) {
			openChanges.add(Intl.format("Job ${jobPanel.name}"))
		}
		if (propertiesPanel.isActive && propertiesPanel.isChanged) {
			openChanges.add(Intl.format("Properties ${propertiesPanel.name}"))
		}
		if (openChanges.isNotEmpty()) {
			val confirm = ConfirmDialog(Intl.format("Unsaved changes"), openChanges.joinToString("\n"))
			confirm.confirmButton.setText(Intl.format("Discard"))
			confirm.addOpenedChangeListener {
				// The listener also fires when the dialog opens, so the isOpened check makes
				// logout happen only after the dialog closes with confirmation.
				if (!it.isOpened && confirm.isConfirmed) {
					finaliseLogout()
				}
				if (screenLocked) {
					screenLock.rearm()
				}
			}
			confirm.open()
		} else {
			finaliseLogout()
		}
	}

	// Saves the layout first so the cookie keeps the current desktop. The Logout marker is put in
	// the session before navigating to Default, inside access on the current UI; without a current
	// UI nothing happens.
	private fun finaliseLogout() {
		saveState()
		UI.getCurrent()?.let {
			it.access {
				it.session.setAttribute(Logout::class.java, Logout())
				it.navigate(Default::class.java)
			}
		}
	}

	// Must run before readState, because loadState selects names through data and saveState needs
	// a non-null connection.
	private fun setConnection(connection: CommandConnection) {
		this.connection = connection
		data = NameData(connection, this).apply {
			this.addSelectListener(this@DesktopView)
		}
		calendarPanel.data = data
		jobPanel.data = data
		jobFlowPanel.data = data
		jobOutputPanel.data = data
		historyPanel.data = data
		propertiesPanel.data = data
		terminalPanel.data = data
		explorerPanel.data = data
		add(Heartbeat(connection))
		// Both listeners register themselves in their constructors, so no references to them are
		// kept here.
		ConnectionListener(connection)
		AnnouncementListener(connection)
	}

	fun selectPanel(panel: Component) {
		tabsPanels.select(panel, false)
	}

	// Moves focus to the editor tab for the selected kind of name; other types leave the tabs as
	// they are.
	override fun nameSelected(selected: NameData.Selected) {
		when (selected.type) {
			NameData.Type.CALENDAR -> tabsPanels.select(calendarPanel, false)
			NameData.Type.JOB -> tabsPanels.select(jobPanel, false)
			NameData.Type.PROPERTY -> tabsPanels.select(propertiesPanel, false)
			else -> {}
		}
	}

	override fun beforeEnter(event: BeforeEnterEvent?) {
		val ui = UI.getCurrent()
		val connection: CommandConnection? = ui.session.getAttribute(CommandConnection::class.java)
		if (connection != null && connection.isConnected) {
			setConnection(connection)
			// The history tab stays visible only when the session attribute is exactly true; a
			// missing or any other value hides it.
			if (ui.session.getAttribute("MELRELIX_EARLY_ACCESS") != true) {
				tabsPanels.hide(historyPanel)
			}

			// Taken after the history tab may have been hidden and before the cookie is read, so a
			// reset restores the code-built layout.
			defaultState = DesktopBean(this)
			readState()

			ui.access {
				jobFlowPanel.isEnabled = true
			}

			// A value of 0 or less skips the server license query entirely; if the query succeeds
			// with an empty message, no notice is shown.
			if ((Configs.get("melrelix.license.expiry.warning") as Int) > 0) {
				val response = connection.sendReceive(LicenseQuery(LicenseQuery.Type.SERVER))
				if (response.result.wasSuccess()) {
					var warning = (response as LicenseQuery.Response).license.expiryMessage
					if (!warning.isNullOrEmpty()) {
						Notify.error(warning)
					}
				} else {
					Notify.error(Intl.format("Could not get server license: %1\$s", response.result.message))
				}
			}

			checkForUpdates()

			inited = true
		} else {
			ui.access {
				ui.navigate(LoginView::class.java)
			}
		}
	}

	// A missing cookie leaves the built layout as it is; unreadable JSON produces a warning and no
	// change.
	private fun readState() {
		CookieUtils.getCookieValue(LAYOUT_COOKIE)?.let {
			try {
				loadState(Json.decodeFromString<DesktopBean>(it))
			} catch (e: Exception) {
				Notify.warning("Could not restore desktop", e.message)
			}
		}
	}

	// Does nothing if beforeEnter never captured a default state.
	private fun restoreState() {
		defaultState?.let {
			loadState(it)
			// after loadState's access, so the cookie holds the default layout
			UI.getCurrent().access { saveState() }
		}
	}

	// Splitters are set only up to the length of the shorter list, so a state with one position
	// moves only the first splitter. Tabs are placed frame by frame, names are selected next, and
	// the saved tab selections are applied last, so they override the tabs that nameSelected
	// opened for those names.
	private fun loadState(state: DesktopBean) {
		val ui = UI.getCurrent()
		ui.access {
			panels.splitters.forEachIndexed { panelIndex, panel ->
				state.splitters.getOrNull(panelIndex)?.let {
					panel.setSplitterPosition(it)
				}
			}
			// The set drops duplicates, so a name open in two panels is selected only once.
			val itemNames = mutableSetOf<Name>()
			val selected = mutableListOf<String>()
			state.frames.forEachIndexed { frameIndex, frame ->
				frame.panels.forEachIndexed { panelIndex, panel ->
					tabsPanels.moveTab(panel.name, frameIndex, panelIndex)
					panel.value?.let {
						itemNames.add(Name.parse(it))
					}
				}
				frame.selected?.let {
					selected.add(it)
				}
			}
			itemNames.forEach {
				data?.select(it)
			}
			selected.forEach {
				tabsPanels.select(it)
			}
		}
	}

	private fun saveState() {
		// Skips writing until setup has finished and a connection exists, so an early change
		// cannot replace a saved layout with a half-built one.
		if (inited && connection != null) {
			CookieUtils.setCookie(LAYOUT_COOKIE, Json.encodeToString(DesktopBean(this)))
		}
	}

	fun checkForUpdates() {
		val connection = this.connection ?: return

		// Captured on the request thread because UI.getCurrent is thread-bound and returns null
		// inside the new thread.
		val ui = UI.getCurrent()
		// Tells each user with the configured role once per new version
		thread {
			val user = connection.user
			val notifyUserRole = Configs.get("melrelix.updates.notify") as String
			if (user != null) {
				if (!notifyUserRole.isBlank() && user.hasUserRole(notifyUserRole)) {
					val userCache = Hazelcast.getUserCache(connection.hazelcast)
					// A user with no cache entry starts from an empty object, so the notified
					// version is "" and differs from any real version.
					val userData = JSONObject(userCache[user.name] ?: "{}")
					val notifiedVersion: String = userData.optString(JSON_LATEST_VERSION, "")
					val updates = Updates(connection)
					val notifyLatest = Configs.get("melrelix.updates.latest") as Boolean
					val latestVersion = if (notifyLatest) updates.latest.buildString else updates.latestLicensed.buildString
					// The version is recorded even when no message is shown. For example, a stored
					// "A" and a latest "B" gives one check; "B" is then saved, and the user is not
					// checked again until a newer version appears.
					if (notifiedVersion != latestVersion) {
						// && binds tighter than ||, so this reads as: latest mode and not latest,
						// or licensed mode and not latest licensed.
						if (notifyLatest && !updates.isLatest || !notifyLatest && !updates.isLatestLicensed) {
							ui.access {
								val output = CommandOutput(updates.getMessage(true)).apply { addStyle("bc-callout") }
								terminalPanel.commandOutput(output)
								tabsPanels.select(terminalPanel, false)
							}
						}
						userData.put(JSON_LATEST_VERSION, latestVersion)
						userCache.put(user.name, userData.toString())
					}
				}
			}
		}
	}

	// Registers itself as the connection's single listener when constructed.
	inner class ConnectionListener(private val connection: CommandConnection) : Connection.ConnectionListener {
		init {
			this.connection.setConnectionListener(this)
		}

		override fun connected(reason: String?) {
			// A connection that comes back unauthenticated locks the screen instead of closing the
			// desktop.
			if (!connection.isAuthenticated) {
				locked(Intl.format("Re-authenticate connection"))
			}
		}

		override fun disconnected(reason: String?) {
			closed(Intl.format("Connection to %1\$s server lost", "MelreLix"))
		}

		override fun closed(reason: String?) {
			// Clears the listener first so later connection events no longer reach this view.
			connection.setConnectionListener(null)
			val ui = ui.get()
			// Only an attached UI is redirected to login; for a detached one, only the listener is
			// cleared.
			if (ui.isAttached) {
				Window.closeAll()
				ui.access {
					if (reason != null && reason.length > 0) {
						Notify.error(reason)
					}
					ui.navigate(LoginView::class.java)
					// The UI is pushed explicitly because this change starts from a connection
					// event rather than a browser request.
					ui.push()
				}
			}
		}

		override fun locked(reason: String?) {
			screenLock.show(connection, reason)
		}
	}

	// Subscribes to the announcement topic when constructed, unsubscribes on detach, and
	// subscribes again on reattach, so an attached view has at most one registration.
	inner class AnnouncementListener(connection: CommandConnection) : MessageListener<Announcement> {
		private val topic = Hazelcast.getAnnouncementTopic(connection.hazelcast)
		private var registration = topic?.addMessageListener(this)

		init {
			addDetachListener {
				registration?.let { topic?.removeMessageListener(it) }
				registration = null
			}
			addAttachListener {
				if (registration == null) {
					registration = topic?.addMessageListener(this)
				}
			}
		}

		override fun onMessage(message: Message<Announcement>) {
			val announcement = message.messageObject
			// With limit 2, "Maintenance\nTonight\nOnly" gives the caption "Maintenance" and the
			// description "Tonight\nOnly"; text without a newline gives a null description.
			val messageParts = announcement.message.split("\n", limit = 2).iterator()
			val caption = messageParts.next()
			val description = if (messageParts.hasNext()) messageParts.next() else null
			ui.get().access {
				// Any level other than INFO or WARN is shown as an error.
				when (announcement.level) {
					Announcement.Level.INFO -> Notify.info(caption, description)
					Announcement.Level.WARN -> Notify.warning(caption, description)
					else -> Notify.error(caption, description)
				}
			}
		}
	}

    companion object {
	    /**
	     * Cookie that stores the JSON-encoded DesktopBean layout.
	     */
	    const val LAYOUT_COOKIE = "desktop-layout"
        /**
         * Key in the per-user cache JSON that holds the last version the user was told about.
         */
        const val JSON_LATEST_VERSION = "latestVersion"
    }
}
