/*
 * Holds every host ACL entry as one persisted message, stored under the name
 * BlissUtils.ACL_DIR_HOST_ACLS. toProto writes the entries in list order, and fromProto reads them
 * back in the same order into a new list.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.BlissUtils;
import com.melrelix.core.Name;
import com.melrelix.core.security.HostACL;
import com.melrelix.messaging.PersistMessage;
import com.melrelix.messaging.proto.ProtoHostACL;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

/**
 * All host ACL entries, kept together under the host ACLs directory.
 */
public class HostACLList implements PersistMessage<HostACLList> {

	private static final String MESSAGE_TAG = "list";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.HostACLList".hashCode();

	private List<HostACL> acls = new ArrayList<>();

	public HostACLList() {
	}

	/**
	 * @param acls Entries; null for none.
	 */
	public HostACLList(List<HostACL> acls) {
		// The entries are copied, so later changes to the caller's list do not reach this one.
		if (acls != null)
			this.acls.addAll(acls);
	}

	/**
	 * Returns the live list, so entries added to it are written by the next toProto.
	 */
	public List<HostACL> getACLs() {
		return acls;
	}

	@Override
	public Name getPersistName() {
		return BlissUtils.ACL_DIR_HOST_ACLS;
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
	public ProtoHostACL.List.Builder toProto() {
		ProtoHostACL.List.Builder builder = ProtoHostACL.List.newBuilder();
		for (HostACL acl : acls)
			builder.addAcls(acl.toProto());
		return builder;
	}

	@Override
	public HostACLList fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoHostACL.List proto = ProtoHostACL.List.parseFrom(data);
		// A new list replaces the old one, so a list obtained earlier from getACLs keeps its old
		// entries.
		acls = new ArrayList<>();
		for (ProtoHostACL.ACL acl : proto.getAclsList())
			acls.add(new HostACL().fromProto(acl.toByteArray()));
		return this;
	}
}
