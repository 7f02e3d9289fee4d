/*
 * Drives the web console end to end inside one JVM. A Server is started on a free loopback port
 * and its Hazelcast instance is kept. Jetty serves the console's Servlet on a second free port,
 * and each test opens a Tab on that servlet's Vaadin service, logs in and operates the views
 * server-side through their private fields, reached by name. An item listener on the command send
 * queue copies every queued CommandMessage into the shared sent list, so tests check the latest
 * message of a type alongside the job, calendar and property maps the server holds. The type,
 * click, select, drop, enter and shortcut helpers each end with tab.flush(), and tab.await polls
 * for results that arrive asynchronously.
 */
package com.melrelix.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ItemEvent;
import com.hazelcast.core.ItemListener;
import com.melrelix.core.Name;
import com.melrelix.core.Program;
import com.melrelix.core.StringUtils;
import com.melrelix.core.job.Command;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Condition;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Connection;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.Announcement;
import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.JobControl;
import com.melrelix.messaging.message.ResultMessage;
import com.melrelix.stub.server.Server;
import com.melrelix.web.view.app.DesktopView;
import com.melrelix.web.view.app.LockWindow;
import com.melrelix.web.view.app.data.NameData;
import com.melrelix.web.view.app.panels.CalendarPanel;
import com.melrelix.web.view.app.panels.JobFlowPanel;
import com.melrelix.web.view.app.panels.JobOutputPanel;
import com.melrelix.web.view.app.panels.JobPanel;
import com.melrelix.web.view.app.panels.NamePanel;
import com.melrelix.web.view.app.panels.PropertiesPanel;
import com.melrelix.web.view.app.panels.TerminalPanel;
import com.melrelix.core.Property;
import com.melrelix.core.Time;
import com.melrelix.messaging.message.CalendarCommand;
import com.melrelix.messaging.message.JobQuery;
import com.melrelix.messaging.message.JobOutputQuery;
import com.melrelix.messaging.message.LicenseQuery;
import com.melrelix.messaging.message.PropertyCommand;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.web.view.app.AboutWindow;
import com.melrelix.web.view.app.LicenseWindow;
import com.melrelix.web.view.app.LimitsWindow;
import com.melrelix.web.view.app.panels.ConnectionPanel;
import com.melrelix.web.view.app.panels.SettingsPanel;
import com.melrelix.web.view.app.widgets.JobFlow;
import com.melrelix.web.view.app.widgets.PropertiesField;
import com.vaadin.ui.HorizontalLayout;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import org.junit.jupiter.api.io.TempDir;
import com.melrelix.core.schedule.DailySchedule;
import com.melrelix.web.view.app.widgets.ConditionWindow;
import com.melrelix.web.view.app.widgets.NameField;
import com.melrelix.web.view.app.widgets.ScheduleWindow;
import com.melrelix.web.view.app.widgets.UserHostField;
import com.vaadin.server.FontAwesome;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.TextField;
import com.melrelix.web.view.user.LoginView;
import com.vaadin.data.provider.HierarchicalQuery;
import com.vaadin.event.Action;
import com.vaadin.event.ActionManager;
import com.vaadin.event.ShortcutListener;
import com.vaadin.server.ClientMethodInvocation;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.JavaScriptFunction;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Tree;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.Table;

import elemental.json.Json;
import elemental.json.JsonArray;
import elemental.json.JsonObject;

import fi.jasoft.dragdroplayouts.DDTabSheet;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One test per job of the web console: the console's own servlet served by
 * Jetty, its UI driven server-side in a Vaadin session of that servlet (forms filled, buttons
 * clicked), against the server stand-in started in this JVM; each test checks the messages the
 * console sent and what it then shows.
 */
@SuppressWarnings("unchecked")
class ConsoleTest {

	/**
	 * Filled by the queue listener registered in start and never cleared, so it holds every
	 * message from every test in queue order. CopyOnWriteArrayList lets the Hazelcast listener
	 * thread append while a test thread streams over the list. Because tests share it, sent(type)
	 * and last can see earlier tests' messages, and each test works under its own group (/w2, /w3,
	 * /d1 and so on) to keep its jobs apart.
	 */
	private static final List<CommandMessage<?>> sent = new CopyOnWriteArrayList<>();
	/**
	 * Set by addJob, and typed by jobPanel, as the user of every job created here, always with
	 * host localhost.
	 */
	private static final String OS_USER = Program.getUserName();

	/**
	 * Static so that one server, one Hazelcast instance and one Jetty serve all tests; start
	 * creates them and stop shuts them down.
	 */
	private static Server server;
	private static HazelcastInstance hazelcast;
	private static org.eclipse.jetty.server.Server jetty;
	/**
	 * The same Servlet instance that Jetty runs; open reads its Vaadin service and
	 * reloginKeepsTheWebConnection reads its connection field.
	 */
	private static Servlet servlet;
	private static int httpPort;

	/**
	 * Per-test browser tab, assigned by open or desktop and closed after each test. JUnit makes a
	 * new instance per test, so it stays null in tests that open none, such as echo.
	 */
	private Tab tab;

	/**
	 * Created once for the class because the field is static; calendarPanel writes its iCalendar
	 * file here.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		// Both properties are set before the Servlet is constructed and Jetty started, so they are
		// already present when the console first reads them; stop clears them again.
		System.setProperty("melrelix.echo", "true");
		System.setProperty("melrelix.guest.user.access", "true");
		// Created here, ahead of the version and the server, so that the same instance can be
		// handed to Jetty's ServletHolder below.
		servlet = new Servlet();
		// as the jar's manifest would give it, so the evaluation licence is valid
		Program.setVersion("1." + LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd")) + ".0");
		// Port 0 lets the OS choose, on loopback only; the probe socket is closed before
		// server.start binds the port.
		int port = freePort();
		server = new Server();
		server.start(port);
		// Taken from the server so that the tests can read its job, status, calendar and property
		// maps and publish to its topics directly.
		hazelcast = server.getHazelcast();
		// the servers the console's connections go to, as the launcher sets them
		System.setProperty("MELRELIX_SERVER_NAMES", "127.0.0.1:" + port);
		// The true argument asks Hazelcast to include the item in each event; without it
		// event.getItem() would be null. Only additions are recorded, so the console's queue
		// consumer removing a message does not shrink sent.
		Hazelcast.getCommandSendQueue(hazelcast).addItemListener(new ItemListener<CommandMessage>() {
			@Override
			public void itemAdded(ItemEvent<CommandMessage> event) {
				sent.add(event.getItem());
			}

			@Override
			public void itemRemoved(ItemEvent<CommandMessage> event) {
			}
		}, true);

		// A second free port for HTTP; httpPort is also used to build the Tab location and the
		// URLs of the get and echo requests.
		httpPort = freePort();
		jetty = new org.eclipse.jetty.server.Server(httpPort);
		// SESSIONS gives the context an HTTP session manager, which the Vaadin servlet needs to
		// keep a session per browser.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		// Init parameter read by the Vaadin servlet to name the client widget set, here the Vaadin
		// 7 compatibility set that the v7 fields and tables need.
		context.setInitParameter("widgetset", "com.vaadin.v7.Vaadin7WidgetSet");
		ServletHolder holder = new ServletHolder(servlet);
		// Async support and the JSR-356 WebSocket container below let Vaadin push updates to the
		// page; configure must run before jetty.start().
		holder.setAsyncSupported(true);
		context.addServlet(holder, "/*");
		WebSocketServerContainerInitializer.configure(context, null);
		jetty.setHandler(context);
		jetty.start();
	}

	@AfterAll
	static void stop() throws Exception {
		// Clears each property set in start, so later test classes in the same JVM do not inherit
		// them.
		for (String name : new String[] { "melrelix.echo", "melrelix.guest.user.access", "MELRELIX_SERVER_NAMES" }) {
			System.clearProperty(name);
		}
		// The null checks let stop run after start failed partway, shutting down only what was
		// created, Jetty first and then the server.
		if (jetty != null) {
			jetty.stop();
		}
		if (server != null) {
			server.stop();
		}
	}

	@AfterEach
	void closeTab() {
		if (tab != null) {
			tab.close();
		}
	}

	private static int freePort() throws Exception {
		// Backlog 0 means the default backlog; try-with-resources closes the socket so the
		// returned port is free again for the caller to bind.
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/** Opens a tab at a location of the console (a path and query), with the browser's cookies */
	private static Tab open(String location, Cookie... cookies) throws Exception {
		// getService is protected in VaadinServlet, so reflection with setAccessible reaches the
		// VaadinServletService that the running servlet built, and the Tab is created on the same
		// service that Jetty serves.
		Method service = VaadinServlet.class.getDeclaredMethod("getService");
		service.setAccessible(true);
		// The location is appended to the Jetty origin, so "/?eap" gives the root path with the
		// eap query and "/guest" the guest path.
		return new Tab((VaadinServletService) service.invoke(servlet), "http://localhost:" + httpPort + location, cookies);
	}

