/*
 * Login screen that authenticates with a user name, or an email address in cloud mode, and a
 * password. The form's Log in action opens a connection through the servlet and stores it in the
 * session. It then asks the browser for its time zone when none is known and navigates to the view
 * getNextView picks for the user. The forgot-password button and the sign-up controls appear only
 * when the user service supports them. enter closes any existing connection and clears the session
 * values, and it shows the guest login hint only on paths ending in GUEST_DIR.
 */
package com.melrelix.web.view.user;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Program;
import com.melrelix.core.TimeUtils;
import com.melrelix.core.user.User;
import com.melrelix.core.user.UserService;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.ConnectionException;
import com.melrelix.web.MelreLixUtils;
import com.melrelix.web.Servlet;
import com.melrelix.web.Windows;
import com.melrelix.web.view.AbstractView;
import com.melrelix.web.view.app.FormManager;
import com.melrelix.web.view.app.validators.MailValidator;
import com.vaadin.annotations.DesignRoot;
import com.vaadin.event.ShortcutAction;
import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.JavaScriptFunction;
import com.vaadin.ui.Link;
import com.vaadin.ui.UI;
import com.vaadin.ui.declarative.Design;
import com.vaadin.v7.ui.PasswordField;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;
import java.util.TimeZone;

import org.apache.logging.log4j.Logger;

@DesignRoot
public class LoginView extends AbstractView
{
    static final Logger logger        = LogUtils.getLogger(LoginView.class);

    /**
     * The empty name makes this the navigator's default view, so an empty fragment lands here.
     */
    public static final String  NAME      = "";

    public static final String  GUEST_DIR = "/guest";

    private FormManager         form      = new FormManager();

    private Embedded            logoImage;
    private TextField           userNameField;
    private HorizontalLayout    passwordLayout;
    private PasswordField       passwordField;
    private Button              forgotButton;
    private Button              loginButton;
    private Button              signupButton;
    private Link                signupLink;
    /**
     * Read from configuration when the view is created; the casts expect a Boolean and two
     * Strings.
     */
    private boolean             guestAccess   = (Boolean) Configs
            .get("melrelix.guest.user.access");
    private String              guestUserName = (String) Configs
            .get("melrelix.guest.user.name");
    private String              guestUserPassword = (String) Configs
            .get("melrelix.guest.user.password");

    private Navigator           navigator;

    public LoginView()
    {

        Design.read(this);

        UserService userService = ((Servlet) VaadinServlet.getCurrent()).getUserService();

        // Replaces the default manager once the design has bound loginButton.
        form = new FormManager(true, null, loginButton);

        Windows.attachLogo(logoImage);

        // Cloud installations log in by email address and check its format; others take a plain
        // user name with no format validator.
        if (isCloud())
        {
            userNameField.setCaption(Localise.format("Email address"));
            userNameField.setInputPrompt(Localise.format("enter your email address"));
            userNameField.addValidator(new MailValidator());
        }
        else
        {
            userNameField.setCaption(Localise.format("User name"));
            userNameField.setInputPrompt(Localise.format("enter your user name"));
        }
        form.addField(userNameField);
        form.setFocusField(userNameField);
        passwordField.setCaption(Localise.format("Password"));
        form.addField(passwordField);
        // The typed name is passed on only if it passes the field's validators, so ForgotView
        // never prefills an invalid address.
        if (userService != null && userService.canResetPassword())
        {
            forgotButton.setDescription(Localise.format("Forgot your password?"));
            forgotButton.addClickListener((Button.ClickListener & Serializable) event ->
            {
                if (userNameField.isValid())
                    getSession().setAttribute(ForgotView.USER_NAME, userNameField.getValue());
                navigator.navigateTo(ForgotView.NAME);
            });
            passwordLayout.addStyleName("bc-input-button");
        }
        else
            forgotButton.setVisible(false);

        loginButton.setCaption(Localise.format("Log in"));
        loginButton.setDisableOnClick(true);
        loginButton.setClickShortcut(ShortcutAction.KeyCode.ENTER);
        form.setLabel(FormManager.Mode.CREATE, "Log in");
        // A null next view means login failed, and NAME means staying on this view. The form is
        // cleared in every case once the action ends.
        form.addActionListener(action ->
        {
            String nextView = authenticateUser();
            if (nextView != null && !nextView.equals(NAME))
            {
                // Keep the password so it can be retrieved by the
                // change password view after it's been cleared.

                if (nextView.equals("password"))
                    getSession().setAttribute("password",
                            passwordField.getValue());
                navigator.navigateTo(nextView);
            }
            form.reset();
        });
        form.set(FormManager.Mode.CREATE, true);

        // At most one of the sign-up button and the sign-up link is shown. The button opens the
        // in-app sign-up view when the service can create users; otherwise the link opens an
        // external request page. Without a user service neither is shown.
        if (isCloud())
        {
            signupButton.setCaption(Localise.format("or sign up"));
            signupButton.addClickListener(
                    (Button.ClickListener & Serializable) event -> navigator.navigateTo("signup"));
            signupButton
                    .setVisible(userService != null && userService.canCreateUser());

            signupLink.setCaption(Localise.format("or sign up"));
            signupLink
                    .setResource(new ExternalResource("http://vendor.example/contact/"
                            + "?type=beta&subject=MelreLix Cloud early access request"));
            signupLink.setTargetName("_signup");
            signupLink.setVisible(userService != null && !userService.canCreateUser());
        }

    }

