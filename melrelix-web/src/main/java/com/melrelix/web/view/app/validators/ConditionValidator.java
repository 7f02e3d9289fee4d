/*
 * Rejects a condition or trigger whose job name equals the name of the job being edited, which is
 * set on the validator through setSelf.
 */
package com.melrelix.web.view.app.validators;

import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.job.Condition;
import com.vaadin.v7.data.Validator;

public class ConditionValidator implements Validator {

  /**
   * Stays null until setSelf is called, and while it is null validate accepts every value.
   */
  private Name        self       = null;
  private Condition.Type type;

  public ConditionValidator(Condition.Type type) {
    this.type = type;
  }

  public Name getSelf() {
    return this.self;
  }

  public void setSelf(Name self) {
    this.self = self;
  }

  public Condition.Type getType() {
    return this.type;
  }

  public void setType(Condition.Type type) {
    this.type = type;
  }

  // Common

  @Override
  public void validate(Object value) throws InvalidValueException {
    if (value == null || self == null) {
      return;
    }

    Name that = null;

    // Accepts a Name, a Condition (its job name is used) or a String parsed as a Name; a value of
    // any other type passes unchecked.
    if (value instanceof Name) {
      that = (Name) value;
    } else if (value instanceof Condition) {
      that = ((Condition) value).getJob();
    } else if (value instanceof String) {
      that = Name.parse((String) value);
    } else {
      return;
    }

    if (that != null && that.equals(self)) {
      // The ANY type gets the trigger wording, and every other type gets the condition message.
      throw new InvalidValueException(type == Condition.Type.ANY
                                      ? Localise.format("Trigger cannot refer to self")
                                      : Localise.format("Condition cannot refer to self"));
    }
  }
}
