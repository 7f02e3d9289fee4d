package com.melrelix.core.io;

import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.Role;
import com.melrelix.core.config.Config;
import com.melrelix.core.job.Job;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.HostACL;
import com.melrelix.core.security.Protected;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.ResultMessage;
import com.melrelix.messaging.message.calendar.Calendar;
import com.hazelcast.core.HazelcastInstance;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The configuration data that is imported into or exported from the cluster: jobs, calendars,
 * ACLs, properties, host ACLs, protected hosts and users, roles, users and configs.
 */
public abstract class AbstractIO
{
	public static enum DATA_FORMAT
	{
		JSON, YAML
	}

	/**
	 * The kinds of data. ALL stands for all the others.
	 */
	public static enum DataType
	{
		ALL("all", "all"), ACL("acl", "acls"), CALENDAR("calendar", "calendars"), CONFIG("config", "configs"),
		HOST("host", "hosts"), JOB("job", "jobs"), PROPERTY("property", "properties"),
		PROTECTED("protected", "protected"), ROLE("role", "roles"), USER("user", "users");

		private String label;
		private String plural;

		DataType(String label, String plural)
		{
			this.label = label;
			this.plural = plural;
		}

		public String getLabel()
		{
			return label;
		}

		@Override
		public String toString()
		{
			return label;
		}

		/**
		 * @param value a label, singular or plural, in any case, e.g. "jobs"
		 * @return the data type
		 * @throws IllegalArgumentException when no type has that label
		 */
		public static DataType getDataType(String value)
		{
			// The first label or plural that matches wins, ignoring case, so "Jobs" and "JOB" both
			// give JOB. PROTECTED has the same label and plural.
			for (DataType type: values())
				if (type.label.equalsIgnoreCase(value) || type.plural.equalsIgnoreCase(value))
					return type;
			// A null or unmatched value always ends here.
			throw new IllegalArgumentException(Localise.format("Unknown data type - %s", value));
		}

		/**
		 * @return the types used when none is given: all of them
		 */
		public static Collection<DataType> getDefaultTypes()
		{
			// Arrays.asList gives a fixed-size list, so callers cannot add to it.
			return Arrays.asList(ALL);
		}

		/**
		 * @param types types, which may include ALL
		 * @return the same types with ALL replaced by every other type
		 */
		public static Set<DataType> consolidateTypes(Set<DataType> types)
		{
			// The result is always a new set without ALL. {ALL, JOB} gives every type except ALL,
			// {JOB, ACL} gives just those two, and an empty set gives an empty set.
			Set<DataType> consolidated = EnumSet.noneOf(DataType.class);
			if (types.contains(ALL))
				consolidated.addAll(EnumSet.complementOf(EnumSet.of(ALL)));
			else
				consolidated.addAll(types);
			return consolidated;
		}
	}

	private CommandConnection connection;
	private Set<DataType> types = EnumSet.noneOf(DataType.class);

	/**
	 * The sets are TreeSets in natural order. Entries that compare equal collapse into one, and
	 * output comes out in a stable order.
	 */
	private Set<ACL> acls = new TreeSet<>();
	private Set<Calendar> calendars = new TreeSet<>();
	private Set<Config<?>> configs = new TreeSet<>();
	private Set<HostACL> hostAcls = new TreeSet<>();
	private Set<Job> jobs = new TreeSet<>();
	/**
	 * Property ordering ignores the group, so properties are kept by their persist name (group
	 * and name) instead.
	 */
	private Set<Property> properties = new TreeSet<>(Comparator.comparing(Property::getPersistName));
	private Map<Protected.Type, Set<String>> protectedNames = new HashMap<>();
	private Set<Role> roles = new TreeSet<>();
	private Set<User> users = new TreeSet<>();

	protected AbstractIO(CommandConnection connection)
	{
		this.connection = connection;
		// Every Protected.Type gets its own empty set up front, so getProtected and addProtected
		// never meet a missing key.
		for (Protected.Type type: Protected.Type.values())
			protectedNames.put(type, new TreeSet<>());
	}

	public HazelcastInstance getHazelcast()
	{
		return connection.getHazelcast();
	}

	/**
	 * @return the types of data selected
	 */
	public Set<DataType> getTypes()
	{
		// This is the live set, not a copy; ExportIO.add adds to it.
		return types;
	}

	public Set<ACL> getACLs()
	{
		return acls;
	}

	public Set<Calendar> getCalendars()
	{
		return calendars;
	}

	public Set<Config<?>> getConfigs()
	{
		return configs;
	}

	public Set<HostACL> getHostAcls()
	{
		return hostAcls;
	}

	public Set<Job> getJobs()
	{
		return jobs;
	}

	public Set<Property> getProperties()
	{
		return properties;
	}

	/**
	 * This is the live set for the type, which addProtected fills.
	 */
	public Set<String> getProtected(Protected.Type type)
	{
		return protectedNames.get(type);
	}

	public Set<Role> getRoles()
	{
		return roles;
	}

	public Set<User> getUsers()
	{
		return users;
	}

	protected void addACL(ACL acl)
	{
		acls.add(acl);
	}

	protected void addCalendar(Calendar calendar)
	{
		calendars.add(calendar);
	}

	protected void addConfig(Config<?> config)
	{
		configs.add(config);
	}

	protected void addHostACL(HostACL acl)
	{
		hostAcls.add(acl);
	}

	protected void addJob(Job job)
	{
		jobs.add(job);
	}

	protected void addProperty(Property property)
	{
		properties.add(property);
	}

	protected void addProtected(Protected.Type type, String value)
	{
		protectedNames.get(type).add(value);
	}

	protected void addRole(Role role)
	{
		roles.add(role);
	}

	protected void addUser(User user)
	{
		users.add(user);
	}

	/**
	 * @return true if the connection's user has the permission on the name
	 */
	protected boolean checkAccess(Name name, ACL.Permission permission)
	{
		// The check is made for the user of the connection, not for the process.
		return connection.hasPermission(name, permission);
	}

	@SuppressWarnings("rawtypes")
	protected ResultMessage sendReceive(CommandMessage command)
	{
		return connection.sendReceive(command);
	}
}
