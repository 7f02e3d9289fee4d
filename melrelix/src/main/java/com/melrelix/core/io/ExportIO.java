package com.melrelix.core.io;

import com.melrelix.core.BlissUtils;
import com.melrelix.core.Filter;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.Role;
import com.melrelix.core.config.Config;
import com.melrelix.core.job.Job;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.ACL.Permission;
import com.melrelix.core.security.HostACL;
import com.melrelix.core.security.Protected;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.message.ACLQuery;
import com.melrelix.messaging.message.CalendarQuery;
import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.ConfigQuery;
import com.melrelix.messaging.message.Group;
import com.melrelix.messaging.message.GroupQuery;
import com.melrelix.messaging.message.HostACLQuery;
import com.melrelix.messaging.message.JobQuery;
import com.melrelix.messaging.message.PropertyQuery;
import com.melrelix.messaging.message.ProtectedQuery;
import com.melrelix.messaging.message.ResultMessage;
import com.melrelix.messaging.message.RoleQuery;
import com.melrelix.messaging.message.UserQuery;
import com.melrelix.messaging.message.calendar.Calendar;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads the cluster's configuration for a name and what lies under it, by sending queries through
 * the connection, and writes it as JSON or YAML in the form that ImportIO reads.
 */
public class ExportIO extends AbstractIO {

	static final Logger logger = LogUtils.getLogger(ExportIO.class);

	/**
	 * Names under this group are written relative to it (".../..."); null writes full names.
	 */
	private Name group;
	/**
	 * The names the user may write, whose secret values are therefore exported as they are.
	 * Looked up while adding, because ACL checks read the cluster, which a thread root upsets.
	 */
	private Set<Name> writable = new HashSet<>();

	/**
	 * @param connection connection to send the queries through
	 * @param group group that names are written relative to, null for full names
	 */
	public ExportIO(CommandConnection connection, Name group) {
		super(connection);
		this.group = group;
	}

	/**
	 * @return true if the name is the root, a group, a job or a calendar
	 */
	public boolean exists(Name name) {
		// The root always exists. A failed job or calendar query counts as not found.
		if (name.isRoot() || sendReceive(new GroupQuery(name)).getResult().wasSuccess())
			return true;
		JobQuery.Response jobs = query(new JobQuery(name), JobQuery.Response.class);
		if (jobs != null && !jobs.getJobs().isEmpty())
			return true;
		CalendarQuery.Response calendars = query(new CalendarQuery(name), CalendarQuery.Response.class);
		return calendars != null && calendars.getCalendar() != null;
	}

	/**
	 * Adds the data of the given types that the user may read, for the name and the names under
	 * it. Host ACLs, protected names, configs, roles and users belong to no name, so they are
	 * added only for the root.
	 */
	public void add(Name name, Set<DataType> types) {
		// Types collect across calls. ALL is never tested here, so it must already be replaced,
		// e.g. by consolidateTypes, or nothing is added.
		getTypes().addAll(types);
		if (types.contains(DataType.JOB))
			addJobs(name);
		if (types.contains(DataType.CALENDAR))
			addCalendars(name);
		if (types.contains(DataType.ACL))
			addACLs(name);
		if (types.contains(DataType.PROPERTY))
			addProperties(name);
		// A name other than the root never adds the global data, even when its types ask for it.
		if (!name.isRoot())
			return;
		if (types.contains(DataType.HOST))
			addHostACLs();
		if (types.contains(DataType.PROTECTED)) {
			addProtected(Protected.Type.HOST);
			addProtected(Protected.Type.USER);
		}
		if (types.contains(DataType.CONFIG))
			addConfigs();
		if (types.contains(DataType.ROLE))
			addRoles();
		if (types.contains(DataType.USER))
			addUsers();
	}

	public boolean isEmpty() {
		for (Protected.Type type : Protected.Type.values())
			if (!getProtected(type).isEmpty())
				return false;
		return getACLs().isEmpty() && getCalendars().isEmpty() && getConfigs().isEmpty() && getHostAcls().isEmpty()
				&& getJobs().isEmpty() && getProperties().isEmpty() && getRoles().isEmpty() && getUsers().isEmpty();
	}

	public void writeJSON(OutputStream out) {
		// The output is always UTF-8 with a two-space indent. The stream is flushed but not
		// closed, so the caller still owns it.
		PrintStream print = new PrintStream(out, false, StandardCharsets.UTF_8);
		print.println(toJSON().toString(2));
		print.flush();
	}

	public void writeYAML(OutputStream out) {
		DumperOptions options = new DumperOptions();
		// Block style writes nested maps and lists on their own lines instead of inline.
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		PrintStream print = new PrintStream(out, false, StandardCharsets.UTF_8);
		// toMap turns the JSON into plain maps and lists that SnakeYAML can dump.
		print.print(new Yaml(options).dump(toJSON().toMap()));
		print.flush();
	}

