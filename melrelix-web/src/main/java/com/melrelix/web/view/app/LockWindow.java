/*
 * Modal, unclosable lock screen that asks for the password again on an existing command
 * connection. Each unlock attempt calls connection.authenticate. Success closes the window; each
 * failure counts unlockAttempts down until, at zero, the user is notified and logged out. Logging
 * out closes all windows and navigates to the empty view. attach resets the counter each time the
 * window is shown and will not attach without a connection, so the no-argument constructor needs
 * setConnection before the window is added.
 */
package com.melrelix.web.view.app;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.web.Windows;
import com.vaadin.annotations.DesignRoot;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.declarative.Design;
import com.vaadin.v7.ui.PasswordField;

import java.io.Serializable;

@DesignRoot
public class LockWindow extends Windows.Window {

  private static final String          WINDOW_TITLE    = "MelreLix unlock";

  private              FormManager     form            = new FormManager();

  private              Embedded        logoImage;
  private              Label           messageLabel;
  private              PasswordField   passwordField;
  private              Button          unlockButton;
  private              Button          logoutButton;

  private              CommandConnection connection;

  /**
   * Read once when the class loads; the cast expects the configured value to be an Integer.
   */
  private static       int               UNLOCK_ATTEMPTS = (Integer)Configs.get("melrelix.connection.unlock.attempts");
  /**
   * Countdown for this window, restored to UNLOCK_ATTEMPTS on every attach.
   */
  int                                    unlockAttempts  = UNLOCK_ATTEMPTS;

  public LockWindow() {
    this(null);
  }

  public LockWindow(final CommandConnection connection) {
    super(WINDOW_TITLE);
    this.connection = connection;

    // Binds the design components to the fields above by name; they are null until then.
    Design.read(this);

    center();
    setClosable(false);
    setDraggable(false);
    setModal(true);

    // Replaces the field's initial FormManager with one tied to unlockButton; fields must be added
    // to this instance.
    form = new FormManager(true, null, unlockButton);
    Windows.attachLogo(logoImage);
    messageLabel.setValue(Localise.format("Locked due to inactivity."));
    passwordField.setCaption(Localise.format("Password"));
    form.addField(passwordField);
    unlockButton.setDisableOnClick(true);
    unlockButton.setClickShortcut(KeyCode.ENTER);
    form.setLabel(FormManager.Mode.CREATE, "Unlock");
    form.addActionListener(action -> unlock());
    form.set(FormManager.Mode.CREATE, true);

    logoutButton.setCaption("or Log out");
    logoutButton.addClickListener((Button.ClickListener & Serializable)event -> { logout(); });
  }

  public void setConnection(final CommandConnection connection) {
    this.connection = connection;
  }

  public void setMessage(final String message) {
    messageLabel.setValue(message);
  }

  private void unlock() {
    if (connection.authenticate(passwordField.getValue())) {
      form.reset();
      close();
    } else {
      form.reset();
      // With 3 allowed attempts, the third failure takes the count from 1 to 0 and logs out. A
      // negative setting never reaches zero, so failures then never log out.
      if (--unlockAttempts == 0) {
        Notify.error(Localise.format("Too many password failures"), true);
        logout();
      }
    }
  }

  private void logout() {
    // The UI is read inside access and kept in a local before Windows.closeAll, so navigation does
    // not depend on this window still being attached.
    getUI().access(() -> {
      UI ui = getUI();
      Windows.closeAll();
      ui.getNavigator().navigateTo("");
    });
  }

  @Override
  public void attach() {
    // Without a connection, super.attach is skipped and only an error is shown.
    if (connection == null) {
      Notify.error(Localise.format("Connection undefined in lock window"));
    } else {
      super.attach();
      // A configured count of 0 allows no attempts: the user is logged out as soon as the window
      // attaches.
      if (UNLOCK_ATTEMPTS == 0) {
        logout();
      } else {
        unlockAttempts = UNLOCK_ATTEMPTS;
      }
    }
  }

}
