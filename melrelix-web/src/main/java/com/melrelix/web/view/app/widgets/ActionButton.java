/*
 * Button whose icon, style and visibility follow an Action, and which puts the bc-has-action style
 * on the component just before it in its parent while enabled.
 */
package com.melrelix.web.view.app.widgets;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;

public class ActionButton extends Button {

  private Action    action   = null;
  private Component previous = null;

  public ActionButton() {
    this(Action.UNDEF);
  }

  public ActionButton(Action action) {
    setAction(action);
    addStyleName("bc-action-button");
  }

  public Action getAction() {
    return this.action;
  }

  public void setAction(Action action) {
    if (this.action != null) {
      // The old action's style is removed so that only one bc-action-* style applies at a time.
      removeStyleName(getStyleName(this.action));
    }

    this.action = action;
    addStyleName(getStyleName(action));

    if (action != Action.UNDEF) {
      setIcon(action.getIcon());
    } else {
      setIcon(null);
    }

    // Reapplies the current enabled state so that visibility and the neighbour's style follow the
    // new action.
    setEnabled(isEnabled());
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // An UNDEF button stays hidden even when enabled.
    setVisible(action == Action.UNDEF ? false : enabled);

    // The preceding sibling is found by scanning the parent up to this button, and the result is
    // cached; while the button is detached or is the first child, previous stays null and the scan
    // runs again on the next call.
    if (previous == null) {
      HasComponents parent = getParent();

      if (parent != null) {
        for (Component component : parent) {
          if (component == this) {
            break;
          }

          previous = component;
        }
      }
    }

    if (previous != null) {
      if (!enabled) {
        previous.removeStyleName("bc-has-action");
      } else {
        previous.addStyleName("bc-has-action");
      }
    }
  }

  private String getStyleName(Action action) {
    // For example, DELETE gives bc-action-delete.
    return String.format("bc-action-%s", action.toString().toLowerCase());
  }
}
