/*
 * Password reset screen: the user enters an email address, asks for a verification code, then
 * enters that code and a new password. The send-code button calls the user service's one-argument
 * resetPassword. The form's Reset action runs resetPassword, which submits address, code and new
 * password, then logs in with the new password and stores the connection in the session before
 * navigating on. enter sends the user to the login view when there is no user service, and
 * prefills the address LoginView leaves in the session under USER_NAME.
 */
package com.melrelix.web.view.user;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.user.UserService;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.ConnectionException;
import com.melrelix.web.Servlet;
import com.melrelix.web.Windows;
import com.melrelix.web.view.AbstractView;
import com.melrelix.web.view.app.FormManager;
import com.vaadin.annotations.DesignRoot;
import com.vaadin.event.ShortcutAction;
import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.Notification;
import com.vaadin.ui.declarative.Design;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.validator.EmailValidator;
import com.vaadin.v7.ui.PasswordField;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;

import org.apache.logging.log4j.Logger;

@DesignRoot
public class ForgotView extends AbstractView
{
    static final Logger logger = LogUtils.getLogger(ForgotView.class);

    public static final String  NAME      = "forgot";
    /**
     * Session attribute key through which LoginView hands over the typed address; enter reads it
     * and then clears it.
     */
    public static final String  USER_NAME = "userName";

    /**
     * Replaced in the constructor once the declarative design has bound resetButton.
     */
    private FormManager         form      = new FormManager();

    private Embedded            logoImage;
    private TextField           emailField;
    private PasswordField       tokenField;
    private Button              tokenButton;
    private PasswordField       newPasswordField;
    private Button              resetButton;
    private Button              cancelButton;

    private Navigator           navigator;
    private UserService         userService;

    public ForgotView()
    {

        // Must come first, because it binds the design's components to the fields above, and all
        // of them are used right after.
        Design.read(this);

        userService = ((Servlet) VaadinServlet.getCurrent()).getUserService();

        form = new FormManager(true, null, resetButton);

        Windows.attachLogo(logoImage);

        emailField.setCaption(Localise.format("Email address"));
        emailField
                .addValidator(new EmailValidator(Localise.format("Invalid email address.")));
        // Keeps the send-code button in step with the address: it is enabled only while the
        // address passes the email validator, and its tooltip names where the code will go.
        emailField.addValueChangeListener((Property.ValueChangeListener & Serializable) event ->
        {
            tokenButton.setDescription(
                    Localise.format("Send verifaction code to %s", emailField.getValue()));
            tokenButton.setEnabled(emailField.isValid());
        });
        form.addField(emailField);
        form.setFocusField(emailField);
        tokenField.setCaption(Localise.format("Verification code"));
        form.addField(tokenField);
        tokenButton.setIcon(FontAwesome.MAIL_FORWARD);
        // Sends a code to the current address. On failure the form is cleared and the button
        // disabled, so the user must retype the address. An unknown user gets a plain error alert;
        // other reasons get the general error display.
        tokenButton.addClickListener((Button.ClickListener & Serializable) event ->
        {
            String email = emailField.getValue();
            try
            {
                userService.resetPassword(email);
                tokenField.focus();
                showInfo("Verification code sent to %s", email);
            }
            catch (ServiceException e)
            {
                if (e.getReason() == ServiceException.Reason.UNKNOWN_USER)
                    showAlert(Notification.Type.ERROR_MESSAGE, false, e.getMessage());
                else
                    showError(e.getMessage());
                form.reset();
                tokenButton.setEnabled(false);
            }
        });

        newPasswordField.setCaption(Localise.format("New password"));
        form.addField(newPasswordField);

        resetButton.setCaption(Localise.format("Reset"));
        // Disabling on click and binding Enter keep a second submission from starting while a
        // reset is being processed.
        resetButton.setDisableOnClick(true);
        resetButton.setClickShortcut(ShortcutAction.KeyCode.ENTER);
        form.setLabel(FormManager.Mode.CREATE, "Reset");
        // A null next view means the reset or login failed and the error was already shown, so the
        // user stays here.
        form.addActionListener(action ->
        {
            String nextView = resetPassword();
            if (nextView != null) navigator.navigateTo(nextView);
        });
        form.set(FormManager.Mode.CREATE, true);

        cancelButton.setCaption(Localise.format("or cancel"));
        cancelButton.addClickListener((Button.ClickListener & Serializable) event ->
        {
            form.reset();
            navigator.navigateTo(LoginView.NAME);
        });
    }

    /**
     * Returns the view to show next, or null on any failure. Step one asks the service to reset
     * using the code. Step two opens a connection with the new password, so success leaves the
     * user logged in.
     */
    private String resetPassword()
    {
        String name = emailField.getValue();
        try
        {
            userService.resetPassword(name, tokenField.getValue(),
                    newPasswordField.getValue());
        }
        catch (ServiceException e)
        {
            showAlert(Notification.Type.ERROR_MESSAGE, false, e.getMessage());
            // The reason picks what is cleared and focused. A bad code clears the code box and
            // focuses the send button so a new code can be requested. A rejected new password
            // clears only that box. Any other reason clears the form and returns focus to the
            // address.
            ServiceException.Reason reason = e.getReason();
            if (reason == ServiceException.Reason.INVALID_PASSWORD)
            {
                form.reset(tokenField);
                tokenButton.focus();
            }
            else if (reason == ServiceException.Reason.INVALID_NEW_PASSWORD)
            {
                form.reset(newPasswordField);
                newPasswordField.focus();
            }
            else
            {
                form.reset();
                emailField.focus();
            }
            if (reason == ServiceException.Reason.INVALID_PASSWORD
                    || reason == ServiceException.Reason.INVALID_NEW_PASSWORD)
                showAlert(Notification.Type.ERROR_MESSAGE, false, e.getMessage());
            else
            {
                // Only reasons other than the two input errors are logged with the stack trace.
                logger.error("Problem resetting password for user {}", name, e);
                showFatal("Problem resetting %s's password ", name);
            }
            return null;
        }
        try
        {
            // Reads the new password before the finally block clears the form.
            CommandConnection connection = ((Servlet) VaadinServlet.getCurrent())
                    .getConnection(name, newPasswordField.getValue());
            // Later views find the logged-in connection under its class key, just as after a
            // normal login in LoginView.
            getSession().setAttribute(CommandConnection.class, connection);
            return getNextView(connection.getUser());
        }
        catch (ConnectionException e)
        {
            form.reset();
            showConnectionException(e, false);
            return null;
        }
        finally
        {
            // Runs on success too, so neither the code nor the new password stays in the form.
            form.reset();
        }
    }

    public void enter(ViewChangeListener.ViewChangeEvent event)
    {
        VaadinSession session = getSession();

        navigator = event.getNavigator();

        // Without a user service (cloud mode off) there is no reset, as the login view shows.
        if (userService == null) { navigator.navigateTo(LoginView.NAME); return; }

        // Clears whatever an earlier visit left before prefilling.
        form.reset();

        // Prefill the email address handed over by the login view, if any.

        String email = (String) session.getAttribute(USER_NAME);
        // The attribute is cleared after use, so a later visit starts blank. Without a handed-over
        // address, the send button starts disabled until a valid address is typed.
        if (!StringUtils.isNullOrEmpty(email))
        {
            emailField.setValue(email);
            session.setAttribute(USER_NAME, null);
            tokenField.focus();
        }
        else
        {
            emailField.focus();
            tokenButton.setEnabled(false);
        }
    }

}