	/** Types into a field of a view, as the browser sends it */
	@SuppressWarnings("unchecked")
	private void type(Object owner, String field, Object value) {
		// Tab.get is handed the owner and the name of its private field; the unchecked cast means
		// a wrong field type fails only when setValue is called.
		AbstractField<Object> f = Tab.get(owner, field);
		// setValue fires the field's value-change listeners on the server, as a value sent from
		// the browser would; flush then runs the UI work those listeners queued before the next
		// step reads anything.
		f.setValue(value);
		tab.flush();
	}

	/** Clicks a button of a view; the UI updates it queued then run, as at the end of a request */
	private void click(Object owner, String button) {
		Button b = Tab.get(owner, button);
		// Button.click() is called on the server, so the assertion stops a test at a button a user
		// could not press, naming the button in the failure.
		assertTrue(b.isEnabled() && b.isVisible(), button + " is not enabled");
		b.click();
		tab.flush();
	}

	private void select(MenuBar.MenuItem item) {
		// Calls the item's own command directly, so only items that have a command (leaves such as
		// Logout or Lock desktop) can be passed; a parent item would give a null command.
		item.getCommand().menuSelected(item);
		tab.flush();
	}

	private static MenuBar.MenuItem menu(MenuBar bar, String... path) {
		// Walks the captions level by level, searching only the children of the previous match;
		// with duplicate captions the first wins. For ("Account", "Logout") it finds Account on
		// the bar, then Logout among its children. An empty path returns null.
		List<MenuBar.MenuItem> items = bar.getItems();
		MenuBar.MenuItem item = null;
		for (String caption : path) {
			item = items.stream().filter(i -> caption.equals(i.getText())).findFirst()
					.orElseThrow(() -> new AssertionError("no menu item " + caption));
			items = item.getChildren();
		}
		return item;
	}

	/** Logs in through the login view as admin and returns the desktop shown, null when refused */
	private DesktopView login(Tab tab, String password) {
		// The tab must be showing the LoginView, otherwise the cast fails; all three steps flush,
		// so the content checked afterwards is what the login produced.
		LoginView login = (LoginView) tab.ui.getContent();
		type(login, "userNameField", "admin");
		type(login, "passwordField", password);
		click(login, "loginButton");
		// A refused login leaves the LoginView as content, so null comes back and the caller reads
		// the reason from tab.notifications().
		return tab.ui.getContent() instanceof DesktopView ? (DesktopView) tab.ui.getContent() : null;
	}

	/** Opens the console at a location and logs in as admin */
	private DesktopView desktop(String location, Cookie... cookies) throws Exception {
		// Assigned to the field before logging in, so closeTab closes this tab even when the login
		// assertion fails.
		tab = open(location, cookies);
		DesktopView desktop = login(tab, "admin");
		assertNotNull(desktop, "not logged in: " + tab.notifications());
		return desktop;
	}

	/** @return the messages of a type sent to the stand-in since the tests began, oldest first */
	private List<? extends CommandMessage<?>> sent(Class<?> type) {
		// isInstance also matches subclasses; streaming over the CopyOnWriteArrayList reads a
		// snapshot, so messages appended meanwhile are not seen.
		return sent.stream().filter(type::isInstance).collect(Collectors.toList());
	}

	@SuppressWarnings("unchecked")
	private <T> T last(Class<T> type) {
		List<? extends CommandMessage<?>> messages = sent(type);
		// Fails the test when nothing of the type was ever sent; otherwise the newest message is
		// returned, which may come from an earlier test if this one sent none.
		assertFalse(messages.isEmpty(), "no " + type.getSimpleName() + " sent");
		return (T) messages.get(messages.size() - 1);
	}

	/** Makes a job as a client would, for the tests of the panels that show jobs */
	private static void addJob(CommandConnection connection, String name, String command, Condition... conditions) {
		CommandJob job = new CommandJob(Name.parse(name));
		job.setUserName(OS_USER);
		job.setHostName("localhost");
		job.setCommand(new Command(Job.Action.START, command));
		job.setMode(Job.Mode.ENABLED);
		for (Condition condition : conditions) {
			job.addCondition(condition, Condition.Type.ALL);
		}
		// sendReceive waits for the server's reply, so the job exists in the server's job map once
		// the assertion passes.
		ResultMessage reply = connection.sendReceive(new JobCommand(job, JobCommand.Action.CREATE));
		assertTrue(reply.getResult().wasSuccess(), reply.getResult().getMessage());
	}

	/** Starts a job as a client would and waits for its run to end */
	private void runJob(CommandConnection connection, String name) {
		Name job = Name.parse(name);
		// The status before the start is kept so that the previous run's finished status is not
		// mistaken for this run's end.
		Status before = Hazelcast.getJobStatusMap(hazelcast).get(job);
		ResultMessage reply = connection.sendReceive(new JobControl(job, Job.Action.START, false));
		assertTrue(reply.getResult().wasSuccess(), reply.getResult().getMessage());
		// Needs the tab field to be open. The run counts as over once the status is inactive, has
		// a known result, and either there was no earlier status or the timestamp changed. For
		// example, a job that ran before with timestamp T is only accepted when a status with a
		// timestamp other than T appears.
		tab.await(name + " to run", () -> {
			Status status = Hazelcast.getJobStatusMap(hazelcast).get(job);
			return status != null && status.isInactive() && status.getResult() != Status.Result.UNKNOWN
					&& (before == null || status.getTimestamp() != before.getTimestamp());
		});
	}

	/** @return the text a component shows: captions, field values and table cells, depth first */
	private static String texts(Component component) {
		// Texts are collected depth first: a component's caption, then its own value, then its
		// children, one per line. Tests check with contains because the order and the extra lines
		// vary.
		StringBuilder text = new StringBuilder();
		texts(component, text);
		return text.toString();
	}

