/*
 * Field holding one job Condition, shown as a full-width button captioned with the condition text
 * and an action button to its right. Clicking the condition button opens a modal ConditionWindow:
 * a blank one when the action is ADD, otherwise one for the current value. A result from the
 * window becomes the value and fires a change event. The last validator added is also handed to
 * that window, and a failed validate marks the layout with bc-error.
 */
package com.melrelix.web.view.app.widgets;

import com.melrelix.core.Name;
import com.melrelix.core.NameUtils;
import com.melrelix.core.job.Condition;
import com.melrelix.web.view.app.data.NameData;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.ui.CustomField;

import java.io.Serializable;

public class ConditionField extends CustomField<Condition> implements ActionField {

  private HorizontalLayout content         = null;
  private Button           conditionButton;
  /**
   * UNDEF keeps the action button hidden until setAction gives it a real action.
   */
  private Action           action          = Action.UNDEF;
  private ActionButton     actionButton;
  private Condition.Type   conditionType;
  private NameData         data            = null;
  /**
   * Group passed to the window when a new condition is created.
   */
  private Name             defaultGroup    = Name.ROOT;
  /**
   * False only while setValue runs, and valueChange fires no event while it is false.
   */
  private boolean          listenerActive  = true;
  /**
   * Only the most recently added validator is kept here for the window.
   */
  private Validator        validator       = null;

  public ConditionField(Condition.Type type) {
    this(type, null);
  }

  public ConditionField(Condition condition) {
    this(condition.getType(), condition);
  }

  private ConditionField(Condition.Type type,
                         Condition condition) {
    this.conditionType = type;
    // Content is built before setValue because setValue writes to the condition button.
    initContent();
    setValue(condition);
  }

  // Common

  @Override
  protected Component initContent() {
    if (content == null) {
      content = new HorizontalLayout();
      content.addStyleName("bc-condition-field");
      content.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
      content.setSpacing(false);

      conditionButton = new Button();
      conditionButton.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
      // The intersection cast makes the lambda serializable along with the component.
      conditionButton.addClickListener((Button.ClickListener & Serializable) event -> click());
      content.addComponent(conditionButton);
      content.setExpandRatio(conditionButton, 1.0f);

      actionButton = new ActionButton(action);
      // Starts hidden, and ActionButton.setEnabled and valueChange change its visibility later.
      actionButton.setVisible(false);
      content.addComponent(actionButton);
    }

    return content;
  }

  public void setData(NameData data) {
    this.data = data;
  }

  public void setConditionType(Condition.Type type) {
    this.conditionType = type;
  }

  public void setDefaultGroup(Name group) {
    this.defaultGroup = group;
  }

  public boolean isEmpty() {
    Condition value = getValue();
    // Null counts as empty, and so does a condition whose job is the root name.
    return value == null || value.getJob().equals(Name.ROOT);
  }

  @Override
  public Class<? extends Condition> getType() {
    return Condition.class;
  }

  @Override
  public void setValue(Condition condition) {
    // setInternalValue stores the value without firing a change event, so callers such as the
    // window listener fire it themselves.
    setInternalValue(condition);

    this.listenerActive = false;

    if (condition != null) {
      // The caption always uses toString(true, true), while the tooltip, with the second flag
      // false, is set only when the job has a display name and is cleared otherwise.
      conditionButton.setCaption(condition.toString(true, true));

      if (NameUtils.hasDisplayName(condition.getJob())) {
        conditionButton.setDescription(condition.toString(true, false));
      } else {
        conditionButton.setDescription("");
      }
    } else {
      conditionButton.setCaption("");
      conditionButton.setDescription("");
    }

    this.listenerActive = true;
  }

  @Override
  public void setReadOnly(boolean readOnly) {
    super.setReadOnly(readOnly);
    conditionButton.setEnabled(!readOnly);
    actionButton.setEnabled(!readOnly);
  }

  public void click() {
    ConditionWindow window;

    // ADD opens an empty window for the configured type and default group, and any other action
    // edits the current value.
    if (action == Action.ADD) {
      window = new ConditionWindow(conditionType, defaultGroup, data);
    } else {
      window = new ConditionWindow(getValue(), data);
    }

    // Passes the field's own validator so the window applies the same check.
    window.addValidator(validator);
    window.addListener(value -> {
      setValue((Condition) value);
      // The change event is fired here because setValue stores the value without one.
      fireValueChange(true);
    });

    window.setModal(true);
    getUI().addWindow(window);
  }

  @Override
  public Action getAction() {
    return this.action;
  }

  @Override
  public void setAction(Action action) {
    this.action = action;
    // The button's style, icon and visibility follow the action.
    this.actionButton.setAction(action);
  }

  @Override
  public void addActionListener(Button.ClickListener listener) {
    this.actionButton.addClickListener(listener);
  }

  @Override
  public void removeActionListener(Button.ClickListener listener) {
    this.actionButton.removeClickListener(listener);
  }

  @Override
  public void valueChange(Property.ValueChangeEvent event) {
    if (listenerActive) {
      fireValueChange(true);
    }

    // With ADD, the action button is visible only while the field passes validation.
    if (action == Action.ADD) {
      actionButton.setVisible(isValid());
    }
  }

  // Validatable

  @Override
  public void addValidator(Validator validator) {
    super.addValidator(validator);
    this.validator = validator;
  }

  @Override
  public void validate() throws Validator.InvalidValueException {
    try {
      super.validate();

    } catch (Validator.InvalidValueException e) {
      // The error style goes on the whole layout, so both buttons are marked, and a later
      // successful validate removes it.
      content.addStyleName("bc-error");
      throw e;
    }

    content.removeStyleName("bc-error");
  }
}
