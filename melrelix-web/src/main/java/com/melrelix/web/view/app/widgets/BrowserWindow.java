/*
 * Window whose whole content is a frame loading the given URL; show adds it to the current UI, or
 * brings it to the front if it is already attached.
 */
package com.melrelix.web.view.app.widgets;

import com.melrelix.web.Windows;
import com.vaadin.server.ExternalResource;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

public class BrowserWindow extends Windows.Window {

  public static final String STYLE = "t-browserwindow";

  private BrowserFrame page;

  public BrowserWindow(String url) {
    setStyleName(STYLE);

    VerticalLayout content = new VerticalLayout();
    content.setSizeFull();
    setContent(content);

    page = new BrowserFrame();
    page.setSource(new ExternalResource(url));
    page.setSizeFull();
    content.addComponent(page);
    content.setExpandRatio(page, 1.0f);
  }

  public void show() {
    // The attachment check lets show be called again on the same instance.
    if (isAttached()) {
      bringToFront();
    } else {
      UI.getCurrent().addWindow(this);
    }
  }
}