	private static void texts(Object value, StringBuilder text) {
		// Only components contribute captions; plain values reached through table cells or arrays
		// add their own text alone.
		if (value instanceof Component && ((Component) value).getCaption() != null) {
			text.append(((Component) value).getCaption()).append('\n');
		}
		if (value instanceof Label) {
			text.append(((Label) value).getValue()).append('\n');
		} else if (value instanceof com.vaadin.v7.ui.Label) {
			text.append(((com.vaadin.v7.ui.Label) value).getValue()).append('\n');
		} else if (value instanceof Table) {
			Table table = (Table) value;
			for (Object id : table.getItemIds()) {
				for (Object property : table.getContainerPropertyIds()) {
					texts(table.getItem(id).getItemProperty(property).getValue(), text);
				}
			}
		} else if (value instanceof AbstractField) {
			text.append(((AbstractField<?>) value).getValue()).append('\n');
		} else if (value instanceof Object[]) {
			for (Object element : (Object[]) value) {
				texts(element, text);
			}
		} else if (value != null && !(value instanceof Component)) {
			text.append(value).append('\n');
		}
		// Runs after the cases above, so a layout that is also a field, or a table that has
		// children, contributes both its value and its children.
		if (value instanceof HasComponents) {
			for (Component child : (HasComponents) value) {
				texts(child, text);
			}
		}
	}

	private static String get(String path) throws Exception {
		// Follows redirects with Redirect.NORMAL, so a request for /docs ends at the page it is
		// redirected to.
		HttpResponse<String> response = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
				.send(HttpRequest.newBuilder(URI.create("http://localhost:" + httpPort + path)).build(),
						HttpResponse.BodyHandlers.ofString());
		// The status is put in front of the body, so a test can check both with a single prefix,
		// such as "200 <!DOCTYPE html>".
		return response.statusCode() + " " + response.body();
	}

	@Test
	void loginLockAndLogout() throws Exception {
		// The empty view name stands for the login view, as the assertions after a refused login
		// and after a logout also show.
		tab = open("/guest");
		assertEquals("", tab.view());
		assertEquals(List.of("Enter '<b>guest</b>' for both the user name and password, to login as a guest user."),
				tab.notifications());
		// A wrong password keeps the login view and replaces the guest hint with the failure
		// message.
		assertNull(login(tab, "wrong"));
		assertEquals(List.of("User name or password incorrect"), tab.notifications());
		assertEquals("", tab.view());

		DesktopView desktop = login(tab, "admin");
		assertNotNull(desktop);
		assertEquals("desktop", tab.view());
		// The desktop's connection is kept so that the lockout below can be checked to have
		// disconnected it.
		CommandConnection connection = Tab.get(desktop, "connection");
		assertEquals("admin", connection.getUserName());

		MenuBar menubar = Tab.get(desktop, "menubarRight");
		select(menu(menubar, "Account", "Lock desktop"));
		// The window is looked up once; after locking again below, the test types into this same
		// instance, so it relies on the desktop reusing its LockWindow.
		LockWindow lock = tab.windows(LockWindow.class).get(0);
		type(lock, "passwordField", "wrong");
		click(lock, "unlockButton");
		// A wrong password keeps the window attached, and the right one closes it.
		assertTrue(lock.isAttached());
		type(lock, "passwordField", "admin");
		click(lock, "unlockButton");
		assertFalse(lock.isAttached());

		// three wrong passwords log out
		select(menu(menubar, "Account", "Lock desktop"));
		// Each attempt flushes, and after the third failure the console logs out; the session's
		// connection is then no longer connected.
		for (int i = 0; i < 3; i++) {
			type(lock, "passwordField", "wrong");
			click(lock, "unlockButton");
		}
		assertEquals("", tab.view());
		assertTrue(tab.notifications().contains("Too many password failures"));
		assertFalse(connection.isConnected());

		desktop = login(tab, "admin");
		select(menu(Tab.get(desktop, "menubarRight"), "Account", "Logout"));
		assertEquals("", tab.view());
		// Logout removes the CommandConnection from the Vaadin session, so a later login has to
		// open a new one.
		assertNull(tab.session.getAttribute(CommandConnection.class));
	}

	@Test
	void desktopLayout() throws Exception {
		DesktopView desktop = desktop("/");
		DDTabSheet names = Tab.get(desktop, "sheet1");
		DDTabSheet middle = Tab.get(desktop, "sheet2");
		DDTabSheet right = Tab.get(desktop, "sheet3");
		// the default layout (no settings or connections panel without ?eap)
		assertEquals(List.of(NamePanel.class), classes(names));
		assertEquals(List.of(JobPanel.class, CalendarPanel.class, PropertiesPanel.class, TerminalPanel.class),
				classes(middle));
		assertEquals(List.of(JobFlowPanel.class, JobOutputPanel.class), classes(right));
		assertTrue(middle.getSelectedTab() instanceof JobPanel);

		// Ctrl+T selects the terminal, and logging out keeps the layout and the selected name in a cookie
		addJob(Tab.get(desktop, "connection"), "/w2/kept", "true");
		((NameData) Tab.get(Tab.get(desktop, "namePanel"), "data")).select(Name.parse("/w2/kept"));
		tab.flush();
		shortcut(desktop, "Terminal");
		assertTrue(middle.getSelectedTab() instanceof TerminalPanel);
		// Drains the JavaScript calls queued so far, so the loop below sees only the calls queued
		// by the logout.
		tab.ui.getPage().getJavaScript().retrievePendingRpcCalls();
		select(menu(Tab.get(desktop, "menubarRight"), "Account", "Logout"));
		Matcher cookie = null;
		// Each pending call's first parameter is the script text. The pattern captures the cookie
		// name and its value up to the first semicolon, and when several match, the last one wins.
		for (ClientMethodInvocation call : tab.ui.getPage().getJavaScript().retrievePendingRpcCalls()) {
			Matcher m = Pattern.compile("document.cookie = '(bc-desktop-layout-admin)=([^;]*);")
					.matcher(String.valueOf(call.getParameters()[0]));
			if (m.find()) {
				cookie = m;
			}
		}
		assertNotNull(cookie, "no layout cookie written");
		// The cookie value is Base64 text; once decoded, it must hold the selected terminal tab
		// and the selected name.
		assertTrue(StringUtils.fromBase64(cookie.group(2)).contains("\"selected\":\"terminal\""));
		assertTrue(StringUtils.fromBase64(cookie.group(2)).contains("/w2/kept"));
		tab.close();
		// a kept name deleted meanwhile (its group with it) still gives the whole desktop
		CommandConnection other = new CommandConnection("admin", "admin", Connection.Type.COMMAND, null);
		assertTrue(other.sendReceive(new JobCommand(Name.parse("/w2/kept"), JobCommand.Action.DELETE)).getResult().wasSuccess());
		other.close();
		// The captured cookie is handed to the new tab, so the desktop is rebuilt from it although
		// the kept name no longer exists.
		desktop = desktop("/", new Cookie(cookie.group(1), cookie.group(2)));
		assertTrue(((DDTabSheet) Tab.get(desktop, "sheet2")).getSelectedTab() instanceof TerminalPanel);

		// announcements are shown
		Hazelcast.getAnnouncementTopic(hazelcast).publish(new Announcement("Maintenance\\ntonight", Announcement.Level.WARN));
		tab.await("the announcement", () -> tab.notifications().contains("Maintenance tonight"));

		// the page's heartbeat keeps the connection from locking; without it, the desktop locks
		CommandConnection connection = Tab.get(desktop, "connection");
		// With a 1500 ms inactivity period, four heartbeats 500 ms apart span about 2000 ms,
		// longer than the period, so the desktop still being unlocked afterwards shows that the
		// heartbeats reset it.
		connection.setInactiveLockPeriod(1500);
		// Reads the private map of functions registered on the page's JavaScript and calls the
		// heartbeat function with an empty argument array, as the page script would.
		JavaScriptFunction heartbeat = ((Map<String, JavaScriptFunction>) Tab.get(JavaScript.getCurrent(), "functions"))
				.get("bc.client.heartbeat");
		for (int i = 0; i < 4; i++) {
			Thread.sleep(500);
			heartbeat.call(Json.createArray());
		}
		assertTrue(tab.windows(LockWindow.class).isEmpty());
		tab.await("the desktop to lock", () -> !tab.windows(LockWindow.class).isEmpty());
		assertEquals("Locked due to inactivity.", ((Label) Tab.get(tab.windows(LockWindow.class).get(0), "messageLabel")).getValue());

		// a lost connection returns to the login view with the reason
		connection.getHazelcast().getLifecycleService().terminate();
		tab.await("the login view", () -> "".equals(tab.view()));
		assertTrue(tab.notifications().contains("Connection to cluster failed, cannot recover"));
	}

