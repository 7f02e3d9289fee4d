/*
 * Part of the stand-in for the MelreLix server (its code is not in the sources).
 */
package com.melrelix.stub.server;

import com.hazelcast.core.Cluster;
import com.hazelcast.core.DistributedObject;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.IQueue;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.Member;
import com.hazelcast.instance.BuildInfoProvider;
import com.hazelcast.monitor.LocalQueueStats;
import com.hazelcast.monitor.LocalTopicStats;
import com.melrelix.core.BlissUtils;
import com.melrelix.core.Filter;
import com.melrelix.core.JSONUtils;
import com.melrelix.core.License;
import com.melrelix.core.Limit;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.Result;
import com.melrelix.core.Role;
import com.melrelix.core.Service;
import com.melrelix.core.ServiceException;
import com.melrelix.core.ServiceStatus;
import com.melrelix.core.StringUtils;
import com.melrelix.core.security.ACL;
import com.melrelix.core.user.User;
import com.melrelix.core.user.UserService;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.AgentQuery;
import com.melrelix.messaging.message.Announcement;
import com.melrelix.messaging.message.AnnouncementCommand;
import com.melrelix.messaging.message.Change;
import com.melrelix.messaging.message.ChangeQuery;
import com.melrelix.messaging.message.ClusterQuery;
import com.melrelix.messaging.message.Connection;
import com.melrelix.messaging.message.ConnectionAuthenticate;
import com.melrelix.messaging.message.ConnectionQuery;
import com.melrelix.messaging.message.ConnectionUpdate;
import com.melrelix.messaging.message.DateQuery;
import com.melrelix.messaging.message.LicenseCommand;
import com.melrelix.messaging.message.LicenseQuery;
import com.melrelix.messaging.message.LimitQuery;
import com.melrelix.messaging.message.LimitReset;
import com.melrelix.messaging.message.PersistCommand;
import com.melrelix.messaging.message.Queue;
import com.melrelix.messaging.message.QueueCommand;
import com.melrelix.messaging.message.QueueQuery;
import com.melrelix.messaging.message.ResultMessage;
import com.melrelix.messaging.message.RoleCommand;
import com.melrelix.messaging.message.RoleQuery;
import com.melrelix.messaging.message.ServerQuery;
import com.melrelix.messaging.message.ServiceCommand;
import com.melrelix.messaging.message.ServiceQuery;
import com.melrelix.messaging.message.Topic;
import com.melrelix.messaging.message.TopicQuery;
import com.melrelix.messaging.message.UserCommand;
import com.melrelix.messaging.message.UserPassword;
import com.melrelix.messaging.message.UserQuery;
import com.melrelix.messaging.message.UserRefresh;
import com.melrelix.server.JobStatusManager;

import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * Handlers for users, roles, connections, the cluster, services, licences and limits,
 * announcements and the change history.
 */
public final class ClusterHandlers {

	private ClusterHandlers() {
	}

	public static void register(Server server) {
		server.register(UserQuery.class, ClusterHandlers::userQuery);
		server.register(UserRefresh.class, ClusterHandlers::userRefresh);
		server.register(UserCommand.class, ClusterHandlers::userCommand);
		server.register(UserPassword.class, ClusterHandlers::userPassword);
		server.register(RoleQuery.class, ClusterHandlers::roleQuery);
		server.register(RoleCommand.class, ClusterHandlers::roleCommand);
		server.register(ConnectionAuthenticate.class, ClusterHandlers::connectionAuthenticate);
		server.register(ConnectionQuery.class, ClusterHandlers::connectionQuery);
		server.register(ConnectionUpdate.class, ClusterHandlers::connectionUpdate);
		server.register(AgentQuery.class, ClusterHandlers::agentQuery);
		server.register(ServerQuery.class, ClusterHandlers::serverQuery);
		server.register(ClusterQuery.class, ClusterHandlers::clusterQuery);
		server.register(DateQuery.class, ClusterHandlers::dateQuery);
		server.register(QueueQuery.class, ClusterHandlers::queueQuery);
		server.register(QueueCommand.class, ClusterHandlers::queueCommand);
		server.register(TopicQuery.class, ClusterHandlers::topicQuery);
		server.register(ServiceQuery.class, ClusterHandlers::serviceQuery);
		server.register(ServiceCommand.class, ClusterHandlers::serviceCommand);
		server.register(LicenseQuery.class, ClusterHandlers::licenseQuery);
		server.register(LicenseCommand.class, ClusterHandlers::licenseCommand);
		server.register(LimitQuery.class, ClusterHandlers::limitQuery);
		server.register(LimitReset.class, ClusterHandlers::limitReset);
		server.register(AnnouncementCommand.class, ClusterHandlers::announcementCommand);
		server.register(ChangeQuery.class, ClusterHandlers::changeQuery);
		server.register(PersistCommand.class, ClusterHandlers::persistCommand);
	}

