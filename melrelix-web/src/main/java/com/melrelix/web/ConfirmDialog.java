/*
 * Modal yes/no dialog laid out by Vaadin's declarative design, with an optional title, message and
 * text input. The constructor binds the components and fills them through the same chainable
 * setters that callers use later. It also wires the buttons so that either one records the choice
 * in confirmed and closes the window. Callers read isConfirmed and getInput once the window has
 * closed, and the confirm button is disabled while a visible input field holds an invalid value.
 */
package com.melrelix.web;

import com.melrelix.core.Localise;
import com.melrelix.core.StringUtils;
import com.vaadin.annotations.DesignRoot;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.declarative.Design;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;

@SuppressWarnings("serial")
@DesignRoot
public class ConfirmDialog extends Windows.Window {

  private Label title;
  private Label message;
  private TextField inputField;
  private Button confirmButton;
  private Button cancelButton;

  /**
   * Tracks which button owns the Enter shortcut and the primary style; false matches the shortcut
   * the constructor puts on confirm.
   */
  private boolean cancelPrimary = false;

  private boolean confirmed;

  public ConfirmDialog() {
    this(null, null, null);
  }

  public ConfirmDialog(String message) {
    this(null, message, null);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public ConfirmDialog(
      String confirm,
      String message,
      String inputPrompt) {
    // Design.read binds the component fields from the design, so it must run before any of the
    // setters below touch them.
    Design.read(this);
    center();
    setClosable(false);
    setModal(true);
    setResizable(false);
    setConfirm(confirm);
    setTitle(null);
    setMessage(message);
    setInputPrompt(inputPrompt);
    // An empty input fails validation with a message naming the prompt: prompt "Name" gives "Name
    // must be 1 or more letters".
    inputField.addValidator((Validator & Serializable) ((value) -> {
      if (inputField.getValue().length() < 1) {
        throw new Validator.InvalidValueException(
            Localise.format("%1$s must be 1 or more letters", inputField.getInputPrompt()));
      }
    }));
    inputField.addValueChangeListener((Property.ValueChangeListener & Serializable) ((event) -> {
      // A hidden field never blocks confirming, so plain yes/no dialogs stay usable.
      confirmButton.setEnabled(!inputField.isVisible() || inputField.isValid());
    }));
    confirmButton.setClickShortcut(KeyCode.ENTER);
    confirmButton.addClickListener((Button.ClickListener & Serializable) ((event) -> {
      confirmed = true;
      close();
    }));
    cancelButton.addClickListener((Button.ClickListener & Serializable) ((event) -> {
      confirmed = false;
      close();
    }));
  }

  public ConfirmDialog setConfirm(String caption) {
    confirmButton.setCaption(caption);
    return this;
  }

  public ConfirmDialog setCancel(String caption) {
    cancelButton.setCaption(caption);
    return this;
  }

  public ConfirmDialog setCancelPrimary(boolean cancelPrimary) {
    // Acts only when the value changes, so repeating the current setting leaves styles, tab order
    // and shortcuts alone. Each swap moves the Enter shortcut and the "primary" style together, so
    // Enter always presses the highlighted button.
    if (this.cancelPrimary != cancelPrimary) {
      this.cancelPrimary = cancelPrimary;
      if (cancelPrimary) {
        confirmButton.setStyleName("link");
        confirmButton.setTabIndex(1);
        confirmButton.removeClickShortcut();
        cancelButton.setStyleName("primary");
        cancelButton.setTabIndex(2);
        cancelButton.setClickShortcut(KeyCode.ENTER);
      } else {
        confirmButton.setStyleName("primary");
        confirmButton.setTabIndex(1);
        confirmButton.setClickShortcut(KeyCode.ENTER);
        cancelButton.setStyleName("link");
        cancelButton.setTabIndex(2);
        cancelButton.removeClickShortcut();
      }
    }
    return this;
  }

  public ConfirmDialog setTitle(String title) {
    return setTitle(title, null);
  }

  public ConfirmDialog setTitle(String title, String style) {
    if (!StringUtils.isNullOrEmpty(title)) {
      this.title.setValue(title);
      this.title.setVisible(true);
    } else {
      this.title.setValue("");
      this.title.setVisible(false);
    }
    // A null or empty style keeps the label's current style rather than clearing it.
    if (!StringUtils.isNullOrEmpty(style)) {
      this.title.setStyleName(style);
    }
    return this;
  }

  public String getInput() {
    return inputField.getValue();
  }

  public ConfirmDialog setMessage(String message) {
    return setMessage(message, null);
  }

  public ConfirmDialog setMessage(String message, String style) {
    if (!StringUtils.isNullOrEmpty(message)) {
      this.message.setValue(message);
      this.message.setVisible(true);
    } else {
      this.message.setValue("");
      this.message.setVisible(false);
    }
    if (!StringUtils.isNullOrEmpty(style)) {
      this.message.setStyleName(style);
    }
    return this;
  }

  public ConfirmDialog setInputPrompt(String prompt) {
    if (!StringUtils.isNullOrEmpty(prompt)) {
      this.inputField.setInputPrompt(prompt);
      this.inputField.setVisible(true);
    } else {
      this.inputField.setVisible(false);
    }
    // The confirm state is recomputed here because the value-change listener only runs on later
    // edits.
    confirmButton.setEnabled(!inputField.isVisible() || inputField.getValue().length() > 1);
    return this;
  }

  public boolean isConfirmed() {
    return confirmed;
  }

}