	@Test
	void namesTree() throws Exception {
		DesktopView desktop = desktop("/");
		CommandConnection connection = Tab.get(desktop, "connection");
		NamePanel names = Tab.get(desktop, "namePanel");
		NameData data = Tab.get(names, "data");
		Tree<Name> tree = Tab.get(names, "nameTree");
		addJob(connection, "/w3/a", "true");
		// The job is run once so that its tree caption carries a last result to wait for.
		runJob(connection, "/w3/a");

		// browse: the group and its job with its last result
		data.select(Name.parse("/w3/a"));
		tab.flush();
		// children asks the tree's data provider for one level only, so the root lists the group
		// and the group lists its job.
		assertTrue(children(tree, Name.ROOT).contains(Name.parse("/w3")));
		assertEquals(List.of(Name.parse("/w3/a")), children(tree, Name.parse("/w3")));
		tab.await("the job's result in the tree",
				() -> tree.getItemCaptionGenerator().apply(Name.parse("/w3/a")).contains("success"));
		assertEquals(Name.parse("/w3/a"), data.getSelected());

		// duplicate, disabled
		select(Tab.get(names, "duplicateButton"));
		JobCommand copy = last(JobCommand.class);
		assertEquals(JobCommand.Action.CREATE, copy.getAction());
		assertEquals(Name.parse("/w3/a_copy"), copy.getName());
		assertEquals(Job.Mode.DISABLED, Hazelcast.getJobMap(hazelcast).get(Name.parse("/w3/a_copy")).getMode());
		tab.await("the copy selected", () -> Name.parse("/w3/a_copy").equals(data.getSelected()));

		// delete the (disabled) copy, confirmed
		select(Tab.get(names, "deleteButton"));
		// Deleting goes through a ConfirmDialog; the DELETE is only sent once its confirm button
		// is clicked.
		ConfirmDialog confirm = tab.windows(ConfirmDialog.class).get(0);
		click(confirm, "confirmButton");
		assertEquals(JobCommand.Action.DELETE, last(JobCommand.class).getAction());
		assertFalse(Hazelcast.getJobMap(hazelcast).containsKey(Name.parse("/w3/a_copy")));
		tab.await("the copy gone from the tree", () -> !children(tree, Name.parse("/w3")).contains(Name.parse("/w3/a_copy")));

		// add a job to the group: the job panel opens a new job there
		data.select(Name.parse("/w3"));
		tab.flush();
		// With a group selected, Add job opens the job panel with the name field set to the group
		// path and a trailing slash, and brings that panel to the front of the middle sheet.
		select(Tab.get(names, "addJobItem"));
		JobPanel jobs = Tab.get(desktop, "jobPanel");
		assertEquals("/w3/", ((NameField) Tab.get(jobs, "nameField")).getValue());
		assertTrue(((DDTabSheet) Tab.get(desktop, "sheet2")).getSelectedTab() == jobs);

		// drag the job to the terminal
		TerminalPanel terminal = Tab.get(desktop, "terminalPanel");
		// The job is dropped on the terminal input without Shift, which puts a job show command
		// for it into the terminal output.
		drop(names, Name.parse("/w3/a"), Tab.get(terminal, "inputField"), false);
		assertTrue(Tab.get(terminal, "elements").toString().contains("job show /w3/a"), Tab.get(terminal, "elements").toString());
	}

