package com.melrelix.core;

import org.apache.commons.validator.routines.EmailValidator;

public class MailUtils {

	/**
	 * @return true if the text is a valid e-mail address
	 */
	public static boolean isValidAddress(String address) {
		// Uses the shared default validator; a null address gives false.
		return EmailValidator.getInstance().isValid(address);
	}
}
