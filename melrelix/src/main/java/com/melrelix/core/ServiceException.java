package com.melrelix.core;

/**
 * A service could not be loaded or connected, or refused a request; the reason tells callers
 * which kind of refusal it was.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum Reason {
		UNKNOWN,
		UNKNOWN_USER,
		INVALID_PASSWORD,
		INVALID_NEW_PASSWORD
	}

	private final Reason reason;

	public ServiceException(String message) {
		this(Reason.UNKNOWN, message);
	}

	/**
	 * A cause cannot be combined with a Reason; this constructor always records UNKNOWN.
	 */
	public ServiceException(String message, Throwable cause) {
		super(message, cause);
		this.reason = Reason.UNKNOWN;
	}

	public ServiceException(Reason reason, String message) {
		super(message);
		this.reason = reason;
	}

	public Reason getReason() {
		return reason;
	}
}