	/**
	 * @return the id of this server for licences: a name-based UUID of the cluster name and the
	 *         server's host name, the same on every start
	 */
	public static String getInstance(HazelcastInstance hazelcast) {
		String name = com.melrelix.messaging.Connection.getClusterName(hazelcast) + "/" + NetUtils.getHostName();
		return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
	}

	private static Result fail(String format, Object... args) {
		return new Result(false, Localise.format(format, args));
	}

	private static Result notAuthenticated() {
		return fail("Connection is not authenticated");
	}

	private static Result notAdmin(Request<?> request) {
		return fail("User %s does not have admin access", request.getUserName());
	}

	private static Result noUserService() {
		return fail("No user service configured");
	}

	/**
	 * @return the user the request names, or the sender's own user for null
	 */
	private static String userName(Request<?> request, String name) {
		return name != null ? name : request.getUserName();
	}

	private static boolean isSelf(Request<?> request, String name) {
		return name != null && name.equals(request.getUserName());
	}

	/**
	 * @return true if the filter is null or matches one of the texts
	 */
	private static boolean matches(Filter filter, String... texts) {
		if (filter == null)
			return true;
		for (String text : texts) {
			if (text != null && filter.matches(text))
				return true;
		}
		return false;
	}

	private static List<Connection> connections(IMap<String, Connection> map, Filter filter) {
		List<Connection> list = new ArrayList<>();
		for (Connection connection : map.values()) {
			if (matches(filter, connection.getClientHostName(), connection.getClientUserName()))
				list.add(connection);
		}
		return list;
	}

	static void updateServiceStatus(HazelcastInstance hazelcast, Service.Type type, Service service) {
		IMap<Service.Type, ServiceStatus> statuses = Hazelcast.getServiceStatusMap(hazelcast);
		if (service != null)
			statuses.put(type, new ServiceStatus(service));
		else
			statuses.remove(type);
	}

	// Users and roles

	/**
	 * The sender's own user is answered even before the connection is authenticated; other users,
	 * lists and filters need an authenticated admin, and show only the sender's own user otherwise.
	 */
	private static ResultMessage userQuery(Request<UserQuery> request) {
		UserQuery query = request.message;
		UserQuery.Response response = new UserQuery.Response();
		String self = request.user != null ? request.user.getName()
				: request.connection != null ? request.connection.getClientUserName() : null;
		UserService service = request.server.getUserService();
		if (service == null)
			return response.setResult(noUserService());
		String name = query.getName();
		if (name != null) {
			if (!name.equals(self)) {
				if (request.user == null)
					return response.setResult(notAuthenticated());
				if (!request.isAdmin())
					return response.setResult(notAdmin(request));
			}
			User user = service.getUser(name);
			if (user != null)
				response.addUser(user);
			return response;
		}
		if (request.user == null)
			return response.setResult(notAuthenticated());
		boolean admin = request.isAdmin();
		for (User user : new TreeSet<>(service.getUsers(query.getFilter() != null ? query.getFilter() : new Filter()))) {
			if (admin || user.getName().equals(self))
				response.addUser(user);
		}
		return response;
	}

