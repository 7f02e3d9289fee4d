package com.melrelix.messaging;

import com.melrelix.core.Name;

/**
 * A message that is known by a name.
 */
public interface NamedMessage<T extends Message<T>> extends Message<T> {

	/**
	 * The name the message is known by; ACLList returns the same name from getPersistName.
	 */
	Name getName();
}
