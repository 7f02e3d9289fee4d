/*
 * Accepts an empty value and otherwise requires that InetAddress can resolve the string as a host
 * name or address literal.
 */
package com.melrelix.web.view.app.validators;

import com.vaadin.v7.data.Validator;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostNameValidator implements Validator {

  @Override
  public void validate(Object value) throws InvalidValueException {
    if (value == null || ((String) value).length() < 1) {
      return;
    }

    try {
      // The resolved address is discarded, since only the lookup's failure matters.
      InetAddress.getByName((String) value);
    } catch (UnknownHostException e) {
      throw new InvalidValueException("Unknown host: " + value);
    }
  }
}
