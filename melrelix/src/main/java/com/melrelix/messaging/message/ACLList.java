/*
 * Holds a name and the ACLs set on it, and packs them as a ProtoACL.List with one entry per ACL in
 * list order. The same name serves as both its name and its persist name.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.security.ACL;
import com.melrelix.messaging.NamedMessage;
import com.melrelix.messaging.PersistMessage;
import com.melrelix.messaging.proto.ProtoACL;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The ACLs of one name, kept together under the name.
 */
public class ACLList implements NamedMessage<ACLList>, PersistMessage<ACLList> {

	private static final String MESSAGE_TAG = "list";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.ACLList".hashCode();

	private Name name;
	private List<ACL> acls = new ArrayList<>();

	public ACLList() {
	}

	/**
	 * The given ACLs are copied into the message's own list; null leaves the list empty.
	 */
	public ACLList(Name name, Collection<ACL> acls) {
		this.name = name;
		if (acls != null)
			this.acls.addAll(acls);
	}

	@Override
	public Name getName() {
		return name;
	}

	@Override
	public Name getPersistName() {
		return name;
	}

	/**
	 * Returns the live list, so changes made through it change what toProto sends.
	 */
	public List<ACL> getACLs() {
		return acls;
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
	public ProtoACL.List.Builder toProto() {
		ProtoACL.List.Builder builder = ProtoACL.List.newBuilder();
		if (name != null)
			builder.setName(name.toProto());
		for (ACL acl : acls)
			builder.addAcls(acl.toProto());
		return builder;
	}

	@Override
	public ACLList fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoACL.List proto = ProtoACL.List.parseFrom(data);
		name = proto.hasName() ? new Name(proto.getName()) : null;
		// A new list replaces the old one, so a list got earlier from getACLs is left as it was.
		acls = new ArrayList<>();
		for (ProtoACL.ACL acl : proto.getAclsList())
			acls.add(new ACL().fromProto(acl.toByteArray()));
		return this;
	}
}
