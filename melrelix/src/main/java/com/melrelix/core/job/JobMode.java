package com.melrelix.core.job;

import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.property.PropertyValidator;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Stack;

/**
 * The effective mode of a job. A ":job-mode" property on one of the job's groups (the nearest one
 * that is not unset) overrides the job's own mode when it is more restrictive (ENABLED, then
 * BYPASS, then DISABLED); the group then tells where it was set.
 */
public class JobMode implements Message<JobMode> {

	private static final String MESSAGE_TAG = "mode";
	/**
	 * String.hashCode is fixed by the Java language, so this type id is the same in every process;
	 * changing the string changes it.
	 */
	private static final int MESSAGE_TYPE = "com.melrelix.core.job.JobMode".hashCode();

	private Name name;
	private Job.Mode mode;
	private Name group = null;

	private JobMode() {
	}

	/**
	 * @param job the job name
	 * @param mode the job's own mode, or null when the job is not known
	 * @param properties the properties of the job's groups
	 */
	public JobMode(Name job, Job.Mode mode, PropertyValidator properties) {
		this.name = job;
		this.mode = mode;

		// Properties along the job's group path, root first, so the nearest group is popped first
		Stack<Property> props = new Stack<Property>();
		props.addAll(properties.getProperties(job, Job.Mode.propertyName));
		while (!props.isEmpty()) {
			Property prop = props.pop();
			if (prop.getType() != Property.Type.UNSET) {
				// An empty or unrecognised value makes valueOf throw IllegalArgumentException,
				// which escapes the constructor.
				Job.Mode groupMode = Job.Mode.valueOf(prop.getValue().trim().toUpperCase());
				// Enum order is the restriction order, so compareTo above zero means more
				// restrictive; a group never relaxes the job's own mode.
				if (this.mode == null || groupMode.compareTo(this.mode) > 0) {
					this.mode = groupMode;
					this.group = prop.getGroup();
				}
				// Only the nearest group that is set counts; farther groups are not examined even
				// when more restrictive.
				break;
			}
		}
	}

	public Name getName() {
		return name;
	}

	/**
	 * @return the effective mode; null for an unknown job without a group mode
	 */
	public Job.Mode getMode() {
		return mode;
	}

	/**
	 * @return the group whose property set the mode, or null when it is the job's own mode
	 */
	public Name getGroup() {
		return group;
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
	public ProtoJob.JobMode.Builder toProto() {
		ProtoJob.JobMode.Builder builder = ProtoJob.JobMode.newBuilder();
		builder.setName(name.toProto());
		if (mode != null)
			builder.setMode(mode.toProto());
		if (group != null)
			builder.setGroup(group.toProto());
		return builder;
	}

	@Override
	public JobMode fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoJob.JobMode proto = ProtoJob.JobMode.parseFrom(data);
		name = new Name(proto.getName());
		// Absent fields read back as null, matching toProto, which skips a null mode and group.
		mode = proto.hasMode() ? Job.Mode.fromProto(proto.getMode()) : null;
		group = proto.hasGroup() ? new Name(proto.getGroup()) : null;
		return this;
	}
}
