/*
 * Holds the two fields every command shares; subclasses read and write them directly in their own
 * toProto and fromProto, and the setters return this so calls can be chained.
 */
package com.melrelix.messaging.message;

import com.melrelix.messaging.Message;

/**
 * The client id and change group that every command carries.
 */
public abstract class AbstractCommandMessage<T extends Message<T>> implements CommandMessage<T> {

	protected String clientId;
	protected int changeGroup;

	@Override
	public String getClientId() {
		return clientId;
	}

	@Override
	public AbstractCommandMessage<T> setClientId(String clientId) {
		this.clientId = clientId;
		return this;
	}

	@Override
	public int getChangeGroup() {
		return changeGroup;
	}

	@Override
	public AbstractCommandMessage<T> setChangeGroup(int changeGroup) {
		this.changeGroup = changeGroup;
		return this;
	}
}
