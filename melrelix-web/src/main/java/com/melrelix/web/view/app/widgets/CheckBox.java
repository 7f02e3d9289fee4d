/*
 * Boolean field drawn as a styled button with an optional HTML footer label, placed below or
 * beside it. Clicking the button cycles the value, through null as well when the box is nullable.
 * setValue swaps the icon and the bc-true, bc-false or bc-null style. Visual changes run through
 * VaadinUtils.update for the current UI.
 */
package com.melrelix.web.view.app.widgets;

import com.melrelix.core.StringUtils;
import com.melrelix.web.view.app.VaadinUtils;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.v7.ui.CustomField;

public class CheckBox extends CustomField<Boolean> implements Button.ClickListener {

  private static final Boolean defaultValue      = false;
  private static final String  defaultValueStyle = "bc-false";

  /**
   * Holds the value style currently on the button, so setValue can remove it before adding the new
   * one.
   */
  private String                 valueStyle = defaultValueStyle;
  private boolean                nullable;
  private AbstractOrderedLayout content    = null;
  private Button                 checkBox;
  private Label                  footer;
  private boolean                footerBelow;

  public CheckBox() {
    this(false, true);
  }

  public CheckBox(boolean nullable,
                  boolean footerBelow) {
    this.nullable    = nullable;
    this.footerBelow = footerBelow;
    // Content is built here so that the button and footer exist before setValue, setFooter or
    // setReadOnly use them.
    initContent();
  }

  // Common

  @Override
  protected Component initContent() {
    // Guarded so that later calls return the same layout instead of building a second one.
    if (content == null) {
      if (footerBelow) {
        content = new VerticalLayout();
        content.setSpacing(false);
      } else {
        content = new HorizontalLayout();
      }

      content.setMargin(false);

      checkBox = new Button();
      checkBox.setStyleName("bc-checkbox");
      checkBox.setStyleName(valueStyle, true);
      checkBox.addClickListener(this);
      content.addComponent(checkBox);

      footer = new Label();
      footer.setStyleName("bc-widget-footer");
      // In HTML mode, the message passed to setFooter is rendered as markup.
      footer.setContentMode(ContentMode.HTML);
      footer.setVisible(false);
      content.addComponent(footer);

      // Every new box starts at false, even a nullable one.
      setValue(defaultValue);
    }

    return content;
  }

  @Override
  public Class<? extends Boolean> getType() {
    return Boolean.class;
  }

  public void setNullable(boolean nullable) {
    this.nullable = nullable;
  }

  public void setFooter(String message) {
    VaadinUtils.update(UI.getCurrent(), () -> {
      // A null or empty message hides the footer instead of showing a blank line.
      if (!StringUtils.isNullOrEmpty(message)) {
        footer.setValue(message);
        footer.setVisible(true);
      } else {
        footer.setVisible(false);
      }
    });
  }

  @Override
  public void setReadOnly(boolean readOnly) {
    super.setReadOnly(readOnly);
    checkBox.setEnabled(!readOnly);
  }

  @Override
  public void setValue(Boolean value) {
    // The stored value is set right away, while only the style and icon update goes through
    // VaadinUtils.update.
    super.setValue(value);

    VaadinUtils.update(UI.getCurrent(), () -> {
      checkBox.setStyleName(valueStyle, false);

      if (value == null) {
        valueStyle = "bc-null";
        checkBox.setIcon(FontAwesome.MINUS);
      } else if (value) {
        valueStyle = "bc-true";
        checkBox.setIcon(FontAwesome.CHECK);
      } else {
        valueStyle = defaultValueStyle;
        checkBox.setIcon(null);
      }

      checkBox.setStyleName(valueStyle, true);
    });
  }

  // EventListener

  @Override
  public void buttonClick(Button.ClickEvent clickEvent) {
    Boolean value = getValue();
    Boolean newValue;

    // A nullable box cycles null, false, true, then back to null, so a click on true gives null.
    if (nullable) {
      if (value == null) {
        newValue = false;
      } else if (!value) {
        newValue = true;
      } else {
        newValue = null;
      }
    } else {
      // Non-nullable: a null value is treated as false.
      newValue = !Boolean.TRUE.equals(value);
    }

    setValue(newValue);
  }
}
