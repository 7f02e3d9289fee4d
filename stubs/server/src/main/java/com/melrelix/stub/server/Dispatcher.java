/*
 * Part of the stand-in for the MelreLix server (its code is not in the sources).
 */
package com.melrelix.stub.server;

import com.hazelcast.core.HazelcastInstance;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Result;
import com.melrelix.core.user.User;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.Connection;
import com.melrelix.messaging.message.ConnectionAuthenticate;
import com.melrelix.messaging.message.ResultMessage;
import com.melrelix.messaging.message.UserQuery;
import com.melrelix.messaging.message.UserRefresh;

import java.lang.reflect.Constructor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * Answers the command queue: each message gets exactly one reply on its client's response queue,
 * from the handler registered for the message's class, with what the server knows of the sender.
 * A client that is not authenticated is answered only for its own user (UserQuery of its own
 * name, UserRefresh) and for ConnectionAuthenticate.
 */
class Dispatcher {

	private static final Logger logger = LogUtils.getLogger(Dispatcher.class);

	/** how long a server loop waits for work before it checks whether the server still runs */
	static final long POLL_MILLISECONDS = 500;

	private final Server server;
	private final HazelcastInstance hazelcast;

	Dispatcher(Server server) {
		this.server = server;
		this.hazelcast = server.getHazelcast();
	}

	/**
	 * Waits a short time for a message and answers it.
	 */
	void dispatchNext() throws InterruptedException {
		CommandMessage<?> message = Hazelcast.getCommandSendQueue(hazelcast).poll(POLL_MILLISECONDS,
				TimeUnit.MILLISECONDS);
		if (message == null) {
			return;
		}
		String clientId = message.getClientId();
		if (clientId == null) {
			Localise.logError(logger, "Dropped %1$s without a client id", message.getClass().getSimpleName());
			return;
		}
		ResultMessage reply;
		try {
			reply = answer(message);
			if (reply == null) {
				reply = failure(message, Localise.format("No reply to %1$s", message.getClass().getSimpleName()));
			}
		} catch (Exception e) {
			Localise.logError(logger, e, "Could not answer %1$s - %2$s", message.getClass().getSimpleName(), e.getMessage());
			reply = failure(message, e.getMessage() != null ? e.getMessage() : e.toString());
		}
		Hazelcast.getCommandReceiveQueue(hazelcast, clientId).add(reply);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private ResultMessage answer(CommandMessage<?> message) throws Exception {
		Connection connection = server.getConnection(message.getClientId());
		if (connection == null) {
			return failure(message, Localise.format("Connection not registered"));
		}
		Handler handler = server.getHandler((Class) message.getClass());
		if (handler == null) {
			return failure(message, Localise.format("Unsupported command %1$s", message.getClass().getSimpleName()));
		}
		User user = server.getUser(connection);
		if (user == null && !isAllowedUnauthenticated(message, connection)) {
			return failure(message, Localise.format("Not authenticated"));
		}
		if (logger.isDebugEnabled()) {
			Localise.logDebug(logger, "%1$s from %2$s", message.getClass().getSimpleName(), connection);
		}
		return handler.handle(new Request(server, message, connection, user));
	}

	/**
	 * The messages answered for a client that is not authenticated: its own user and the
	 * authentication itself.
	 */
	private static boolean isAllowedUnauthenticated(CommandMessage<?> message, Connection connection) {
		if (message instanceof ConnectionAuthenticate || message instanceof UserRefresh) {
			return true;
		}
		if (message instanceof UserQuery) {
			UserQuery query = (UserQuery) message;
			return query.getFilter() == null && query.getName() != null
					&& query.getName().equals(connection.getClientUserName());
		}
		return false;
	}

	/**
	 * A failed reply of the kind the client expects: the message's typed Response carrying the
	 * failed Result when the message has one (queries), else the Result itself (commands).
	 */
	static ResultMessage failure(CommandMessage<?> message, String text) {
		Result result = new Result(false, text);
		for (Class<?> type : message.getClass().getDeclaredClasses()) {
			if (type.getSimpleName().equals("Response") && ResultMessage.class.isAssignableFrom(type)) {
				try {
					// a Response that echoes its query (such as a name) is built from it
					Object response;
					try {
						response = type.getDeclaredConstructor(message.getClass()).newInstance(message);
					} catch (NoSuchMethodException e) {
						Constructor<?> constructor = type.getDeclaredConstructor();
						constructor.setAccessible(true);
						response = constructor.newInstance();
					}
					type.getMethod("setResult", Result.class).invoke(response, result);
					return (ResultMessage) response;
				} catch (ReflectiveOperationException e) {
					Localise.logError(logger, "Could not make a %1$s.Response - %2$s", message.getClass().getSimpleName(),
							e.toString());
				}
			}
		}
		return result;
	}
}
