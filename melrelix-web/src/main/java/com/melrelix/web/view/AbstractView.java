/*
 * Static helpers shared by the views: they pick the view a signed-in user should go to from
 * account status, role, plan property and license, and they show notifications. Every show method
 * passes through showAlert, which localises the message and, for fatal alerts, appends a support
 * link. The link is built lazily from configuration and cached in a static field. The cloud flag
 * is read once from configuration and decides whether a user without a plan is sent to subscribe
 * and whether a missing license is fatal.
 */
package com.melrelix.web.view;

import com.melrelix.core.Configs;
import com.melrelix.core.License;
import com.melrelix.core.Localise;
import com.melrelix.core.Role;
import com.melrelix.core.StringUtils;
import com.melrelix.core.user.User;
import com.melrelix.messaging.ConnectionException;
import com.melrelix.web.view.app.Notify;
import com.vaadin.navigator.View;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

public abstract class AbstractView extends VerticalLayout implements View {

  /**
   * Cached anchor markup; null means not built yet, and it is filled on the first getSupportLink
   * call.
   */
  private static String           supportLink      = null;
  /**
   * Read once when the class loads, so later configuration changes are not seen here.
   */
  private static boolean          cloud            = (Boolean) Configs.get( "MELRELIX_CLOUD" );

  public static boolean isCloud()
  {
    return cloud;
  }


  public static String getNextView( User user )
  {
    // An empty result means no view was chosen: a null user, an unmatched license state, or any
    // branch that shows a fatal alert.
    String view = "";

    if ( user == null ) return view;

    switch ( user.getStatus() ) {

    case ENABLED:

      // Admins skip the plan and license checks only when the admin-license setting is false.
      if ( user.hasRole( Role.ADMIN ) && ! (Boolean) Configs.get( "melrelix.admin.role.license.required" ))
        return "desktop";

      License license = user.getLicense();

      // No plan property: cloud goes to "subscribe", otherwise "desktop"; the license is not
      // looked at.
      if ( StringUtils.isNullOrEmpty( user.getProperty( "plan" ))) {
        if ( cloud )
          view = "subscribe";
        else
          view = "desktop";
      }

      else
        
        if ( license == null ) {
          // Plan set but no license: cloud shows a fatal alert and returns "", otherwise
          // "desktop".
          if ( cloud )
            showFatal( "Unlicensed" );
          else
            view = "desktop";
        }

        else

          if ( license.isActive() )
            view = "desktop";

          else

            if ( ! license.isValid() )
              showFatal( "License is invalid" );

            else

              if ( license.isExpired() )
                showFatal( "License has expired" );
      break;

    case DISABLED:
      showFatal( "Account locked" );
      break;

    // Expired or unverified accounts are sent to the password view.
    case EXPIRED: case UNVERIFIED:
      view = "password";
      break;
    }
    return view;
  }


  public static String getCancelView( User user )
  {
    // Re-runs getNextView, so any fatal alert it raises is shown again; anything but "desktop"
    // gives "".
    return getNextView( user ).equals( "desktop" ) ? "desktop" : "";
  }


  /**
   * Each known reason becomes an error alert; showEmail decides whether the support link is
   * appended.
   */
  protected static void showConnectionException( ConnectionException e, boolean showEmail )
  {
    switch ( e.getReason() ) {
    case AUTHENTICATION_ERROR:
      showAlert( Notification.Type.ERROR_MESSAGE, showEmail, "User name or password incorrect" );
      break;

    case TIMEOUT_ERROR:
      showAlert( Notification.Type.ERROR_MESSAGE, showEmail, "Time out confirming password" );
      break;

    case CONNECTION_ERROR:
      showAlert( Notification.Type.ERROR_MESSAGE, showEmail, "Could not connect to a %s server", "MelreLix" );
      break;

    case UNKNOWN:
      showAlert( Notification.Type.ERROR_MESSAGE, showEmail, "Unexpected error - %s", e.getMessage());
      break;
    }
  }


  public static void showError( String format, Object... args )
  {
    showAlert( Notification.Type.ERROR_MESSAGE, false, format, args );
  }


  public static void showFatal( String format, Object... args )
  {
    // Differs from showError only in appending the support contact.
    showAlert( Notification.Type.ERROR_MESSAGE, true, format, args );
  }


  public static void showWarning( String format, Object... args )
  {
    showAlert( Notification.Type.WARNING_MESSAGE, false, format, args );
  }


  public static void showInfo( String format, Object... args )
  {
    showAlert( Notification.Type.HUMANIZED_MESSAGE, false, format, args );
  }


  public static void showAlert( Notification.Type type, boolean includeEmail, String format, Object... args )
  {
    String message = Localise.format( format, args );

    // Punctuation follows the message: "Account locked" becomes "Account locked, please contact
    // <link>.", while "Done." becomes "Done. Please contact <link>.".
    if ( includeEmail )
      if ( message.endsWith( "." ))
        message = Localise.format( "%s Please contact %s.",   message, getSupportLink());

      else

        message = Localise.format( "%s, please contact %s.", message, getSupportLink());

    Notify.show( Notify.notification( message, null, type, true ));
  }


  public static String getSupportLink()
  {
    // If both configuration values are null the cache stays null, so configuration is read again
    // on the next call.
    if ( supportLink == null ) {

      String url = (String) Configs.get( "melrelix.support.url" );

      // URLs starting with "http" get a target window name; any other value gets a plain anchor.
      if ( url != null )

        if ( url.startsWith( "http" ))
          supportLink =
            String.format( "<a href='%s' target='%s'>%s</a>", url, "melrelix.support.url.window", Localise.format( "support" ));
        else

          supportLink = String.format( "<a href='%s'>%s</a>", url, Localise.format( "support" ));

      else

        supportLink = (String) Configs.get( "beyondcronsupport.admin" );
    }
    return supportLink;
  }
}
