/*
 * Lets a signed-in user cancel their subscription after confirming in a dialog. enter() finds the
 * session user and loads its subscription, and initMessage() shows either the plan and period end
 * or, if already cancelled, the cancel and expiry dates, enabling the button only in the first
 * case. The button opens the confirm dialog, whose close listener runs the cancellation only when
 * confirmed and then re-enables the button, which disables itself on click.
 */
package com.melrelix.web.view.user;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.web.ConfirmDialog;
import com.melrelix.web.Servlet;
import com.melrelix.web.Windows;
import com.melrelix.web.view.AbstractView;
import com.stripe.exception.StripeException;
import com.stripe.model.Subscription;
import com.vaadin.annotations.DesignRoot;
import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.VaadinServlet;
import com.vaadin.ui.Button;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.Label;
import com.vaadin.ui.Window;
import com.vaadin.ui.declarative.Design;

import java.text.DateFormat;
import java.util.Date;

import org.apache.logging.log4j.Logger;

@DesignRoot
public class UnsubscribeView extends AbstractView {

  static final Logger logger = LogUtils.getLogger(UnsubscribeView.class);

  public static final String NAME = "unsubscribe";

  private Embedded logoImage;

  private Label messageLabel;

  private Button unsubscribeButton;
  private Button cancelButton;

  private Navigator navigator;

  private User user;
  private Subscription subscription;
  private ConfirmDialog confirm;

  public UnsubscribeView() {
    confirm = new ConfirmDialog();

    Design.read(this);

    Windows.attachLogo(logoImage);

    unsubscribeButton.setCaption(Localise.format("Unsubscribe"));
    unsubscribeButton.setEnabled(false);
    unsubscribeButton.setDisableOnClick(true);
    unsubscribeButton.addClickListener(new Button.ClickListener() {
      @Override
      public void buttonClick(Button.ClickEvent event) {
        // Only opens the dialog; the cancellation runs in the dialog's close listener.
        getUI().addWindow(confirm);
      }
    });

    confirm.setTitle(null);
    confirm.setMessage(Localise.format("Are you sure you wish to cancel your MelreLix subscription?"));
    confirm.setConfirm("Unsubscribe");
    confirm.setCancelPrimary(true);
    confirm.addCloseListener(new Window.CloseListener() {
      @Override
      public void windowClose(Window.CloseEvent e) {
        // Runs on every close; cancelling happens only when the user confirmed, and a null next
        // view keeps this view.
        if (confirm.isConfirmed()) {
          String nextView = unsubscribeUser();
          if (nextView != null)
            navigator.navigateTo(nextView);
        }

        // Needed because the button disables itself when clicked.
        unsubscribeButton.setEnabled(true);
      }
    });

    cancelButton.setCaption(Localise.format("or cancel"));
    cancelButton.addClickListener(new Button.ClickListener() {
      @Override
      public void buttonClick(Button.ClickEvent event) {
        navigator.navigateTo(getCancelView(user));
      }
    });
  }

  private void initMessage() {
    DateFormat dateFormat = DateFormat.getDateInstance();
    // Subscription times are seconds since the epoch, so multiplying by 1000L gives the
    // milliseconds Date expects in long arithmetic, e.g. 60 becomes 60000.
    Date expiry = new Date(subscription.getCurrentPeriodEnd() * 1000L);

    // A null cancellation time means the subscription is still active, so cancelling is offered;
    // otherwise both dates are shown and the button stays off.
    if (subscription.getCanceledAt() == null) {
      messageLabel.setValue(Localise.format("Cancel your MelreLix <b>%s</b> subscription on <b>%s</b>.",
          subscription.getPlan().getName(), dateFormat.format(expiry)));
      unsubscribeButton.setEnabled(true);
    }
    else {
      Date canceled = new Date(subscription.getCanceledAt() * 1000L);

      messageLabel.setValue(
          Localise.format("Your <b>%s</b> subscription was cancelled on <b>%s</b>, and is due to expire on <b>%s</b>.",
              subscription.getPlan().getName(), dateFormat.format(canceled), dateFormat.format(expiry)));
      unsubscribeButton.setEnabled(false);
    }
  }

  /**
   * Asks the payment service to cancel the user's subscription and reports a failure with the user
   * and plan names; it returns null, so the close listener stays on this view.
   */
  private String unsubscribeUser() {
    try {
      ((Servlet) VaadinServlet.getCurrent()).getStripeService().cancelSubscription(user);
    }
    catch (StripeException e) {
      showFatal("Could not unsubscribe %s from %s", user.getName(), subscription.getPlan().getName());
    }

    return null;
  }

  @Override
  public void enter(ViewChangeListener.ViewChangeEvent event) {
    navigator = event.getNavigator();

    CommandConnection connection = (CommandConnection) getSession().getAttribute(CommandConnection.class);
    // Without a connection or a signed-in user the view navigates to the empty view name.
    if (connection == null || connection.getUser() == null) {
      navigator.navigateTo("");
      return;
    }

    user = connection.getUser();

    try {
      // A failed lookup or a missing subscription shows a fatal message and returns before the
      // message and button are set.
      subscription = ((Servlet) VaadinServlet.getCurrent()).getStripeService().getSubscription(user);
    }
    catch (StripeException e) {
      logger.error("Could not get subscription for {} - {}", user.getName(), e.getMessage());
      showFatal("Could not get Stripe subscription for %s", user.getName());
      return;
    }

    if (subscription == null) {
      showFatal("No subscription found");
      return;
    }

    initMessage();
  }

}
