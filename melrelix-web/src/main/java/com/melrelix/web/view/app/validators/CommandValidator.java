/*
 * Vaadin field validator that accepts an empty value and otherwise passes the string to
 * Command.validate, turning its IllegalArgumentException message into the field error.
 */
package com.melrelix.web.view.app.validators;

import com.melrelix.core.StringUtils;
import com.melrelix.core.job.Command;
import com.vaadin.v7.data.Validator;

public class CommandValidator implements Validator {

  @Override
  public void validate(Object value) throws InvalidValueException {
    if (StringUtils.isNullOrEmpty(value)) {
      return;
    }

    try {
      Command.validate((String) value);
    } catch (IllegalArgumentException e) {
      throw new InvalidValueException(e.getMessage());
    }
  }
}
