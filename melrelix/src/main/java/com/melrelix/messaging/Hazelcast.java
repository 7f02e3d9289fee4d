/*
 * Names the cluster's shared Hazelcast structures (maps, multimaps, a set, queues, topics, atomic
 * longs and locks) and provides static accessors that look each one up by name on a given
 * HazelcastInstance. At class load it also works out the default server address from configuration
 * and the local network interfaces, and reads the default port. Queue names that include a uuid
 * are built from format strings, so a sender and a receiver must use the same uuid to meet on one
 * queue. A base entry listener logs map events at a level that can be changed. Two helpers collect
 * values for a group of names.
 */
package com.melrelix.messaging;

import com.melrelix.core.Configs;
import com.melrelix.core.License;
import com.melrelix.core.Limit;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Property;
import com.melrelix.core.Role;
import com.melrelix.core.Service;
import com.melrelix.core.ServiceStatus;
import com.melrelix.core.StringUtils;
import com.melrelix.core.calendar.CalendarInstance;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.core.calendar.ICalendarInstance;
import com.melrelix.core.config.Config;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.JobMode;
import com.melrelix.core.job.QueuedJob;
import com.melrelix.core.job.Status;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.HostACL;
import com.melrelix.core.security.Protected;
import com.melrelix.core.user.User;
import com.melrelix.messaging.message.Announcement;
import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.ConnectionRegister;
import com.melrelix.messaging.message.JobExecute;
import com.melrelix.messaging.message.PersistUpdate;
import com.melrelix.messaging.message.ResultMessage;
import com.melrelix.messaging.message.calendar.Calendar;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.EntryListener;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IAtomicLong;
import com.hazelcast.core.ILock;
import com.hazelcast.core.IMap;
import com.hazelcast.core.IQueue;
import com.hazelcast.core.ISet;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.MapEvent;
import com.hazelcast.core.MultiMap;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class Hazelcast {
	
	static final Logger logger = LogUtils.getLogger(Hazelcast.class);
 	
	/**
	 * Computed once during static initialisation. The logger is declared above so that it is
	 * already set if getDefaultAddress logs here; moving it below this line would leave it null at
	 * that point.
	 */
	public static final String DEFAULT_HOST = getDefaultAddress();
	
	/**
	 * Picks the server address: the local host if it matches the preferences and filters,
	 * otherwise a matching local interface address, falling back to the local host.
	 */
	public static String getDefaultAddress() {
		// Stays null until a candidate is accepted. A null here at the check further down sends
		// the method on to scan the local interfaces.
		InetAddress inetAddress = null;
		// These casts unbox, so Configs must hold a value for each of the three keys, or class
		// initialisation fails with a NullPointerException.
		boolean privateAddress = (Boolean)Configs.get("MELRELIX_SERVER_ADDRESS_PRIVATE");
		boolean ip6Address = (Boolean)Configs.get("MELRELIX_SERVER_ADDRESS_IPV6");
		// Each filter is a prefix of the textual address. For example, a filter "10." rejects
		// 10.1.2.3.
		String[] filters = StringUtils.split((String)Configs.get("MELRELIX_SERVER_ADDRESS_IGNORE"));
		InetAddress localhost;
		try {
			localhost = InetAddress.getLocalHost();
			// The local host is taken directly only if it is not loopback and is of the preferred
			// family. A site-local local host is taken only when private addresses are allowed.
			if (!localhost.isLoopbackAddress() &&
					isPreferredAddress(localhost, ip6Address, privateAddress)) {
				inetAddress = localhost;
				String address = inetAddress.getHostAddress();
				// A local host that matches a filter is dropped, which forces the interface scan
				// below.
				for (String filter: filters) {
					if (address.startsWith(filter)) {
						inetAddress = null;
						break;
					}
				}
			}
		} catch (UnknownHostException e) {
			Localise.logError(logger, e, "Could not get host name");
			// Falls back to loopback so that localhost is never null. Later steps read it and use
			// it as the last resort.
			localhost = InetAddress.getLoopbackAddress();
		}		
		if (inetAddress == null) {
			// Keeps the order returned by NetUtils after filtering. The scans below depend on that
			// order to decide which candidate wins.
			List<InetAddress> inetAddresses = new ArrayList<>();
			for (InetAddress candidate: NetUtils.getLocalAddresses()) {
				boolean ignore = false;
				String address = candidate.getHostAddress();
				for (String filter: filters) {
					if (address.startsWith(filter)) {
						ignore = true;
						break;
					}
				}
				if (!ignore) {
					inetAddresses.add(candidate);
				}
			}
			if (privateAddress) {			
				for (InetAddress candidate: inetAddresses) {
					if (candidate.isSiteLocalAddress() && !candidate.isLoopbackAddress()) {
						inetAddress = candidate;
						if (isPreferredAddress(candidate, ip6Address)) {
							break;
						}
					}
				}
				// If the scan found only the other family, a non-loopback, site-local local host
				// replaces it, whatever its own family. The filters are not checked again for
				// localhost at this point.
				if (inetAddress != null && !isPreferredAddress(inetAddress, ip6Address) &&
					!localhost.isLoopbackAddress() && localhost.isSiteLocalAddress()) {
					inetAddress = localhost;
				}
			}
			else {
				// Mirrors the private branch, but takes only addresses that are neither site-local
				// nor loopback.
				for (InetAddress candidate: inetAddresses) {
					if (!candidate.isSiteLocalAddress() && !candidate.isLoopbackAddress()) {
						inetAddress = candidate;
						if (isPreferredAddress(candidate, ip6Address)) {
							break;
						}
					}
				}
				// As in the private branch, a non-loopback, non-site-local local host replaces a
				// candidate of the wrong family.
				if (inetAddress != null && !isPreferredAddress(inetAddress, ip6Address) &&
					!localhost.isLoopbackAddress() && !localhost.isSiteLocalAddress()) {
					inetAddress = localhost;
				}
			}
			// Reached when no candidate matched. localhost may be the real local host address or
			// the loopback set after a lookup failure.
			if (inetAddress == null) {
				inetAddress = localhost;
				Localise.logError(logger, "Could not get host name, using loopback address");
			}
		}
		// Returns the textual form. IPv6 addresses come without brackets, so callers that add a
		// port must add them.
		return inetAddress.getHostAddress();
	}

	/**
	 * An address counts as preferred when its family matches the flag. Inet6Address is preferred
	 * when ip6 is true; any other address is preferred when it is false.
	 */
	private static boolean isPreferredAddress(InetAddress inetAddress, boolean ip6) {
		if (inetAddress instanceof Inet6Address) {
			return ip6;
		}
		else {
			return !ip6;
		}
	}
	
	/**
	 * Adds one rule to the family check: site-local addresses are rejected when private addresses
	 * are not allowed. Public addresses pass either way, so in private mode a public local host is
	 * still accepted directly.
	 */
	private static boolean isPreferredAddress(InetAddress inetAddress, boolean ip6, boolean privateAddress) {
		if (inetAddress.isSiteLocalAddress() && !privateAddress) {
			return false;
		}
		return isPreferredAddress(inetAddress, ip6);
	}

	/**
	 * Unboxed at class load, so a missing MELRELIX_SERVER_PORT value makes initialisation fail.
	 */
	public static final int DEFAULT_PORT = (Integer)Configs.get("MELRELIX_SERVER_PORT");	
	
	/**
	 * These strings are the cluster-wide identities of the structures. Members that use different
	 * names for the same data see separate, empty structures.
	 */
	public static final String ACL_MAP = "acls";
	public static final String ACL_GROUP_MAP = "acl.groups";
	public static final String ACL_TRIGGER_PERMISSION_MAP = "acl.trigger.permission";
	public static final String ACL_HOST_MAP = "acl.hosts";
	public static final String AGENT_MAP = "agents";
	public static final String AGENT_SSH_SET = "agents.ssh";	
	/**
	 * Filled with a uuid by getAgentCommandQueueName, giving one command queue per agent.
	 */
	public static final String AGENT_COMMAND_QUEUE_FORMAT = "agent.command.%s";
	public static final String AGENT_SSH_COMMAND_QUEUE = "agent.command.ssh";
	public static final String ANNOUNCEMENT_TOPIC = "announcements";
	public static final String CALENDAR_MAP = "calendars";
	public static final String CALENDAR_GROUP_MAP = "calendar.groups";
	public static final String CALENDAR_INSTANCE_MAP = "calendar.instances";
	public static final String CALENDAR_JOB_MAP = "calendar.jobs";
	public static final String ICALENDAR_MAP = "icalendars";
	public static final String ICALENDAR_INSTANCE_MAP = "icalendar.instances";
	public static final String ICALENDAR_CALENDAR_MAP = "icalendar.calendar";
	public static final String COMMAND_SEND_QUEUE = "command.queue";
	/**
	 * Filled with a member uuid, giving each requester its own response queue.
	 */
	public static final String COMMAND_RECEIVE_QUEUE_FORMAT = "command.response.%s";
	public static final String CONFIG_MAP = "configs";
	public static final String CONNECTION_MAP = "connections";
	public static final String CONNECTION_SEND_QUEUE = "connection.queue";
	public static final String CONNECTION_RECEIVE_QUEUE_FORMAT = "connection.response.%s";
	public static final String GROUP_TREE_MAP = "group.tree";
	public static final String JOB_MAP = "jobs";
	public static final String JOB_MODE_MAP = "job.modes";
	public static final String JOB_MODE_UPDATE_TOPIC = "job.mode.updates";
	public static final String JOB_GROUP_MAP = "job.groups";
	public static final String JOB_LISTENER_MAP = "job.listeners";
	public static final String JOB_LISTENER_WILDCARD_MAP = "job.listeners.wildcards";
	public static final String JOB_STATUS_MAP = "job.statuses";
	public static final String JOB_ACTIVE_MAP = "job.active";
	public static final String JOB_STATUS_QUEUE = "job.status";
	public static final String JOB_AGENT_MAP = "job.agent";
	public static final String JOB_QUEUED_MAP = "job.queued";
	public static final String LICENSE_MAP = "licenses";
	public static final String LICENSE_LIMITS = "license.limits";
	public static final String LICENSE_OWNERS = "license.owners";
	public static final String LICENSE_LIMITS_SERVER_CALENDARS = "license.limits.server.calendars";
	public static final String LICENSE_LIMITS_SERVER_JOBS = "license.limits.server.jobs";
	public static final String LICENSE_LIMITS_SERVER_EXECUTIONS = "license.limits.server.executions";
	public static final String LIMITS_EXPIRED = "limits.expired";
	public static final String LIMITS_LOG_EPOCH = "limits.log.epoch";
	public static final String LIMITS_LOG_EPOCH_EXECUTIONS = "limits.log.epoch.executions";
	public static final String LIMITS_LOG_EPOCH_LOCK = "limits.log.epoch.lock";
	public static final String PARTITION_JOB_MAP = "partition.jobs";
	public static final String PERSIST_MEMBER_NAME_MAP = "persist.member.name";
	public static final String PERSIST_MEMBER_REPOSITORY_MAP = "persist.member.repository";
	public static final String PERSIST_MEMBERS_LOCK = "persist.members.lock";
	public static final String PERSIST_UPDATES_TOPIC = "persist.updates";
	public static final String PROPERTY_MAP = "properties";
	public static final String PROPERTY_GROUP_MAP = "property.groups";
	public static final String PROTECTED_NAME_MAP = "protected.names";
	public static final String ROLE_MAP = "roles";
	public static final String SERVICE_STATUS_MAP = "service.statuses";
	public static final String USER_MAP = "users";
	public static final String USER_HOMES = "user.homes";
	public static final String USER_CACHE = "user.cache";
	public static final String SERVER_JOBS = "server.jobs";

	public static final String SERVER_MAP = "servers";	
	
	/**
	 * Each accessor returns the structure registered under its constant, and Hazelcast creates it
	 * on first access, so no setup call is needed. The generic types are not checked against
	 * stored data; values of another type put under the same name would fail with
	 * ClassCastException when read.
	 */
	public static MultiMap<Name, ACL> getACLMap(HazelcastInstance hazelcast) {
		return hazelcast.getMultiMap(ACL_MAP);
	}
	
	public static MultiMap<Name, Name> getACLGroupMap(HazelcastInstance hazelcast) {
		return hazelcast.getMultiMap(ACL_GROUP_MAP);
	}	
	
	public static IMap<String, Boolean> getACLTriggerPermissionMap(HazelcastInstance hazelcast) {
		return hazelcast.getMap(ACL_TRIGGER_PERMISSION_MAP);
	}	
	
	public static MultiMap<String, HostACL> getACLHostMap(HazelcastInstance hazelcast) {
		return hazelcast.getMultiMap(ACL_HOST_MAP);
	}
	
	public static IMap<String, com.melrelix.messaging.message.Connection> getAgentMap(HazelcastInstance hazelcast) {
		return hazelcast.getMap(AGENT_MAP);
	}
	
	public static ISet<String> getAgentSshSet(HazelcastInstance hazelcast) {
		return hazelcast.getSet(AGENT_SSH_SET);
	}	
	
	/**
	 * The queue name comes from the agent's uuid. For example, uuid "abc" gives the queue
	 * "agent.command.abc".
	 */
	public static IQueue<JobExecute> getAgentCommandQueue(HazelcastInstance hazelcast, String uuid) {
		return hazelcast.getQueue(getAgentCommandQueueName(uuid));
	}
	
	public static String getAgentCommandQueueName(String uuid) {
		return String.format(AGENT_COMMAND_QUEUE_FORMAT, uuid);
	}	
	
	public static IQueue<JobExecute> getAgentSshCommandQueue(HazelcastInstance hazelcast) {
		return hazelcast.getQueue(AGENT_SSH_COMMAND_QUEUE);
	}

	public static ITopic<Announcement> getAnnouncementTopic(HazelcastInstance hazelcast) {
		return hazelcast.getTopic(ANNOUNCEMENT_TOPIC);
	}
	
	public static IMap<Name, Calendar> getCalendarMap(HazelcastInstance hazelcast) {
		return hazelcast.getMap(CALENDAR_MAP);
	}

	public static MultiMap<Name, CalendarInstance> getCalendarInstanceMap(HazelcastInstance hazelcast) {
		return hazelcast.getMultiMap(CALENDAR_INSTANCE_MAP);
	}
	
	public static MultiMap<Name, Name> getCalendarJobMap(HazelcastInstance hazelcast) {
		return hazelcast.getMultiMap(CALENDAR_JOB_MAP);
	}	
	
	public static MultiMap<Name, Name> getCalendarGroupMap(HazelcastInstance hazelcast) {
		return hazelcast.getMultiMap(CALENDAR_GROUP_MAP);
	}	
	
	public static IMap<URI, ICalendarData> getICalendarMap(HazelcastInstance hazelcast) {
		return hazelcast.getMap(ICALENDAR_MAP);
	}

	public static MultiMap<URI, ICalendarInstance> getICalendarInstanceMap(HazelcastInstance hazelcast) {
		return hazelcast.getMultiMap(ICALENDAR_INSTANCE_MAP);
	}
	
	public static MultiMap<URI, Name> getICalendarCalendarMap(HazelcastInstance hazelcast) {
		return hazelcast.getMultiMap(ICALENDAR_CALENDAR_MAP);
	}	
	
	public static IQueue<CommandMessage> getCommandSendQueue(HazelcastInstance hazelcast) {
		return hazelcast.getQueue(COMMAND_SEND_QUEUE);
	}
	
	/**
	 * Uses the local endpoint's uuid, so a member reads its own "command.response.<uuid>" queue.
	 * Other members reach that queue through the overload that takes the uuid.
	 */
	public static IQueue<ResultMessage> getCommandReceiveQueue(HazelcastInstance hazelcast) {
		return getCommandReceiveQueue(hazelcast, hazelcast.getLocalEndpoint().getUuid());
	}
	
	public static IQueue<ResultMessage> getCommandReceiveQueue(HazelcastInstance hazelcast, String uuid) {
		return hazelcast.getQueue(getCommandReceiveQueueName(uuid));
	}
	
	public static String getCommandReceiveQueueName(String uuid) {
		return String.format(COMMAND_RECEIVE_QUEUE_FORMAT, uuid);
	}	
	
	public static IMap<String, Config> getConfigMap(HazelcastInstance hazelcast) {
		return hazelcast.getMap(CONFIG_MAP);
	}	

	public static IMap<String, com.melrelix.messaging.message.Connection> getConnectionMap(HazelcastInstance hazelcast) {
		return hazelcast.getMap(CONNECTION_MAP);
	}
	
	public static IQueue<ConnectionRegister> getConnectionSendQueue(HazelcastInstance hazelcast) {
		return hazelcast.getQueue(CONNECTION_SEND_QUEUE);
	}	
	
	/**
	 * The same pattern as the command response queue: the local member reads the queue built from
	 * its own endpoint uuid.
	 */
	public static IQueue<ConnectionRegister.Response> getConnectionReceiveQueue(HazelcastInstance hazelcast) {
		return getConnectionReceiveQueue(hazelcast, hazelcast.getLocalEndpoint().getUuid());
	}	
	
	/**
	 * Builds the name inline from CONNECTION_RECEIVE_QUEUE_FORMAT, since there is no separate name
	 * helper for it.
	 */
	public static IQueue<ConnectionRegister.Response> getConnectionReceiveQueue(HazelcastInstance hazelcast, String uuid) {
		return hazelcast.getQueue(String.format(CONNECTION_RECEIVE_QUEUE_FORMAT, uuid));
	}	
	
	public static MultiMap<Name, Name> getGroupTreeMap(HazelcastInstance hazelcast) {
		return hazelcast.getMultiMap(GROUP_TREE_MAP);
	}
	
	public static IMap<Name, Job> getJobMap(HazelcastInstance hazelcast) {
		return hazelcast.getMap(JOB_MAP);
	}
	
	public static IMap<Name, JobMode> getJobModeMap(HazelcastInstance hazelcast) {
		return hazelcast.getMap(JOB_MODE_MAP);
	}	
	
	public static ITopic<Name> getJobModeUpdateTopic(HazelcastInstance hazelcast) {
		return hazelcast.getTopic(JOB_MODE_UPDATE_TOPIC);
	}	
	
	public static MultiMap<Name, Name> getJobGroupMap(HazelcastInstance hazelcast) {
		return hazelcast.getMultiMap(JOB_GROUP_MAP);
	}	
	
	public static MultiMap<Name, Name> getJobListenerMap(HazelcastInstance hazelcast) {
		return hazelcast.getMultiMap(JOB_LISTENER_MAP);
	}
	
	public static MultiMap<Name, Name> getJobListenerWildcardMap(HazelcastInstance hazelcast) {
		return hazelcast.getMultiMap(JOB_LISTENER_WILDCARD_MAP);
	}
	
	public static IMap<Name, Status> getJobStatusMap(HazelcastInstance hazelcast) {
		return hazelcast.getMap(JOB_STATUS_MAP);
	}
	
	public static IMap<Name, Long> getJobActiveMap(HazelcastInstance hazelcast) {
		return hazelcast.getMap(JOB_ACTIVE_MAP);
	}	
	
 	public static IQueue<Status> getJobStatusQueue(HazelcastInstance hazelcast) {
		return hazelcast.getQueue(JOB_STATUS_QUEUE);
	}			
	
	public static IMap<Name, String> getJobAgentMap(HazelcastInstance hazelcast) {
		return hazelcast.getMap(JOB_AGENT_MAP);
	}		
	
	public static MultiMap<Name, QueuedJob> getJobQueuedMap(HazelcastInstance hazelcast) {
		return hazelcast.getMultiMap(JOB_QUEUED_MAP);
	}
	
	public static IMap<String, License> getLicences(HazelcastInstance hazelcast) {
		return hazelcast.getMap(LICENSE_MAP);
	}
	
	public static IMap<String, Limit> getLicenseLimits(HazelcastInstance hazelcast) {
		return hazelcast.getMap(LICENSE_LIMITS);
	}
	
	/**
	 * Atomic longs are single counters shared across the cluster. An increment or read from any
	 * member acts on the same value.
	 */
	public static IAtomicLong getLicenseLimitsServerCalendars(HazelcastInstance hazelcast) {
		return hazelcast.getAtomicLong(LICENSE_LIMITS_SERVER_CALENDARS);
	}
	
	public static IAtomicLong getLicenseLimitsServerJobs(HazelcastInstance hazelcast) {
		return hazelcast.getAtomicLong(LICENSE_LIMITS_SERVER_JOBS);
	}	
	
	public static IAtomicLong getLicenseLimitsServerExecutions(HazelcastInstance hazelcast) {
		return hazelcast.getAtomicLong(LICENSE_LIMITS_SERVER_EXECUTIONS);
	}
	
	public static IMap<Name, String> getLicenseOwners(HazelcastInstance hazelcast) {
		return hazelcast.getMap(LICENSE_OWNERS);
	}	
	
	public static IAtomicLong getLimitsExpired(HazelcastInstance hazelcast) {
		return hazelcast.getAtomicLong(LIMITS_EXPIRED);
	}		
	
	public static IAtomicLong getLimitsLogEpoch(HazelcastInstance hazelcast) {
		return hazelcast.getAtomicLong(LIMITS_LOG_EPOCH);
	}	
	
	public static IAtomicLong getLimitsLogEpochExecutions(HazelcastInstance hazelcast) {
		return hazelcast.getAtomicLong(LIMITS_LOG_EPOCH_EXECUTIONS);
	}		
	
	/**
	 * A distributed lock owned by the thread that acquires it. The holder must unlock it, so calls
	 * are usually paired in try/finally.
	 */
	public static ILock getLimitsLogEpochLock(HazelcastInstance hazelcast) {
		return hazelcast.getLock(LIMITS_LOG_EPOCH_LOCK);
	}	
	
	/**
	 * Keyed by an integer partition number, with job names as values.
	 */
	public static MultiMap<Integer, Name> getPartitionJobMap(HazelcastInstance hazelcast) {
		return hazelcast.getMultiMap(PARTITION_JOB_MAP);
	}	
	
	/**
	 * Keyed by a member's socket address.
	 */
	public static IMap<InetSocketAddress, String> getPersistMemberNameMap(HazelcastInstance hazelcast) {
		return hazelcast.getMap(PERSIST_MEMBER_NAME_MAP);
	}	
	
	public static IMap<String, String> getPersistMemberRepositoryMap(HazelcastInstance hazelcast) {
		return hazelcast.getMap(PERSIST_MEMBER_REPOSITORY_MAP);
	}		
	
	/**
	 * A cluster-wide lock under the same ownership rules as the limits epoch lock.
	 */
	public static ILock getPersistMembersLock(HazelcastInstance hazelcast) {
		return hazelcast.getLock(PERSIST_MEMBERS_LOCK);
	}	
	
 	public static ITopic<PersistUpdate> getPersistUpdatesTopic(HazelcastInstance hazelcast) {
		return hazelcast.getTopic(PERSIST_UPDATES_TOPIC);
	}		
	
	public static MultiMap<Name, Property> getPropertyMap(HazelcastInstance hazelcast) {
		return hazelcast.getMultiMap(PROPERTY_MAP);
	}
	
	public static MultiMap<Name, Name> getPropertyGroupMap(HazelcastInstance hazelcast) {
		return hazelcast.getMultiMap(PROPERTY_GROUP_MAP);
	}
	
	public static MultiMap<Protected.Type, String> getProtectedNames(HazelcastInstance hazelcast) {
		return hazelcast.getMultiMap(PROTECTED_NAME_MAP);
	}	
	
	public static IMap<String, Role> getRoleMap(HazelcastInstance hazelcast) {
		return hazelcast.getMap(ROLE_MAP);
	}	
	
	public static IMap<Service.Type, ServiceStatus> getServiceStatusMap(HazelcastInstance hazelcast) {
		return hazelcast.getMap(SERVICE_STATUS_MAP);
	}
	
	public static IMap<String, User> getUserMap(HazelcastInstance hazelcast) {
		return hazelcast.getMap(USER_MAP);
	}
	
	public static IMap<Name, String> getUserHomes(HazelcastInstance hazelcast) {
		return hazelcast.getMap(USER_HOMES);
	}	
	
	public static IMap<String, String> getUserCache(HazelcastInstance hazelcast) {
		return hazelcast.getMap(USER_CACHE);
	}
	
	public static IAtomicLong getServerJobs(HazelcastInstance hazelcast) {
		return hazelcast.getAtomicLong(SERVER_JOBS);
	}	
	
	public static IMap<String, com.melrelix.messaging.message.Connection> getServerMap(HazelcastInstance hazelcast) {
		return hazelcast.getMap(SERVER_MAP);
	}
	
	/**
	 * A base listener in which every callback only logs the event. Subclasses override the
	 * callbacks they care about; an override that does not call super drops the logging for that
	 * event.
	 */
	static public abstract class AbstractEntryListener<K, V> implements EntryListener<K, V> {
		/**
		 * May be null, which turns logging off without any other change.
		 */
		protected Logger logger;
		/**
		 * Defaults to DEBUG. setLevel changes the level for all later events handled by this
		 * listener.
		 */
		protected Level level = Level.DEBUG;
		
		public AbstractEntryListener(Logger logger) {
			this.logger = logger;
		}

		public Level getLevel() {
			return level;
		}

		public void setLevel(Level level) {
			this.level = level;
		}

		@Override
		public void entryAdded(EntryEvent<K, V> event) {
			logEvent(event);
		}

		@Override
		public void entryRemoved(EntryEvent<K, V> event) {
			logEvent(event);			
		}

		@Override
		public void entryUpdated(EntryEvent<K, V> event) {
			logEvent(event);			
		}

		@Override
		public void entryEvicted(EntryEvent<K, V> event) {
			logEvent(event);
		}

		@Override
		public void mapEvicted(MapEvent event) {
			logEvent(event);			
		}

		@Override
		public void mapCleared(MapEvent event) {
			logEvent(event);
		}
		
		/**
		 * The enabled check comes first, so the event type string is built only when the line will
		 * be logged. For a key "job1" with an ADDED event, the message reads "Entry job1 added".
		 */
		private void logEvent(EntryEvent<K, V> event) {
			if (logger != null && logger.isEnabled(level)) {
				Localise.log(logger, level, "Entry %1$s %2$s", event.getKey(), event.getEventType().toString().toLowerCase());
			}
		}
		
		/**
		 * Map-wide events have no key, so the map name takes its place in the same message format.
		 */
		private void logEvent(MapEvent event) {
			if (logger != null && logger.isEnabled(level)) {
				Localise.log(logger, level, "Entry %1$s %2$s", event.getName(), event.getEventType().toString().toLowerCase());
			}			
		}		
	}
	
	/**
	 * Collects the value of the group, of its members and, recursively, of its sub-groups.
	 */
	public static <V> List<V> getValues(MultiMap<Name, Name> tree, MultiMap<Name, Name> groups,
			IMap<Name, V> map, Name group) {
		// The order is: the group's own value first, then its members' values, then each
		// subgroup's values in turn. For group A with value va, members x and y, and subgroup B
		// with member z, the result is [va, x's value, y's value, z's value]. Member order follows
		// the multimap.
		List<V> values = new ArrayList<V>();
		V value = map.get(group);
		// A missing value for the group itself is skipped. A member with no map entry still adds
		// null at the loop below.
		if (value != null) {
			values.add(value);
		}
		// A Hazelcast MultiMap returns an empty collection for an absent key, so a group without
		// members adds nothing here.
		for (Name name :groups.get(group)) {
			values.add(map.get(name));
		}
		if (tree.containsKey(group)) {
			// Recurses once per subgroup with no record of visited groups, so the tree must be
			// acyclic. A cycle would recurse until the stack overflows.
			for (Name name: tree.get(group)) {
				values.addAll(getValues(tree, groups, map, name));
			}
		}		
		return values;
	}

	/**
	 * Collects the values of all keys equal to or contained in the group.
	 */
	public static <V> List<V> getValues(MultiMap<Name, V> map, Name group) {
		// Reads the map's entire key set and tests each key. The cost grows with the size of the
		// map, not of the group.
		List<V> values = new ArrayList<V>();
		for (Name name: map.keySet()) {
			// A key is included when it equals the group or when the group's contains method
			// accepts it. Each key is visited once, so each key's values are added at most once.
			if (group.equals(name) || group.contains(name)) {
				values.addAll(map.get(name));
			}
		}
		return values;		
	}
}
