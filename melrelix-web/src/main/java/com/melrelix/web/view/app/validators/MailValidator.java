/*
 * Checks a non-empty string as an email address with three Commons Validator instances and reports
 * the first check that fails.
 */
package com.melrelix.web.view.app.validators;

import com.melrelix.core.Localise;
import com.melrelix.core.StringUtils;
import com.vaadin.v7.data.Validator;

import org.apache.commons.validator.routines.EmailValidator;

public class MailValidator implements Validator {

  /**
   * The flags are allowLocal and allowTld in that order; this instance allows both, so it tests
   * only the general shape of an address.
   */
  private static EmailValidator validator       = EmailValidator.getInstance(true, true);
  private static EmailValidator localValidator  = EmailValidator.getInstance(true, false);
  private static EmailValidator domainValidator = EmailValidator.getInstance(false, true);

  @Override
  public void validate(Object value) throws InvalidValueException {
    if (StringUtils.isNullOrEmpty(value)) {
      return;
    }

    // This runs first so a malformed string gets the general message rather than one of the
    // narrower ones below.
    if (!validator.isValid((String) value)) {
      throw new InvalidValueException(Localise.format("Not an email address"));
    }

    if (!localValidator.isValid((String) value)) {
      throw new InvalidValueException(Localise.format("Local addresses not supported"));
    }

    if (!domainValidator.isValid((String) value)) {
      throw new InvalidValueException(Localise.format("Domain addresses not supported"));
    }
  }
}
