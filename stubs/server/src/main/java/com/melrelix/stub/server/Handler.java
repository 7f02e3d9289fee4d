/*
 * Part of the stand-in for the MelreLix server (its code is not in the sources).
 */
package com.melrelix.stub.server;

import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.ResultMessage;

/**
 * Answers one kind of command message with exactly one reply.
 */
@FunctionalInterface
public interface Handler<T extends CommandMessage<?>> {

	/**
	 * @param request the message with the connection and user that sent it
	 * @return the reply: the query's typed Response carrying a Result, or a Result for a command
	 * @throws Exception any failure, answered as a failed Result by the dispatcher
	 */
	ResultMessage handle(Request<T> request) throws Exception;
}
