package com.melrelix.messaging.message;

import com.melrelix.core.License;
import com.melrelix.messaging.proto.ProtoLicense;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Loads a licence on the servers. The reply is a plain Result.
 * <p>
 * A licence's protobuf form has no signature, so the signature travels beside it. On receipt it
 * is set on the licence only if it verifies, so the receiver can rely on
 * {@link License#hasSignature()}.
 */
public class LicenseCommand extends AbstractCommandMessage<LicenseCommand> {

	private static final String MESSAGE_TAG = "command";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.LicenseCommand".hashCode();

	private License license;

	public LicenseCommand() {
	}

	public LicenseCommand(License license) {
		this.license = license;
	}

	public License getLicense() {
		return license;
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
	public ProtoLicense.Command.Builder toProto() {
		ProtoLicense.Command.Builder builder = ProtoLicense.Command.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		// A change group of 0 is left unset. JobStatusQuery, by contrast, always sends it.
		if (changeGroup != 0)
			builder.setChangeGroup(changeGroup);
		// A command without a licence sends neither a licence nor a signature.
		if (license != null) {
			builder.setLicense(license.toProto());
			// The licence's JSON form is the only one that gives out its signature.
			if (license.hasSignature())
				builder.setSignature(license.toJSON().getString(License.JSON_SIGNATURE));
		}
		return builder;
	}

	@Override
	public LicenseCommand fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoLicense.Command proto = ProtoLicense.Command.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		// The licence has to be rebuilt first, so that the signature can then be applied to it.
		license = proto.hasLicense() ? new License().fromProto(proto.getLicense().toByteArray()) : null;
		// A signature that arrives without a licence is dropped.
		if (license != null && proto.hasSignature())
			license.setSignature(proto.getSignature());
		return this;
	}
}