	/**
	 * Reloads the sender's own user (answered also before the connection is authenticated).
	 */
	private static ResultMessage userRefresh(Request<UserRefresh> request) {
		UserRefresh.Response response = new UserRefresh.Response();
		String name = request.user != null ? request.user.getName()
				: request.connection != null ? request.connection.getClientUserName() : null;
		UserService service = request.server.getUserService();
		if (service == null)
			return response.setResult(noUserService());
		User user = name != null ? service.getUser(name, true) : null;
		if (user == null)
			return response.setResult(fail("User %s does not exist", name));
		return new UserRefresh.Response(user);
	}

	private static ResultMessage userCommand(Request<UserCommand> request) {
		UserCommand command = request.message;
		UserCommand.Response response = new UserCommand.Response(command);
		if (request.user == null)
			return response.setResult(notAuthenticated());
		if (!request.isAdmin())
			return response.setResult(notAdmin(request));
		UserService service = request.server.getUserService();
		if (service == null)
			return response.setResult(noUserService());
		String name = command.getName();
		if (name == null || command.getAction() == null)
			return response.setResult(fail("No user or action given"));
		Name persistName = Name.parse(BlissUtils.ACL_DIR_USERS, name);
		try {
			User user;
			switch (command.getAction()) {
			case CREATE:
				if (!service.canCreateUser())
					return response.setResult(fail("The %s user service cannot create users", service.getServiceName()));
				if (command.getUser() == null)
					return response.setResult(fail("No user given"));
				if (service.isUser(name))
					return response.setResult(fail("User %s already exists", name));
				// A new user gets a random password until one is set (user password).
				user = service.createUser(command.getUser(), User.randomPassword());
				History.record(request, "acls", persistName, Change.Action.CREATED, user != null ? user : command.getUser());
				break;
			case UPDATE:
				if (!service.canUpdateUser())
					return response.setResult(fail("The %s user service cannot update users", service.getServiceName()));
				if (command.getUser() == null)
					return response.setResult(fail("No user given"));
				user = service.getUser(name);
				if (user == null)
					return response.setResult(fail("User %s does not exist", name));
				if (user.isReadOnly())
					return response.setResult(fail("User %s is read only", name));
				user = service.updateUser(command.getUser());
				History.record(request, "acls", persistName, Change.Action.UPDATED, user != null ? user : command.getUser());
				break;
			case DELETE:
				if (!service.canDeleteUser())
					return response.setResult(fail("The %s user service cannot delete users", service.getServiceName()));
				user = service.getUser(name);
				if (user == null)
					return response.setResult(fail("User %s does not exist", name));
				if (user.isReadOnly())
					return response.setResult(fail("User %s is read only", name));
				if (!service.deleteUser(name))
					return response.setResult(fail("User %s does not exist", name));
				History.record(request, "acls", persistName, Change.Action.REMOVED, null);
				break;
			}
		} catch (ServiceException e) {
			return response.setResult(new Result(false, e.getMessage()));
		}
		return response;
	}

	/**
	 * Sets a user's password: the sender's own, or any user's for an admin.
	 */
	private static ResultMessage userPassword(Request<UserPassword> request) throws ServiceException {
		UserPassword command = request.message;
		if (request.user == null)
			return notAuthenticated();
		String name = userName(request, command.getUserName());
		if (!isSelf(request, name) && !request.isAdmin())
			return notAdmin(request);
		UserService service = request.server.getUserService();
		if (service == null)
			return noUserService();
		if (!service.canChangePassword())
			return fail("The %s user service cannot change passwords", service.getServiceName());
		if (StringUtils.isNullOrEmpty(command.getPassword()))
			return fail("No password given");
		User user = service.getUser(name);
		if (user == null)
			return fail("User %s does not exist", name);
		if (user.isReadOnly())
			return fail("User %s is read only", name);
		user = new User(user);
		user.setPassword(command.getPassword());
		service.updateUser(user);
		History.record(request, "acls", Name.parse(BlissUtils.ACL_DIR_USERS, name), Change.Action.UPDATED, user);
		return new Result(true, Localise.format("Password changed for user %s", name));
	}

