/*
 * Stand-in for the MelreLix server (a server that commands agents on other machines; its code is
 * not in the sources). One JVM with one Hazelcast data member on loopback: it registers clients,
 * answers the command queue from the cluster's maps, and runs the project's own server code (007's
 * JobStatusManager with its JobManager) and, doing the agent host's part, 002's CommandService.
 */
package com.melrelix.stub.server;

import com.hazelcast.config.Config;
import com.hazelcast.config.GlobalSerializerConfig;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.map.listener.EntryAddedListener;
import com.melrelix.agent.service.CommandService;
import com.melrelix.core.Configs;
import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.License;
import com.melrelix.core.Limit;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Program;
import com.melrelix.core.Result;
import com.melrelix.core.Role;
import com.melrelix.core.Service;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.ThreadUtils;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.Trigger;
import com.melrelix.core.schedule.CalendarScheduleBuilder;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.HostACL;
import com.melrelix.core.user.User;
import com.melrelix.core.user.UserService;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.MessageSerializer;
import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.Connection;
import com.melrelix.server.JobManager;
import com.melrelix.server.JobStatusManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import jnr.constants.platform.Signal;

import org.apache.logging.log4j.Logger;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.Option;

public class Server implements Program.SignalHandler {

	static final Logger logger = LogUtils.getLogger(Server.class);

	/** Setting: name of the administrator the server makes when the user service has none */
	public static final String ADMIN_USER = "melrelix.server.admin.user";
	/** Setting: that administrator's password (or a file holding it) */
	public static final String ADMIN_PASSWORD = "melrelix.server.admin.password";
	/** Registration property telling clients whether a status service keeps history and output */
	public static final String STATUS_SERVICE_PROPERTY = "melrelix.status.service";

	/** The only address the member listens on and joins */
	static final String LOOPBACK = "127.0.0.1";
	private static final int DISPATCHERS = 4;

	@Option(name="--cluster", aliases={"-c"}, usage="Name of the cluster. Default = melrelix.")
	private String argCluster = null;

	@Option(name="--port", aliases={"-p"}, usage="Port to listen on (loopback only). Default = 5701.")
	private int argPort = -1;

	@Option(name="--help", aliases={"-?"}, usage="Print this message.")
	private boolean argHelp;

	@Option(name="--version", aliases={"-v"}, usage="Print program version.")
	private boolean argVersion;

	private final Map<Class<?>, Handler<?>> handlers = new HashMap<>();
	private HazelcastInstance hazelcast;

	private UserService userService;
	private JobManager jobManager;
	private JobStatusManager jobStatusManager;
	private CommandService commandService;
	private License license;
	/** this server's record in the servers map; also its record as the SSH agent */
	private Connection connection;
	private Registrar registrar;
	private final List<Thread> threads = new ArrayList<>();
	private volatile boolean running = false;

	// Stays 1 unless the stop signal sets it, so a server that stops otherwise reports failure.
	private int exitCode = 1;
	private Signal stopSignal;
	private final CountDownLatch stopped = new CountDownLatch(1);

	/**
	 * Program main entry point.
	 */
	public static void main(String[] args) {
		System.setProperty("program.name", "bc-server");
		try {
			int status = new Server().run(args);
			if (status == 0) {
				LogUtils.consolePrint(logger, Program.getName() + " stopped " + new Date());
			}
			Program.exit(status, status != 0, false);
		} catch (Exception e) {
			Localise.logFatal(logger, e, "Unexpected exception");
			Program.exit(1);
		}
	}

