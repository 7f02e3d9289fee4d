package com.melrelix.messaging.message;

import com.melrelix.messaging.proto.ProtoPersist;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Commits, as one change, all the commands sent earlier with the same change group. The reply is
 * a plain Result.
 */
public class PersistCommand extends AbstractCommandMessage<PersistCommand> {

	private static final String MESSAGE_TAG = "command";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.PersistCommand".hashCode();

	private String reference;

	private PersistCommand() {
	}

	/**
	 * @param changeGroup the change group of the commands to commit
	 * @param reference   free text kept with the change, may be null
	 */
	public PersistCommand(int changeGroup, String reference) {
		// Sets the inherited field directly. This group is what ties the command to the earlier
		// commands it commits.
		this.changeGroup = changeGroup;
		this.reference = reference;
	}

	public String getReference() {
		return reference;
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
	public ProtoPersist.Command.Builder toProto() {
		ProtoPersist.Command.Builder builder = ProtoPersist.Command.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		// Always sent, 0 included.
		builder.setChangeGroup(changeGroup);
		// The reference is optional. When null it is left out, and it reads back as null.
		if (reference != null)
			builder.setReference(reference);
		return builder;
	}

	@Override
	public PersistCommand fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoPersist.Command proto = ProtoPersist.Command.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		reference = proto.hasReference() ? proto.getReference() : null;
		return this;
	}
}