	@Test
	void jobPanel() throws Exception {
		DesktopView desktop = desktop("/");
		NamePanel names = Tab.get(desktop, "namePanel");
		JobPanel jobs = Tab.get(desktop, "jobPanel");
		NameData data = Tab.get(names, "data");
		Name name = Name.parse("/w4/hello");

		// a new command job in the root group, with a daily schedule and a condition from their editors
		data.select(Name.ROOT);
		tab.flush();
		select(Tab.get(names, "addJobItem"));
		assertEquals(Job.Type.COMMAND, ((ComboBox) Tab.get(jobs, "typeField")).getValue());
		type(jobs, "nameField", name.toString());
		type(jobs, "userHostField", new UserHostField.UserHost(OS_USER, "localhost"));
		type(jobs, "commandField", "echo hello from w4");
		// Schedules and conditions are each added through the createField row of their list field,
		// whose button opens the editor window; Done in that window adds the entry.
		click(Tab.get(Tab.get(jobs, "schedulesField"), "createField"), "scheduleButton");
		ScheduleWindow scheduleWindow = tab.windows(ScheduleWindow.class).get(0);
		type(scheduleWindow, "timeField", new Time(6, 30, 0));
		click(scheduleWindow, "doneButton");
		click(Tab.get(Tab.get(jobs, "conditionsField"), "createField"), "conditionButton");
		ConditionWindow conditionWindow = tab.windows(ConditionWindow.class).get(0);
		type(conditionWindow, "jobNameField", "/w4/before");
		type(conditionWindow, "statusField", Status.Result.SUCCESS);
		click(conditionWindow, "doneButton");
		// Although no mode was chosen, the created job is stored DISABLED, as the assertion below
		// shows.
		click(jobs, "doneButton");
		JobCommand create = last(JobCommand.class);
		assertEquals(JobCommand.Action.CREATE, create.getAction());
		Job job = Hazelcast.getJobMap(hazelcast).get(name);
		assertNotNull(job);
		assertEquals(Job.Mode.DISABLED, job.getMode());
		assertEquals("echo hello from w4", ((CommandJob) job).getCommand().getCommand());
		DailySchedule schedule = (DailySchedule) job.getSchedules().iterator().next();
		assertEquals(6, schedule.getTime().getHour());
		assertEquals(30, schedule.getTime().getMinute());
		Condition condition = job.getConditions().iterator().next();
		assertEquals(Name.parse("/w4/before"), condition.getJob());
		assertEquals(Status.Result.SUCCESS, condition.getResult());
		tab.await("the job shown", () -> jobs.getValue() != null && name.equals(jobs.getValue().getName()));

		// edit and revert, edit and update, then rename
		click(jobs, "actionButton");
		type(jobs, "descriptionField", "not kept");
		assertEquals("Revert", ((Button) Tab.get(jobs, "actionButton")).getCaption());
		click(jobs, "actionButton");
		assertEquals("", ((TextField) Tab.get(jobs, "descriptionField")).getValue());
		click(jobs, "actionButton");
		type(jobs, "descriptionField", "Says hello");
		click(jobs, "doneButton");
		assertEquals(JobCommand.Action.UPDATE, last(JobCommand.class).getAction());
		assertEquals("Says hello", Hazelcast.getJobMap(hazelcast).get(name).getDescription());
		Name renamed = Name.parse("/w4/greeting");
		// After Done the form has to return to read-only, with Edit on actionButton again, before
		// the next edit can start.
		tab.await("the form editable", () -> "Edit".equals(((Button) Tab.get(jobs, "actionButton")).getCaption()));
		click(jobs, "actionButton");
		type(jobs, "nameField", renamed.toString());
		// Changing the name turns Done into Rename, which sends a CREATE under the new name
		// followed by a DELETE of the old one, the two newest JobCommands checked below.
		assertEquals("Rename", ((Button) Tab.get(jobs, "doneButton")).getCaption());
		click(jobs, "doneButton");
		List<? extends CommandMessage<?>> commands = sent(JobCommand.class);
		assertEquals(renamed, ((JobCommand) commands.get(commands.size() - 2)).getName());
		assertEquals(JobCommand.Action.DELETE, ((JobCommand) commands.get(commands.size() - 1)).getAction());
		assertFalse(Hazelcast.getJobMap(hazelcast).containsKey(name));
		tab.await("the renamed job shown", () -> jobs.getValue() != null && renamed.equals(jobs.getValue().getName()));

		// enable and start: the run shows in the state and history
		mode(jobs, Job.Mode.ENABLED);
		assertEquals(Job.Mode.ENABLED, last(JobControl.class).getMode());
		assertEquals(Job.Mode.ENABLED, Hazelcast.getJobMap(hazelcast).get(renamed).getMode());
		click(jobs, "commandButton");
		assertEquals(Job.Action.START, last(JobControl.class).getAction());
		Table history = Tab.get(jobs, "statusField");
		tab.await("the run in the history", () -> texts(history).contains("Success"));
		// The job is enabled and has the 06:30 daily schedule, so after its run the state field
		// shows its next scheduled time.
		assertTrue(((TextField) Tab.get(jobs, "statefield")).getValue().startsWith("Scheduled for 06:30:00"),
				((TextField) Tab.get(jobs, "statefield")).getValue());

		// a long run killed after confirming
		mode(jobs, Job.Mode.DISABLED);
		click(jobs, "actionButton");
		type(jobs, "commandField", "sleep 30");
		click(jobs, "doneButton");
		tab.await("the form editable", () -> "Edit".equals(((Button) Tab.get(jobs, "actionButton")).getCaption()));
		mode(jobs, Job.Mode.ENABLED);
		click(jobs, "commandButton");
		// The command button turns into a stop icon while the run is active; pressing it then asks
		// for confirmation before sending KILL.
		tab.await("the job running", () -> Hazelcast.getJobStatusMap(hazelcast).get(renamed).isActive()
				&& ((Button) Tab.get(jobs, "commandButton")).getIcon() == FontAwesome.STOP);
		// as a user would, a moment after the run began (a kill before the agent has the process is lost)
		Thread.sleep(1000);
		click(jobs, "commandButton");
		click(tab.windows(ConfirmDialog.class).get(0), "confirmButton");
		assertEquals(Job.Action.KILL, last(JobControl.class).getAction());
		tab.await("the run killed", () -> texts(history).contains("Killed"));
	}

	@Test
	void calendarPanel() throws Exception {
		DesktopView desktop = desktop("/");
		NamePanel names = Tab.get(desktop, "namePanel");
		CalendarPanel calendars = Tab.get(desktop, "calendarPanel");
		NameData data = Tab.get(names, "data");
		// The iCalendar lines are joined with CRLF, the line ending that the iCalendar format
		// uses, with one event; the file sits in the class's temporary directory.
		Path ics = Files.writeString(dir.resolve("holidays.ics"), String.join("\r\n", "BEGIN:VCALENDAR", "VERSION:2.0",
				"PRODID:-//test//w5//EN", "BEGIN:VEVENT", "UID:w5@test", "DTSTAMP:20250101T000000Z",
				"DTSTART;VALUE=DATE:20251225", "DTEND;VALUE=DATE:20251226", "SUMMARY:Christmas", "END:VEVENT",
				"END:VCALENDAR", ""));

		// a new calendar including an iCalendar entered by its URL
		data.select(Name.ROOT);
		tab.flush();
		select(Tab.get(names, "addCalendarItem"));
		assertTrue(((DDTabSheet) Tab.get(desktop, "sheet2")).getSelectedTab() == calendars);
		type(calendars, "nameField", "/w5/holidays");
		type(calendars, "descriptionField", "Public holidays");
		ComboBox picker = Tab.get(Tab.get(Tab.get(calendars, "includesField"), "createField"), "editableField");
		// Calls the editable combo box's new-item handler with the file URI, as if the user had
		// typed it into the box and pressed Enter, and the include is then stored as that URI.
		picker.getNewItemHandler().addNewItem(ics.toUri().toString());
		tab.flush();
		click(calendars, "doneButton");
		CalendarCommand create = last(CalendarCommand.class);
		assertEquals(CalendarCommand.Action.CREATE, create.getAction());
		Calendar calendar = Hazelcast.getCalendarMap(hazelcast).get(Name.parse("/w5/holidays"));
		assertNotNull(calendar);
		assertEquals("Public holidays", calendar.getDescription());
		assertTrue(calendar.getInclusiveCalendars().contains(ics.toUri()));
		tab.await("the calendar shown", () -> calendars.getValue() != null);

		// edit, then rename
		tab.await("the form editable", () -> "Edit".equals(((Button) Tab.get(calendars, "actionButton")).getCaption()));
		click(calendars, "actionButton");
		type(calendars, "descriptionField", "Holidays");
		click(calendars, "doneButton");
		assertEquals(CalendarCommand.Action.UPDATE, last(CalendarCommand.class).getAction());
		assertEquals("Holidays", Hazelcast.getCalendarMap(hazelcast).get(Name.parse("/w5/holidays")).getDescription());
		tab.await("the form editable", () -> "Edit".equals(((Button) Tab.get(calendars, "actionButton")).getCaption()));
		click(calendars, "actionButton");
		// Renaming a calendar sends a DELETE as its last message, leaving the calendar under the
		// new name only.
		type(calendars, "nameField", "/w5/days");
		click(calendars, "doneButton");
		assertEquals(CalendarCommand.Action.DELETE, last(CalendarCommand.class).getAction());
		assertNotNull(Hazelcast.getCalendarMap(hazelcast).get(Name.parse("/w5/days")));
		assertFalse(Hazelcast.getCalendarMap(hazelcast).containsKey(Name.parse("/w5/holidays")));

		// refresh its iCalendars
		tab.await("the renamed calendar shown", () -> calendars.getValue() != null
				&& Name.parse("/w5/days").equals(calendars.getValue().getName()));
		// Despite the name, this counts the messages sent so far, so the assertion below only
		// proves that the click sent something.
		int replies = sent.size();
		click(calendars, "commandButton");
		assertEquals(CalendarCommand.Action.REFRESH, last(CalendarCommand.class).getAction());
		assertTrue(sent.size() > replies);
		List<String> shown = tab.notifications();
		// The refresh must leave no notification starting with "Could not" and none mentioning
		// unsaved changes.
		assertFalse(shown.stream().anyMatch(n -> n.startsWith("Could not") || n.contains("unsaved")), shown.toString());
	}