	/**
	 * Runs the server from the command line until the stop signal (or the shutdown hook) stops it.
	 *
	 * @return exit status
	 */
	private int run(String[] args) throws Exception {
		Program program = new Program(this);

		try {
			program.parseArgs(args);
		} catch (CmdLineException e) {
			System.err.println(Program.getName() + ": " + e.getMessage());
			program.printUsage(System.err);
			Program.exit(1);
		}

		if (argVersion) {
			System.out.println(Program.getName() + " " + Program.getVersion());
			System.exit(0);
		} else if (argHelp) {
			program.printUsage(System.out, true);
			Program.exit(0);
		}

		LogUtils.consolePrint(logger, Program.getName() + " " + Program.getVersion());
		LogUtils.consolePrint(logger, Program.getCopyright());
		LogUtils.consolePrint(logger, "Process ID: " + Program.posix.getpid());
		LogUtils.consolePrint(logger, "Java: " + Program.getJavaVersion() + " " + Program.getJavaVendor());
		LogUtils.consolePrintConfigURL(logger);

		// Handlers are registered before starting so a signal during start still stops cleanly.
		stopSignal = Program.registerHandler(this);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			Localise.logDebug(logger, "Shutdown hook called");
			close();
		}));

		if (!StringUtils.isNullOrEmpty(argCluster)) {
			System.setProperty("MELRELIX_CLUSTER_NAME", argCluster);
		}

		try {
			start(argPort > 0 ? argPort : (Integer) Configs.get("MELRELIX_SERVER_PORT"));
		} catch (Exception e) {
			Localise.logFatal(logger, e, "Could not start server - %s", e.getMessage());
			Program.exit(1);
		}
		LogUtils.consolePrint(logger, Localise.format("%1$s started on %2$s, cluster %3$s", Program.getName(),
				connection.getClientAddress(), getClusterName()));

		stopped.await();
		return exitCode;
	}

	/**
	 * Starts the server: a Hazelcast data member listening on the loopback port, the services and
	 * managers, the handlers, and the registrar, dispatcher and agent threads; then puts the
	 * server in the servers map, which tells waiting clients to register.
	 *
	 * @param port the loopback port the member listens on
	 * @throws Exception if the server could not start (nothing is left running)
	 */
	public synchronized void start(int port) throws Exception {
		if (hazelcast != null) {
			throw new IllegalStateException(Localise.format("Server already started"));
		}
		Program.setShuttingDown(false);
		hazelcast = com.hazelcast.core.Hazelcast.newHazelcastInstance(createConfig(port));
		try {
			Configs.setHazelcast(hazelcast);
			Job.setHazelcast(hazelcast);
			CalendarScheduleBuilder.setHazelcast(hazelcast);

			String id = hazelcast.getLocalEndpoint().getUuid();
			connection = new Connection(id, Connection.Type.SERVER.name());
			connection.setSocketAddress(
					new InetSocketAddress((SocketAddress) hazelcast.getLocalEndpoint().getSocketAddress()));
			connection.setClientUserName(Program.getUserName());
			connection.setAuthenticated(true);

			license = new License(Program.getVersion());

			userService = UserService.getService(hazelcast);
			initUsers();

			// The job manager gives itself to the instance's JobStatusManager. Each start it makes
			// (asked for, scheduled or a job flow's) counts as an execution since the limits epoch,
			// and against each user with a licence of its own whose home the job is in (in the
			// licence limits map, from its counter's reset); a start past the server's licence's
			// maximum executions, or such a user's, is refused.
			Hazelcast.getLimitsLogEpoch(hazelcast).set(System.currentTimeMillis());
			jobManager = new JobManager(hazelcast) {
				@Override
				public ExecuteResult executeJob(Name name, Trigger trigger, Status triggerStatus, Job.Action action,
						boolean force, boolean queue) {
					// a maximum of 0 or less does not limit executions (as the limits are shown)
					long max = license.getMaxExecutions();
					List<User> owners = action == Job.Action.START ? getOwners(name) : List.of();
					if (action == Job.Action.START && max > 0
							&& Hazelcast.getLicenseLimitsServerExecutions(hazelcast).get() >= max) {
						JobStatusManager.getInstance(hazelcast).setMissed(name,
								Localise.format("Cannot start - the licence allows %d executions", max),
								trigger, false);
						return ExecuteResult.FAILED;
					}
					for (User owner : owners) {
						long own = owner.getLicense().getMaxExecutions();
						Limit kept = Hazelcast.getLicenseLimits(hazelcast).get(owner.getName());
						if (own > 0 && kept != null && kept.getExecutions() >= own) {
							JobStatusManager.getInstance(hazelcast).setMissed(name,
									Localise.format("Cannot start - the licence of %1$s allows %2$d executions",
											owner.getName(), own), trigger, false);
							return ExecuteResult.FAILED;
						}
					}
					ExecuteResult result = super.executeJob(name, trigger, triggerStatus, action, force, queue);
					if (result == ExecuteResult.STARTED) {
						Hazelcast.getLicenseLimitsServerExecutions(hazelcast).incrementAndGet();
						owners.forEach(Server.this::countExecution);
					}
					return result;
				}
			};
			jobStatusManager = JobStatusManager.getInstance(hazelcast);
			try {
				jobStatusManager.reloadService();
			} catch (ServiceException e) {
				Localise.logError(logger, "Running without a status service - %1$s", e.getMessage());
			}
			// Schedules the stored jobs and starts the scheduler.
			jobManager.start();

			JobHandlers.register(this);
			DataHandlers.register(this);
			ClusterHandlers.register(this);
			ClusterHandlers.updateServiceStatus(hazelcast, Service.Type.STATUS, jobStatusManager.getStatusService());
			ClusterHandlers.updateServiceStatus(hazelcast, Service.Type.USER, userService);

			commandService = new CommandService(hazelcast);
			commandService.connect();

			running = true;
			registrar = new Registrar(this);
			registrar.start();
			startLoop("Registrar", registrar::registerNext);
			Dispatcher dispatcher = new Dispatcher(this);
			for (int i = 1; i <= DISPATCHERS; i++) {
				startLoop("Dispatcher-" + i, dispatcher::dispatchNext);
			}
			AgentHost agentHost = new AgentHost(this, commandService);
			startLoop("Agent", agentHost::executeNext);

			// This server is also the SSH agent that runs the jobs of hosts without an agent.
			Connection agent = new Connection(id, Connection.Type.AGENT_SSH.name());
			agent.setSocketAddress(
					new InetSocketAddress((SocketAddress) hazelcast.getLocalEndpoint().getSocketAddress()));
			agent.setClientUserName(Program.getUserName());
			agent.setAuthenticated(true);
			Hazelcast.getAgentMap(hazelcast).put(id, agent);
			Hazelcast.getAgentSshSet(hazelcast).add(id);

			Hazelcast.getServerMap(hazelcast).put(id, connection);
		} catch (Exception | Error e) {
			stop();
			throw e;
		}
		Localise.logInfo(logger, "Server %1$s started on %2$s:%3$d", connection.getId(), LOOPBACK, port);
	}

	/**
	 * Stops the server and its Hazelcast member. Stopping a stopped server does nothing.
	 */
	public synchronized void stop() {
		if (hazelcast == null) {
			return;
		}
		Program.setShuttingDown(true);
		running = false;
		for (Thread thread : threads) {
			try {
				thread.join(Dispatcher.POLL_MILLISECONDS * 4);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		threads.clear();
		if (hazelcast.getLifecycleService().isRunning() && connection != null) {
			String id = connection.getId();
			Hazelcast.getServerMap(hazelcast).remove(id);
			Hazelcast.getAgentMap(hazelcast).remove(id);
			Hazelcast.getAgentSshSet(hazelcast).remove(id);
		}
		if (registrar != null) {
			registrar.stop();
			registrar = null;
		}
		if (jobManager != null) {
			jobManager.shutdown();
			jobManager = null;
		}
		if (commandService != null) {
			commandService.close();
			commandService = null;
		}
		hazelcast.shutdown();
		hazelcast = null;
		jobStatusManager = null;
		userService = null;
		Localise.logInfo(logger, "Server stopped");
	}

	/**
	 * Stops the server once, from the stop signal or the shutdown hook, and lets run() return.
	 */
	private synchronized void close() {
		if (!Program.setShuttingDown(true) && stopped.getCount() > 0) {
			Localise.logWarn(logger, "Shutting down due to an external event");
		}
		stop();
		stopped.countDown();
	}

	/**
	 * Invoked to handle receipt of a signal.
	 *
	 * @param value Signal value
	 */
	@Override
	public void signal(int value) {
		Signal signal = Signal.valueOf(value);
		Localise.logDebug(logger, "Received %s (%d)", signal.description(), signal.intValue());
		// A stop signal gives exit status 0, any other signal 10 plus its number.
		exitCode = signal == stopSignal ? 0 : 10 + value;
		if (exitCode == 0) {
			Program.setShuttingDown(true);
		}
		close();
	}

	/**
	 * The member's configuration: a data member with the project's serializer, the cluster name
	 * from the settings, listening on and joining only the loopback port.
	 */
	private Config createConfig(int port) {
		Config config = new Config();
		config.setProperty("hazelcast.phone.home.enabled", "false");
		// The server stops its member itself, after its own threads.
		config.setProperty("hazelcast.shutdownhook.enabled", "false");
		config.setProperty("hazelcast.socket.bind.any", "false");
		config.getGroupConfig().setName((String) Configs.get("MELRELIX_CLUSTER_NAME"));

		NetworkConfig network = config.getNetworkConfig();
		network.setPort(port).setPortAutoIncrement(false);
		network.getInterfaces().setEnabled(true).addInterface(LOOPBACK);
		JoinConfig join = network.getJoin();
		join.getMulticastConfig().setEnabled(false);
		join.getAwsConfig().setEnabled(false);
		join.getTcpIpConfig().setEnabled(true).addMember(LOOPBACK + ":" + port);

		GlobalSerializerConfig globalConfig = new GlobalSerializerConfig();
		globalConfig.setImplementation(new MessageSerializer());
		config.getSerializationConfig().setGlobalSerializerConfig(globalConfig);

		// Global ordering on every topic, as the server connection sets it.
		for (Field field : Hazelcast.class.getFields()) {
			if (field.getName().endsWith("_TOPIC")) {
				try {
					config.getTopicConfig((String) field.get(null)).setGlobalOrderingEnabled(true);
				} catch (IllegalAccessException e) {
					Localise.logError(logger, "Unexpected exception getting value of %1$s - %2$s", field.getName(),
							e.getMessage());
				}
			}
		}
		config.setLiteMember(false);
		return config;
	}

	/**
	 * Makes sure the administrator and everyone roles exist and, when the user service has no user
	 * of the administrator's name, makes that user with the administrator role.
	 */
	private void initUsers() throws ServiceException, IOException {
		IMap<String, Role> roles = Hazelcast.getRoleMap(hazelcast);
		roles.putIfAbsent(Role.ADMIN_NAME, Role.ADMIN);
		roles.putIfAbsent(Role.EVERYONE_NAME, Role.EVERYONE);
		// the root group, with all permissions for the admin role
		if (!Hazelcast.getACLMap(hazelcast).containsKey(Name.ROOT)) {
			Hazelcast.getACLMap(hazelcast).put(Name.ROOT, new ACL(Name.ROOT, Role.ADMIN_NAME, ACL.Permission.values()));
		}
		// the admin role may run jobs as any user on any host
		if (!Hazelcast.getACLHostMap(hazelcast).containsKey(Role.ADMIN_NAME)) {
			Hazelcast.getACLHostMap(hazelcast).put(Role.ADMIN_NAME, new HostACL(Role.ADMIN_NAME, "*@*"));
		}
		// each user the user service makes (through a client or at the console's sign-up) gets every
		// permission on its own home group (melrelix.user.home), so it works there, and read on each
		// group above it (e.g. / and /home), so the consoles' trees reach it
		HazelcastInstance instance = hazelcast;
		Hazelcast.getUserMap(hazelcast).addEntryListener((EntryAddedListener<String, User>) event -> {
			Name home = event.getValue().getHome();
			if (home != null && !home.isRoot()) {
				Hazelcast.getACLMap(instance).put(home, new ACL(home, event.getKey(), ACL.Permission.values()));
				Groups.add(instance, Hazelcast.getACLGroupMap(instance), home);
				for (Name group = home.getGroup(); group != null; group = group.getGroup()) {
					Hazelcast.getACLMap(instance).put(group, new ACL(group, event.getKey(), ACL.Permission.READ));
					Groups.add(instance, Hazelcast.getACLGroupMap(instance), group);
				}
				Hazelcast.getACLMap(instance).put(Name.ROOT, new ACL(Name.ROOT, event.getKey(), ACL.Permission.READ));
			}
		}, true);
		if (userService == null) {
			Localise.logWarn(logger, "No user service configured, no user can be authenticated");
			return;
		}
		String name = (String) Configs.get(ADMIN_USER);
		if (!userService.isUser(name)) {
			// the administrator's home is the root group, where its role has every permission
			User admin = new User(name, Localise.format("Administrator")).setHome(Name.ROOT);
			admin.addRole(Role.ADMIN_NAME);
			userService.createUser(admin, Configs.getPassword(ADMIN_PASSWORD));
			Localise.logInfo(logger, "Created user %1$s with role %2$s", name, Role.ADMIN_NAME);
		}
	}

	/**
	 * @return the users with a licence of their own whose home group a job is in
	 */
	private List<User> getOwners(Name name) {
		List<User> owners = new ArrayList<>();
		for (User user : Hazelcast.getUserMap(hazelcast).values()) {
			if (user.getLicense() != null && user.getHome() != null && user.getHome().contains(name))
				owners.add(user);
		}
		return owners;
	}

	/**
	 * Counts an execution against a user in the licence limits map; its first is counted from the
	 * limits epoch, until user limits reset starts a new one.
	 */
	private void countExecution(User owner) {
		IMap<String, Limit> limits = Hazelcast.getLicenseLimits(hazelcast);
		String name = owner.getName();
		limits.lock(name);
		try {
			Limit kept = limits.get(name);
			limits.set(name, new Limit(0, 0, 0, 0, kept != null ? kept.getExecutions() + 1 : 1,
					owner.getLicense().getMaxExecutions(),
					kept != null ? kept.getExecutionsEpoch() : Hazelcast.getLimitsLogEpoch(hazelcast).get()));
		} finally {
			limits.unlock(name);
		}
	}

	/**
	 * Runs a step in a loop on its own thread while the server runs.
	 */
	private void startLoop(String name, Loop step) {
		Thread thread = new Thread(() -> {
			while (running) {
				try {
					step.next();
				} catch (InterruptedException e) {
					break;
				} catch (Exception e) {
					if (!running || !hazelcast().getLifecycleService().isRunning()) {
						break;
					}
					Localise.logError(logger, e, "Unexpected exception - %1$s", e.getMessage());
				}
			}
		}, ThreadUtils.getName(this, name));
		thread.setDaemon(true);
		threads.add(thread);
		thread.start();
	}

	private HazelcastInstance hazelcast() {
		HazelcastInstance instance = hazelcast;
		if (instance == null) {
			throw new IllegalStateException(Localise.format("Server not running"));
		}
		return instance;
	}

	/**
	 * One step of a server loop; it waits a short time for work, so the loop sees a stop.
	 */
	@FunctionalInterface
	interface Loop {
		void next() throws Exception;
	}

	boolean isRunning() {
		return running;
	}

	public HazelcastInstance getHazelcast() {
		return hazelcast;
	}

	/**
	 * Sets the handler that answers a kind of command message.
	 */
	public <T extends CommandMessage<?>> void register(Class<T> type, Handler<T> handler) {
		handlers.put(type, handler);
	}

	/**
	 * @return the handler of a kind of command message, null if none
	 */
	@SuppressWarnings("unchecked")
	public <T extends CommandMessage<?>> Handler<T> getHandler(Class<T> type) {
		return (Handler<T>) handlers.get(type);
	}

	/**
	 * @return the cluster (group) name of the server's member
	 */
	public String getClusterName() {
		return com.melrelix.messaging.Connection.getClusterName(hazelcast());
	}

	/**
	 * @return the user service, null if none is configured
	 */
	public UserService getUserService() {
		return userService;
	}

	public JobManager getJobManager() {
		return jobManager;
	}

	public JobStatusManager getJobStatusManager() {
		return jobStatusManager;
	}

	/**
	 * @return the licence the server runs under: the evaluation licence unless one was loaded
	 */
	public License getLicense() {
		return license;
	}

	public void setLicense(License license) {
		this.license = license;
	}

	/**
	 * @return the record of a registered client, null if it is not registered
	 */
	public Connection getConnection(String clientId) {
		return clientId != null ? Hazelcast.getConnectionMap(hazelcast()).get(clientId) : null;
	}

	/**
	 * @return the user of an authenticated client, null if the client is not registered or not
	 *         authenticated, or its user no longer exists
	 */
	public User getUser(String clientId) {
		return getUser(getConnection(clientId));
	}

	User getUser(Connection client) {
		if (client == null || !client.isAuthenticated() || userService == null) {
			return null;
		}
		return userService.getUser(client.getClientUserName());
	}

	/**
	 * Checks the password of a registered client's user and, when it is right, marks the client
	 * authenticated (e.g. to unlock a connection locked after being idle).
	 *
	 * @return a successful Result, or a failed one with the reason
	 */
	public Result authenticate(String clientId, String password) {
		Connection client = getConnection(clientId);
		if (client == null) {
			return new Result(false, Localise.format("Connection not registered"));
		}
		try {
			authenticateUser(client.getClientUserName(), password);
		} catch (ServiceException e) {
			return new Result(false, e.getMessage());
		}
		client.setAuthenticated(true).setUpdateTime(System.currentTimeMillis());
		Hazelcast.getConnectionMap(hazelcast()).put(clientId, client);
		return new Result(true, Localise.format("Authenticated"));
	}

	/**
	 * Checks a user's password with the user service.
	 *
	 * @throws ServiceException if the user is unknown, the password wrong, or there is no user
	 *         service
	 */
	User authenticateUser(String name, String password) throws ServiceException {
		if (userService == null) {
			throw new ServiceException(Localise.format("No user service configured"));
		}
		if (StringUtils.isNullOrEmpty(name)) {
			throw new ServiceException(ServiceException.Reason.UNKNOWN_USER, Localise.format("No user name"));
		}
		return userService.authenticateUser(name, password);
	}

	/**
	 * @return whether a status service keeps job history and output
	 */
	boolean hasStatusService() {
		return jobStatusManager != null && jobStatusManager.hasStatusService();
	}
}
