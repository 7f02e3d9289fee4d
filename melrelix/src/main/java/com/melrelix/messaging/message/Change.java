package com.melrelix.messaging.message;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Name;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoChange;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

/**
 * A committed change to the stored data: who made it, when, from where, and the objects it
 * created, updated or removed.
 * <p>
 * A change id is either the hexadecimal id of a change, or a relative index where 0 is the latest
 * change, -1 the one before, and so on.
 */
public class Change implements Message<Change> {

	private static final String MESSAGE_TAG = "change";
	private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.Change".hashCode();

	/**
	 * The first alternative matches relative indexes such as "0" or "-3". The second matches 7 to
	 * 40 hex digits, such as "a1b2c3d". "abc" is too short and matches neither. A run of 7 or more
	 * decimal digits fits both, so this only checks the form and does not decide which kind of id
	 * it is.
	 */
	private static final Pattern CHANGE_ID = Pattern.compile("-?[0-9]+|[0-9a-fA-F]{7,40}");

	public enum Action {
		CREATED("create", "created"), UPDATED("update", "updated"), REMOVED("remove", "removed"),
		UNKNOWN("change", "changed");

		private static final EnumMap<Action, ProtoChange.Action> actionMap = new EnumMap<>(Action.class,
				ProtoChange.Action.class);

		private String label;
		private String pastLabel;

		Action(String label, String pastLabel) {
			this.label = label;
			this.pastLabel = pastLabel;
		}

		/**
		 * @param past true for the past tense ("created"), false for the present ("create")
		 * @return the label of the action
		 */
		public String getLabel(boolean past) {
			return past ? pastLabel : label;
		}

		public static Action fromProto(ProtoChange.Action action) {
			return actionMap.getA(action);
		}

		public ProtoChange.Action toProto() {
			return actionMap.getB(this);
		}
	}

	/**
	 * One object a change touched. The tag names the kind of object ("acl", "cal", "ics", "job",
	 * "property", "file").
	 */
	public static class Entry implements Message<Entry> {

		private static final String MESSAGE_TAG = "entry";
		private static final int MESSAGE_TYPE = "com.melrelix.messaging.message.Change.Entry".hashCode();

		private String tag;
		private Name name;
		/**
		 * With no action given, an entry counts as UNKNOWN.
		 */
		private Action action = Action.UNKNOWN;

		public Entry() {
		}

		public Entry(String tag, Name name, Action action) {
			this.tag = tag;
			this.name = name;
			this.action = action;
		}

		public String getTag() {
			return tag;
		}

		public Name getName() {
			return name;
		}

		public Action getAction() {
			return action;
		}

		@Override
		public String toString() {
			return action + " " + tag + " " + name;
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
		public ProtoChange.Entry.Builder toProto() {
			ProtoChange.Entry.Builder builder = ProtoChange.Entry.newBuilder();
			if (tag != null)
				builder.setTag(tag);
			if (name != null)
				builder.setName(name.toProto());
			builder.setAction(action.toProto());
			return builder;
		}

		@Override
		public Entry fromProto(byte[] data) throws InvalidProtocolBufferException {
			ProtoChange.Entry proto = ProtoChange.Entry.parseFrom(data);
			tag = proto.hasTag() ? proto.getTag() : null;
			name = proto.hasName() ? new Name().fromProto(proto.getName().toByteArray()) : null;
			action = Action.fromProto(proto.getAction());
			return this;
		}
	}

	private String id;
	private long timestamp;
	private String user;
	private String host;
	private String author;
	/**
	 * Never null: toProto calls reference.isEmpty().
	 */
	private String reference = "";
	private String clientName;
	private String clientVersion;
	private Action action = Action.UNKNOWN;
	private List<Entry> entries = new ArrayList<>();

	public Change() {
	}

