package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.proto.ProtoJobCommand;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Starts or kills a job (an action, a start may be forced), or sets its mode.
 */
public class JobControl extends AbstractCommandMessage<JobControl> {

	private static final String MESSAGE_TAG = "command";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.JobControl".hashCode();

	private Name name;
	private Job.Action action;
	private Job.Mode mode;
	private boolean force = false;

	private JobControl() {
	}

	public JobControl(Name name, Job.Action action) {
		this(name, action, false);
	}

	/**
	 * @param force true to start the job even when its start conditions are not met
	 */
	public JobControl(Name name, Job.Action action, boolean force) {
		this.name = name;
		this.action = action;
		this.force = force;
	}

	/**
	 * Leaves the action null and force false. The null action marks this as a mode command.
	 */
	public JobControl(Name name, Job.Mode mode) {
		this.name = name;
		this.mode = mode;
	}

	public Name getName() {
		return name;
	}

	/**
	 * @return the action, null when the command sets the mode
	 */
	public Job.Action getAction() {
		return action;
	}

	/**
	 * @return the mode, null when the command is an action
	 */
	public Job.Mode getMode() {
		return mode;
	}

	public boolean isForce() {
		return force;
	}

	public JobControl setForce(boolean force) {
		this.force = force;
		return this;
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
	public ProtoJobCommand.Control.Builder toProto() {
		ProtoJobCommand.Control.Builder builder = ProtoJobCommand.Control.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		builder.setChangeGroup(changeGroup);
		builder.setName(name.toProto());
		// The action and the mode are each sent only when set. The receiver tells the kind of
		// command by which one is present.
		if (action != null)
			builder.setAction(action.toProto());
		if (mode != null)
			builder.setMode(mode.toProto());
		// Always sent, even false. A mode command keeps false unless setForce is called.
		builder.setForce(force);
		return builder;
	}

	@Override
	public JobControl fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoJobCommand.Control proto = ProtoJobCommand.Control.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		name = new Name(proto.getName());
		// The presence checks restore null, so getAction and getMode keep their meaning after a
		// round trip.
		action = proto.hasAction() ? Job.Action.fromProto(proto.getAction()) : null;
		mode = proto.hasMode() ? Job.Mode.fromProto(proto.getMode()) : null;
		force = proto.getForce();
		return this;
	}

}
