package com.melrelix.messaging;

/**
 * A failure to connect to, or register with, the cluster.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Lets a caller branch on the kind of failure instead of parsing the message.
	 */
	public enum Reason {
		CONNECTION_ERROR, TIMEOUT_ERROR, AUTHENTICATION_ERROR, UNKNOWN
	}

	private final Reason reason;

	public ConnectionException(Reason reason, String message) {
		super(message);
		this.reason = reason;
	}

	public Reason getReason() {
		return reason;
	}
}
