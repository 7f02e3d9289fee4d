/*
 * Non-nullable checkbox that places its footer beside the button rather than below it.
 */
package com.melrelix.web.view.app.widgets;

public class CheckBoxHorizontal extends CheckBox {

  public CheckBoxHorizontal() {
    super(false, false);
  }
}
