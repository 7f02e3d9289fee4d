/*
 * Part of the stand-in for the MelreLix server (its code is not in the sources).
 */
package com.melrelix.stub.server;

import com.hazelcast.core.HazelcastInstance;
import com.melrelix.core.Name;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.UserACLValidator;
import com.melrelix.core.user.User;
import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.Connection;

/**
 * A command message with what the server knows of its sender.
 */
public class Request<T extends CommandMessage<?>> {

	public final Server server;
	public final T message;
	/** the sender's connection record from the connections map */
	public final Connection connection;
	/** the sender's user, null when the connection is not authenticated */
	public final User user;

	public Request(Server server, T message, Connection connection, User user) {
		this.server = server;
		this.message = message;
		this.connection = connection;
		this.user = user;
	}

	public HazelcastInstance getHazelcast() {
		return server.getHazelcast();
	}

	public UserACLValidator getACLValidator() {
		return UserACLValidator.getInstance(server.getHazelcast(), user);
	}

	public boolean hasPermission(Name name, ACL.Permission permission) {
		return user != null && getACLValidator().hasPermission(name, permission);
	}

	public boolean isAdmin() {
		return user != null && getACLValidator().isAdmin();
	}

	public String getUserName() {
		return user != null ? user.getName() : null;
	}
}
