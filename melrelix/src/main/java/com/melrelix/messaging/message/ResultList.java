package com.melrelix.messaging.message;

/**
 * A reply that carries a list, which may be empty.
 */
public interface ResultList {

	/**
	 * True when the reply carries no items, whatever its Result says.
	 */
	boolean isEmpty();
}
