/*
 * Carries a change to a group's properties as a protobuf message: a group name, an Action and an
 * ordered list of Property values. The constructors chain, so the group and action are set first
 * and the properties are appended afterwards. toProto writes each property as a repeated entry in
 * list order, and fromProto rebuilds the list fresh from the parsed message.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.messaging.proto.ProtoProperty;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Changes the properties of a group: SET sets the given properties, DELETE deletes them (every
 * property of the group when none are given) and REPLACE replaces all of the group's properties
 * with the given ones. The reply is a plain Result.
 */
public class PropertyCommand extends AbstractCommandMessage<PropertyCommand> {

	private static final String MESSAGE_TAG = "command";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.PropertyCommand".hashCode();

	public enum Action {
		SET,
		DELETE,
		REPLACE;

		/**
		 * This one map is shared by all Action values and handles conversion in both directions.
		 */
		private static final EnumMap<Action, ProtoProperty.Command.Action> actionMap = new EnumMap<>(Action.class, ProtoProperty.Command.Action.class);

		public static Action fromProto(ProtoProperty.Command.Action action) {
			return actionMap.getA(action);
		}

		public ProtoProperty.Command.Action toProto() {
			return actionMap.getB(this);
		}
	}

	private Name group;
	/**
	 * The list starts empty so that the single-property and collection constructors can append to
	 * it, and getProperties returns this live list.
	 */
	private List<Property> properties = new ArrayList<>();
	private Action action;

	public PropertyCommand() {
	}

	public PropertyCommand(Name group, Action action) {
		this.group = group;
		this.action = action;
	}

	public PropertyCommand(Name group, Property property, Action action) {
		this(group, action);
		properties.add(property);
	}

	public PropertyCommand(Name group, Collection<Property> properties, Action action) {
		this(group, action);
		// The collection is copied, so later changes to the caller's collection do not reach the
		// message; a null collection throws.
		this.properties.addAll(properties);
	}

	/**
	 * @return the group, null for properties owned by the server
	 */
	public Name getGroup() {
		return group;
	}

	public List<Property> getProperties() {
		return properties;
	}

	public Action getAction() {
		return action;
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
	public ProtoProperty.Command.Builder toProto() {
		ProtoProperty.Command.Builder builder = ProtoProperty.Command.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		// A change group of 0 is left unset and reads back as 0.
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		if (action != null)
			builder.setAction(action.toProto());
		if (group != null)
			builder.setGroup(group.toProto());
		for (Property property : properties)
			builder.addProperties(property.toProto());
		return builder;
	}

	@Override
	public PropertyCommand fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoProperty.Command proto = ProtoProperty.Command.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		action = proto.hasAction() ? Action.fromProto(proto.getAction()) : null;
		group = proto.hasGroup() ? new Name(proto.getGroup()) : null;
		// A new list replaces the old one, so a list taken earlier from getProperties no longer
		// reflects this message.
		properties = new ArrayList<>();
		for (ProtoProperty.Property property : proto.getPropertiesList())
			properties.add(new Property().fromProto(property.toByteArray()));
		return this;
	}
}
