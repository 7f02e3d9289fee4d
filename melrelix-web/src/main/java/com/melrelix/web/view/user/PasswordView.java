/*
 * Lets a signed-in or newly registered user replace their password, then moves them to the next
 * view. The view learns who the user is in enter(), from the session's command connection or from
 * a user handed over in the session, so enter() must run before the Change action.
 * changePassword() calls the user service and, on success, either refreshes the user through the
 * existing connection or logs in with the new password and stores that connection in the session.
 * Its return value tells the action listener whether to stay (null or this view) or navigate
 * elsewhere.
 */
package com.melrelix.web.view.user;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.user.User;
import com.melrelix.core.user.UserService;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.ConnectionException;
import com.melrelix.web.Servlet;
import com.melrelix.web.Windows;
import com.melrelix.web.view.AbstractView;
import com.melrelix.web.view.app.FormManager;
import com.vaadin.annotations.DesignRoot;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.Sizeable;
import com.vaadin.server.ThemeResource;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.Notification;
import com.vaadin.ui.declarative.Design;
import com.vaadin.v7.ui.PasswordField;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;

import org.apache.logging.log4j.Logger;

@DesignRoot
public class PasswordView extends AbstractView {
static final Logger logger = LogUtils.getLogger(PasswordView.class);

public static final String NAME = "password";

public static final String PASSWORD = "password";

private FormManager form = new FormManager();

// design controls
private Embedded logoImage;
private TextField userNameField;
private PasswordField currentPasswordField;
private PasswordField newPasswordField;
private Button changeButton;
private Button cancelButton;

/**
 * Set by enter() and read by the Change and cancel handlers; cleared after a successful change so
 * the next entry reads it from the session again.
 */
private User user;
private Navigator navigator;

public PasswordView() {
	Design.read(this);

	form = new FormManager(true, null, changeButton);

	logoImage.setSource(new ThemeResource("images/logo-splash.svg"));
	logoImage.setMimeType("image/svg+xml");
	logoImage.setWidth(100, Sizeable.Unit.PERCENTAGE);
	logoImage.setHeight(null);
	Windows.attachLogo(logoImage);

	form.addField(currentPasswordField);
	form.setFocusField(currentPasswordField);

	newPasswordField.setCaption(Localise.format("New password"));
	form.addField(newPasswordField);

	changeButton.setCaption(Localise.format("Change"));
	// Disabling on click blocks a second submit while the service call is running; the form
	// manager is expected to re-enable it.
	changeButton.setDisableOnClick(true);
	changeButton.setClickShortcut(KeyCode.ENTER);
	form.setLabel(FormManager.Mode.CREATE, "Change");
	form.addActionListener(action -> {
		String nextView = changePassword();
		// A null result means the change failed and the form is already reset for a retry; a
		// result equal to this view's name also keeps the user here. An empty string from a failed
		// login still navigates, to the default view.
		if (nextView != null && !nextView.equals(NAME)) {
			user = null;
			form.reset();
			navigator.navigateTo(nextView);
		}
	});
	form.set(FormManager.Mode.CREATE, true);

	cancelButton.setCaption(Localise.format("or cancel"));
	// The intersection cast makes the lambda Serializable, so the listener can be stored with the
	// Vaadin session.
	cancelButton.addClickListener((Button.ClickListener & Serializable) event -> {
		form.reset();
		navigator.navigateTo(getCancelView(user));
	});
}

private String changePassword() {
	UserService userService = ((Servlet) VaadinServlet.getCurrent()).getUserService();
	CommandConnection connection;
	try {
		// without cloud mode the servlet holds no user service: use the configured one, on the
		// cluster of the session's connection if there is one
		connection = getSession().getAttribute(CommandConnection.class);
		if (userService == null) userService = UserService.getService(connection != null ? connection.getHazelcast() : null);
		// Needs the user set by enter(); the name comes from that user, not from the read-only
		// name field.
		userService.changePassword(user.getName(), currentPasswordField.getValue(), newPasswordField.getValue());
	} catch (ServiceException e) {
		showAlert(Notification.Type.ERROR_MESSAGE, false, e.getMessage());
		ServiceException.Reason reason = e.getReason();
		// A rejected new password keeps the current password typed in and clears only the new one;
		// any other failure clears the whole form.
		if (reason == ServiceException.Reason.INVALID_NEW_PASSWORD) {
			form.reset(newPasswordField);
			newPasswordField.focus();
		} else {
			form.reset();
			currentPasswordField.focus();
		}
		// Only the two password-validation reasons are treated as user errors; every other reason
		// is logged with the stack trace and reported as fatal.
		if (reason == ServiceException.Reason.INVALID_PASSWORD ||
				reason == ServiceException.Reason.INVALID_NEW_PASSWORD) {
			showAlert(Notification.Type.ERROR_MESSAGE, false, e.getMessage());
		} else {
			logger.error("Problem changing password for user {}", user.getName(), e);
			showFatal("Problem changing %s's password ", user.getName());
		}
		return null;
	}

	connection = getSession().getAttribute(CommandConnection.class);
	// With a session connection the user is simply refreshed; without one, logging in with the new
	// password both checks it and creates the connection the rest of the app uses.
	if (connection != null) {
		user = connection.refreshUser();
	} else {
		try {
			connection = ((Servlet) VaadinServlet.getCurrent()).getConnection(userNameField.getValue(), newPasswordField.getValue());
			user = connection.refreshUser();
			getSession().setAttribute(CommandConnection.class, connection);
		} catch (ConnectionException e) {
			form.reset();
			showConnectionException(e, false);
			// The empty string is the default view's name, so a failed login sends the user there.
			return "";
		}
	}
	form.reset();
	// The next view is chosen from the refreshed user, whose status now reflects the change.
	return getNextView(user);
}

@Override
public void enter(ViewChangeListener.ViewChangeEvent event) {
	navigator = event.getNavigator();
	VaadinSession session = getSession();
	CommandConnection connection = session.getAttribute(CommandConnection.class);
	// Without a connection the user can only come from the User attribute set by the signup view;
	// it is removed once read, so it is used for a single entry.
	if (connection == null) {
		user = session.getAttribute(User.class);
		if (user != null) {
			getSession().setAttribute(User.class, null);
		}
	} else {
		user = connection.refreshUser();
	}
	// With no user from either source there is nobody to change a password for, so the default
	// view is shown.
	if (user == null) {
		navigator.navigateTo("");
		return;
	}

	form.reset();
	// The name field is read-only; it is unlocked only long enough to set the value from code.
	userNameField.setReadOnly(false);
	userNameField.setValue(user.getName());
	userNameField.setReadOnly(true);
	// Unverified users sign in with a temporary password, so the first field is captioned for
	// that; expired users get a notice explaining why they are here.
	if (user.getStatus() != User.Status.UNVERIFIED) {
		currentPasswordField.setCaption(Localise.format("Current password"));
		if (user.getStatus() == User.Status.EXPIRED) {
			showInfo("Password expired.");
		}
	} else {
		currentPasswordField.setCaption(Localise.format("Temporary password"));
	}
	// A password left in the session by an earlier step fills the first field once, is then
	// removed, and focus moves straight to the new password.
	String password = (String) session.getAttribute(PASSWORD);
	currentPasswordField.setReadOnly(false);
	if (!StringUtils.isNullOrEmpty(password)) {
		currentPasswordField.setValue(password);
		newPasswordField.focus();
		session.setAttribute(PASSWORD, null);
	}
}

}