	/**
	 * A query by name that includes users answers for a user of that name when no role has it.
	 */
	private static ResultMessage roleQuery(Request<RoleQuery> request) {
		RoleQuery query = request.message;
		RoleQuery.Response response = new RoleQuery.Response();
		if (request.user == null)
			return response.setResult(notAuthenticated());
		UserService service = request.server.getUserService();
		if (service == null)
			return response.setResult(noUserService());
		String name = query.getName();
		if (name != null) {
			Role role = service.getRole(name);
			if (role == null && query.isIncludeUsers()) {
				User user = service.getUser(name);
				if (user != null)
					role = new Role(user.getName(), user.getDescription());
			}
			if (role != null)
				response.addRole(role);
			return response;
		}
		for (Role role : new TreeSet<>(service.getRoles(query.getFilter() != null ? query.getFilter() : new Filter()))) {
			response.addRole(role);
		}
		return response;
	}

	/**
	 * Roles are kept in the cluster's roles map, which the user service reads.
	 */
	private static ResultMessage roleCommand(Request<RoleCommand> request) {
		RoleCommand command = request.message;
		if (request.user == null)
			return notAuthenticated();
		if (!request.isAdmin())
			return notAdmin(request);
		UserService service = request.server.getUserService();
		if (service == null)
			return noUserService();
		String name = command.getName();
		if (name == null || command.getAction() == null)
			return fail("No role or action given");
		IMap<String, Role> roles = Hazelcast.getRoleMap(request.getHazelcast());
		Role role = service.getRole(name);
		Result result;
		switch (command.getAction()) {
		case CREATE:
			if (command.getRole() == null)
				return fail("No role given");
			if (role != null)
				return fail("Role %s already exists", name);
			roles.set(name, command.getRole());
			History.record(request, "acls", Name.parse(BlissUtils.ACL_DIR_ROLES, name), Change.Action.CREATED, command.getRole());
			result = new Result(true, Localise.format("Role %s added", name));
			break;
		case UPDATE:
			if (command.getRole() == null)
				return fail("No role given");
			if (role == null)
				return fail("Role %s does not exist", name);
			if (role.isReadOnly())
				return fail("Role %s is read only", name);
			roles.set(name, command.getRole());
			History.record(request, "acls", Name.parse(BlissUtils.ACL_DIR_ROLES, name), Change.Action.UPDATED, command.getRole());
			result = new Result(true, Localise.format("Role %s updated", name));
			break;
		default:
			if (role == null)
				return fail("Role %s does not exist", name);
			if (role.isReadOnly())
				return fail("Role %s is read only", name);
			roles.delete(name);
			History.record(request, "acls", Name.parse(BlissUtils.ACL_DIR_ROLES, name), Change.Action.REMOVED, null);
			result = new Result(true, Localise.format("Role %s deleted", name));
			break;
		}
		service.refresh();
		return result;
	}

	// Connections, agents, servers and the cluster

	private static ResultMessage connectionAuthenticate(Request<ConnectionAuthenticate> request) {
		return request.server.authenticate(request.message.getClientId(), request.message.getPassword());
	}

	private static ResultMessage connectionQuery(Request<ConnectionQuery> request) {
		ConnectionQuery query = request.message;
		ConnectionQuery.Response response = new ConnectionQuery.Response(query);
		if (request.user == null)
			return response.setResult(notAuthenticated());
		return response.addConnections(connections(Hazelcast.getConnectionMap(request.getHazelcast()), query.getFilter()));
	}

	/**
	 * Replaces a connection's record: the sender's own, or any for an admin. The user and whether
	 * it is authenticated stay as the server recorded them.
	 */
	private static ResultMessage connectionUpdate(Request<ConnectionUpdate> request) {
		if (request.user == null)
			return notAuthenticated();
		Connection connection = request.message.getConnection();
		if (connection == null || connection.getId() == null)
			return fail("No connection given");
		String id = connection.getId();
		if (!id.equals(request.message.getClientId()) && !request.isAdmin())
			return notAdmin(request);
		HazelcastInstance hazelcast = request.getHazelcast();
		IMap<String, Connection> connections = Hazelcast.getConnectionMap(hazelcast);
		Connection stored = connections.get(id);
		if (stored == null)
			return fail("Connection %s does not exist", id);
		connection.setClientUserName(stored.getClientUserName())
				.setAuthenticated(stored.isAuthenticated())
				.setUpdateTime(System.currentTimeMillis());
		connections.set(id, connection);
		IMap<String, Connection> agents = Hazelcast.getAgentMap(hazelcast);
		if (agents.containsKey(id))
			agents.set(id, connection);
		return new Result(true, Localise.format("Connection %s updated", id));
	}

