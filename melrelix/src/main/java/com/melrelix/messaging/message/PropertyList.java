/*
 * Holds one group's properties as a persistable protobuf list. getPersistName supplies the key the
 * list is stored under and falls back to Name.ROOT when no group is set. toProto and fromProto
 * move the group and the properties to and from ProtoProperty.List.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.messaging.PersistMessage;
import com.melrelix.messaging.proto.ProtoProperty;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The properties of one group, kept together under the group's name.
 */
public class PropertyList implements PersistMessage<PropertyList> {

	private static final String MESSAGE_TAG = "list";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.PropertyList".hashCode();

	private Name group;
	private List<Property> properties = new ArrayList<>();

	public PropertyList() {
	}

	public PropertyList(Name group, Collection<Property> properties) {
		this.group = group;
		// A null collection leaves the list empty instead of failing, and a non-null one is
		// copied.
		if (properties != null)
			this.properties.addAll(properties);
	}

	public Name getGroup() {
		return group;
	}

	public List<Property> getProperties() {
		return properties;
	}

	/**
	 * @return the group; the root for properties owned by the server
	 */
	@Override
	public Name getPersistName() {
		// A null group is not written by toProto and reads back as null, yet the persist name is
		// Name.ROOT in both cases.
		return (group != null) ? group : Name.ROOT;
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
	public ProtoProperty.List.Builder toProto() {
		ProtoProperty.List.Builder builder = ProtoProperty.List.newBuilder();
		if (group != null)
			builder.setGroup(group.toProto());
		for (Property property : properties)
			builder.addProperties(property.toProto());
		return builder;
	}

	@Override
	public PropertyList fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoProperty.List proto = ProtoProperty.List.parseFrom(data);
		group = proto.hasGroup() ? new Name(proto.getGroup()) : null;
		// The list is replaced rather than cleared, so lists handed out earlier by getProperties
		// keep their contents.
		properties = new ArrayList<>();
		for (ProtoProperty.Property property : proto.getPropertiesList())
			properties.add(new Property().fromProto(property.toByteArray()));
		return this;
	}
}