	@Test
	void propertiesPanel() throws Exception {
		DesktopView desktop = desktop("/");
		CommandConnection connection = Tab.get(desktop, "connection");
		NamePanel names = Tab.get(desktop, "namePanel");
		PropertiesPanel properties = Tab.get(desktop, "propertiesPanel");
		NameData data = Tab.get(names, "data");
		addJob(connection, "/w6/job", "true");

		// the group's properties: a job mode and confirm for its jobs, and a variable
		data.select(Name.parse("/w6"));
		tab.flush();
		select(Tab.get(names, "addPropertiesItem"));
		assertTrue(((DDTabSheet) Tab.get(desktop, "sheet2")).getSelectedTab() == properties);
		// The group's job mode and its confirm flag are stored as properties beside the variable,
		// under the names :job-mode and :job-confirm.
		type(properties, "jobModeOptions", Job.Mode.BYPASS);
		type(properties, "jobConfirmField", true);
		((PropertiesField) Tab.get(properties, "propertiesField"))
				.add(new Property("greeting", "hello", Property.Type.VARIABLE, false));
		tab.flush();
		click(properties, "doneButton");
		PropertyCommand command = last(PropertyCommand.class);
		assertEquals(PropertyCommand.Action.REPLACE, command.getAction());
		assertEquals(Name.parse("/w6"), command.getGroup());
		// Collectors.toMap throws on a duplicate property name, so this also checks that each name
		// is stored once.
		Map<String, String> stored = Hazelcast.getPropertyMap(hazelcast).get(Name.parse("/w6")).stream()
				.collect(Collectors.toMap(Property::getName, Property::getValue));
		assertEquals(Map.of(":job-mode", "bypass", ":job-confirm", "enabled", "greeting", "hello"), stored);

		// the group's mode is the effective mode of its job, and starting it asks first
		data.select(Name.parse("/w6/job"));
		tab.flush();
		JobPanel jobs = Tab.get(desktop, "jobPanel");
		tab.await("the job shown", () -> jobs.getValue() != null && jobs.getValue().getName().equals(Name.parse("/w6/job")));
		// The job itself is ENABLED, but the mode field reports the group's BYPASS as its
		// effective mode and names the group that set it.
		tab.await("the effective mode", () -> texts(Tab.get(jobs, "modeField")).contains("Effective mode is <b>Bypass</b> set at <b>/w6</b>"));
		click(jobs, "commandButton");
		// The group's confirm setting makes the start button open exactly one ConfirmDialog
		// instead of starting the job.
		assertEquals(1, tab.windows(ConfirmDialog.class).size());
	}

	@Test
	void jobFlowPanel() throws Exception {
		DesktopView desktop = desktop("/");
		CommandConnection connection = Tab.get(desktop, "connection");
		NameData data = Tab.get(Tab.get(desktop, "namePanel"), "data");
		addJob(connection, "/w7/first", "true");
		// The second job waits for the first job's SUCCESS; the other arguments of the condition
		// are left null.
		addJob(connection, "/w7/second", "true", new Condition(Condition.Type.ALL, Name.parse("/w7/first"), null,
				Status.Result.SUCCESS, null));
		// The first job's entry in the name data's jobListeners is awaited before selecting the
		// second job, so the graph built for it can include the first job.
		tab.await("the listener recorded", () -> data.jobListeners.containsKey(Name.parse("/w7/first")));

		// the graph of the second job: both jobs and the condition between them
		data.select(Name.parse("/w7/second"));
		tab.flush();
		JobFlowPanel flowPanel = Tab.get(desktop, "jobFlowPanel");
		// The graph keeps its nodes in a map keyed by job name and its edges in a set, so two jobs
		// and one condition give two keys and one edge.
		JobFlow flow = Tab.find(flowPanel, JobFlow.class);
		Object network = Tab.get(flow, "network");
		assertEquals(Set.of(Name.parse("/w7/first"), Name.parse("/w7/second")),
				((Map<Name, ?>) Tab.get(network, "nodes")).keySet());
		assertEquals(1, ((Set<?>) Tab.get(network, "edges")).size());
		assertTrue(flowPanel.isVisible() && flow.isVisible());

		// a click on the first job's node in the graph selects that job
		Method event = network.getClass().getDeclaredMethod("handleEvent", JobFlow.Event.class, JsonObject.class);
		event.setAccessible(true);
		JsonObject click = Json.createObject();
		JsonArray nodes = Json.createArray();
		nodes.set(0, "/w7/first");
		click.put("nodes", nodes);
		event.invoke(network, JobFlow.Event.SELECT_NODE, click);
		tab.flush();
		assertEquals(Name.parse("/w7/first"), data.getSelected());
		JobPanel jobs = Tab.get(desktop, "jobPanel");
		tab.await("the job shown", () -> jobs.getValue() != null && jobs.getValue().getName().equals(Name.parse("/w7/first")));
	}

	@Test
	void jobOutputPanel() throws Exception {
		DesktopView desktop = desktop("/");
		CommandConnection connection = Tab.get(desktop, "connection");
		NameData data = Tab.get(Tab.get(desktop, "namePanel"), "data");
		// The shell command prints two lines and exits with code 3, which the output panel must
		// show as code 3 with both lines in its head field.
		addJob(connection, "/w8/report", "echo first line; echo second line; exit 3");
		data.select(Name.parse("/w8/report"));
		tab.flush();
		// The shortcut brings the Job Output panel to the front before the job is started from the
		// job panel.
		shortcut(desktop, "Job Output");
		JobPanel jobs = Tab.get(desktop, "jobPanel");
		tab.await("the job shown", () -> jobs.getValue() != null);
		click(jobs, "commandButton");

		JobOutputPanel output = Tab.get(desktop, "jobOutputPanel");
		tab.await("the run's output", () -> ((TextField) Tab.get(output, "nameField")).getValue().equals("/w8/report")
				&& ((com.vaadin.ui.TextArea) Tab.get(output, "headField")).getValue().contains("second line"));
		// The result caption is compared with the label of the status the server stored, not with
		// a fixed text.
		assertEquals(Hazelcast.getJobStatusMap(hazelcast).get(Name.parse("/w8/report")).getResult().getLabel(),
				((HorizontalLayout) Tab.get(output, "resultField")).getCaption());
		assertEquals("3", ((TextField) Tab.get(output, "codeField")).getValue());
		assertEquals("first line\nsecond line", ((com.vaadin.ui.TextArea) Tab.get(output, "headField")).getValue());
		assertFalse(((TextField) Tab.get(output, "timeField")).getValue().isEmpty());
		assertTrue(sent(JobOutputQuery.class).stream().anyMatch(q -> ((JobOutputQuery) q).getName().equals(Name.parse("/w8/report"))));
	}

	@Test
	void terminalPanel() throws Exception {
		DesktopView desktop = desktop("/");
		CommandConnection connection = Tab.get(desktop, "connection");
		addJob(connection, "/w9/listed", "true");
		TerminalPanel terminal = Tab.get(desktop, "terminalPanel");
		TextField input = Tab.get(terminal, "inputField");
		// The terminal's output is kept as HTML text in this StringBuilder, each command echoed in
		// a paragraph with the bc-command class.
		StringBuilder output = Tab.get(terminal, "elements");

		type(terminal, "inputField", "job list /w9");
		enter(terminal, "enterListener");
		tab.await("the job listed", () -> output.toString().contains("listed"));
		assertTrue(output.toString().contains("<p class=\"bc-command\">job list /w9</p>"), output.toString());
		assertFalse(sent(JobQuery.class).isEmpty());
		// A mistyped subcommand gives an error in the output, and is still recorded in the history
		// that the up listener walks.
		type(terminal, "inputField", "job shw");
		enter(terminal, "enterListener");
		tab.await("the error", () -> output.toString().contains("Unsupported argument"));

		// the history: up arrow recalls the commands
		enter(terminal, "upListener");
		assertEquals("job shw", input.getValue());
		enter(terminal, "upListener");
		assertEquals("job list /w9", input.getValue());

		// a group dropped on the empty input becomes the current group
		type(terminal, "inputField", "");
		drop(Tab.get(desktop, "namePanel"), Name.parse("/w9"), input, false);
		tab.await("the group set", () -> output.toString().contains("group set /w9"));
		assertEquals(Name.parse("/w9"), terminal.getCommandExecutor().getCurrentGroup());

		type(terminal, "inputField", "clear");
		enter(terminal, "enterListener");
		// clear empties the output except for its own echoed command.
		assertEquals("<p class=\"bc-command\">clear</p>", output.toString());
	}