	private static ResultMessage agentQuery(Request<AgentQuery> request) {
		AgentQuery query = request.message;
		AgentQuery.Response response = new AgentQuery.Response(query);
		if (request.user == null)
			return response.setResult(notAuthenticated());
		return response.addAgents(connections(Hazelcast.getAgentMap(request.getHazelcast()), query.getFilter()));
	}

	private static ResultMessage serverQuery(Request<ServerQuery> request) {
		ServerQuery.Response response = new ServerQuery.Response(request.message);
		if (request.user == null)
			return response.setResult(notAuthenticated());
		return response.addServers(Hazelcast.getServerMap(request.getHazelcast()).values());
	}

	/**
	 * Answers the cluster's details as JSON, cut down to the selectors asked for (dotted paths such
	 * as "members" or "program.version").
	 */
	private static ResultMessage clusterQuery(Request<ClusterQuery> request) {
		ClusterQuery query = request.message;
		ClusterQuery.Response response = new ClusterQuery.Response(query);
		if (request.user == null)
			return response.setResult(notAuthenticated());
		HazelcastInstance hazelcast = request.getHazelcast();
		Cluster cluster = hazelcast.getCluster();
		JSONObject info = new JSONObject();
		info.put("name", request.server.getClusterName());
		info.put("instance", getInstance(hazelcast));
		info.put("state", cluster.getClusterState().toString());
		info.put("version", cluster.getClusterVersion().toString());
		info.put("hazelcast", BuildInfoProvider.getBuildInfo().getVersion());
		info.put("time", cluster.getClusterTime());
		info.put("partitions", hazelcast.getPartitionService().getPartitions().size());
		JSONObject members = new JSONObject();
		for (Member member : cluster.getMembers()) {
			JSONObject json = new JSONObject();
			json.put("address", member.getAddress().getHost() + ":" + member.getAddress().getPort());
			json.put("lite", member.isLiteMember());
			json.put("local", member.localMember());
			json.put("version", member.getVersion().toString());
			members.put(member.getUuid(), json);
		}
		info.put("members", members);
		info.put("clients", hazelcast.getClientService().getConnectedClients().size());
		info.put("servers", Hazelcast.getServerMap(hazelcast).size());
		info.put("agents", Hazelcast.getAgentMap(hazelcast).size());
		info.put("connections", Hazelcast.getConnectionMap(hazelcast).size());
		JSONObject program = new JSONObject();
		program.put("name", Program.getName());
		program.put("version", Program.getVersion().toString());
		program.put("java", Program.getJavaVersion());
		program.put("os", Program.getOsName() + " " + Program.getOsVersion());
		info.put("program", program);
		return response.setInfo(JSONUtils.filter(info, query.getFilters()));
	}

	private static ResultMessage dateQuery(Request<DateQuery> request) {
		DateQuery.Response response = new DateQuery.Response(request.message);
		if (request.user == null)
			return response.setResult(notAuthenticated());
		return response.setDate(ZonedDateTime.now());
	}

