/*
 * Validates a string field as a decimal int within an inclusive range, which defaults to the full
 * int range; empty input passes.
 */
package com.melrelix.web.view.app.validators;

import com.melrelix.core.Localise;
import com.melrelix.core.StringUtils;
import com.vaadin.v7.data.Validator;

public class NumberValidator implements Validator {

  private int minValue;
  private int maxValue;

  public NumberValidator() {
    this(Integer.MIN_VALUE, Integer.MAX_VALUE);
  }

  public NumberValidator(int minValue) {
    this(minValue, Integer.MAX_VALUE);
  }

  public NumberValidator(int minValue,
                         int maxValue) {
    this.minValue = minValue;
    this.maxValue = maxValue;
  }

  public void setMinValue(int value) {
    this.minValue = value;
  }

  public void setMaxValue(int value) {
    this.maxValue = value;
  }

  // Common

  @Override
  public void validate(Object value) throws InvalidValueException {
    if (StringUtils.isNullOrEmpty(value)) {
      return;
    }

    try {
      // Integer.parseInt also rejects values beyond the int range, so "3000000000" reports Not a
      // number rather than a range error.
      int i = Integer.parseInt((String) value);

      // Bounds are inclusive: with minValue 1 and maxValue 10, "0" fails here, "10" passes and
      // "11" fails the next check.
      if (i < minValue) {
        throw new InvalidValueException(Localise.format("Must be %d or greater", minValue));
      }
      if (i > maxValue) {
        throw new InvalidValueException(Localise.format("Must be %d or less", maxValue));
      }
    } catch (NumberFormatException e) {
      throw new InvalidValueException(Localise.format("Not a number"));
    }
  }
}