	private void enter(TerminalPanel terminal, String key) {
		((ShortcutListener) Tab.get(terminal, key)).handleAction(null, null);
		tab.flush();
	}

	@Test
	void settingsAndConnections() throws Exception {
		DesktopView desktop = desktop("/?eap");
		SettingsPanel settings = Tab.get(desktop, "settingsPanel");
		ConnectionPanel connections = Tab.get(desktop, "connectionPanel");
		// With the eap query, both panels are placed in the desktop, so each has a parent
		// component.
		assertTrue(settings.getParent() != null && connections.getParent() != null);
		com.vaadin.v7.ui.Tree tree = Tab.get(settings, "settingTree");
		CommandConnection connection = Tab.get(desktop, "connection");
		// The settings tree lists each connection under its Hazelcast endpoint UUID as the item
		// id, with the user name as its caption and USER as its parent item.
		String id = connection.getHazelcast().getLocalEndpoint().getUuid();
		tab.await("this connection listed", () -> tree.containsId(id));
		assertEquals("admin", tree.getItem(id).getItemProperty("caption").getValue());
		assertEquals("USER", String.valueOf(tree.getParent(id)));

		// choosing it shows its details in the connections panel
		tree.setValue(id);
		tab.flush();
		assertEquals("admin", ((TextField) Tab.get(connections, "userField")).getValue());
		assertEquals(id, ((TextField) Tab.get(connections, "idField")).getValue());
		assertTrue(((DDTabSheet) Tab.get(desktop, "sheet2")).getSelectedTab() == connections);

		// without ?eap neither panel is shown
		tab.close();
		desktop = desktop("/");
		assertNull(((SettingsPanel) Tab.get(desktop, "settingsPanel")).getParent());
		assertNull(((ConnectionPanel) Tab.get(desktop, "connectionPanel")).getParent());
	}

	@Test
	void accountAndHelpMenus() throws Exception {
		DesktopView desktop = desktop("/");
		MenuBar menubar = Tab.get(desktop, "menubarRight");

		select(menu(menubar, "Account", "Licenses"));
		LicenseWindow licenses = tab.windows(LicenseWindow.class).get(0);
		// The licence window asks the server for its licences; the evaluation licence holds
		// because start set the version from today's date.
		assertTrue(sent(LicenseQuery.class).stream().anyMatch(q -> ((LicenseQuery) q).getType() == LicenseQuery.Type.SERVER));
		String text = texts(licenses);
		assertTrue(text.contains("Evaluation (default)") && text.contains("maxJobs"), text);
		licenses.close();

		select(menu(menubar, "Account", "Limits"));
		LimitsWindow limits = tab.windows(LimitsWindow.class).get(0);
		text = texts(limits);
		assertTrue(text.contains("maxJobs") && text.contains("maxExecutions"), text);
		limits.close();

		select(menu(menubar, "Help", "About"));
		AboutWindow about = tab.windows(AboutWindow.class).get(0);
		text = texts(about);
		assertTrue(text.contains(Program.getVersion().toString()), text);
		about.close();

		// no password change without a user service (cloud mode); the docs are served
		assertFalse(menu(menubar, "Account").getChildren().stream().anyMatch(i -> "Password".equals(i.getText())));
		assertNotNull(menu(menubar, "Help", "Docs"));
		assertTrue(get("/docs/").startsWith("200 <!DOCTYPE html>"));
		// /docs without the slash and a missing file under /docs both answer with the docs index
		// page.
		assertTrue(get("/docs").contains("<h1>MelreLix console</h1>"));
		assertTrue(get("/docs/missing.css").contains("<h1>MelreLix console</h1>"));
	}

	@Test
	void echo() throws Exception {
		// echo_success=100 gives a 200 reply that quotes the request line with its full URL, while
		// echo_success=0 gives 404.
		String reply = get("/echo?echo_success=100&x=1");
		assertTrue(reply.startsWith("200 Request"), reply);
		assertTrue(reply.contains("GET http://localhost:" + httpPort + "/echo?echo_success=100&x=1"), reply);
		// echo in the middle of a longer path is answered as well.
		assertTrue(get("/a/echo/b").startsWith("200 Request"));
		assertTrue(get("/echo?echo_success=0").startsWith("404"));
	}

	/** Unlocks the job panel's mode and chooses one */
	private void mode(JobPanel jobs, Job.Mode mode) {
		// The mode options stay locked until the lock button of the mode field is clicked, so the
		// option can only be chosen after that.
		click(Tab.get(jobs, "modeField"), "lockButton");
		type(jobs, "modeOptions", mode);
	}

	/** Drags a name from the names tree and drops it on a component, as the page's script reports it */
	private void drop(NamePanel names, Name name, Component target, boolean shift) throws Exception {
		// Reflection calls the drag source's private dragStarted with the name, as the tree does
		// when a drag begins.
		Object source = Tab.get(names, "dragSource");
		Method started = source.getClass().getDeclaredMethod("dragStarted", Object.class);
		started.setAccessible(true);
		started.invoke(source, name);
		// The drop handler takes the target component's id and a mouse event object. The target
		// needs an id set, since getId() returns null otherwise, and shift picks the shifted drop.
		JsonArray args = Json.createArray();
		args.set(0, target.getId());
		JsonObject event = Json.createObject();
		event.put("button", 0);
		event.put("altKey", false);
		event.put("ctrlKey", false);
		event.put("metaKey", false);
		event.put("shiftKey", shift);
		args.set(1, event);
		((Map<String, JavaScriptFunction>) Tab.get(JavaScript.getCurrent(), "functions")).get("bc.drop.handler").call(args);
		tab.flush();
	}

	private static List<Name> children(Tree<Name> tree, Name parent) {
		// A null filter with the parent asks the tree's hierarchical data provider for that
		// parent's direct children only.
		return tree.getDataProvider().fetchChildren(new HierarchicalQuery<>(null, parent)).collect(Collectors.toList());
	}

	private static List<Class<?>> classes(DDTabSheet sheet) {
		List<Class<?>> classes = new java.util.ArrayList<>();
		sheet.forEach(c -> classes.add(c.getClass()));
		return classes;
	}

	/** Presses a desktop keyboard shortcut (Ctrl and a key), named by the panel it selects */
	private void shortcut(DesktopView desktop, String caption) {
		// Looks through the desktop's action manager for a ShortcutListener captioned with the
		// panel name and runs the first match; a caption with no shortcut fails the test.
		ActionManager actions = Tab.get(desktop, "actionManager");
		for (Action action : actions.getActions(desktop, desktop)) {
			if (action instanceof ShortcutListener && caption.equals(action.getCaption())) {
				actions.handleAction(action, desktop, desktop);
				tab.flush();
				return;
			}
		}
		throw new AssertionError("no shortcut " + caption);
	}

