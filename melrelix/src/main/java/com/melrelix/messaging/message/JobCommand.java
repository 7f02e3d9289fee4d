/*
 * Carries a job command and converts it to and from ProtoJobCommand.Command. Both constructors
 * fill name, so the name is always written. The full job is written only when the command was
 * built from a Job, and fromProto restores it only when the proto holds one. The client id and
 * change group are copied the same way as in the other command messages.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Name;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.proto.ProtoJobCommand;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Creates, updates or deletes a job. Create and update carry the job; delete needs only its
 * name.
 */
public class JobCommand extends AbstractCommandMessage<JobCommand> {

	private static final String MESSAGE_TAG = "command";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.JobCommand".hashCode();

	public enum Action {
		CREATE, UPDATE, DELETE;

		/**
		 * Shared two-way map between this enum and the proto action: getA gives this enum, and
		 * getB gives the proto value.
		 */
		private static final EnumMap<Action, ProtoJobCommand.Command.Action> actionMap = new EnumMap<>(Action.class,
				ProtoJobCommand.Command.Action.class);

		public static Action fromProto(ProtoJobCommand.Command.Action action) {
			return actionMap.getA(action);
		}

		public ProtoJobCommand.Command.Action toProto() {
			return actionMap.getB(this);
		}
	}

	private Action action;
	private Name name;
	private Job job;

	private JobCommand() {
	}

	public JobCommand(Job job, Action action) {
		this.job = job;
		// The name is taken from the job, so getName and toProto behave the same whichever
		// constructor was used.
		this.name = job.getName();
		this.action = action;
	}

	public JobCommand(Name name, Action action) {
		this.name = name;
		this.action = action;
	}

	public Action getAction() {
		return action;
	}

	public Name getName() {
		return name;
	}

	/**
	 * @return the job, null when the command was made from a name
	 */
	public Job getJob() {
		return job;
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
	public ProtoJobCommand.Command.Builder toProto() {
		ProtoJobCommand.Command.Builder builder = ProtoJobCommand.Command.newBuilder();
		if (clientId != null)
			builder.setClientId(clientId);
		builder.setChangeGroup(changeGroup);
		builder.setAction(action.toProto());
		builder.setName(name.toProto());
		// A command built from a name sends no job, and on receipt fromProto then leaves job null.
		if (job != null)
			builder.setJob(job.toProto());
		return builder;
	}

	@Override
	public JobCommand fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoJobCommand.Command proto = ProtoJobCommand.Command.parseFrom(data);
		clientId = proto.hasClientId() ? proto.getClientId() : null;
		changeGroup = proto.getChangeGroup();
		action = Action.fromProto(proto.getAction());
		name = new Name(proto.getName());
		// The nested job is re-encoded to bytes and handed to Job.parseFromProto to decode.
		job = proto.hasJob() ? Job.parseFromProto(proto.getJob().toByteArray()) : null;
		return this;
	}

}