	/**
	 * @return true if the name is the given one or lies under it
	 */
	private static boolean inScope(Name name, Name that) {
		return name.equals(that) || name.contains(that);
	}

	/**
	 * @return a filter for the name's path, which the results are then checked against
	 */
	private static Filter getFilter(Name name) {
		// A path prefix can also match names that only start with the same text. The results are
		// therefore checked again with inScope.
		return name.isRoot() ? new Filter() : new Filter(name.getPath(), Filter.Type.STARTS_WITH);
	}

	/**
	 * @return the reply if it has the type and succeeded, else null
	 */
	@SuppressWarnings("rawtypes")
	private <R extends ResultMessage> R query(CommandMessage query, Class<R> type) {
		ResultMessage response = sendReceive(query);
		// A reply of the wrong type and a failed reply both give null after a debug log, and
		// callers take null as nothing found.
		if (type.isInstance(response) && response.getResult().wasSuccess())
			return type.cast(response);
		Localise.logDebug(logger, "%1$s failed - %2$s", query.getClass().getSimpleName(),
				response.getResult().getMessage());
		return null;
	}

	private void addJobs(Name name) {
		JobQuery query = new JobQuery(false);
		query.setFilter(getFilter(name));
		JobQuery.Response response = query(query, JobQuery.Response.class);
		if (response != null)
			for (Job job : response.getJobs())
				if (inScope(name, job.getName()) && checkAccess(job.getName(), Permission.READ)) {
					addJob(job);
					if (checkAccess(job.getName(), Permission.WRITE))
						writable.add(job.getName());
				}
	}

	private void addCalendars(Name name) {
		CalendarQuery query = new CalendarQuery();
		query.setFilter(getFilter(name));
		CalendarQuery.Response response = query(query, CalendarQuery.Response.class);
		if (response != null)
			for (Calendar calendar : response.getCalendars())
				if (inScope(name, calendar.getName()) && checkAccess(calendar.getName(), Permission.READ))
					addCalendar(calendar);
	}

	private void addACLs(Name name) {
		ACLQuery.Response response = query(new ACLQuery(), ACLQuery.Response.class);
		// Only the first ACL list of the reply is used, and every ACL is filtered for scope here.
		if (response != null && !response.isEmpty())
			for (ACL acl : response.getACLs(0))
				if (inScope(name, acl.getName()) && checkAccess(acl.getName(), Permission.READ))
					addACL(acl);
	}

	/**
	 * Properties belong to groups, so each group from the name down is asked for its own.
	 */
	private void addProperties(Name name) {
		List<Name> groups = new ArrayList<>();
		addGroups(name, groups);
		for (Name group : groups) {
			// A group the user cannot read is skipped, but the groups under it are still in the
			// list and are checked on their own.
			if (!checkAccess(group, Permission.READ))
				continue;
			if (checkAccess(group, Permission.WRITE))
				writable.add(group);
			PropertyQuery.Response response = query(new PropertyQuery(group), PropertyQuery.Response.class);
			if (response != null && !response.isEmpty())
				for (Property property : response.getProperties(0))
					if (group.equals(getGroup(property))) {
						// ImportIO needs the group, which the root's properties may lack
						addProperty(property.setGroup(group));
					}
		}
	}

	/**
	 * Adds the name, if it is a group, and the groups under it.
	 */
	private void addGroups(Name name, List<Name> groups) {
		GroupQuery.Response response = query(new GroupQuery(name), GroupQuery.Response.class);
		// A failed group query means the name is not a group, so nothing is added and the
		// recursion stops there.
		if (response == null)
			return;
		groups.add(name);
		// "." is the group itself (listed when it has ACLs or properties of its own)
		for (Group.Entry entry : response.getEntries())
			if (entry.getType() == Group.Entry.Type.GROUP && !entry.getName().equals("."))
				addGroups(Name.parse(name, entry.getName()), groups);
	}

	/**
	 * @return the property's group, the root when it has none (as for its persist name)
	 */
	private static Name getGroup(Property property) {
		return property.getGroup() != null ? property.getGroup() : Name.ROOT;
	}

	private void addHostACLs() {
		if (!checkAccess(BlissUtils.ACL_DIR_HOST_ACLS, Permission.READ))
			return;
		HostACLQuery.Response response = query(new HostACLQuery(), HostACLQuery.Response.class);
		if (response != null && !response.getValues().isEmpty())
			for (HostACL acl : response.getValues().get(0))
				addHostACL(acl);
	}

