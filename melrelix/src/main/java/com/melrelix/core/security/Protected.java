package com.melrelix.core.security;

import com.melrelix.core.BlissUtils;
import com.melrelix.core.EnumMap;
import com.melrelix.core.Name;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.NamedMessage;
import com.melrelix.messaging.proto.ProtoProtected;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * A protected host or user name. A protected name is reachable only through a host ACL whose
 * pattern is exactly that name (see {@link HostACLValidator}).
 */
public class Protected implements Comparable<Protected>, Message<Protected>, NamedMessage<Protected> {

	private static final String MESSAGE_TAG = "protected";
	/**
	 * The type id is the hash of this class's full name, so moving or renaming the class changes
	 * the id.
	 */
	private static final int MESSAGE_TYPE = "com.melrelix.core.security.Protected".hashCode();

	public enum Type {
		HOST("host"),
		USER("user");

		private String label;

		private static final EnumMap<Type, ProtoProtected.Protected.Type> typeMap = new EnumMap<>(Type.class, ProtoProtected.Protected.Type.class);

		Type(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		public static Type fromProto(ProtoProtected.Protected.Type type) {
			return typeMap.getA(type);
		}

		public ProtoProtected.Protected.Type toProto() {
			return typeMap.getB(this);
		}
	}

	private Type type;

	private String value;

	public Protected() {
	}

	/**
	 * @param type Type of name.
	 * @param value Protected host or user name.
	 */
	public Protected(Type type, String value) {
		this.type = type;
		this.value = value;
	}

	public Type getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	/**
	 * @return the name under the protected names directory, by type, e.g. .../host/server1
	 */
	@Override
	public Name getName() {
		return Name.parse(BlissUtils.ACL_DIR_PROTECTED, type.getLabel(), value);
	}

	@Override
	public String toString() {
		// Only the value is printed, so a host and a user with the same value print alike. getName
		// includes the type.
		return value;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as compareTo, so objects that are equal also hash alike. Both
		// fields must be non-null, and the no-argument constructor leaves them null until
		// fromProto runs.
		return type.hashCode() * 31 + value.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Protected)) {
			return false;
		}
		return compareTo((Protected) obj) == 0;
	}

	/**
	 * Orders by type, then by value.
	 */
	@Override
	public int compareTo(Protected that) {
		// Enum compareTo follows declaration order, so every HOST sorts before every USER.
		int i = type.compareTo(that.type);
		return (i != 0) ? i : value.compareTo(that.value);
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
	public ProtoProtected.Protected.Builder toProto() {
		ProtoProtected.Protected.Builder builder = ProtoProtected.Protected.newBuilder();
		builder.setType(type.toProto());
		builder.setValue(value);
		return builder;
	}

	@Override
	public Protected fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoProtected.Protected proto = ProtoProtected.Protected.parseFrom(data);
		type = Type.fromProto(proto.getType());
		value = proto.getValue();
		return this;
	}
}
