/*
 * Adds an image name to a command job. The image is copied from another container job or taken
 * from the template defaults, must be set before the job can be enabled, and travels through diff,
 * JSON and protobuf beside the base fields. The host comes from a static field, so every container
 * job reports the same host and echo status.
 */
package com.melrelix.core.job;

import com.melrelix.core.ArrayUtils;
import com.melrelix.core.Configs;
import com.melrelix.core.Diff;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A command job whose command runs in a container made from an image. It runs on the agent host
 * for non-command jobs, and needs no user.
 */
public class ContainerJob extends CommandJob {

	/**
	 * The hash of the fixed class-name string, the same on every node.
	 */
	private static final int MESSAGE_TYPE = "com.melrelix.core.job.ContainerJob".hashCode();

	/**
	 * One shared list, returned for every container job.
	 */
	private static final List<Property.Type> propertyTypes =
			ArrayUtils.asList(Property.Type.ENVIRONMENT, Property.Type.RESOURCE, Property.Type.VARIABLE);

	public static final String JSON_IMAGE = "image";

	/**
	 * The host of the agent that runs container jobs, read once when the class loads.
	 */
	private static String hostName = (String) Configs.get("MELRELIX_AGENT_HOST_NAME_URL", Program.getOs());

	/**
	 * Never null: the setter maps null to "", and optString and the proto getter give "" when
	 * absent, so the isEmpty checks below need no null test.
	 */
	private String imageName = "";

	public ContainerJob() {
		super();
	}

	public ContainerJob(Job job) {
		super(job);
		// A copy of a job that is not a container job keeps an empty image, so it cannot be
		// enabled until an image is set.
		if (job instanceof ContainerJob)
			imageName = ((ContainerJob) job).imageName;
	}

	public ContainerJob(Name name) {
		this(name, null);
	}

	public ContainerJob(Name name, PropertyDefaults defaults) {
		super(name, defaults);
		if (defaults != null)
			imageName = defaults.getTemplateValue(JSON_IMAGE, "");
	}

	@Override
	public Type getType() {
		return Type.CONTAINER;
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
	public boolean isEchoJob() {
		return NetUtils.isEchoHost(hostName);
	}

	@Override
	public String canEnableReason() {
		// An empty image stops enabling before any of the inherited checks run.
		if (StringUtils.isNullOrEmpty(imageName))
			return "Job has no image";
		return canEnableReason(false);
	}

	public String getImageName() {
		return imageName;
	}

	public ContainerJob setImageName(String imageName) {
		this.imageName = (imageName != null) ? imageName : "";
		return this;
	}

	@Override
	public JSONObject diff(Job that, boolean showSecrets) {
		JSONObject diffs = super.diff(that, showSecrets);
		if (that instanceof ContainerJob) {
			// The image is compared only when the other job is also a container job; otherwise
			// only the base differences come back.
			JSONArray diff = Diff.diff(imageName, ((ContainerJob) that).imageName);
			if (diff.length() > 0)
				diffs.put(JSON_IMAGE, diff);
		}
		return diffs;
	}

	@Override
	public JSONObject toJSON(boolean showSecrets) {
		JSONObject json = super.toJSON(showSecrets);
		// An empty image is left out, and fromJSON reads the missing key back as "", so the round
		// trip keeps it empty.
		if (!imageName.isEmpty())
			json.put(JSON_IMAGE, imageName);
		return json;
	}

	@Override
	public ContainerJob fromJSON(JSONObject json) {
		super.fromJSON(json);
		imageName = json.optString(JSON_IMAGE);
		return this;
	}

	@Override
	public int getMessageType() {
		return MESSAGE_TYPE;
	}

	@Override
	public ProtoJob.Job.Builder toProto(boolean summary) {
		ProtoJob.Job.Builder baseBuilder = super.toProto(summary);
		ProtoJob.ContainerJob.Builder builder = ProtoJob.ContainerJob.newBuilder();
		// Summaries still carry the container extension, but without the image.
		if (!summary && !imageName.isEmpty())
			builder.setImageName(imageName);
		baseBuilder.setContainerExt(builder);
		return baseBuilder;
	}

	@Override
	public ContainerJob fromProto(byte[] data) throws InvalidProtocolBufferException {
		// Both this line and the base class parse the same full Job bytes; this one only reads the
		// container extension from them.
		ProtoJob.ContainerJob proto = ProtoJob.Job.parseFrom(data).getContainerExt();
		super.fromProto(data);
		imageName = proto.getImageName();
		return this;
	}
}
