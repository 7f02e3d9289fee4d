/*
 * Static helpers for Vaadin views: an early-access check on the page URL, and ways to apply UI
 * changes now or after a delay.
 */
package com.melrelix.web.view.app;

import com.melrelix.core.LogUtils;
import com.melrelix.core.NetUtils;
import com.vaadin.server.Page;
import com.vaadin.ui.UI;

import org.apache.logging.log4j.Logger;

public class VaadinUtils {

  static final Logger logger           = LogUtils.getLogger(VaadinUtils.class);

  public static final String ITEM_ID            = "itemId";

  public static boolean isEarlyAccess() {
    // True when the current page's query string, as parsed by NetUtils.parseQuery, has an "eap"
    // key; requires a current Page.
    return NetUtils.parseQuery(Page.getCurrent().getLocation().getQuery()).containsKey("eap");
  }

  public static void update(final UI    ui,
                            final Runnable updates) {
    // With no attached UI, the updates run at once on the calling thread without any session lock.
    // The NullPointerException is created only to log the stack at debug level.
    if (ui == null || !ui.isAttached()) {
      if (logger.isDebugEnabled()) {
        logger.debug("Null ui", new NullPointerException());
      }
      updates.run();
    } else {
      ui.access(updates);
    }
  }

  public static void update(final UI     ui,
                            final Runnable updates,
                            final long   delay) {
    // The Runnable is run on a new thread, which waits for the whole delay, in milliseconds,
    // before the update.
    new Thread(new Runnable() {
      // An interrupt during the sleep drops the update: it is logged, and the updates never run.
      public void run() {
        try {
          Thread.sleep(delay);
          VaadinUtils.update(ui, updates);
        } catch (InterruptedException e) {
          logger.error("unexpectedly interrupted", e);
        }
      }
    }).start();
  }

}
