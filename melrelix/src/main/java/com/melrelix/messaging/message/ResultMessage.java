package com.melrelix.messaging.message;

import com.melrelix.core.Result;

/**
 * A reply to a command: it carries a {@link Result}.
 */
public interface ResultMessage {

	/**
	 * Replies here start with a new Result; setResult replaces it.
	 */
	Result getResult();
}
