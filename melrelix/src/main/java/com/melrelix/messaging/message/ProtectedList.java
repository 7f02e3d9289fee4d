/*
 * Holds all protected names of one Protected.Type as a persistable protobuf list. The static
 * getPersistName builds the storage name from the protected names directory and the type's label,
 * and the instance method applies it to this list's type. toProto and fromProto carry the type and
 * the plain string values.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.BlissUtils;
import com.melrelix.core.Name;
import com.melrelix.core.security.Protected;
import com.melrelix.messaging.PersistMessage;
import com.melrelix.messaging.proto.ProtoProtected;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The protected names of one type, kept together under the protected names directory.
 */
public class ProtectedList implements PersistMessage<ProtectedList> {

	private static final String MESSAGE_TAG = "list";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ProtectedList".hashCode();

	private Protected.Type type;
	private List<String> values = new ArrayList<>();

	public ProtectedList() {
	}

	public ProtectedList(Protected.Type type, Collection<String> values) {
		this.type = type;
		// A null collection leaves the list empty; otherwise the values are copied in their given
		// order.
		if (values != null)
			this.values.addAll(values);
	}

	/**
	 * @param type Type of names.
	 * @return the name the protected names of the type are kept under, e.g. .../host
	 */
	public static Name getPersistName(Protected.Type type) {
		return Name.parse(BlissUtils.ACL_DIR_PROTECTED, type.getLabel());
	}

	@Override
	public Name getPersistName() {
		// The type must be set, because the static method calls type.getLabel().
		return getPersistName(type);
	}

	public Protected.Type getType() {
		return type;
	}

	public List<String> getValues() {
		return values;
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
	public ProtoProtected.List.Builder toProto() {
		ProtoProtected.List.Builder builder = ProtoProtected.List.newBuilder();
		if (type != null)
			builder.setType(type.toProto());
		builder.addAllValues(values);
		return builder;
	}

	@Override
	public ProtectedList fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoProtected.List proto = ProtoProtected.List.parseFrom(data);
		type = proto.hasType() ? Protected.Type.fromProto(proto.getType()) : null;
		// A new list replaces the old one and holds the parsed values in the order they were sent.
		values = new ArrayList<>(proto.getValuesList());
		return this;
	}
}
