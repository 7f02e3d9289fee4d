/*
 * Static helpers that build and show Vaadin notifications with localised text. The error, warning,
 * info and tray overloads all pass through notification(), which sets the text and optional bar
 * styling. They then pass through show(), which displays the result on the current UI. HTML
 * content is enabled, so callers must escape any plain text they pass in.
 */
package com.melrelix.web.view.app;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.StringUtils;
import com.vaadin.server.Page;
import com.vaadin.shared.Position;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Notification.Type;
import com.vaadin.ui.UI;

import org.apache.logging.log4j.Logger;

public class Notify {

  static final Logger    logger                   = LogUtils.getLogger(Notify.class);

  public static final String  BAR_STYLE                = "bar";
  /**
   * Milliseconds an error bar stays visible.
   */
  public static final int     BAR_ERROR_DELAY          = 3000;

  public static void error(final String caption) {
    error(caption, false);
  }

  public static void error(final String caption,
                           final boolean bar) {
    show(notification(caption, null, Type.ERROR_MESSAGE, bar));
  }

  public static void error(final String caption,
                           final String description) {
    error(caption, description, false);
  }

  public static void error(final String caption,
                           final String description,
                           final boolean bar) {
    show(notification(caption, description, Type.ERROR_MESSAGE, bar));
  }

  public static void warning(final String caption) {
    warning(caption, false);
  }

  public static void warning(final String caption,
                             final boolean bar) {
    show(notification(caption, null, Type.WARNING_MESSAGE, bar));
  }

  public static void warning(final String caption,
                             final String description) {
    warning(caption, description, false);
  }

  public static void warning(final String caption,
                             final String description,
                             final boolean bar) {
    show(notification(caption, description, Type.WARNING_MESSAGE, bar));
  }

  public static void info(final String caption) {
    info(caption, false);
  }

  public static void info(final String caption,
                          final boolean bar) {
    show(notification(caption, null, Type.HUMANIZED_MESSAGE, bar));
  }

  public static void info(final String caption,
                          final String description) {
    info(caption, description, false);
  }

  public static void info(final String caption,
                          final String description,
                          final boolean bar) {
    show(notification(caption, description, Type.HUMANIZED_MESSAGE, bar));
  }

  /**
   * Tray notifications never use bar styling.
   */
  public static void tray(final String caption) {
    show(notification(caption, null, Type.TRAY_NOTIFICATION, false));
  }

  public static void tray(final String caption,
                          final String description) {
    show(notification(caption, description, Type.TRAY_NOTIFICATION, false));
  }

  /**
   * Localises the caption, and also the description when it is not null or empty. In bar mode the
   * Vaadin type is always WARNING_MESSAGE, the bar sits at the top centre, and the style name is
   * the requested type's style plus "bar". For example, an error bar gets the error type's style
   * followed by " bar" and a 3000 ms delay. Other bars keep the warning type's default delay.
   */
  public static Notification notification(final String            caption,
                                          final String            description,
                                          final Notification.Type type,
                                          final boolean           bar) {
    Notification notification = new Notification(Localise.format(caption),
                                                 ((bar) ? Type.WARNING_MESSAGE : type));
    if (!StringUtils.isNullOrEmpty(description)) {
      notification.setDescription(Localise.format(description));
    }
    // Caption and description are rendered as HTML, so user or server text must be escaped before
    // it reaches here.
    notification.setHtmlContentAllowed(true);

    if (bar) {
      notification.setStyleName(type.getStyle() + " " + BAR_STYLE);
      notification.setPosition(Position.TOP_CENTER);
      if (type == Type.ERROR_MESSAGE) {
        notification.setDelayMsec(BAR_ERROR_DELAY);
      }
    }

    return notification;
  }

  /**
   * Needs a current UI on the calling thread; the notification is shown under that UI's session
   * lock through access. Without a current UI nothing is shown, and an error is logged with a new
   * Exception to record the calling stack.
   */
  public static void show(final Notification notification) {
    UI ui = UI.getCurrent();
    if (ui != null) {
      ui.access(new Runnable() {
        @Override
        public void run() {
          // Page.getCurrent is read inside run, where access has made this UI current.
          notification.show(Page.getCurrent());
        }
      });
    } else {
      logger.error("no current page for notification", new Exception());
    }
  }

}