	/**
	 * @param id            change id
	 * @param timestamp     commit time (epoch ms)
	 * @param user          the user who sent the change
	 * @param host          the host the change came from
	 * @param author        the author recorded with the change
	 * @param reference     free text given with the change, may be empty
	 * @param clientName    name of the program that sent the change
	 * @param clientVersion version of the program that sent the change
	 * @param action        what the change did
	 */
	public Change(String id, long timestamp, String user, String host, String author, String reference,
			String clientName, String clientVersion, Action action) {
		this.id = id;
		this.timestamp = timestamp;
		this.user = user;
		this.host = host;
		this.author = author;
		// Turns null into empty to keep the rule above.
		this.reference = reference != null ? reference : "";
		this.clientName = clientName;
		this.clientVersion = clientVersion;
		// The action must not be null; toProto calls action.toProto().
		this.action = action;
	}

	/**
	 * @return a new change group number for commands that are to be committed together; never 0,
	 *         which marks a command that stands alone
	 */
	public static int createGroup() {
		int group;
		// nextInt spans the whole int range, so groups may be negative. Only 0 is drawn again,
		// because 0 means the command stands alone. A draw of 0 has a chance of 1 in 2^32.
		do {
			group = ThreadLocalRandom.current().nextInt();
		} while (group == 0);
		return group;
	}

	/**
	 * @return true if the text has the form of a change id
	 */
	public static boolean isChangeId(String s) {
		// Null gives false instead of throwing, and matches() needs the whole text to fit.
		return s != null && CHANGE_ID.matcher(s).matches();
	}

	public String getId() {
		return id;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getUser() {
		return user;
	}

	public String getHost() {
		return host;
	}

	public String getAuthor() {
		return author;
	}

	/**
	 * @return the reference text, empty when there is none
	 */
	public String getReference() {
		return reference;
	}

	/**
	 * @param version true to add the program version to its name
	 * @return the program that sent the change
	 */
	public String getClient(boolean version) {
		// The name comes alone when no version is asked for or none is known. Otherwise "cli" and
		// "1.2" give "cli 1.2".
		if (!version || StringUtils.isNullOrEmpty(clientVersion))
			return clientName;
		return clientName + " " + clientVersion;
	}

	public Action getAction() {
		return action;
	}

	public Change addEntry(Entry entry) {
		entries.add(entry);
		return this;
	}

	public List<Entry> getEntries() {
		// Returns the live list.
		return entries;
	}

	public int getEntryCount() {
		return entries.size();
	}

	@Override
	public String toString() {
		return id + " " + action + " " + user + "@" + host;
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
	public ProtoChange.Change.Builder toProto() {
		ProtoChange.Change.Builder builder = ProtoChange.Change.newBuilder();
		if (id != null)
			builder.setId(id);
		// Always written; a change built without a time carries 0.
		builder.setTimestamp(timestamp);
		if (user != null)
			builder.setUser(user);
		if (host != null)
			builder.setHost(host);
		if (author != null)
			builder.setAuthor(author);
		// An empty reference is left out. Reading it back gives the field default, so empty and
		// absent come out the same.
		if (!reference.isEmpty())
			builder.setReference(reference);
		if (clientName != null)
			builder.setClientName(clientName);
		if (clientVersion != null)
			builder.setClientVersion(clientVersion);
		builder.setAction(action.toProto());
		for (Entry entry : entries) {
			builder.addEntries(entry.toProto());
		}
		return builder;
	}

	@Override
	public Change fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoChange.Change proto = ProtoChange.Change.parseFrom(data);
		id = proto.hasId() ? proto.getId() : null;
		timestamp = proto.getTimestamp();
		user = proto.hasUser() ? proto.getUser() : null;
		host = proto.hasHost() ? proto.getHost() : null;
		author = proto.hasAuthor() ? proto.getAuthor() : null;
		// No presence check here, so reference stays non-null.
		reference = proto.getReference();
		clientName = proto.hasClientName() ? proto.getClientName() : null;
		clientVersion = proto.hasClientVersion() ? proto.getClientVersion() : null;
		action = Action.fromProto(proto.getAction());
		// Cleared first, so a reused Change does not add to the entries of an earlier parse.
		entries.clear();
		for (ProtoChange.Entry entry : proto.getEntriesList()) {
			entries.add(new Entry().fromProto(entry.toByteArray()));
		}
		return this;
	}
}
