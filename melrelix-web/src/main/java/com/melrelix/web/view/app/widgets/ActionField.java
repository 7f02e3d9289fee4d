/*
 * Contract for a field with an attached action button, giving access to its current Action and to
 * click listeners on that button.
 */
package com.melrelix.web.view.app.widgets;

import com.vaadin.ui.Button;

public interface ActionField
{
  public Action getAction();
  public void setAction(Action action);

  public void addActionListener(Button.ClickListener listener);
  public void removeActionListener(Button.ClickListener listener);
}
