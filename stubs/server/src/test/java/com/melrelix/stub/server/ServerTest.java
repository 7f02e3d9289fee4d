/*
 * Part of the stand-in for the MelreLix server (its code is not in the sources): its test.
 */
package com.melrelix.stub.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.Program;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Connection;
import com.melrelix.messaging.ConnectionException;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.UserQuery;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A client registers over loopback with a good password, is refused with a wrong one, and gets the
 * answer to a query.
 */
class ServerTest {

	@Test
	void registersClientsAndAnswersCommands() throws Exception {
		// as the jar's manifest would give it, so the evaluation licence is valid
		Program.setVersion("1." + LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd")) + ".0");
		int port;
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		List<InetSocketAddress> servers = List.of(new InetSocketAddress("127.0.0.1", port));
		Server server = new Server();
		server.start(port);
		try {
			ConnectionException refused = assertThrows(ConnectionException.class,
					() -> new CommandConnection("admin", "wrong", Connection.Type.COMMAND, servers));
			assertEquals(ConnectionException.Reason.AUTHENTICATION_ERROR, refused.getReason());

			CommandConnection connection = new CommandConnection("admin", "admin", Connection.Type.COMMAND, servers);
			try {
				String id = connection.getHazelcast().getLocalEndpoint().getUuid();
				com.melrelix.messaging.message.Connection registered = Hazelcast.getConnectionMap(server.getHazelcast()).get(id);
				assertNotNull(registered);
				assertTrue(registered.isAuthenticated());
				assertEquals("admin", registered.getClientUserName());

				UserQuery.Response response = (UserQuery.Response) connection.sendReceive(new UserQuery("admin"));
				assertTrue(response.getResult().wasSuccess(), response.getResult().getMessage());
				assertEquals("admin", response.getUser().getName());
			} finally {
				connection.close();
			}
		} finally {
			server.stop();
		}
	}
}
