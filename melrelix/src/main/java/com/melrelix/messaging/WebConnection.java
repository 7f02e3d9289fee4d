package com.melrelix.messaging;

import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.Program;

import java.util.Collection;

/**
 * The web server's own connection to the cluster. It registers as the operating system user
 * running the web server, without a password; each web user signs in with a separate
 * {@link CommandConnection}.
 */
public class WebConnection extends Connection {

	/**
	 * @param servers the servers to connect to; null or empty to use the configured servers
	 * @throws ConnectionException if the cluster cannot be reached or registration fails
	 */
	public WebConnection(Collection<InetSocketAddress> servers) throws ConnectionException {
		// The password is null: the connection signs in as the operating system user running the
		// web server, never as a web user.
		super(Program.getUserName(), null, Type.WEB, servers);
	}
}
