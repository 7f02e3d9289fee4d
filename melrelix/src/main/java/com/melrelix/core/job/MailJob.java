/*
 * Holds the recipient, subject and message of a mail job that an agent sends. The three texts stay
 * as templates until expand replaces each one with its formatted value. A job with no recipient
 * cannot be enabled, and an echo recipient makes it an echo job. Each text goes into diff, JSON
 * and protobuf only when it is non-empty, and is read back as "" when absent.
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
 * A job that sends an email, carried out by the agent for non-command jobs.
 */
public class MailJob extends AgentJob {

	/**
	 * The hash of the fixed class-name string, the same on every node.
	 */
	private static final int MESSAGE_TYPE = "com.melrelix.core.job.MailJob".hashCode();

	/**
	 * VARIABLE is the only accepted type and also the default.
	 */
	private static final List<Property.Type> propertyTypes = ArrayUtils.asList(Property.Type.VARIABLE);

	public static final String JSON_RECIPIENT = "recipient";
	public static final String JSON_SUBJECT = "subject";
	public static final String JSON_MESSAGE = "message";

	/**
	 * The host of the agent that sends mail, read once when the class loads.
	 */
	private static String hostName = (String) Configs.get("MELRELIX_AGENT_HOST_NAME_URL", Program.getOs());

	/**
	 * None of the three ever holds null: the setters map null to "", and fromJSON and fromProto
	 * fill in "" for missing values.
	 */
	private String recipient = "";
	private String subject = "";
	private String message = "";

	public MailJob() {
		init();
	}

	public MailJob(Job job) {
		super(job);
		init();
		// Copying from a job of another type keeps the base settings but leaves all three mail
		// texts empty.
		if (job instanceof MailJob) {
			MailJob j = (MailJob) job;
			recipient = j.recipient;
			subject = j.subject;
			message = j.message;
		}
	}

	public MailJob(Name name) {
		this(name, null);
	}

	public MailJob(Name name, PropertyDefaults defaults) {
		super(name, defaults);
		init();
		if (defaults != null) {
			// Left unexpanded: the values are expanded when the job runs
			setRecipient(defaults.getTemplateValue(JSON_RECIPIENT, false));
			setSubject(defaults.getTemplateValue(JSON_SUBJECT, false));
			setMessage(defaults.getTemplateValue(JSON_MESSAGE, false));
		}
	}

	private void init() {
		// Every constructor reaches this, so each mail job has START whichever way it was built.
		addAction(Job.Action.START);
	}

	@Override
	public Job.Type getType() {
		return Job.Type.MAIL;
	}

	@Override
	public Property.Type getDefaultPropertyType() {
		return Property.Type.VARIABLE;
	}

	@Override
	public List<Property.Type> getPropertyTypes() {
		return propertyTypes;
	}

	@Override
	public boolean isEchoJob() {
		// Echo is judged by the recipient address, whereas the container and custom jobs judge it
		// by their host.
		return NetUtils.isEchoEmail(recipient);
	}

	@Override
	public String getHostName() {
		return hostName;
	}

	@Override
	public String canEnableReason() {
		// A missing recipient blocks enabling; otherwise the inherited checks decide.
		if (StringUtils.isNullOrEmpty(recipient))
			return "Job has no recipient";
		return super.canEnableReason();
	}

	public String getRecipient() {
		return recipient;
	}

	public MailJob setRecipient(String recipient) {
		this.recipient = (recipient != null) ? recipient : "";
		return this;
	}

	public String getSubject() {
		return subject;
	}

	public MailJob setSubject(String subject) {
		this.subject = (subject != null) ? subject : "";
		return this;
	}

	public String getMessage() {
		return message;
	}

	public MailJob setMessage(String message) {
		this.message = (message != null) ? message : "";
		return this;
	}

	@Override
	protected Job expand(VariableFormatter formatter) {
		// The base fields are expanded first, then each mail text is replaced in place, so after
		// this call the object no longer holds the templates.
		super.expand(formatter);
		recipient = formatter.expand(recipient);
		subject = formatter.expand(subject);
		message = formatter.expand(message);
		return this;
	}

	@Override
	public JSONObject diff(Job that, boolean showSecrets) {
		JSONObject diffs = super.diff(that, showSecrets);
		if (that instanceof MailJob) {
			MailJob mThat = (MailJob) that;
			// A key is added only for a text that differs, and only when the other job is also a
			// mail job.
			JSONArray diff = Diff.diff(recipient, mThat.recipient);
			if (diff.length() > 0)
				diffs.put(JSON_RECIPIENT, diff);
			diff = Diff.diff(subject, mThat.subject);
			if (diff.length() > 0)
				diffs.put(JSON_SUBJECT, diff);
			diff = Diff.diff(message, mThat.message);
			if (diff.length() > 0)
				diffs.put(JSON_MESSAGE, diff);
		}
		return diffs;
	}

	@Override
	public JSONObject toJSON(boolean showSecrets) {
		JSONObject json = super.toJSON(showSecrets);
		// Empty texts are left out; fromJSON's optString reads a missing key back as "", so an
		// empty text stays empty.
		if (!recipient.isEmpty())
			json.put(JSON_RECIPIENT, recipient);
		if (!subject.isEmpty())
			json.put(JSON_SUBJECT, subject);
		if (!message.isEmpty())
			json.put(JSON_MESSAGE, message);
		return json;
	}

	@Override
	public MailJob fromJSON(JSONObject json) {
		super.fromJSON(json);
		recipient = json.optString(JSON_RECIPIENT);
		subject = json.optString(JSON_SUBJECT);
		message = json.optString(JSON_MESSAGE);
		return this;
	}

	@Override
	public int getMessageType() {
		return MESSAGE_TYPE;
	}

	@Override
	public ProtoJob.Job.Builder toProto(boolean summary) {
		ProtoJob.Job.Builder baseBuilder = super.toProto(summary);
		ProtoJob.MailJob.Builder builder = ProtoJob.MailJob.newBuilder();
		// A summary keeps the mail extension but drops all three texts, so a job built from a
		// summary has them as "".
		if (!summary) {
			if (!recipient.isEmpty())
				builder.setRecipient(recipient);
			if (!subject.isEmpty())
				builder.setSubject(subject);
			if (!message.isEmpty())
				builder.setMessage(message);
		}
		baseBuilder.setMailExt(builder);
		return baseBuilder;
	}

	@Override
	public MailJob fromProto(byte[] data) throws InvalidProtocolBufferException {
		// The extension is read from the same full Job bytes that the base class parses next;
		// unset strings come back as "".
		ProtoJob.MailJob proto = ProtoJob.Job.parseFrom(data).getMailExt();
		super.fromProto(data);
		recipient = proto.getRecipient();
		subject = proto.getSubject();
		message = proto.getMessage();
		return this;
	}
}