	/**
	 * Lists the cluster's queues with their statistics on this member, sorted by name.
	 */
	private static ResultMessage queueQuery(Request<QueueQuery> request) {
		QueueQuery query = request.message;
		QueueQuery.Response response = new QueueQuery.Response(query);
		if (request.user == null)
			return response.setResult(notAuthenticated());
		Map<String, Queue> queues = new TreeMap<>();
		for (DistributedObject object : request.getHazelcast().getDistributedObjects()) {
			if (object instanceof IQueue && matches(query.getFilter(), object.getName())) {
				IQueue<?> queue = (IQueue<?>) object;
				LocalQueueStats stats = queue.getLocalQueueStats();
				// Until a message is taken, Hazelcast reports the ages as Long.MAX_VALUE/MIN_VALUE.
				long minimumAge = stats.getMinAge() != Long.MAX_VALUE ? stats.getMinAge() : 0;
				long maximumAge = stats.getMaxAge() != Long.MIN_VALUE ? stats.getMaxAge() : 0;
				queues.put(queue.getName(), new Queue(queue.getName(), queue.size(), stats.getOfferOperationCount(),
						minimumAge, maximumAge, stats.getAvgAge()));
			}
		}
		return response.addQueues(queues.values());
	}

	private static ResultMessage queueCommand(Request<QueueCommand> request) {
		QueueCommand command = request.message;
		if (request.user == null)
			return notAuthenticated();
		if (!request.isAdmin())
			return notAdmin(request);
		IQueue<?> queue = null;
		for (DistributedObject object : request.getHazelcast().getDistributedObjects()) {
			if (object instanceof IQueue && object.getName().equals(command.getName()))
				queue = (IQueue<?>) object;
		}
		if (queue == null)
			return fail("Queue %s does not exist", command.getName());
		if (command.getAction() == QueueCommand.Action.DELETE) {
			queue.destroy();
			return new Result(true, Localise.format("Queue %s deleted", command.getName()));
		}
		queue.clear();
		return new Result(true, Localise.format("Queue %s flushed", command.getName()));
	}

	/**
	 * Lists the cluster's topics with their statistics on this member, sorted by name.
	 */
	private static ResultMessage topicQuery(Request<TopicQuery> request) {
		TopicQuery query = request.message;
		TopicQuery.Response response = new TopicQuery.Response(query);
		if (request.user == null)
			return response.setResult(notAuthenticated());
		Map<String, Topic> topics = new TreeMap<>();
		for (DistributedObject object : request.getHazelcast().getDistributedObjects()) {
			if (object instanceof ITopic && matches(query.getFilter(), object.getName())) {
				LocalTopicStats stats = ((ITopic<?>) object).getLocalTopicStats();
				topics.put(object.getName(), new Topic(object.getName(), stats.getPublishOperationCount(),
						stats.getReceiveOperationCount()));
			}
		}
		return response.addTopics(topics.values());
	}

	// Services

	private static ResultMessage serviceQuery(Request<ServiceQuery> request) {
		ServiceQuery query = request.message;
		if (request.user == null)
			return new ServiceQuery.Response(query, null).setResult(notAuthenticated());
		Service service = null;
		if (query.getType() == Service.Type.USER)
			service = request.server.getUserService();
		else if (query.getType() == Service.Type.STATUS)
			service = request.server.getJobStatusManager().getStatusService();
		return new ServiceQuery.Response(query, service);
	}

	private static ResultMessage serviceCommand(Request<ServiceCommand> request) {
		ServiceCommand command = request.message;
		if (request.user == null)
			return notAuthenticated();
		if (!request.isAdmin())
			return notAdmin(request);
		HazelcastInstance hazelcast = request.getHazelcast();
		try {
			if (command.getType() == Service.Type.USER) {
				if (command.getAction() == ServiceCommand.Action.REFRESH) {
					UserService service = request.server.getUserService();
					if (service == null)
						return noUserService();
					service.refresh();
					return new Result(true, Localise.format("User service %s refreshed", service.getServiceName()));
				}
				// Reload: disconnect and connect again, which runs the service's init anew.
				UserService service = request.server.getUserService();
				if (service == null)
					return noUserService();
				service.disconnect();
				service.connect();
				updateServiceStatus(hazelcast, Service.Type.USER, service);
				return new Result(true, Localise.format("User service %s reloaded", service.getServiceName()));
			}
			if (command.getType() == Service.Type.STATUS && command.getAction() == ServiceCommand.Action.RELOAD) {
				JobStatusManager manager = request.server.getJobStatusManager();
				manager.reloadService();
				updateServiceStatus(hazelcast, Service.Type.STATUS, manager.getStatusService());
				return new Result(true, manager.hasStatusService()
						? Localise.format("Status service %s reloaded", manager.getStatusServiceName())
						: Localise.format("No status service configured"));
			}
		} catch (ServiceException e) {
			return new Result(false, e.getMessage());
		}
		return fail("Cannot %1$s the %2$s service", String.valueOf(command.getAction()).toLowerCase(),
				String.valueOf(command.getType()).toLowerCase());
	}

