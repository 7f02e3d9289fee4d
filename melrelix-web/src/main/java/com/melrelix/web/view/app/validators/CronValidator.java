/*
 * Checks a non-empty string as a cron expression with CronSchedule.parseExpression, reporting the
 * parser's ParseException message as the field error; empty or null values pass.
 */
package com.melrelix.web.view.app.validators;

import com.melrelix.core.StringUtils;
import com.melrelix.core.schedule.CronSchedule;
import com.vaadin.v7.data.Validator;

import java.text.ParseException;

public class CronValidator implements Validator {

  @Override
  public void validate(Object value) throws InvalidValueException {
    if (StringUtils.isNullOrEmpty(value)) {
      return;
    }

    try {
      CronSchedule.parseExpression((String) value);
    } catch (ParseException e) {
      throw new InvalidValueException(e.getMessage());
    }
  }
}
