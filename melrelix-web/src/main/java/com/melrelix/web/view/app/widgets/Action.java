/*
 * Lists the actions an action button can show, each bound to a FontAwesome icon, with UNDEF
 * marking a button that has no action.
 */
package com.melrelix.web.view.app.widgets;

import com.vaadin.server.FontAwesome;

public enum Action
{
  ADD(FontAwesome.PLUS_CIRCLE),
  DEFAULT(FontAwesome.ARROW_CIRCLE_UP),
  DELETE(FontAwesome.MINUS_CIRCLE),
  HELP(FontAwesome.QUESTION_CIRCLE),
  REFRESH(FontAwesome.REFRESH),
  UNDEF(FontAwesome.QUESTION_CIRCLE);

  private FontAwesome icon;

  Action(FontAwesome icon) {
    this.icon = icon;
  }

  public FontAwesome getIcon() {
    return this.icon;
  }
}
