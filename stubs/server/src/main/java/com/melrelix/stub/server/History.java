/*
 * Part of the stand-in for the MelreLix server (its code is not in the sources).
 */
package com.melrelix.stub.server;

import com.melrelix.core.Name;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.MessageSerializer;
import com.melrelix.messaging.message.Change;
import com.melrelix.messaging.message.ChangeQuery;
import com.melrelix.messaging.message.Connection;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * The change history of the stored data, kept in memory in this JVM: the list of commits (each a
 * {@link Change} with the objects it touched) and, per kind of object (tag) and name, a copy of
 * the value after each commit that touched it. Commands that carry a change group (an import)
 * add to one open commit, which {@link #persist(int, String)} closes with its reference.
 * <p>
 * A change id is the id of a commit, or a relative index: 0 the latest, -1 the one before, and so
 * on. For the versions of one object, relative indices count only the versions that hold a value,
 * as the CLI numbers the changes it lists (a removal gets no number).
 */
public final class History {

	private static final Pattern RELATIVE = Pattern.compile("-?[0-9]+");
	private static final SecureRandom random = new SecureRandom();
	private static final MessageSerializer serializer = new MessageSerializer();

	private static final List<Commit> commits = new ArrayList<>();
	private static final Map<String, Commit> commitIds = new HashMap<>();
	private static final Map<Integer, Commit> openGroups = new HashMap<>();
	private static final Map<String, List<Version>> versions = new HashMap<>();

	private History() {
	}

	private static class Commit {
		final int seq;
		final String id;
		final long timestamp;
		final String user;
		final String host;
		final String author;
		final String clientName;
		final String clientVersion;
		String reference = "";
		final List<Change.Entry> entries = new ArrayList<>();

		Commit(int seq, String id, long timestamp, String user, String host, String author, String clientName,
				String clientVersion) {
			this.seq = seq;
			this.id = id;
			this.timestamp = timestamp;
			this.user = user;
			this.host = host;
			this.author = author;
			this.clientName = clientName;
			this.clientVersion = clientVersion;
		}

		/**
		 * @param action  the action the change shows
		 * @param entries the entries it lists
		 */
		Change toChange(Change.Action action, Collection<Change.Entry> entries) {
			Change change = new Change(id, timestamp, user, host, author, reference, clientName, clientVersion,
					action);
			for (Change.Entry entry : entries) {
				change.addEntry(entry);
			}
			return change;
		}

		/**
		 * @return the commit with its own action: the one action all its entries share, else UNKNOWN
		 */
		Change toChange(Collection<Change.Entry> entries) {
			Change.Action action = null;
			for (Change.Entry entry : entries) {
				if (action == null) {
					action = entry.getAction();
				} else if (action != entry.getAction()) {
					action = Change.Action.UNKNOWN;
				}
			}
			return toChange(action != null ? action : Change.Action.UNKNOWN, entries);
		}
	}

	private static class Version {
		final Commit commit;
		Change.Action action;
		Object value;

		Version(Commit commit, Change.Action action, Object value) {
			this.commit = commit;
			this.action = action;
			this.value = value;
		}
	}

	/**
	 * Records a change to one stored object. A command with a change group adds to the group's open
	 * commit; any other command makes a commit of its own.
	 *
	 * @param request the command that made the change
	 * @param tag     kind of object, as the CLI labels it: "job", "cal", "ics", "acl" (a name's
	 *                ACLs), "property", or "acls" for the objects kept under the ACL directory
	 *                (BlissUtils.ACL_DIR_*: host ACLs, protected names, configs, users, roles)
	 * @param name    the object's name
	 * @param action  what the command did
	 * @param value   the new value, null when removed
	 * @return the commit the change belongs to; its id is the change id
	 */
	public static synchronized Change record(Request<?> request, String tag, Name name, Change.Action action,
			Object value) {
		int group = request.message.getChangeGroup();
		Commit commit = group != 0 ? openGroups.get(group) : null;
		if (commit == null) {
			commit = newCommit(request);
			if (group != 0) {
				openGroups.put(group, commit);
			}
		}
		commit.entries.add(new Change.Entry(tag, name, action));

		List<Version> list = versions.computeIfAbsent(key(tag, name), k -> new ArrayList<>());
		Version last = list.isEmpty() ? null : list.get(list.size() - 1);
		Object copy = copy(value);
		if (last != null && last.commit == commit) {
			// One commit keeps one version of each object: the value after its last command.
			last.action = combine(last.action, action);
			last.value = copy;
		} else {
			list.add(new Version(commit, action, copy));
		}
		return commit.toChange(commit.entries);
	}

	private static Commit newCommit(Request<?> request) {
		Connection connection = request.connection;
		String user = request.getUserName();
		if (user == null && connection != null) {
			user = connection.getClientUserName();
		}
		String author = user;
		if (request.user != null && !StringUtils.isNullOrEmpty(request.user.getFullName().trim())) {
			author = request.user.getFullName().trim();
		}
		Commit commit = new Commit(commits.size(), newId(), System.currentTimeMillis(), user,
				connection != null ? connection.getClientHostName() : null, author,
				connection != null ? connection.getClientName() : null,
				connection != null ? connection.getClientVersion() : null);
		commits.add(commit);
		commitIds.put(commit.id, commit);
		return commit;
	}

	/**
	 * @return a new id of 12 hex digits with at least one letter, so it never reads as a relative
	 *         index
	 */
	private static String newId() {
		String id;
		do {
			id = String.format("%012x", random.nextLong() & 0xffffffffffffL);
		} while (RELATIVE.matcher(id).matches() || commitIds.containsKey(id));
		return id;
	}

	private static Change.Action combine(Change.Action before, Change.Action after) {
		if (before == Change.Action.CREATED && after == Change.Action.UPDATED) {
			return Change.Action.CREATED;
		}
		if (before == Change.Action.REMOVED && after == Change.Action.CREATED) {
			return Change.Action.UPDATED;
		}
		return after;
	}

	/**
	 * Closes the open commit of a change group and sets its reference.
	 *
	 * @return the commit, null if the group made no change
	 */
	public static synchronized Change persist(int changeGroup, String reference) {
		Commit commit = openGroups.remove(changeGroup);
		if (commit == null) {
			return null;
		}
		commit.reference = reference != null ? reference : "";
		return commit.toChange(commit.entries);
	}

	/**
	 * @param changeId "0" for the current value, "-n" for n changes back, or a change id for the
	 *                 value right after that change
	 * @return a copy of that version of the object, null when there is none or it was removed then
	 */
	@SuppressWarnings("unchecked")
	public static synchronized <T> T version(String tag, Name name, String changeId) {
		List<Version> list = versions.get(key(tag, name));
		if (list == null || changeId == null) {
			return null;
		}
		if (RELATIVE.matcher(changeId).matches()) {
			int back = -Integer.parseInt(changeId);
			if (back < 0) {
				return null;
			}
			for (int i = list.size() - 1; i >= 0; i--) {
				Version version = list.get(i);
				if (version.action != Change.Action.REMOVED && back-- == 0) {
					return (T) copy(version.value);
				}
			}
			return null;
		}
		Commit commit = findCommit(changeId);
		if (commit == null) {
			return null;
		}
		Object value = null;
		for (Version version : list) {
			if (version.commit.seq > commit.seq) {
				break;
			}
			value = version.value;
		}
		return (T) copy(value);
	}

	/**
	 * @param since epoch seconds
	 * @param visible which entries the caller may see
	 * @return the commits made since the time, latest first, each with the entries the caller may
	 *         see; commits with none are left out
	 */
	public static synchronized List<Change> getChanges(long since, Predicate<Change.Entry> visible) {
		List<Change> changes = new ArrayList<>();
		for (int i = commits.size() - 1; i >= 0; i--) {
			Commit commit = commits.get(i);
			if (commit.timestamp < since * 1000) {
				continue;
			}
			Change change = visibleChange(commit, visible);
			if (change != null) {
				changes.add(change);
			}
		}
		return changes;
	}

	/**
	 * @param changeId a change id, "0" the latest commit, "-n" n commits back
	 * @return the commit with the entries the caller may see, null if there is no such commit
	 */
	public static synchronized Change getChange(String changeId, Predicate<Change.Entry> visible) {
		Commit commit;
		if (RELATIVE.matcher(changeId).matches()) {
			int index = commits.size() - 1 + Integer.parseInt(changeId);
			commit = index >= 0 && index < commits.size() ? commits.get(index) : null;
		} else {
			commit = findCommit(changeId);
		}
		return commit != null ? visibleChange(commit, visible) : null;
	}

	/**
	 * @return the changes of one object, latest first; each shows the action on that object and the
	 *         commit's entries
	 */
	public static synchronized List<Change> getChanges(Name name, ChangeQuery.Type type) {
		List<Version> all = new ArrayList<>();
		for (String tag : getTags(type)) {
			List<Version> list = versions.get(key(tag, name));
			if (list != null) {
				all.addAll(list);
			}
		}
		all.sort((v1, v2) -> Integer.compare(v2.commit.seq, v1.commit.seq));
		List<Change> changes = new ArrayList<>();
		for (Version version : all) {
			changes.add(version.commit.toChange(version.action, version.commit.entries));
		}
		return changes;
	}

	/**
	 * @return the tags of the objects a change query type lists
	 */
	private static List<String> getTags(ChangeQuery.Type type) {
		switch (type) {
		case ACLS:
			return Arrays.asList("acl", "acls");
		case CALENDAR:
			return Arrays.asList("cal", "ics");
		case CONFIG:
			return Arrays.asList("acls");
		case JOB:
			return Arrays.asList("job");
		case PROPERTIES:
			return Arrays.asList("property");
		default:
			return Arrays.asList("job", "cal", "ics", "acl", "acls", "property");
		}
	}

	private static Change visibleChange(Commit commit, Predicate<Change.Entry> visible) {
		List<Change.Entry> entries = new ArrayList<>();
		for (Change.Entry entry : commit.entries) {
			if (visible.test(entry)) {
				entries.add(entry);
			}
		}
		return entries.isEmpty() ? null : commit.toChange(entries);
	}

	/**
	 * @return the commit with the id, or the only one whose id starts with it (7 digits or more)
	 */
	private static Commit findCommit(String changeId) {
		String id = changeId.toLowerCase();
		Commit commit = commitIds.get(id);
		if (commit == null && id.length() >= 7) {
			for (Commit c : commits) {
				if (c.id.startsWith(id)) {
					if (commit != null) {
						return null;
					}
					commit = c;
				}
			}
		}
		return commit;
	}

	private static String key(String tag, Name name) {
		return tag + "\n" + name;
	}

	/**
	 * @return an independent copy: messages through the serializer, collections (lists, sets, sorted
	 *         sets) element by element
	 */
	@SuppressWarnings("unchecked")
	private static Object copy(Object value) {
		if (value instanceof Message) {
			return serializer.duplicate((Message<?>) value);
		}
		if (value instanceof Collection) {
			Collection<Object> collection;
			if (value instanceof SortedSet) {
				collection = new TreeSet<>(((SortedSet<Object>) value).comparator());
			} else if (value instanceof Set) {
				collection = new LinkedHashSet<>();
			} else {
				collection = new ArrayList<>();
			}
			for (Object element : (Collection<?>) value) {
				collection.add(copy(element));
			}
			return collection;
		}
		return value;
	}
}
