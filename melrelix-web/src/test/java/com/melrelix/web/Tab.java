package com.melrelix.web;

import static org.junit.jupiter.api.Assertions.fail;

import com.melrelix.messaging.CommandConnection;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinServletService;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WrappedSession;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;
import com.vaadin.util.CurrentInstance;

import java.lang.reflect.Field;

import javax.servlet.http.Cookie;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * One browser tab on the console, driven server-side: a Vaadin session of the servlet's own
 * service holding a UserUI opened at a location, as Vaadin's UI init handler would make them.
 * The test thread holds the session lock; updates that other threads queue on the UI run when
 * {@link #await} lets the lock go.
 */
final class Tab {

	/**
	 * With the 50 ms sleep below, this allows about 400 polls.
	 */
	private static final long TIMEOUT_MILLISECONDS = 20000;

	final VaadinSession session;
	final UserUI ui;
	private final VaadinRequest request;
	private final VaadinServletService service;

	Tab(VaadinServletService service, String location, Cookie... cookies) {
		this.service = service;
		Map<String, Object> attributes = new HashMap<>();
		// the session's lock, held by the test thread
		ReentrantLock lock = new ReentrantLock();
		// Locked before the session is built, because the session's attribute and UI calls expect
		// their caller to hold its lock.
		lock.lock();
		// Vaadin finds a session's lock under the service name plus ".lock", so the service uses
		// this lock, already held by the test thread.
		attributes.put(service.getServiceName() + ".lock", lock);
		WrappedSession wrapped = proxy(WrappedSession.class, (name, args) -> {
			switch (name) {
			case "getAttribute":
				return attributes.get(args[0]);
			case "setAttribute":
				return attributes.put((String) args[0], args[1]);
			case "removeAttribute":
				return attributes.remove(args[0]);
			case "getAttributeNames":
				return attributes.keySet();
			case "getId":
				// Each tab's attribute map is its own, so every tab gets its own session id.
				return "tab" + System.identityHashCode(attributes);
			default:
				return null;
			}
		});
		request = proxy(VaadinRequest.class, (name, args) -> {
			switch (name) {
			case "getParameter":
				return "v-loc".equals(args[0]) ? location : null;
			case "getParameterMap":
				return Collections.emptyMap();
			case "getCookies":
				// Servlet requests give null, not an empty array, when there are no cookies.
				return cookies.length > 0 ? cookies : null;
			case "getRemoteAddr":
				return "127.0.0.1";
			case "getLocale":
				return Locale.ENGLISH;
			case "getLocales":
				return Collections.enumeration(List.of(Locale.ENGLISH));
			case "getHeaderNames":
			case "getHeaders":
				return Collections.emptyEnumeration();
			case "getService":
				return service;
			case "getWrappedSession":
				return wrapped;
			case "getContextPath":
			case "getPathInfo":
				return "";
			default:
				return null;
			}
		});
		session = new VaadinSession(service);
		session.refreshTransients(wrapped, service);
		session.setConfiguration(service.getDeploymentConfiguration());
		// The UI is not made yet, so only the service, request and session are set.
		current();
		session.getBrowser().updateRequestDetails(request);
		ui = new UserUI();
		ui.setSession(session);
		UI.setCurrent(ui);
		ui.doInit(request, session.getNextUIid(), null);
		session.addUI(ui);
	}

	/**
	 * Makes this tab's service, session, request and UI the current ones of the calling thread.
	 */
	Tab current() {
		VaadinService.setCurrent(service);
		CurrentInstance.set(VaadinRequest.class, request);
		VaadinSession.setCurrent(session);
		if (ui != null) {
			UI.setCurrent(ui);
		}
		return this;
	}

	/**
	 * Runs the UI updates queued (by this thread or others) while the test thread holds the lock,
	 * as Vaadin does when a request's lock is let go.
	 */
	Tab flush() {
		service.runPendingAccessTasks(session);
		return current();
	}

	/**
	 * Lets the other threads' updates of this UI run until the condition holds.
	 */
	void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MILLISECONDS;
		// Queued updates are flushed before each check, so the condition sees them; the null test
		// only puts the flush first and is always true.
		while (!(flush() != null && condition.getAsBoolean())) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			// Other threads' access calls can take the lock only while it is let go here.
			session.unlock();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				fail(e);
			} finally {
				// Taken again even on failure or interruption, so close() still finds the lock
				// held by this thread.
				session.lock();
				current();
			}
		}
	}

	/** @return the name of the view shown */
	String view() {
		flush();
		return ui.getNavigator().getState();
	}

	/** @return the captions (and descriptions) of the notifications shown, oldest first, and forgets them */
	List<String> notifications() {
		flush();
		List<String> texts = new ArrayList<>();
		// Iterates over a copy because notifications are removed from the UI in the loop.
		for (Object extension : new ArrayList<>(ui.getExtensions())) {
			if (extension instanceof Notification) {
				Notification notification = (Notification) extension;
				texts.add(notification.getCaption()
						+ (notification.getDescription() != null ? " " + notification.getDescription() : ""));
				ui.removeExtension(notification);
			}
		}
		return texts;
	}

	/** @return the UI's open windows of a type */
	<T extends Window> List<T> windows(Class<T> type) {
		flush();
		return ui.getWindows().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
	}

	/** @return the first component of a type in a component's tree */
	static <T extends Component> T find(Component root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof HasComponents) {
			for (Component child : (HasComponents) root) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** @return a field of an object (the console binds its components to private fields) */
	@SuppressWarnings("unchecked")
	static <T> T get(Object owner, String name) {
		// getDeclaredField sees only one class's own fields, so superclasses are searched in turn.
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException(owner.getClass().getSimpleName() + " has no field " + name);
	}

	/** Closes the tab as a session's end would: its UI detached, and its connection closed */
	void close() {
		current();
		// Read while the lock is still held, before the UI is removed.
		CommandConnection connection = session.getAttribute(CommandConnection.class);
		session.removeUI(ui);
		session.unlock();
		// Stops this tab's instances from staying current on the thread for the next test.
		CurrentInstance.clearAll();
		if (connection != null) {
			connection.close();
		}
	}

	private interface Answer {
		Object answer(String method, Object[] args);
	}

	private static <T> T proxy(Class<T> type, Answer answer) {
		return type.cast(Proxy.newProxyInstance(Tab.class.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> {
					// The proxies equal only themselves, so they keep their identity as map keys.
					if (method.getName().equals("equals")) {
						return proxy == args[0];
					} else if (method.getName().equals("hashCode")) {
						return System.identityHashCode(proxy);
					}
					Object value = answer.answer(method.getName(), args);
					// A null cannot stand for a primitive result, so boolean, long and int methods
					// the tab does not answer get false or zero.
					if (value == null && method.getReturnType().isPrimitive()) {
						Class<?> t = method.getReturnType();
						return t == boolean.class ? Boolean.FALSE : t == void.class ? null
								: t == long.class ? 0L : t == int.class ? 0 : null;
					}
					return value;
				}));
	}
}