	// JobOutputPanel: a run unselected in the job's history and selected again shows its output again
	@Test
	void jobOutputShownAgainWhenItsRunIsSelectedAgain() throws Exception {
		DesktopView desktop = desktop("/");
		CommandConnection connection = Tab.get(desktop, "connection");
		JobPanel jobs = Tab.get(desktop, "jobPanel");
		Table history = Tab.get(jobs, "statusField");
		Component content = Tab.get(Tab.get(desktop, "jobOutputPanel"), "contentLayer");
		addJob(connection, "/d1/ran", "echo ran");
		runJob(connection, "/d1/ran");
		((NameData) Tab.get(Tab.get(desktop, "namePanel"), "data")).select(Name.parse("/d1/ran"));
		tab.flush();
		// The run is awaited as selected in the history and the output content visible before the
		// selection is changed.
		tab.await("the run shown", () -> history.getValue() != null && content.isVisible());
		Object run = history.getValue();
		// Clearing the history selection hides the output content, and selecting the same run
		// again must show it once more.
		history.setValue(null);
		tab.flush();
		assertFalse(content.isVisible());
		history.setValue(run);
		tab.flush();
		assertTrue(content.isVisible());
	}

	// EchoRequest: a POST body whose lines arrive apart is echoed whole
	@Test
	void echoPostBodyThatArrivesInParts() throws Exception {
		// The body is two lines, and each read call takes the next count of reads. The first call
		// returns at most 4 bytes, the line x=1 with its newline. The second call sleeps 300 ms
		// before returning the rest, so the server receives the body in two parts. Any later call
		// finds the stream at its end.
		java.io.InputStream body = new java.io.ByteArrayInputStream("x=1\nsecond line\n".getBytes()) {
			private int reads = 0;

			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// the first line, then the rest a moment later
				if (reads++ == 1) {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				return super.read(b, off, reads == 1 ? Math.min(len, 4) : len);
			}
		};
		HttpResponse<String> response = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create("http://localhost:" + httpPort + "/echo"))
						.POST(HttpRequest.BodyPublishers.ofInputStream(() -> body)).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode());
		// The echo shows each body line indented by two spaces, both lines together.
		assertTrue(response.body().contains("\n  x=1\n  second line\n"), response.body());
	}

	// Servlet: logging in again after a logout keeps the console's own web connection
	@Test
	void reloginKeepsTheWebConnection() throws Exception {
		DesktopView desktop = desktop("/");
		select(menu(Tab.get(desktop, "menubarRight"), "Account", "Logout"));
		desktop = login(tab, "admin");
		// The servlet's own connection is read after the first relogin and compared by identity
		// after the second.
		Connection web = Tab.get(servlet, "connection");
		select(menu(Tab.get(desktop, "menubarRight"), "Account", "Logout"));
		assertNotNull(login(tab, "admin"));
		assertTrue(web == Tab.get(servlet, "connection"));
		assertTrue(web.isConnected());
	}

	/** Opens the job panel on a new job in the root group */
	private JobPanel newJob(DesktopView desktop) {
		// Selects the root and picks Add job, as in jobPanel, so the panel returned holds a new,
		// unsaved job.
		NamePanel names = Tab.get(desktop, "namePanel");
		((NameData) Tab.get(names, "data")).select(Name.ROOT);
		tab.flush();
		select(Tab.get(names, "addJobItem"));
		return Tab.get(desktop, "jobPanel");
	}

	// a monthly schedule on a day of the month keeps that day when edited in the schedule window
	@Test
	void monthlyScheduleKeepsDayOfMonth() throws Exception {
		JobPanel jobs = newJob(desktop("/"));
		com.melrelix.web.view.app.widgets.SchedulesField schedules = Tab.get(jobs, "schedulesField");
		// The row is added through the schedules field itself, a monthly schedule on day 15 at
		// 06:30.
		schedules.add(new com.melrelix.core.schedule.MonthlySchedule(new Time(6, 30, 0), 15));
		tab.flush();
		com.melrelix.web.view.app.widgets.ScheduleField row = ((List<com.melrelix.web.view.app.widgets.ScheduleField>) Tab
				.get(schedules, "fields")).get(0);
		click(row, "scheduleButton");
		ScheduleWindow window = tab.windows(ScheduleWindow.class).get(0);
		// Only the day kind is changed in the window, so the resulting definition must keep day 15
		// and read as the 15th or the closest weekday.
		type(window, "dayField", com.melrelix.core.Day.WEEKDAY);
		click(window, "doneButton");
		assertEquals("15th or closest weekday of month at 06:30:00", row.getValue().getDefinition(null));
	}

	// an hour past 23 typed in the schedule window is stored as the hour the field shows
	@Test
	void scheduleHourWrapsAsShown() throws Exception {
		JobPanel jobs = newJob(desktop("/"));
		com.melrelix.web.view.app.widgets.SchedulesField schedules = Tab.get(jobs, "schedulesField");
		click(Tab.get(schedules, "createField"), "scheduleButton");
		ScheduleWindow window = tab.windows(ScheduleWindow.class).get(0);
		// 25 typed into the hour field is shown as 01, which is 25 less 24, and the stored daily
		// schedule gets hour 1, matching what is shown.
		type(Tab.get(window, "timeField"), "hourField", "25");
		assertEquals("01", ((TextField) Tab.get(Tab.get(window, "timeField"), "hourField")).getValue());
		click(window, "doneButton");
		assertEquals(1, ((DailySchedule) schedules.getValue().get(0)).getTime().getHour());
	}

	// a URL's query parameter given a new value shows that value in its property row
	@Test
	void urlParameterValueShown() throws Exception {
		JobPanel jobs = newJob(desktop("/"));
		// Each URL typed fills the URL's query parameters into property rows, so typing the second
		// URL has to change the row for a from 1 to 2.
		type(jobs, "typeField", Job.Type.URL);
		type(jobs, "urlField", "http://localhost/w?a=1");
		type(jobs, "urlField", "http://localhost/w?a=2");
		PropertiesField properties = Tab.get(jobs, "propertiesField");
		com.melrelix.web.view.app.widgets.PropertyField row = ((List<com.melrelix.web.view.app.widgets.PropertyField>) Tab
				.get(properties, "fields")).stream().filter(f -> "a".equals(f.getValue().getName())).findFirst().get();
		assertEquals("2", row.getValue().getValue());
		assertEquals("2", ((TextField) Tab.get(row, "valueField")).getValue());
	}

	// a locked field handed its field works before it is shown
	@Test
	void lockedFieldBeforeAttach() {
		// Built without any Tab or UI, so nothing is flushed. The LockedField makes its option
		// group read-only as soon as it is constructed, before the field is ever shown.
		com.vaadin.v7.ui.OptionGroup options = new com.vaadin.v7.ui.OptionGroup();
		options.addItem(Job.Mode.ENABLED);
		com.melrelix.web.view.app.widgets.LockedField<com.vaadin.v7.ui.OptionGroup> mode = new com.melrelix.web.view.app.widgets.LockedField<>(options);
		assertTrue(options.isReadOnly());
		mode.setEnabled(true);
		mode.setReadOnly(false);
		mode.setFooter("Disabled by group");
		mode.setLocked(false);
		// The value is set on the wrapped option group directly; the field is still expected to
		// report itself locked afterwards.
		options.setValue(Job.Mode.ENABLED);
		assertTrue(mode.isLocked());
	}
}
