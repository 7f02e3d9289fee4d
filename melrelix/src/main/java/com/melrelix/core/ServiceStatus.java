package com.melrelix.core;

import java.io.Serializable;

/**
 * A snapshot of a service's connection state, shared through the cluster's service status map.
 */
public class ServiceStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	public final String name;
	public final boolean connected;
	/**
	 * Why the service is not connected yet; empty once connected.
	 */
	public final String message;

	/**
	 * The values are read once here, so later connection changes do not show in this snapshot.
	 */
	public ServiceStatus(Service service) {
		this.name = service.getServiceName();
		this.connected = service.isConnected();
		this.message = service.getConnectionMessage();
	}
}
