package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoConnection;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * The record of one program connected to the cluster: a client (agent, command line, web) or a
 * server. The program fills in its own details when it builds the record; the servers keep it
 * in the connection, agent and server maps, keyed by the id.
 */
public class Connection implements Message<Connection>, Comparable<Connection> {

	private static final String MESSAGE_TAG = "connection";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.Connection".hashCode();

	/**
	 * The state a new record starts in.
	 */
	public static final String STATE_CONNECTED = "connected";

	/**
	 * The kind of program; the names match {@link com.melrelix.messaging.Connection.Type}, with
	 * UNKNOWN for a name this version does not know.
	 */
	public enum Type {
		AGENT("Agent"), AGENT_SSH("SSH agent"), COMMAND("Command"), SERVER("Server"), WEB("Web"), UNKNOWN("Unknown");

		private static final EnumMap<Type, ProtoConnection.Connection.Type> typeMap = new EnumMap<>(Type.class,
				ProtoConnection.Connection.Type.class);

		private String label;

		Type(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		public static Type parse(String name) {
			for (Type type : values()) {
				if (type.name().equals(name)) {
					return type;
				}
			}
			return UNKNOWN;
		}

		public static Type fromProto(ProtoConnection.Connection.Type type) {
			return typeMap.getA(type);
		}

		public ProtoConnection.Connection.Type toProto() {
			return typeMap.getB(this);
		}
	}

	private String id;
	private Type clientType = Type.UNKNOWN;
	private String clientAddress;
	private String clientHostName;
	private String clientUserName;
	private String osUserName;
	private String clientName;
	private String clientVersion;
	private String os;
	private String java;
	private String clientState;
	private boolean authenticated = false;
	private long updateTime;

	public Connection() {
	}

	/**
	 * Creates the record of this program.
	 *
	 * @param id   the Hazelcast endpoint uuid of the connection
	 * @param type the name of the connection type
	 */
	public Connection(String id, String type) {
		this.id = id;
		this.clientType = Type.parse(type);
		this.clientHostName = NetUtils.getHostName();
		this.osUserName = Program.getUserName();
		this.clientName = Program.getName();
		this.clientVersion = Program.getVersion().toString();
		this.os = Program.getOsName() + " " + Program.getOsVersion();
		this.java = Program.getJavaVersion();
		this.clientState = STATE_CONNECTED;
		this.updateTime = System.currentTimeMillis();
	}

	public String getId() {
		return id;
	}

	public Type getClientType() {
		return clientType;
	}

	/**
	 * @return the address of the connection as "host:port", or "host" without a port
	 */
	public String getClientAddress() {
		return clientAddress;
	}

	public Connection setSocketAddress(InetSocketAddress address) {
		this.clientAddress = NetUtils.toString(address);
		return this;
	}

	public String getClientHostName() {
		return clientHostName;
	}

	public Connection setClientHostName(String clientHostName) {
		this.clientHostName = clientHostName;
		return this;
	}

	/**
	 * @return the MelreLix user the program connected as
	 */
	public String getClientUserName() {
		return clientUserName;
	}

	public Connection setClientUserName(String clientUserName) {
		this.clientUserName = clientUserName;
		return this;
	}

	/**
	 * @return the operating system user running the program
	 */
	public String getOsUserName() {
		return osUserName;
	}

	/**
	 * @return the program name
	 */
	public String getClientName() {
		return clientName;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	/**
	 * @return the program name and version
	 */
	public String getClient() {
		if (StringUtils.isNullOrEmpty(clientVersion))
			return clientName;
		return clientName + " " + clientVersion;
	}

	public String getOS() {
		return os;
	}

	public String getJava() {
		return java;
	}

	public String getClientState() {
		return clientState;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public Connection setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
		return this;
	}

	/**
	 * @return when the program connected or disconnected, or the record last changed (epoch ms)
	 */
	public long getUpdateTime() {
		return updateTime;
	}

	public Connection setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
		return this;
	}

	@Override
	public String toString() {
		return clientType + " " + clientUserName + "@" + clientHostName + " " + clientAddress + " " + id;
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Connection))
			return false;
		return compareTo((Connection) obj) == 0;
	}

	/**
	 * Orders by host, user, type and finally id, so that records of different connections never
	 * compare equal.
	 */
	@Override
	public int compareTo(Connection that) {
		int i = compare(this.clientHostName, that.clientHostName);
		if (i == 0)
			i = compare(this.clientUserName, that.clientUserName);
		if (i == 0)
			i = this.clientType.compareTo(that.clientType);
		if (i == 0)
			i = compare(this.id, that.id);
		return i;
	}

	private static int compare(String s1, String s2) {
		if (s1 == null)
			return s2 == null ? 0 : -1;
		if (s2 == null)
			return 1;
		return s1.compareTo(s2);
	}

	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	@Override
	public int getMessageType() {
		return MESSAGE_TYPE;
	}

	@Override
	public ProtoConnection.Connection.Builder toProto() {
		ProtoConnection.Connection.Builder builder = ProtoConnection.Connection.newBuilder();
		if (id != null)
			builder.setId(id);
		builder.setType(clientType.toProto());
		if (clientAddress != null)
			builder.setAddress(clientAddress);
		if (clientHostName != null)
			builder.setHostName(clientHostName);
		if (clientUserName != null)
			builder.setUserName(clientUserName);
		if (osUserName != null)
			builder.setOsUserName(osUserName);
		if (clientName != null)
			builder.setClientName(clientName);
		if (clientVersion != null)
			builder.setClientVersion(clientVersion);
		if (os != null)
			builder.setOs(os);
		if (java != null)
			builder.setJava(java);
		if (clientState != null)
			builder.setState(clientState);
		builder.setAuthenticated(authenticated);
		builder.setUpdateTime(updateTime);
		return builder;
	}

	@Override
	public Connection fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoConnection.Connection proto = ProtoConnection.Connection.parseFrom(data);
		id = proto.hasId() ? proto.getId() : null;
		clientType = Type.fromProto(proto.getType());
		clientAddress = proto.hasAddress() ? proto.getAddress() : null;
		clientHostName = proto.hasHostName() ? proto.getHostName() : null;
		clientUserName = proto.hasUserName() ? proto.getUserName() : null;
		osUserName = proto.hasOsUserName() ? proto.getOsUserName() : null;
		clientName = proto.hasClientName() ? proto.getClientName() : null;
		clientVersion = proto.hasClientVersion() ? proto.getClientVersion() : null;
		os = proto.hasOs() ? proto.getOs() : null;
		java = proto.hasJava() ? proto.getJava() : null;
		clientState = proto.hasState() ? proto.getState() : null;
		authenticated = proto.getAuthenticated();
		updateTime = proto.getUpdateTime();
		return this;
	}
}
