package com.melrelix.messaging;

import com.melrelix.core.Name;

/**
 * A message that is kept under a persist name.
 */
public interface PersistMessage<T extends Message<T>> extends Message<T> {

	/**
	 * The name the message is stored under; for ACLList this is also its getName.
	 */
	Name getPersistName();
}
