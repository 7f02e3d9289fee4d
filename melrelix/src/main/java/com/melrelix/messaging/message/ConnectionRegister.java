/*
 * Carries a connection registration request and its reply as messages that convert to and from
 * protobuf. The request holds the connection, an authenticate flag, a per-connection password, and
 * a cluster password built at construction from configuration plus the cluster name. toProto and
 * fromProto map these to ProtoConnection.Register, leaving the password out when authentication is
 * off. The nested Response carries a Result, an authenticated flag and a sorted map of string
 * properties, serialized to ProtoConnection.RegisterResponse. Each fromProto fills the current
 * instance from parsed bytes and returns it, so it can follow a no-arg constructor.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Result;
import com.melrelix.core.StringUtils;
import com.melrelix.core.user.User;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoConnection;
import com.melrelix.messaging.proto.ProtoProperty;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.Logger;

public class ConnectionRegister implements Message<ConnectionRegister> {

	static final Logger logger = LogUtils.getLogger(ConnectionRegister.class);
	private static final String MESSAGE_TAG = "command";

	private Connection connection;
	private boolean authenticate = true;
	private String password;
	/**
	 * Built in the constructor as the configured cluster password with the cluster name appended.
	 * The no-arg constructor leaves it null, and fromProto sets it to an empty string when the
	 * message has none.
	 */
	private String clusterPassword;

	public ConnectionRegister() {
	}

	public ConnectionRegister(Connection connection, String password) {
		this(connection, password, true);
	}

	/**
	 * Generates a random password through User.randomPassword, which is sent only when
	 * authenticate is true.
	 */
	public ConnectionRegister(Connection connection, boolean authenticate) {
		this(connection, User.randomPassword(), authenticate);
	}

	public ConnectionRegister(Connection connection, String password, boolean authenticate) {
		this.connection = connection;
		this.password = password;
		this.authenticate = authenticate;
		// get the cluster password
		try {
			clusterPassword = Configs.getPassword("MELRELIX_CLUSTER_PASSWORD");
		} catch (IOException e) {
			// On an IOException the configured default is used instead and a fatal-level log
			// records it, so construction still completes.
			clusterPassword = (String) Configs.getDefault("MELRELIX_CLUSTER_PASSWORD");
			Localise.logFatal(logger, "Could not get cluster password %1$s using default - %2$s",
					Configs.get("MELRELIX_CLUSTER_PASSWORD"), e.getMessage());
		}
		// The cluster name is appended to whichever password was obtained; for example, password
		// "abc" with cluster name "east" gives "abceast".
		clusterPassword += Configs.get("MELRELIX_CLUSTER_NAME");
	}

	public Connection getConnection() {
		return connection;
	}

	public String getPassword() {
		return password;
	}

	public String getClusterPassword() {
		return clusterPassword;
	}

	public boolean isAuthenticate() {
		return authenticate;
	}

	@Override
	public String toString() {
		return connection.toString() + "\n" + password;
	}

	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	@Override
	public ProtoConnection.Register.Builder toProto() {
		ProtoConnection.Register.Builder builder = ProtoConnection.Register.newBuilder();
		builder.setConnection(connection.toProto());
		builder.setAuthenticate(authenticate);
		// The password field is written only when authenticating, so a non-authenticating request
		// carries no password.
		if (authenticate) {
			builder.setPassword(password);
		}
		// A cluster password without content is omitted, and fromProto reads an absent one back as
		// an empty string.
		if (!StringUtils.isNullOrEmpty(clusterPassword)) {
			builder.setClusterPassword(clusterPassword);
		}
		return builder;
	}

	@Override
	public ConnectionRegister fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoConnection.Register proto = ProtoConnection.Register.parseFrom(data);
		// The nested connection is re-encoded to bytes because Connection.fromProto takes a byte
		// array.
		connection = new Connection().fromProto(proto.getConnection().toByteArray());
		authenticate = proto.getAuthenticate();
		// When authenticate is false the password field is not read, and this instance keeps its
		// current password.
		if (authenticate)
			password = proto.getPassword();
		clusterPassword = proto.hasClusterPassword() ? proto.getClusterPassword() : "";
		return this;
	}

	public static class Response implements Message<Response>, ResultMessage {

		private static final String MESSAGE_TAG = "response";

		private Result result = new Result();
		private boolean authenticated = false;
		/**
		 * This is a TreeMap, so toString and toProto emit properties in ascending key order, and
		 * adding an existing name replaces its value.
		 */
		private Map<String, String> properties = new TreeMap<>();

		public Response() {
		}

		public Response(Result result, boolean authenticated) {
			this.result = result;
			this.authenticated = authenticated;
		}

		public Result getResult() {
			return result;
		}

		public Response setResult(Result result) {
			this.result = result;
			return this;
		}

		public boolean isAuthenticated() {
			return authenticated;
		}

		public Response setAuthenticated(boolean authenticated) {
			this.authenticated = authenticated;
			return this;
		}

		public Response addProperty(String name, String value) {
			properties.put(name, value);
			return this;
		}

		public Map<String, String> getProperties() {
			return properties;
		}

		@Override
		public String getMessageTag() {
			return MESSAGE_TAG;
		}

		@Override
		public String toString() {
			List<String> values = new ArrayList<>();
			values.add("Result: " + result.toString());
			if (properties.size() > 0) {
				values.add("Properties:");
				for (String key : properties.keySet()) {
					values.add("  " + key + " = " + properties.get(key));
				}
			}
			return StringUtils.join("\n", values);
		}

		@Override
		public ProtoConnection.RegisterResponse.Builder toProto() {
			ProtoConnection.RegisterResponse.Builder builder = ProtoConnection.RegisterResponse.newBuilder();
			builder.setResult(result.toProto());
			builder.setAuthenticated(authenticated);
			for (String name : properties.keySet()) {
				ProtoProperty.Property.Builder property = ProtoProperty.Property.newBuilder();
				String value = properties.get(name);
				property.setName(name);
				// A null or empty value is sent as a property with only a name, and fromProto
				// turns that back into null; for example, ("mode", "") arrives as ("mode", null).
				if (value != null && value.length() > 0) {
					property.setValue(value);
				}
				builder.addProperty(property);
			}
			return builder;
		}

		@Override
		public Response fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoConnection.RegisterResponse proto = ProtoConnection.RegisterResponse.parseFrom(data);
			result = new Result().fromProto(proto.getResult().toByteArray());
			authenticated = proto.getAuthenticated();
			// The map is cleared first so it holds exactly the parsed properties; if a name
			// repeats in the message, its last value wins.
			properties.clear();
			for (ProtoProperty.Property property : proto.getPropertyList()) {
				properties.put(property.getName(), property.hasValue() ? property.getValue() : null);
			}
			return this;
		}

	}

}