	private void addProtected(Protected.Type type) {
		if (!checkAccess(BlissUtils.ACL_DIR_PROTECTED, Permission.READ))
			return;
		ProtectedQuery.Response response = query(new ProtectedQuery(type), ProtectedQuery.Response.class);
		if (response != null && !response.getValues().isEmpty())
			for (Protected value : response.getValues().get(0))
				addProtected(type, value.getValue());
	}

	/**
	 * Only configs with a value of their own are exported; the others hold their defaults.
	 */
	private void addConfigs() {
		if (!checkAccess(BlissUtils.ACL_DIR_CONFIGURATION, Permission.READ))
			return;
		if (checkAccess(BlissUtils.ACL_DIR_CONFIGURATION, Permission.WRITE))
			writable.add(BlissUtils.ACL_DIR_CONFIGURATION);
		ConfigQuery.Response response = query(new ConfigQuery(), ConfigQuery.Response.class);
		if (response != null)
			for (Config<?> config : response.getConfigs())
				if (!config.isDefault())
					addConfig(config);
	}

	private void addRoles() {
		if (!checkAccess(BlissUtils.ACL_DIR_ROLES, Permission.READ))
			return;
		RoleQuery.Response response = query(new RoleQuery(), RoleQuery.Response.class);
		if (response != null)
			for (Role role : response.getRoles())
				addRole(role);
	}

	private void addUsers() {
		if (!checkAccess(BlissUtils.ACL_DIR_USERS, Permission.READ))
			return;
		UserQuery.Response response = query(new UserQuery(), UserQuery.Response.class);
		if (response != null)
			for (User user : response.getUsers())
				addUser(user);
	}

	/**
	 * Builds the document that ImportIO reads. Secret values are written as they are only where
	 * the user may write the name, as the CLI shows them. While names are written relative to the
	 * group (the thread root set), nothing here may read the cluster.
	 */
	private JSONObject toJSON() {
		// The thread root is set only here and is always cleared in finally. Every name written in
		// between is relative to the group, so the writable lookups here stay in memory.
		if (group != null)
			Name.setThreadRoot(group);
		try {
			JSONObject json = new JSONObject();
			JSONObject acls = new JSONObject();
			if (!getACLs().isEmpty()) {
				JSONArray array = new JSONArray();
				for (ACL acl : getACLs())
					array.put(acl.toJSON());
				acls.put("names", array);
			}
			if (!getHostAcls().isEmpty()) {
				JSONArray array = new JSONArray();
				for (HostACL acl : getHostAcls())
					array.put(acl.toJSON());
				acls.put("hosts", array);
			}
			JSONObject protectedNames = new JSONObject();
			if (!getProtected(Protected.Type.HOST).isEmpty())
				protectedNames.put("hosts", new JSONArray(getProtected(Protected.Type.HOST)));
			if (!getProtected(Protected.Type.USER).isEmpty())
				protectedNames.put("users", new JSONArray(getProtected(Protected.Type.USER)));
			if (protectedNames.length() > 0)
				acls.put("protected", protectedNames);
			if (acls.length() > 0)
				json.put("acls", acls);
			if (!getCalendars().isEmpty()) {
				JSONArray array = new JSONArray();
				for (Calendar calendar : getCalendars())
					array.put(calendar.toJSON());
				json.put("calendars", array);
			}
			if (!getConfigs().isEmpty()) {
				// Secret configs are shown only with WRITE on the configuration directory, as
				// found while adding. Otherwise they are written as Config.HIDDEN.
				boolean showSecrets = writable.contains(BlissUtils.ACL_DIR_CONFIGURATION);
				JSONArray array = new JSONArray();
				for (Config<?> config : getConfigs()) {
					JSONObject object = new JSONObject();
					object.put(Config.JSON_NAME, config.getName());
					object.put(Config.JSON_VALUE,
							config.isSecret() && !showSecrets ? Config.HIDDEN : config.getValue().toString());
					array.put(object);
				}
				json.put("configs", array);
			}
			if (!getJobs().isEmpty()) {
				JSONArray array = new JSONArray();
				for (Job job : getJobs())
					array.put(job.toJSON(writable.contains(job.getName())));
				json.put("jobs", array);
			}
			if (!getProperties().isEmpty()) {
				JSONArray array = new JSONArray();
				for (Property property : getProperties())
					array.put(property.toJSON(writable.contains(getGroup(property))));
				json.put("properties", array);
			}
			if (!getRoles().isEmpty()) {
				JSONArray array = new JSONArray();
				for (Role role : getRoles())
					array.put(role.toJSON());
				json.put("roles", array);
			}
			if (!getUsers().isEmpty()) {
				JSONArray array = new JSONArray();
				for (User user : getUsers())
					array.put(user.toJSON());
				json.put("users", array);
			}
			return json;
		} finally {
			if (group != null)
				Name.clearThreadRoot();
		}
	}
}
