package com.melrelix.core.job;

import com.melrelix.core.ArrayUtils;
import com.melrelix.core.Configs;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.messaging.proto.ProtoJob;

import java.util.List;

/**
 * A job carried out by a custom agent service, on the agent host for non-command jobs; its
 * parameters are its properties.
 */
public class CustomJob extends AgentJob {

	/**
	 * The message type is the hash of this fixed class-name string, so editing the string changes
	 * the identifier used in messages.
	 */
	private static final int MESSAGE_TYPE = "com.melrelix.core.job.CustomJob".hashCode();

	private static final List<Property.Type> propertyTypes =
			ArrayUtils.asList(Property.Type.PARAMETER, Property.Type.VARIABLE);

	/**
	 * The host of the agent that runs custom jobs, read once when the class loads.
	 */
	private static String hostName = (String) Configs.get("MELRELIX_AGENT_HOST_NAME_URL", Program.getOs());

	public CustomJob() {
		init();
	}

	public CustomJob(Job job) {
		super(job);
		init();
	}

	public CustomJob(Name name) {
		this(name, null);
	}

	public CustomJob(Name name, PropertyDefaults defaults) {
		super(name, defaults);
		init();
	}

	/**
	 * Every constructor ends here, so a custom job always holds START and KILL whatever the source
	 * job had. START is what canEnableReason requires.
	 */
	private void init() {
		addAction(Job.Action.START);
		addAction(Job.Action.KILL);
	}

	@Override
	public Job.Type getType() {
		return Job.Type.CUSTOM;
	}

	@Override
	public boolean isEchoJob() {
		return NetUtils.isEchoHost(hostName);
	}

	@Override
	public Property.Type getDefaultPropertyType() {
		return Property.Type.PARAMETER;
	}

	@Override
	public List<Property.Type> getPropertyTypes() {
		return propertyTypes;
	}

	@Override
	public String getHostName() {
		return hostName;
	}

	@Override
	public int getMessageType() {
		return MESSAGE_TYPE;
	}

	@Override
	public ProtoJob.Job.Builder toProto(boolean summary) {
		ProtoJob.Job.Builder baseBuilder = super.toProto(summary);
		// An empty custom extension is attached. This class adds no fields of its own to messages.
		baseBuilder.setCustomExt(ProtoJob.CustomJob.newBuilder());
		return baseBuilder;
	}
}
