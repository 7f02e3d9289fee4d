/*
 * Registers a new user from a name, email and optional password, then either signs them in or
 * sends them to set a password. The constructor reads the declarative design, adds captions and
 * validators and hides the password fields when the user service validates users itself. On
 * submit, createUser() checks for an existing account, creates it and, only when the service does
 * not validate users, opens a command connection and stores it in the session. enter() closes any
 * existing session connection first, so signing up always starts logged out.
 */
package com.melrelix.web.view.user;

import com.melrelix.core.Configs;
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
import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.declarative.Design;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.data.validator.EmailValidator;
import com.vaadin.v7.data.validator.StringLengthValidator;
import com.vaadin.v7.ui.PasswordField;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;

import org.apache.logging.log4j.Logger;

@DesignRoot
public class SignupView extends AbstractView {
static final Logger logger = LogUtils.getLogger(SignupView.class);
/**
 * A separate named logger records the email address of each user who leaves the subscribe box
 * ticked, apart from the class's own log.
 */
static final Logger emailSubscribeLogger = LogUtils.getLogger("melrelix.email.subscribe");

public static final String NAME = "signup";

private FormManager form;

// design controls
private Embedded logoImage;
private TextField firstNameField;
private TextField lastNameField;
private TextField companyField;
private TextField emailField;
private HorizontalLayout passwordLayout;
private PasswordField passwordField;
private PasswordField confirmField;
private CheckBox emailSubscribeButton;
private HorizontalLayout termsLayout;
private Label termsAcceptLabel;
private Button createButton;
private Button loginButton;

private Navigator navigator;

public SignupView() {
	Design.read(this);

	UserService userService = ((Servlet) VaadinServlet.getCurrent()).getUserService();

	form = new FormManager(true, null, createButton);

	Windows.attachLogo(logoImage);

	firstNameField.setCaption(Localise.format("First name"));
	form.addField(firstNameField);

	lastNameField.setCaption(Localise.format("Last name"));
	form.addField(lastNameField);

	companyField.setCaption(Localise.format("Company"));
	companyField.setVisible(false);
	form.addField(companyField);

	emailField.setCaption(Localise.format("Email address"));
	emailField.addValidator(new EmailValidator(Localise.format("Invalid email address")));
	form.addField(emailField);

	// When the service validates users, no password is asked for here, so the password layout and
	// both fields are hidden.
	boolean validateUser = userService.isValidateUser();
	passwordLayout.setVisible(!validateUser);

	passwordField.setCaption(Localise.format("Password"));
	// Minimum length 8, no maximum, and null not allowed: "abc12345" passes, "abc1234" with 7
	// characters is rejected.
	passwordField.addValidator(new StringLengthValidator(Localise.format("Password must be at least 8 characters"), 8, null, false));
	passwordField.setVisible(!validateUser);
	form.addField(passwordField);
	confirmField.setCaption(Localise.format("confirm"));
	// Rejects a non-empty confirmation that differs from the password and also fails whenever the
	// password is empty; it shows with the password field, whose length check still applies.
	confirmField.addValidator((Validator & Serializable) value -> {
		String s = (String) value;
		// For example, password "secret12" with confirmation "secret13" fails; with the password
		// "secret12" and an empty confirmation this check passes.
		if (!StringUtils.isNullOrEmpty(s) && !s.equals(passwordField.getValue()) ||
				StringUtils.isNullOrEmpty(passwordField.getValue())) {
			throw new Validator.InvalidValueException(Localise.format("Passwords do not match"));
		}
	});
	confirmField.setVisible(!validateUser);
	form.addField(confirmField);

	emailSubscribeButton.setCaption(Localise.format("Subscribe to the MelreLix email list"));
	emailSubscribeButton.setValue(true);

	// With no terms URL configured the whole acceptance row is hidden; otherwise HTML mode lets
	// the label render the link.
	String termsUrl = (String) Configs.get("melrelix.url.terms");
	if (!StringUtils.isNullOrEmpty(termsUrl)) {
		termsAcceptLabel.setContentMode(ContentMode.HTML);
		termsAcceptLabel.setValue(Localise.format("By signing up, you agree to MelreLix's <a href=\"%s\" target=\"bc-terms\">Terms of Service</a>.", termsUrl));
	} else {
		termsLayout.setVisible(false);
	}

	createButton.setDisableOnClick(true);
	form.setLabel(FormManager.Mode.CREATE, "Sign Up");
	form.addActionListener(action -> {
		User user = createUser();
		String nextView = getNextView(user);
		// Success needs both a created user and a next view other than signup; anything else keeps
		// the user here with the email and password fields cleared.
		if (user != null && nextView != null && !nextView.equals(NAME)) {
			if (emailSubscribeButton.getValue()) {
				emailSubscribeLogger.info(emailField.getValue());
			}
			// Going on to the password view means the user must set a password, so they are marked
			// UNVERIFIED, which makes that view ask for the temporary password.
			if (nextView.equals(PasswordView.NAME)) {
				user.setStatus(User.Status.UNVERIFIED);
				showInfo("Temporary password sent to %s", emailField.getValue());
			}
			// The password view reads this attribute in its enter() when no connection exists,
			// then removes it.
			getSession().setAttribute(User.class, user);
			navigator.navigateTo(nextView);
		} else {
			form.reset(emailField, passwordField, confirmField);
			emailField.focus();
		}
	});
	form.set(FormManager.Mode.CREATE, true);

	loginButton.setCaption(Localise.format("or log in"));
	loginButton.addClickListener(new Button.ClickListener() {
		@Override
		public void buttonClick(Button.ClickEvent event) {
			navigator.navigateTo("");
		}
	});
}

private User createUser() {
	UserService userService = ((Servlet) VaadinServlet.getCurrent()).getUserService();
	// The email address is the user name, so an existing account with that address stops signup
	// before anything is created.
	if (userService.isUser(emailField.getValue())) {
		showError("User %s already exists", emailField.getValue());
		return null;
	}

	User user = new User(emailField.getValue(), StringUtils.join(" ", " ", firstNameField.getValue(), lastNameField.getValue()));
	user.setProperty("firstName", firstNameField.getValue());
	user.setProperty("lastName", lastNameField.getValue());
	user.setDescription(user.getFullName());

	if (!StringUtils.isNullOrEmpty(companyField.getValue())) {
		user.setProperty("company", companyField.getValue());
	}
	try {
		// The service's returned user replaces the one built here and is what the caller passes
		// on.
		user = userService.createUser(user, passwordField.getValue());
	} catch (ServiceException e) {
		logger.error("Could not create user {}", emailField.getValue(), e);
		showFatal("Could not create user %s", emailField.getValue());
		return null;
	}

	// Only without service validation does the chosen password exist, so only then can the new
	// user be logged in at once; otherwise no connection is stored and the password view takes
	// over.
	if (!userService.isValidateUser()) {
		CommandConnection connection;
		try {
			connection = ((Servlet) VaadinServlet.getCurrent()).getConnection(emailField.getValue(), passwordField.getValue());
		} catch (ConnectionException e) {
			logger.error("unexpected error logging in as new user - {} - {}", emailField.getValue(), e.getMessage());
			showConnectionException(e, true);
			return null;
		}

		getSession().setAttribute(CommandConnection.class, connection);
	}
	return user;
}

@Override
public void enter(final ViewChangeListener.ViewChangeEvent event) {
	navigator = event.getNavigator();
	VaadinSession session = getSession();
	CommandConnection connection = session.getAttribute(CommandConnection.class);
	if (connection != null) {
		// Closing and removing an existing connection logs out whoever was signed in, so the new
		// account does not share a session with them.
		connection.close();
		session.setAttribute(CommandConnection.class, null);
	}
	form.reset();
	firstNameField.focus();
}

}