	// Licences and limits

	private static ResultMessage licenseQuery(Request<LicenseQuery> request) {
		LicenseQuery query = request.message;
		LicenseQuery.Response response = new LicenseQuery.Response(query);
		if (request.user == null)
			return response.setResult(notAuthenticated());
		if (query.getType() == null)
			return response.setResult(fail("No license type given"));
		switch (query.getType()) {
		case SERVER:
			return response.setLicense(request.server.getLicense());
		case INSTANCE:
			return response.setInstance(getInstance(request.getHazelcast()));
		default:
			String name = userName(request, query.getUserName());
			if (!isSelf(request, name) && !request.isAdmin())
				return response.setResult(notAdmin(request));
			UserService service = request.server.getUserService();
			User user = isSelf(request, name) ? request.user : service != null ? service.getUser(name) : null;
			if (user == null)
				return response.setResult(fail("User %s does not exist", name));
			return response.setLicense(user.getLicense());
		}
	}

	/**
	 * Loads a licence as the server's licence, only when its signature verifies with the licence's
	 * own check (the signature travels beside the licence and is set only if it verifies), its
	 * expiry is set, it is not past a hard expiry, and any instance it names is this server's.
	 */
	private static ResultMessage licenseCommand(Request<LicenseCommand> request) {
		if (request.user == null)
			return notAuthenticated();
		if (!request.isAdmin())
			return notAdmin(request);
		License license = request.message.getLicense();
		if (license == null)
			return fail("No license given");
		if (!license.hasSignature() || !license.verifySignature())
			return fail("Invalid license - %s", Localise.format("Invalid signature"));
		if (license.getExpiry() == null || license.getExpiry().getTime() <= 0)
			return fail("Invalid license - %s", Localise.format("Invalid expiry date"));
		if (license.isExpired() && license.getType().hasHardExpiry())
			return fail("Invalid license - %s", license.getExpiryMessage());
		String instance = getInstance(request.getHazelcast());
		if (!StringUtils.isNullOrEmpty(license.getInstance()) && !license.getInstance().equals(instance))
			return fail("License is for instance %1$s, this server is %2$s", license.getInstance(), instance);
		request.server.setLicense(license);
		return new Result(true, Localise.format("License loaded for %s", license.getLicensee()));
	}

	/**
	 * SERVER: the licence maxima against the current counts of calendars, jobs and executions.
	 * USER: the maxima of the user's own licence against the counts of the calendars and jobs in
	 * its home group, with the executions kept for it in the licence limits map.
	 */
	private static ResultMessage limitQuery(Request<LimitQuery> request) {
		LimitQuery query = request.message;
		if (request.user == null)
			return new LimitQuery.Response().setResult(notAuthenticated());
		HazelcastInstance hazelcast = request.getHazelcast();
		if (query.getType() == LimitQuery.Type.SERVER) {
			License license = request.server.getLicense();
			if (license == null)
				return new LimitQuery.Response().setResult(fail("No server license"));
			return new LimitQuery.Response(new Limit(Hazelcast.getCalendarMap(hazelcast).size(), license.getMaxCalendars(),
					Hazelcast.getJobMap(hazelcast).size(), license.getMaxJobs(),
					Hazelcast.getLicenseLimitsServerExecutions(hazelcast).get(), license.getMaxExecutions(),
					Hazelcast.getLimitsLogEpoch(hazelcast).get()));
		}
		String name = userName(request, query.getUserName());
		if (!isSelf(request, name) && !request.isAdmin())
			return new LimitQuery.Response().setResult(notAdmin(request));
		UserService service = request.server.getUserService();
		User user = isSelf(request, name) ? request.user : service != null ? service.getUser(name) : null;
		License license = user != null ? user.getLicense() : null;
		// a user without a licence of its own gets no limit
		if (license == null || user.getHome() == null)
			return new LimitQuery.Response();
		Limit kept = Hazelcast.getLicenseLimits(hazelcast).get(name);
		return new LimitQuery.Response(new Limit(
				Groups.countUnder(Hazelcast.getCalendarMap(hazelcast).keySet(), user.getHome()), license.getMaxCalendars(),
				Groups.countUnder(Hazelcast.getJobMap(hazelcast).keySet(), user.getHome()), license.getMaxJobs(),
				kept != null ? kept.getExecutions() : 0, license.getMaxExecutions(),
				kept != null ? kept.getExecutionsEpoch() : Hazelcast.getLimitsLogEpoch(hazelcast).get()));
	}

