/*
 * Part of the stand-in for the MelreLix server (its code is not in the sources).
 */
package com.melrelix.stub.server;

import com.hazelcast.core.Client;
import com.hazelcast.core.ClientListener;
import com.hazelcast.core.HazelcastInstance;
import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Result;
import com.melrelix.core.ServiceException;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.Connection;
import com.melrelix.messaging.message.ConnectionRegister;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * Registers the clients that ask on the connection queue: checks the cluster password and, when
 * asked, the user's password; records the client in the connections map (agents also in the agent
 * map, SSH agents in the SSH agent set) and answers on the client's own response queue. Removes
 * the records when the client leaves the cluster.
 */
class Registrar implements ClientListener {

	private static final Logger logger = LogUtils.getLogger(Registrar.class);

	private final Server server;
	private final HazelcastInstance hazelcast;
	private String listenerId;

	Registrar(Server server) {
		this.server = server;
		this.hazelcast = server.getHazelcast();
	}

	void start() {
		listenerId = hazelcast.getClientService().addClientListener(this);
	}

	void stop() {
		if (listenerId != null && hazelcast.getLifecycleService().isRunning()) {
			hazelcast.getClientService().removeClientListener(listenerId);
		}
		listenerId = null;
	}

	/**
	 * Waits a short time for a registration and answers it.
	 */
	void registerNext() throws InterruptedException {
		ConnectionRegister register = Hazelcast.getConnectionSendQueue(hazelcast).poll(Dispatcher.POLL_MILLISECONDS,
				TimeUnit.MILLISECONDS);
		if (register != null) {
			register(register);
		}
	}

	private void register(ConnectionRegister register) {
		Connection client = register.getConnection();
		String id = client.getId();
		boolean authenticated = false;
		Result result;
		if (!getClusterPassword().equals(register.getClusterPassword())) {
			result = new Result(false, Localise.format("Invalid cluster password"));
		} else if (register.isAuthenticate()) {
			try {
				server.authenticateUser(client.getClientUserName(), register.getPassword());
				authenticated = true;
				result = new Result(true, Localise.format("Authenticated"));
			} catch (ServiceException e) {
				result = new Result(false, e.getMessage());
			}
		} else {
			result = new Result(true, Localise.format("Registered"));
		}

		if (result.wasSuccess()) {
			client.setAuthenticated(authenticated).setUpdateTime(System.currentTimeMillis());
			Hazelcast.getConnectionMap(hazelcast).put(id, client);
			if (client.getClientType() == Connection.Type.AGENT || client.getClientType() == Connection.Type.AGENT_SSH) {
				Hazelcast.getAgentMap(hazelcast).put(id, client);
			}
			if (client.getClientType() == Connection.Type.AGENT_SSH) {
				Hazelcast.getAgentSshSet(hazelcast).add(id);
			}
			Localise.logInfo(logger, "Registered %1$s%2$s", client, authenticated ? "" : Localise.format(" (not authenticated)"));
		} else {
			Localise.logWarn(logger, "Refused %1$s - %2$s", client, result.getMessage());
		}

		ConnectionRegister.Response response = new ConnectionRegister.Response(result, authenticated)
				.addProperty(Server.STATUS_SERVICE_PROPERTY, Boolean.toString(server.hasStatusService()));
		Hazelcast.getConnectionReceiveQueue(hazelcast, id).add(response);
	}

	/**
	 * The cluster password that clients send: the configured password with the cluster name
	 * appended, computed as ConnectionRegister does.
	 */
	private static String getClusterPassword() {
		String password;
		try {
			password = Configs.getPassword("MELRELIX_CLUSTER_PASSWORD");
		} catch (IOException e) {
			password = (String) Configs.getDefault("MELRELIX_CLUSTER_PASSWORD");
		}
		return password + Configs.get("MELRELIX_CLUSTER_NAME");
	}

	@Override
	public void clientConnected(Client client) {
	}

	@Override
	public void clientDisconnected(Client client) {
		String id = client.getUuid();
		if (!hazelcast.getLifecycleService().isRunning()) {
			return;
		}
		Connection connection = Hazelcast.getConnectionMap(hazelcast).remove(id);
		Hazelcast.getAgentMap(hazelcast).remove(id);
		Hazelcast.getAgentSshSet(hazelcast).remove(id);
		if (connection != null) {
			Localise.logInfo(logger, "Disconnected %1$s", connection);
		}
	}
}
