package com.melrelix.web.view.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.License;
import com.melrelix.core.Name;
import com.melrelix.core.Program;
import com.melrelix.core.ServiceException;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.security.ACL;
import com.melrelix.core.user.User;
import com.melrelix.core.user.UserService;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.LimitQuery;
import com.melrelix.service.map.MapUserService;
import com.melrelix.stripe.StripeService;
import com.melrelix.stub.server.Server;
import com.melrelix.stub.stripe.StripeStandIn;
import com.melrelix.web.ConfirmDialog;
import com.melrelix.web.Servlet;
import com.melrelix.web.view.AbstractView;
import com.stripe.Stripe;
import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.View;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WrappedSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.util.CurrentInstance;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.ComboBox;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Cloud mode, one test per step: the console's servlet, started in cloud mode in
 * Jetty, with its user service (the cluster's users map of the server stand-in) and its
 * StripeService (talking to the Stripe API stand-in); the views driven server-side in a Vaadin
 * session and UI of that servlet, with the navigator's view names as UserUI registers them (the
 * desktop is a placeholder).
 */
class CloudModeTest {

	/**
	 * Properties this class sets. For each key, saved keeps the value from before (null when it
	 * was unset, as System.setProperty returns the previous value), so stop can restore or clear
	 * it.
	 */
	private static final Map<String, String> SETTINGS = new HashMap<>();
	private static final Map<String, String> saved = new HashMap<>();
	/**
	 * AbstractView's cloud flag as found before the run, put back by stop.
	 */
	private static boolean wasCloud;
	private static Server server;
	private static StripeStandIn stripe;
	private static org.eclipse.jetty.server.Server jetty;
	private static Servlet servlet;
	private static VaadinServletService service;

	/**
	 * Rebuilt by open before every test; close only closes the session's connection and clears the
	 * thread's current instances.
	 */
	private VaadinSession session;
	private UI ui;
	private Navigator navigator;

	/** the desktop's place in the navigator */
	public static class Desktop extends VerticalLayout implements View {
	}

