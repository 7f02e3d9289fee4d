package com.melrelix.core;

/**
 * Payment card number checks.
 */
public class CardUtils {

	public enum Type {
		UNKNOWN("Unknown"),
		VISA("Visa"),
		MASTERCARD("MasterCard"),
		AMEX("American Express"),
		DISCOVER("Discover"),
		DINERS("Diners Club"),
		JCB("JCB");

		private final String name;

		Type(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Spaces and dashes between the digits are ignored.
	 */
	private static String digits(String number) {
		// Any other character is kept, which makes the digit checks below fail.
		return number.replaceAll("[ -]", "");
	}

	/**
	 * @return true if the text is 12 to 19 digits (spaces and dashes allowed) that pass the Luhn
	 *         check
	 */
	public static boolean isNumber(String number) {
		if (number == null)
			return false;
		String digits = digits(number);
		// Letters or other punctuation, or fewer than 12 or more than 19 digits, are refused
		// before the checksum.
		if (!digits.matches("[0-9]{12,19}"))
			return false;
		int sum = 0;
		boolean second = false;
		// Going from the rightmost digit, every second digit is doubled. A doubled digit over 9
		// has 9 taken off, so 8 counts as 7.
		for (int i = digits.length() - 1; i >= 0; i--) {
			int digit = digits.charAt(i) - '0';
			if (second) {
				digit *= 2;
				if (digit > 9)
					digit -= 9;
			}
			sum += digit;
			second = !second;
		}
		return sum % 10 == 0;
	}

	/**
	 * @return the card type from the leading digits of the number
	 */
	public static Type getCardType(String number) {
		String digits = digits(number);
		// Six digits are required, so the prefixes of 2 to 4 digits below always exist.
		if (!digits.matches("[0-9]{6,}"))
			return Type.UNKNOWN;
		int two = Integer.parseInt(digits.substring(0, 2));
		int three = Integer.parseInt(digits.substring(0, 3));
		int four = Integer.parseInt(digits.substring(0, 4));
		// The checks run in order and the first matching prefix decides.
		if (digits.startsWith("4"))
			return Type.VISA;
		// Prefixes 51 to 55, or 2221 to 2720, as in 2221…
		if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720))
			return Type.MASTERCARD;
		if (two == 34 || two == 37)
			return Type.AMEX;
		if (four == 6011 || two == 65 || (three >= 644 && three <= 649))
			return Type.DISCOVER;
		if ((three >= 300 && three <= 305) || two == 36 || two == 38)
			return Type.DINERS;
		if (four >= 3528 && four <= 3589)
			return Type.JCB;
		return Type.UNKNOWN;
	}
}