	/**
	 * Resets a user's execution counter, starting a new epoch now.
	 */
	private static ResultMessage limitReset(Request<LimitReset> request) {
		if (request.user == null)
			return notAuthenticated();
		if (!request.isAdmin())
			return notAdmin(request);
		String name = userName(request, request.message.getUserName());
		// as the user limits answer, a user without a licence of its own has no limits
		UserService service = request.server.getUserService();
		User user = service != null ? service.getUser(name) : null;
		if (user == null || user.getLicense() == null)
			return fail("No limits for user %s", name);
		Hazelcast.getLicenseLimits(request.getHazelcast()).set(name,
				new Limit(0, 0, 0, 0, 0, user.getLicense().getMaxExecutions(), System.currentTimeMillis()));
		return new Result(true, Localise.format("Limits reset for user %s", name));
	}

	private static ResultMessage announcementCommand(Request<AnnouncementCommand> request) {
		AnnouncementCommand command = request.message;
		if (request.user == null)
			return notAuthenticated();
		if (!request.isAdmin())
			return notAdmin(request);
		if (StringUtils.isNullOrEmpty(command.getMessage()))
			return fail("No announcement given");
		Hazelcast.getAnnouncementTopic(request.getHazelcast()).publish(new Announcement(command.getMessage(), command.getLevel()));
		return new Result(true, Localise.format("Announcement sent"));
	}

	// Change history

	/**
	 * Lists the changes of one object (needs READ on it), one commit, or the commits since a time;
	 * commits show only the entries the sender may read (all for an admin).
	 */
	private static ResultMessage changeQuery(Request<ChangeQuery> request) {
		ChangeQuery query = request.message;
		ChangeQuery.Response response = new ChangeQuery.Response(query);
		if (request.user == null)
			return response.setResult(notAuthenticated());
		boolean admin = request.isAdmin();
		Predicate<Change.Entry> visible = entry -> admin || request.hasPermission(entry.getName(), ACL.Permission.READ);
		Collection<Change> changes;
		if (query.getName() != null) {
			if (!admin && !request.hasPermission(query.getName(), ACL.Permission.READ))
				return response.setResult(fail("User %1$s does not have %2$s access to %3$s", request.getUserName(),
						ACL.Permission.READ.toString().toLowerCase(), query.getName()));
			changes = History.getChanges(query.getName(), query.getType());
		} else if (query.getChangeId() != null) {
			Change change = History.getChange(query.getChangeId(), visible);
			if (change == null)
				return response.setResult(fail("Change %s not found", query.getChangeId()));
			changes = List.of(change);
		} else {
			changes = History.getChanges(query.getSince(), visible);
		}
		return response.addChanges(changes);
	}

	/**
	 * Commits the changes made with the command's change group as one change.
	 */
	private static ResultMessage persistCommand(Request<PersistCommand> request) {
		PersistCommand command = request.message;
		if (request.user == null)
			return notAuthenticated();
		if (command.getChangeGroup() == 0)
			return fail("No change group given");
		Change change = History.persist(command.getChangeGroup(), command.getReference());
		return new Result(true, change != null ? Localise.format("Change %s committed", change.getId())
				: Localise.format("No changes to commit"));
	}
}
