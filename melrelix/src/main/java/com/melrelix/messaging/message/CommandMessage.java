package com.melrelix.messaging.message;

import com.melrelix.messaging.Message;

/**
 * A message that a client sends to the servers on the command queue; the reply goes back to the
 * queue named by its client id.
 */
public interface CommandMessage<T extends Message<T>> extends Message<T> {

	String getClientId();

	CommandMessage<T> setClientId(String clientId);

	/**
	 * @return the group of changes this command belongs to, 0 when it stands alone
	 */
	int getChangeGroup();

	/**
	 * Groups come from Change.createGroup, which never returns 0, so 0 can only mean a command
	 * that stands alone.
	 */
	CommandMessage<T> setChangeGroup(int changeGroup);
}