    /**
     * Returns null after showing a connection failure. Otherwise the connection becomes the
     * session's login state before the time zone is set and the next view is chosen.
     */
    private String authenticateUser()
    {
        CommandConnection connection;
        try
        {
            connection = ((Servlet) VaadinServlet.getCurrent()).getConnection(
                    userNameField.getValue(), passwordField.getValue());
        }
        catch (ConnectionException e)
        {
            showConnectionException(e, false);
            return null;
        }
        getSession().setAttribute(CommandConnection.class, connection);
        initTimeZone();
        return getNextView(connection.getUser());
    }

    /**
     * Does nothing when the page already has a time zone. Otherwise it registers a callback that
     * the browser calls with its zone name as detected by jstz. The server's default zone is used
     * when TimeUtils returns no zone for that name. The UI is looked up again inside the callback
     * because it may be gone by the time the browser answers.
     */
    private void initTimeZone()
    {
        TimeZone timeZone = MelreLixUtils.getTimeZone(getUI().getPage(), false);
        if (timeZone != null) return;
        JavaScript.getCurrent().addFunction("bc.client.timezone",
                (JavaScriptFunction & Serializable) arguments ->
                {
                    TimeZone browserTimeZone = TimeUtils
                            .getTimeZone(arguments.getString(0));
                    UI ui = getUI();
                    MelreLixUtils.setTimeZone(ui != null ? ui.getPage() : null,
                            browserTimeZone != null ? browserTimeZone : TimeZone.getDefault());
                });
        JavaScript.getCurrent().execute("bc.client.timezone(jstz.determine().name())");
    }


    public void enter(ViewChangeListener.ViewChangeEvent event)
    {
        navigator = event.getNavigator();

        VaadinSession session = getSession();

        logoImage.setDescription(Program.getVersion().toString());

        // Terminate any current user sessions (could happen on a re-login).

        CommandConnection connection = session
                .getAttribute(CommandConnection.class);
        // A connection left from an earlier login in the same session has its windows closed and
        // is itself closed before its session slot is cleared.
        if (connection != null)
        {
            Windows.closeAll();
            connection.close();
            session.setAttribute(CommandConnection.class, null);
        }

        // Also drops the password kept for the change password view, so it does not outlive the
        // visit.
        session.setAttribute(User.class, null);
        session.setAttribute("password", null);

        form.reset();

        // The hint appears only when guest access is on and the path ends in GUEST_DIR; when the
        // guest name and password are the same, one value is shown for both.
        if (guestAccess
                && getUI().getPage().getLocation().getPath().endsWith(GUEST_DIR))
            if (guestUserName.equals(guestUserPassword))
                showInfo("Enter '<b>%s</b>' for both the user name and password, to login "
                        + "as a guest user.", guestUserName);
            else
                showInfo("Enter '<b>%s</b> & <b>%s</b>' for user name & password "
                        + "respectively, to login as a guest user.", guestUserName,
                        guestUserPassword);
    }
}