	@BeforeAll
	static void start() throws Exception {
		// as the jar's manifest would give it, so the server's evaluation licence is valid
		Program.setVersion("1." + LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd")) + ".0");
		// The flag is switched on and all properties are set before the servlet is made and Jetty
		// starts it.
		wasCloud = AbstractView.isCloud();
		setCloud(true);
		int port = freePort();
		server = new Server();
		server.start(port);
		stripe = new StripeStandIn(0);
		SETTINGS.put("MELRELIX_SERVER_NAMES", "127.0.0.1:" + port);
		SETTINGS.put("MELRELIX_CLOUD", "true");
		SETTINGS.put("melrelix.user.service.user.validate", "true");
		SETTINGS.put("melrelix.user.service.password.reset", "true");
		SETTINGS.put("stripe.api.key", "sk_test_standin");
		SETTINGS.put("stripe.public.key", "pk_test_standin");
		SETTINGS.put("stripe.api.base", stripe.getApiBase());
		// Each System.setProperty returns the key's earlier value, which is what saved records.
		for (Map.Entry<String, String> setting : SETTINGS.entrySet())
			saved.put(setting.getKey(), System.setProperty(setting.getKey(), setting.getValue()));

		servlet = new Servlet();
		// Jetty's port is picked the same way, by a separate probe.
		jetty = new org.eclipse.jetty.server.Server(freePort());
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ServletHolder holder = new ServletHolder(servlet);
		// A positive init order makes Jetty initialise the servlet when it starts rather than on a
		// first request, so the servlet's service exists before getService is called below.
		holder.setInitOrder(1);
		context.addServlet(holder, "/*");
		jetty.setHandler(context);
		jetty.start();
		// The servlet's own service is reached through VaadinServlet's getService by reflection;
		// every session open builds sits on this service.
		Method getService = VaadinServlet.class.getDeclaredMethod("getService");
		getService.setAccessible(true);
		service = (VaadinServletService) getService.invoke(servlet);
	}

	@AfterAll
	static void stop() throws Exception {
		jetty.stop();
		server.stop();
		stripe.stop();
		Stripe.overrideApiBase(Stripe.LIVE_API_BASE);
		// Keys that had no value before the run are cleared instead of being left set.
		for (Map.Entry<String, String> setting : saved.entrySet())
			if (setting.getValue() != null)
				System.setProperty(setting.getKey(), setting.getValue());
			else
				System.clearProperty(setting.getKey());
		setCloud(wasCloud);
	}

	/** A session and UI of the servlet, as the browser's first request makes them */
	@BeforeEach
	void open() {
		// Sets the servlet's service as current before the session is made on it.
		VaadinService.setCurrent(service);
		Map<String, Object> attributes = new HashMap<>();
		// The lock goes under the service name plus ".lock", where Vaadin looks for a session's
		// lock. The lock is taken here and never released, so the test thread owns the session,
		// and UI.access calls made meanwhile queue until flush runs them.
		ReentrantLock lock = new ReentrantLock();
		lock.lock();
		attributes.put(service.getServiceName() + ".lock", lock);
		// The wrapped session answers only getAttribute, from the map; every other call gets null,
		// or false where a boolean is returned.
		WrappedSession wrapped = proxy(WrappedSession.class,
				(name, args) -> name.equals("getAttribute") ? attributes.get(args[0]) : null);
		session = new VaadinSession(service);
		session.refreshTransients(wrapped, service);
		VaadinSession.setCurrent(session);
		// A UI with an empty init. Its views come from the navigator below, registered under the
		// names UserUI uses.
		ui = new UI() {
			@Override
			protected void init(VaadinRequest request) {
			}
		};
		ui.setSession(session);
		UI.setCurrent(ui);
		ui.getPage().init(proxy(VaadinRequest.class,
				(name, args) -> name.equals("getParameter") && args[0].equals("v-loc") ? "http://localhost/" : null));
		// The UI is both the navigator's UI and its display, so each view navigated to becomes
		// ui.getContent(), which the tests cast.
		navigator = new Navigator(ui, ui);
		navigator.addView("", LoginView.class);
		navigator.addView("forgot", ForgotView.class);
		navigator.addView("password", PasswordView.class);
		navigator.addView("signup", SignupView.class);
		navigator.addView("subscribe", SubscribeView.class);
		navigator.addView("unsubscribe", UnsubscribeView.class);
		navigator.addView("desktop", Desktop.class);
		// Every test starts at the login view, the empty state.
		navigator.navigateTo("");
	}

	@AfterEach
	void close() {
		// A login leaves a CommandConnection in the session; it is closed here, so the next test
		// starts with none.
		CommandConnection connection = session.getAttribute(CommandConnection.class);
		if (connection != null)
			connection.close();
		CurrentInstance.clearAll();
	}

	@Test
	void signUpWithTheValidationCodeFromTheLog() throws Exception {
		SignupView signup = go("signup");
		type(signup, "firstNameField", "Ann");
		type(signup, "lastNameField", "Lee");
		type(signup, "emailField", "ann@example.com");
		// The create click runs inside log, so the validation message the user service writes
		// instead of mail is captured.
		String log = log(() -> click(signup, "createButton"));
		// A validating user service creates the user unverified and moves to the password view.
		assertEquals("password", navigator.getState());
		assertEquals(User.Status.UNVERIFIED, user("ann@example.com").getStatus());
		// the code is also good at the login page, which then asks for a new password
		navigator.navigateTo("");
		// The code found after "Validation code" in the log stands in for a password at login.
		login("ann@example.com", code(log, "Validation code"));
		assertEquals("password", navigator.getState());

		PasswordView password = (PasswordView) ui.getContent();
		type(password, "currentPasswordField", code(log, "Validation code"));
		type(password, "newPasswordField", "ann-secret-1");
		click(password, "changeButton");
		assertEquals("subscribe", navigator.getState());
		assertEquals(User.Status.ENABLED, user("ann@example.com").getStatus());
		// Changing the password enables the user, opens the subscribe view and leaves a command
		// connection in the session.
		assertNotNull(session.getAttribute(CommandConnection.class));
	}

	@Test
	void signUpWithAMismatchedConfirmationIsRefused() throws Exception {
		// a user service that takes the password at sign-up, so the form asks for it twice
		System.setProperty("melrelix.user.service.user.validate", "false");
		UserService cloudService = servlet.getUserService();
		MapUserService plain = new MapUserService(server.getHazelcast());
		plain.connect();
		setUserService(plain);
		try {
			SignupView signup = go("signup");
			type(signup, "firstNameField", "Bo");
			type(signup, "lastNameField", "Ng");
			type(signup, "emailField", "bo@example.com");
			type(signup, "passwordField", "bo-secret-1");
			type(signup, "confirmField", "bo-secret-2");
			// With mismatched passwords, the create button stays disabled, and the confirm field's
			// validator throws with the message checked.
			assertFalse(this.<Button>get(signup, "createButton").isEnabled());
			AbstractField<?> confirm = get(signup, "confirmField");
			assertEquals("Passwords do not match",
					assertThrows(Validator.InvalidValueException.class, confirm::validate).getMessage());

			type(signup, "confirmField", "bo-secret-1");
			// Once the passwords match, creating goes straight to subscribe, not to the password
			// view as in the validating flow.
			click(signup, "createButton");
			assertEquals("subscribe", navigator.getState());
		} finally {
			setUserService(cloudService);
			System.setProperty("melrelix.user.service.user.validate", "true");
		}
	}

	@Test
	void subscribeListsThePlansAndSubscribesUnpaid() throws Exception {
		// A user with no plan gets no licence, so its login leads to the subscribe view.
		addUser("cy@example.com", "cy-secret-1", null);
		login("cy@example.com", "cy-secret-1");
		assertEquals("subscribe", navigator.getState());
		SubscribeView subscribe = (SubscribeView) ui.getContent();
		// Items are plan ids shown by caption: "team" is selected first, and "free" is then
		// chosen.
		ComboBox plans = get(subscribe, "planListField");
		assertEquals(List.of("Team", "Free"),
				plans.getItemIds().stream().map(plans::getItemCaption).collect(Collectors.toList()));
		assertEquals("team", plans.getValue());

		plans.setValue("free");
		click(subscribe, "subscribeButton");
		assertEquals("desktop", navigator.getState());
		User user = user("cy@example.com");
		assertEquals("free", user.getProperty("plan"));
		// The free plan gives a licence for 5 jobs and leaves no card or subscription at Stripe.
		assertEquals(5, user.getLicense().getMaxJobs());
		assertNull(servlet.getStripeService().getCard(user));
		assertNull(servlet.getStripeService().getSubscription(user));

		// the plan's limits are the user's, over the jobs of its home group, the only group it may add to
		CommandConnection connection = session.getAttribute(CommandConnection.class);
		// Jobs j1 to j6 under the user's home: i from 1 to 5 succeeds, and i = 6 is refused
		// because the limit of 5 is reached.
		for (int i = 1; i <= 6; i++)
			assertEquals(i <= 5, connection.sendReceive(new JobCommand(new CommandJob(Name.parse(user.getHome(), "j" + i)),
					JobCommand.Action.CREATE)).getResult().wasSuccess());
		assertEquals(5, ((LimitQuery.Response) connection.sendReceive(new LimitQuery(LimitQuery.Type.USER))).getLimit().getJobs());
		// A job named outside the user's home is refused.
		assertFalse(connection.sendReceive(new JobCommand(new CommandJob(Name.parse("/cy")), JobCommand.Action.CREATE))
				.getResult().wasSuccess());
		// it reads the groups above its home, so the console's tree reaches it
		assertTrue(connection.hasPermission(Name.ROOT, ACL.Permission.READ)
				&& connection.hasPermission(user.getHome().getGroup(), ACL.Permission.READ));
	}

	@Test
	void subscribeWithNoPlansOffered() throws Exception {
		StripeStandIn noPlans = new StripeStandIn(0, new java.io.StringReader("{\"plans\": []}"));
		Stripe.overrideApiBase(noPlans.getApiBase());
		try {
			addUser("dee@example.com", "dee-secret-1", null);
			login("dee@example.com", "dee-secret-1");
			assertEquals("subscribe", navigator.getState());
			SubscribeView subscribe = (SubscribeView) ui.getContent();
			assertTrue(this.<ComboBox>get(subscribe, "planListField").getItemIds().isEmpty());
			// With no plans, there is nothing to choose, and the subscribe button stays disabled.
			assertFalse(this.<Button>get(subscribe, "subscribeButton").isEnabled());
		} finally {
			Stripe.overrideApiBase(stripe.getApiBase());
			noPlans.stop();
		}
	}

	@Test
	void changePasswordFromTheDesktop() throws Exception {
		// A user with a plan and a licence goes from login straight to the desktop.
		addUser("eve@example.com", "eve-secret-1", "free");
		login("eve@example.com", "eve-secret-1");
		assertEquals("desktop", navigator.getState());
		changePassword("eve-secret-1", "eve-secret-2");
		assertEquals("desktop", navigator.getState());
		// authenticateUser throws ServiceException on a wrong password, so this line passes only
		// for the new one.
		servlet.getUserService().authenticateUser("eve@example.com", "eve-secret-2");
		assertThrows(ServiceException.class, () -> servlet.getUserService().authenticateUser("eve@example.com", "eve-secret-1"));

		// Going back to the login view drops the session's command connection.
		navigator.navigateTo("");
		assertNull(session.getAttribute(CommandConnection.class));
	}

	@Test
	void forgotPasswordWithTheCodeFromTheLog() throws Exception {
		addUser("fay@example.com", "fay-secret-1", "free");
		ForgotView forgot = go("forgot");
		type(forgot, "emailField", "fay@example.com");
		// The token click logs a line holding "Password reset code", and that code then authorises
		// the reset.
		String log = log(() -> click(forgot, "tokenButton"));
		type(forgot, "tokenField", code(log, "Password reset code"));
		type(forgot, "newPasswordField", "fay-secret-2");
		click(forgot, "resetButton");
		assertEquals("desktop", navigator.getState());

		navigator.navigateTo("");
		login("fay@example.com", "fay-secret-2");
		assertEquals("desktop", navigator.getState());
	}

	@Test
	void unsubscribeCancelsAtPeriodEnd() throws Exception {
		// The user has a plan but no Stripe customer, so the unsubscribe view only notifies that
		// no subscription was found.
		addUser("gil@example.com", "gil-secret-1", "team");
		login("gil@example.com", "gil-secret-1");
		go("unsubscribe");
		assertTrue(notifications().get(0).startsWith("No subscription found"));

		// only a test's own call gives a customer a subscription
		User user = user("gil@example.com");
		StripeService stripeService = servlet.getStripeService();
		String customer = stripeService.createCustomer(user).getId();
		user.setProperty(StripeService.CUSTOMER_ID, customer);
		Hazelcast.getUserMap(server.getHazelcast()).put(user.getName(), user);
		stripe.addSubscription(customer, "team");
		navigator.navigateTo("");
		login("gil@example.com", "gil-secret-1");
		UnsubscribeView unsubscribe = go("unsubscribe");
		assertTrue(this.<Label>get(unsubscribe, "messageLabel").getValue().startsWith("Cancel your MelreLix <b>Team</b> subscription"));
		click(unsubscribe, "unsubscribeButton");
		// The confirm dialog is the UI's first open window; confirming it marks the subscription
		// to cancel at period end.
		ConfirmDialog confirm = (ConfirmDialog) ui.getWindows().iterator().next();
		this.<Button>get(confirm, "confirmButton").click();
		assertTrue(stripeService.getSubscription(user).getCancelAtPeriodEnd());
	}

	@Test
	void withoutCloudModeThePasswordChangesAndThereIsNoReset() throws Exception {
		// With no user service and the cloud flag off, the password change still works, checked
		// through the kept service. Forgot is not reached: the navigator stays at the empty state.
		UserService cloudService = servlet.getUserService();
		setUserService(null);
		setCloud(false);
		try {
			addUser("hal@example.com", "hal-secret-1", null);
			login("hal@example.com", "hal-secret-1");
			changePassword("hal-secret-1", "hal-secret-2");
			assertEquals("desktop", navigator.getState());
			cloudService.authenticateUser("hal@example.com", "hal-secret-2");
			navigator.navigateTo("forgot");
			assertEquals("", navigator.getState());
		} finally {
			setCloud(true);
			setUserService(cloudService);
		}
	}

	/** an enabled user in the cluster, as an administrator would add one; with a plan, licensed */
	private static void addUser(String email, String password, String plan) {
		// A plan sets the "plan" property and a USER licence expiring one year from now; with no
		// plan, the user gets neither.
		User user = new User(email, "A User", password);
		if (plan != null) {
			Calendar expiry = Calendar.getInstance();
			expiry.add(Calendar.YEAR, 1);
			user.setProperty("plan", plan);
			user.setLicense(new License(License.Type.USER, expiry.getTime()));
		}
		// Stored straight in the cluster map under the email, which is also how user reads it
		// back.
		Hazelcast.getUserMap(server.getHazelcast()).put(email, user);
	}

	private static User user(String email) {
		return Hazelcast.getUserMap(server.getHazelcast()).get(email);
	}

	private void login(String email, String password) {
		// Expects the login view to be showing.
		LoginView login = (LoginView) ui.getContent();
		type(login, "userNameField", email);
		type(login, "passwordField", password);
		click(login, "loginButton");
	}

	private void changePassword(String current, String next) {
		PasswordView password = go("password");
		type(password, "currentPasswordField", current);
		type(password, "newPasswordField", next);
		click(password, "changeButton");
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T go(String view) {
		navigator.navigateTo(view);
		// A navigation that lands elsewhere fails here; the cast is to whatever view type the
		// caller assigns.
		assertEquals(view, navigator.getState());
		return (T) ui.getContent();
	}

	@SuppressWarnings("unchecked")
	private void type(Object view, String field, Object value) {
		// The field is reached by reflection and set as a user would set it. flush then runs
		// whatever its listeners queued.
		this.<AbstractField<Object>>get(view, field).setValue(value);
		flush();
	}

	private void click(Object view, String button) {
		Button b = get(view, button);
		// A test fails here instead of going on as if a disabled or hidden button had been
		// clicked.
		assertTrue(b.isEnabled() && b.isVisible(), button + " is not enabled");
		b.click();
		flush();
	}

	/** runs the UI updates queued while this thread holds the session's lock */
	private void flush() {
		// Needed after every step because the test thread never lets the session lock go.
		service.runPendingAccessTasks(session);
	}

	private List<String> notifications() {
		flush();
		// Captions of the Notification extensions on the UI; unlike Tab's version, they are left
		// in place.
		return ui.getExtensions().stream().filter(Notification.class::isInstance)
				.map(n -> ((Notification) n).getCaption()).collect(Collectors.toList());
	}

	/**
	 * What the user service writes in place of mail while the step runs: to its log, or to standard
	 * output when the log does not show INFO messages.
	 */
	private static String log(Runnable step) {
		// Two places are captured: an appender on MapUserService's logger, and System.out swapped
		// for a buffer.
		StringBuilder logged = new StringBuilder();
		Appender appender = new AbstractAppender("mail", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				logged.append(event.getMessage().getFormattedMessage()).append('\n');
			}
		};
		// Started before it is attached, so it takes events at once.
		appender.start();
		Logger logger = (Logger) LogManager.getLogger(MapUserService.class);
		logger.addAppender(appender);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			step.run();
		} finally {
			// Restores standard output and detaches the appender even when the step throws.
			System.setOut(out);
			logger.removeAppender(appender);
		}
		// The captured output is echoed to the real standard output, so it still appears in the
		// test output.
		out.print(printed);
		return logged + printed.toString();
	}

	/** the code at the end of the log line that starts with the message */
	private static String code(String log, String message) {
		// Takes the last line holding the message and returns its last space-separated word; for a
		// line ending "code: 4821", the result is "4821". No matching line throws
		// NoSuchElementException.
		String line = log.lines().filter(l -> l.contains(message)).reduce((a, b) -> b).orElseThrow();
		return line.substring(line.lastIndexOf(' ') + 1);
	}

	@SuppressWarnings("unchecked")
	private <T> T get(Object owner, String name) {
		try {
			// Looks only at the owner's own class, not its superclasses, unlike Tab.get.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static void setUserService(UserService userService) throws ReflectiveOperationException {
		// Replaces the servlet's private userService; one test sets it to null for the time it
		// runs.
		Field field = Servlet.class.getDeclaredField("userService");
		field.setAccessible(true);
		field.set(servlet, userService);
	}

	/** cloud mode as the views read it once */
	private static void setCloud(boolean cloud) throws ReflectiveOperationException {
		Field field = AbstractView.class.getDeclaredField("cloud");
		field.setAccessible(true);
		// The field is static, so no instance is passed.
		field.setBoolean(null, cloud);
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system choose a free port. The socket closes on return, leaving that
		// port for the caller to bind.
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	private interface Answer {
		Object answer(String method, Object[] args);
	}

	private static <T> T proxy(Class<T> type, Answer answer) {
		return type.cast(Proxy.newProxyInstance(CloudModeTest.class.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> {
					Object value = answer.answer(method.getName(), args);
					// A null answered for a boolean method becomes false, since unboxing null for
					// a primitive return would throw.
					return value == null && method.getReturnType() == boolean.class ? Boolean.FALSE : value;
				}));
	}
}
