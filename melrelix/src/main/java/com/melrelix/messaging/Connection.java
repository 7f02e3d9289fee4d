/*
 * Manages one user's link to a Hazelcast cluster in a given role. The constructor settles the list
 * of server addresses, builds either a member or a client configuration, and starts the Hazelcast
 * instance. For every type except SERVER it then registers the user by putting a request on a send
 * queue and waiting for the reply on a receive queue. The server list comes from the caller, else
 * from the config service (which a SERVER updates with its own address using a compare-and-set
 * retry loop), else from the environment. Hazelcast lifecycle events reach stateChanged, which
 * tracks state, registers again after a reconnect and reports to the ConnectionListener. Many
 * configuration failures log and call Program.exit(1).
 */
package com.melrelix.messaging;

import com.melrelix.core.ConfigService;
import com.melrelix.core.Configs;
import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Period;
import com.melrelix.core.Program;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.user.LocalUser;
import com.melrelix.messaging.message.ConnectionRegister;
import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.client.config.ClientNetworkConfig;
import com.hazelcast.client.config.XmlClientConfigBuilder;
import com.hazelcast.config.Config;
import com.hazelcast.config.GlobalSerializerConfig;
import com.hazelcast.config.GroupConfig;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.NearCacheConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.SerializationConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.config.XmlConfigBuilder;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.IQueue;
import com.hazelcast.core.LifecycleEvent;
import com.hazelcast.core.LifecycleEvent.LifecycleState;
import com.hazelcast.core.LifecycleListener;
import com.hazelcast.core.LifecycleService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * Abstract with protected constructors, so each connection is made through a subclass.
 * Construction both configures and connects, so a constructed object has already registered unless
 * the constructor threw or ended the program.
 */
public abstract class Connection implements LifecycleListener {

  private static final Logger logger = LogUtils.getLogger(Connection.class);

  /**
   * The type chooses a member or a client configuration, which connection-attempt settings apply,
   * and whether a stored password is looked up. WEB is the one type whose setup failures throw
   * ConnectionException instead of exiting, and it is skipped on reconnect.
   */
  public enum Type {
    AGENT,
    AGENT_SSH,
    COMMAND,
    SERVER,
    WEB
  }

  /**
   * These callbacks are called from inside the synchronized stateChanged method, so a listener
   * runs while this object's lock is held.
   */
  public static interface ConnectionListener {

    public void connected(String message); // Called when connector connects or reconnects

    public void disconnected(String message); // Called when connector disconnects

    public void closed(String message); // Called when connector finally gives up

    public void locked(String message); // Called when connection is no longer authenticated
  }

  /**
   * Together with POLL_TIMEOUT_UNIT, this bounds how long register waits for a reply: 10 seconds.
   * After that the connection is closed and a TIMEOUT_ERROR is thrown.
   */
  private static int POLL_TIMEOUT = 10;
  private static TimeUnit POLL_TIMEOUT_UNIT = TimeUnit.SECONDS;

  private Type type;
  private String userName;
  private String clusterName;
  protected Config serverConfig;
  protected ClientConfig clientConfig;
  private InetSocketAddress clientAddress;
  protected HazelcastInstance hazelcast = null;
  /**
   * The last lifecycle state seen by stateChanged. close reads it so it does not call shutdown
   * while Hazelcast is already shutting down or shut down.
   */
  private LifecycleState state = null;
  /**
   * Record for this endpoint, holding the local endpoint UUID, the type name, the socket address
   * and the user name. It is sent with every registration request.
   */
  private com.melrelix.messaging.message.Connection connection;
  /**
   * Id returned when this object is added as a lifecycle listener; close clears it.
   */
  private String lifecycleListener;
  // These flags can change over the lifetime of the connection
  private boolean authenticated = false;
  private boolean registered = false; // Connection registered with claimed user name
  /**
   * Set once by close and never reset, so a second close does nothing. The SHUTDOWN event that
   * follows is then not reported as a failure.
   */
  private boolean closing = false;
  /**
   * Cleared and refilled from each successful registration reply. getProperties returns this same
   * map, so callers see it change.
   */
  private Map<String, String> properties = new TreeMap<String, String>();
  // User application callback
  protected ConnectionListener connectionListener = null;

  protected Connection(String userName, String userPassword, Type type, Collection<InetSocketAddress> servers) throws ConnectionException {
    // With no client address, the record's socket address is taken from the Hazelcast local
    // endpoint.
    this(userName, userPassword, type, servers, null);
  }

  protected Connection(String userName, String userPassword, Type type, Collection<InetSocketAddress> servers, InetSocketAddress clientAddress) throws ConnectionException {

    this.userName = userName;
    this.type = type;
    this.clientAddress = clientAddress;
    // Order matters: initConfig fills serverConfig or clientConfig, which initHazelcast then uses
    // to start the instance. type and userName must be set before these calls.
    initConfig(servers);
    initHazelcast(userPassword);
  }

  public boolean isClosing() {
    return closing;
  }

  public void close() {

    // Does nothing once closing is set or hazelcast is null, whether closed here or after a
    // SHUTDOWN event. closing is set before shutdown, so the SHUTDOWN event this triggers is
    // treated as expected.
    if (hazelcast != null && !closing) {
      closing = true;
      LifecycleService service = hazelcast.getLifecycleService();
      if (service != null) {
        if (service.isRunning() && state != LifecycleState.SHUTTING_DOWN && state != LifecycleState.SHUTDOWN)
          service.shutdown();
      }
      lifecycleListener = null;
      hazelcast = null;
    }
  }

  public Connection setConnectionListener(ConnectionListener connectionListener) {

    this.connectionListener = connectionListener;
    // Returns this so the call can be chained.
    return this;
  }

  /**
   * First settles the server list, then finds the Hazelcast XML and hands it to the server or
   * client builder. The XML is read as inline text when the setting holds a line break, otherwise
   * as a file path. An empty setting leaves the stream null, so the builder's own default lookup
   * applies.
   */
  private void initConfig(Collection<InetSocketAddress> servers) throws ConnectionException {

    if (servers == null || servers.size() < 1) {
      servers = new ArrayList<InetSocketAddress>();
      // Use loopback as default if no list supplied
      InetSocketAddress self = NetUtils.parseInetSocketAddress("");
      // Default to servers and addresses from config service, if defined
      ConfigService configService = Configs.getService();
      if (configService != null) {
        String serversProperty = "MELRELIX_SERVER_NAMES";
        // Get list of servers from config service
        String serverList = null;
        try {
          serverList = configService.getProperty(serversProperty);
        }
        catch (ServiceException serviceException) {
          Localise.logFatal(logger, "Could not get server names from config service %s", configService.getServiceDescription(), serviceException);
          Program.exit(1);
        }
        // parseServers drops hosts that are not reachable, so servers can be empty even when the
        // property is set.
        servers = parseServers(configService.getServiceName(), serverList);
        // Check if we need to add ourselves to the list
        if (type == Type.SERVER && !servers.contains(self)) {

          // Worked example with maxAttempts 3: the loop test raises i to 1, 2 and 3 before each
          // pass. A pass that neither breaks nor succeeds with i at 3 reaches the give-up check
          // and exits.
          int maxAttempts = (Integer)Configs.get("MELRELIX_CONFIG_SERVICE_UPDATE_ATTEMPTS");
          String actualServerList = null;
          // Retry for several times in case of network or optimistic locking failure
          for (int i = 0; i++ < maxAttempts; ) {

            // Add our own address
            servers.add(self);
            // Sort servers so comparison with stored list will work
            String newServerList = StringUtils.join(" ", new TreeSet<InetSocketAddress>(servers));
            // Set merged list
            try {
              // The value read earlier is passed as the expected old value, and the call returns
              // the value now stored. If it equals newServerList, this write won. Otherwise the
              // next pass adds self to that newer list and uses it as the expected value.
              actualServerList = configService.setProperty(serversProperty, newServerList, serverList);
            }
            catch (ServiceException serviceException) {
              Localise.logFatal(logger, serviceException, "Could not update [%1$s]:%2$s", configService.getServiceName(), serversProperty);
              Program.exit(1);
            }
            // Check if all okay and we set what we expected
            if (StringUtils.equals(actualServerList, newServerList))
              break;
            // Error occurred, check if we might be okay anyway
            servers = parseServers(configService.getServiceName(), actualServerList);
            // Another server may already have written a list that includes this address, which is
            // as good as this write succeeding.
            if (servers.contains(self))
              break;
            // Give up if we've retried too many times
            if (i >= maxAttempts) {
              Localise.logFatal(logger, "Could not update [%1$s]:%2$s after %3$d attempts", configService.getServiceName(), serversProperty, maxAttempts);
              Program.exit(1);
            }
            serverList = actualServerList;
          }
        }
        // Check we have a server list
        if (servers.isEmpty()) {
          Localise.logFatal(logger, "No servers defined in [%1$s]:%2$s", configService.getServiceName(), serversProperty);
          Program.exit(1);
        }
      }
      // Default to servers and addresses from environment, if defined (also fallback if config service not running)
      else {
        // Used when no config service is available. Only an empty result falls back to self.
        servers = parseServers("env", (String)Configs.get("MELRELIX_SERVER_NAMES"));
        // Check if no servers defined and default to loopback
        if (servers.isEmpty())
          servers.add(self);
      }
    }

    InputStream configStream = null;

    // A SERVER reads HAZELCAST_CONFIG and every other type reads HAZELCAST_CLIENT_CONFIG.
    String configFileName = (type == Type.SERVER) ? (String)Configs.get("HAZELCAST_CONFIG") : (String)Configs.get("HAZELCAST_CLIENT_CONFIG");
    if (!StringUtils.isNullOrEmpty(configFileName)) {
      // A line break marks the value as the XML document itself, not a file name.
      if (configFileName.contains("\n")) {
        configStream = StringUtils.asStream(configFileName);
      }
      else {
        // Read configuration from file
        File configFile = new File(configFileName);
        // These checks give specific messages before opening the file; the open can still fail and
        // is handled below.
        if (!configFile.exists()) {
          Localise.logFatal(logger, "Hazelcast config file %1$s does not exist", configFileName);
          Program.exit(1);
        }
        else if (!configFile.canRead()) {
          Localise.logFatal(logger, "Hazelcast config file %1$s is not readable", configFileName);
          Program.exit(1);
        }
        // Open file
        try {
          configStream = new FileInputStream(configFile);
        }
        catch (FileNotFoundException fileNotFoundException) {
          Localise.logFatal(logger, "Could not open Hazelcast config file %1$s - %2$s", configFileName, fileNotFoundException.getMessage());
          Program.exit(1);
        }
      }
    }

    try{
      if (type == Type.SERVER) {
        // Create server configuration
        initServerConfig(configStream, servers);
        NetworkConfig config = serverConfig.getNetworkConfig();
        // A port that differs from both the project's default and Hazelcast's own default is
        // replaced with the project's default, and a warning is logged. A configuration left on
        // Hazelcast's default port keeps that port.
        if (config.getPort() != Hazelcast.DEFAULT_PORT && config.getPort() != NetworkConfig.DEFAULT_PORT) {
          Localise.logWarn(logger, "Overriding server port value %1$d in %2$s with %3$d", config.getPort(), configFileName, Hazelcast.DEFAULT_PORT);
          config.setPort(Hazelcast.DEFAULT_PORT);
        }
      }
      else {
        // Create client configuration
        initClientConfig(configStream, servers);
      }

    }
    catch (Exception configException) {
      // Configuration errors are logged here and end the program, as other fatal config errors do;
      // web throws instead, as initHazelcast does, so one user's sign-in does not stop the server.
      if (configFileName == null)
        Localise.logFatal(logger, "Error reading default Hazelcast configuration file - %1$s", configException.getMessage());
      else if (configFileName.contains("\n"))
        Localise.logFatal(logger, "Error reading Hazelcast configuration variable %1$s - %2$s", (type == Type.SERVER) ? "HAZELCAST_CONFIG" : "HAZELCAST_CLIENT_CONFIG", configException.getMessage());
      else
        Localise.logFatal(logger, "Error reading Hazelcast configuration file %1$s - %2$s", configFileName, configException.getMessage());
      if (type == Type.WEB)
        throw new ConnectionException(ConnectionException.Reason.CONNECTION_ERROR, Localise.format("Could not connect to %s", "MelreLix"));
      Program.exit(1);
    }
    finally {
      // Close config input stream if necessary
      if (configStream != null) {
        // Runs whether or not the build succeeded. A failure to close is only logged.
        try {
          configStream.close();
        }
        catch (IOException ioException) {
          Localise.logError(logger, "Error closing %1$s - %2$s", configFileName, ioException.getMessage());
        }
      }
    }
  }

  /**
   * Splits the list and keeps each name whose host is reachable, in input order. A name that
   * cannot be parsed ends the program. Duplicates are not removed here; callers sort the result
   * through a TreeSet.
   */
  private Collection<InetSocketAddress> parseServers(String source, String serverList) {

    List<InetSocketAddress> servers = new ArrayList<InetSocketAddress>();
    for (String name : StringUtils.split(serverList)) {
      try {
        InetSocketAddress address = NetUtils.parseInetSocketAddress(name);
        if (NetUtils.isReachable(address.getHostName()))
          servers.add(address);
      }
      catch (IllegalArgumentException argumentException) {
        Localise.logFatal(logger, "Invalid server name %1$s in [%2$s]:%3$s", name, source, serverList);
        Program.exit(1);
      }
    }
    // The guard avoids building the joined string when debug logging is off.
    if (logger.isDebugEnabled())
      Localise.logDebug(logger, "ParseServers: [%1$s]:%2$s - %3$s", source, serverList, StringUtils.join(" ", servers));
    return servers;
  }

  private void initClientConfig(InputStream configStream, Collection<InetSocketAddress> servers) {

    // With no stream, XmlClientConfigBuilder falls back to its default configuration lookup.
    ClientConfig config = (configStream != null) ? new XmlClientConfigBuilder(configStream).build() : new XmlClientConfigBuilder().build();
    ClientNetworkConfig networkConfig = config.getNetworkConfig();

    // A group config equal to a fresh GroupConfig is taken to mean the XML set no group, and only
    // then are per-type attempt settings applied. AGENT and AGENT_SSH share one pair of settings,
    // while COMMAND and WEB each read their own. SERVER never reaches here.
    boolean defaultConfig = config.getGroupConfig().equals(new GroupConfig());

    // If we are using default configuration, set some config options depending on connection type
    if (defaultConfig) {
      switch (type) {
      case AGENT:
      case AGENT_SSH:
        networkConfig.setSmartRouting(false);
        networkConfig.setConnectionAttemptLimit((Integer)Configs.get("HAZELCAST_AGENT_CONNECTION_ATTEMPT_LIMIT"));
        // The Period is turned into milliseconds and narrowed to int. register later sleeps for
        // this same value between checks for a server.
        networkConfig.setConnectionAttemptPeriod((int)((Period)Configs.get("HAZELCAST_AGENT_CONNECTION_ATTEMPT_PERIOD")).getMilliseconds());
        break;
      case COMMAND:
        networkConfig.setSmartRouting(false);
        networkConfig.setConnectionAttemptLimit((Integer)Configs.get("HAZELCAST_CLIENT_CONNECTION_ATTEMPT_LIMIT"));
        networkConfig.setConnectionAttemptPeriod((int)((Period)Configs.get("HAZELCAST_CLIENT_CONNECTION_ATTEMPT_PERIOD")).getMilliseconds());
        break;
      case WEB:
        networkConfig.setSmartRouting(false);
        networkConfig.setConnectionAttemptLimit((Integer)Configs.get("HAZELCAST_WEB_CONNECTION_ATTEMPT_LIMIT"));
        networkConfig.setConnectionAttemptPeriod((int)((Period)Configs.get("HAZELCAST_WEB_CONNECTION_ATTEMPT_PERIOD")).getMilliseconds());
        break;
      }
    }

    // Prevent Hazelcast from phoning home
    if (StringUtils.isNullOrEmpty(config.getProperty("hazelcast.phone.home.enabled")))
      config.setProperty("hazelcast.phone.home.enabled", "false");

    // Set server address list
    if (servers != null && servers.size() > 0) {
      // Sort servers so comparison with stored list will work
      for (InetSocketAddress server : new TreeSet<InetSocketAddress>(servers))
        networkConfig.addAddress(server.toString());
    }

    // This sets clusterName as a side effect, and both client and server configurations use the
    // same serialiser set-up.
    setGroupConfig(config.getGroupConfig());
    setSerialisationConfig(config.getSerializationConfig());

    clientConfig = config;
  }

  /**
   * Builds a member configuration that joins only through the listed TCP/IP members, with
   * multicast and AWS discovery turned off. It enables global ordering on the project topics, adds
   * a near cache for acls when none is configured, and makes the member a lite member so it holds
   * no partition data.
   */
  private void initServerConfig(InputStream configStream, Collection<InetSocketAddress> servers) {

    // Create configuration
    Config config = (configStream != null) ? new XmlConfigBuilder(configStream).build() : new XmlConfigBuilder().build();

    if (servers != null && servers.size() > 0) {
      // Set new Tcp/Ip config
      TcpIpConfig tcpIpConfig = new TcpIpConfig();
      // Sort servers so comparison with stored list will work
      for (InetSocketAddress server : new TreeSet<InetSocketAddress>(servers))
        tcpIpConfig.addMember(server.toString());
      // Get existing Hazelcast configuration
      NetworkConfig networkConfig = config.getNetworkConfig();
      // Guards against an XML configuration that leaves the network section null.
      if (networkConfig == null) {
        networkConfig = new NetworkConfig();
        config.setNetworkConfig(networkConfig);
      }
      JoinConfig join = networkConfig.getJoin();
      // Other join methods are turned off so that only the explicit member list is used.
      if (join.getMulticastConfig() != null)
        join.getMulticastConfig().setEnabled(false);
      if (join.getAwsConfig() != null)
        join.getAwsConfig().setEnabled(false);
      tcpIpConfig.setEnabled(true);
      join.setTcpIpConfig(tcpIpConfig);
    }

    // Prevent Hazelcast from phoning home
    if (StringUtils.isNullOrEmpty(config.getProperty("hazelcast.phone.home.enabled")))
      config.setProperty("hazelcast.phone.home.enabled", "false");

    setGroupConfig(config.getGroupConfig());
    setSerialisationConfig(config.getSerializationConfig());

    // Set topic ordering to maintain message order
    setTopicOrdering(config);

    // Set non-existent acls map to use Near Cache
    MapConfig mapConfig = config.getMapConfig("acls");
    // A config is created only when none is returned, so an acls config from the XML is left
    // untouched. Invalidate-on-change drops cached entries when the map changes.
    if (mapConfig == null) {
      mapConfig = new MapConfig("acls");
      NearCacheConfig nearCacheConfig = new NearCacheConfig();
      nearCacheConfig.setInvalidateOnChange(true);
      mapConfig.setNearCacheConfig(nearCacheConfig);
      config.addMapConfig(mapConfig);
    }

    // No data storage on server
    config.setLiteMember(true);

    serverConfig = config;
  }

  /**
   * Starts a member for SERVER, else a client. On failure it logs the addresses that were tried,
   * taken from the member list or client address list built earlier, then throws for WEB or exits
   * for the other types.
   */
  private void initHazelcast(String password) throws ConnectionException {

    // Connect to Hazelcast cluster
    try {
      if (type == Type.SERVER)
        hazelcast = com.hazelcast.core.Hazelcast.newHazelcastInstance(serverConfig);
      else
        hazelcast = HazelcastClient.newHazelcastClient(clientConfig);
    }
    catch (Exception retryException) {
      Localise.logFatal(logger, "Could not connect to %s, tried connecting to the following addresses:", "MelreLix");
      // Reads back the list built by initServerConfig or initClientConfig, so the log shows the
      // sorted addresses.
      List<String> servers = (type == Type.SERVER) ? serverConfig.getNetworkConfig().getJoin().getTcpIpConfig().getMembers() : clientConfig.getNetworkConfig().getAddresses();
      for (String server : servers)
        Localise.logFatal(logger, "- %s", server);
      // Exit for everything except web, which will report exit message
      if (type == Type.WEB)
        throw new ConnectionException(ConnectionException.Reason.CONNECTION_ERROR, Localise.format("Could not connect to %s", "MelreLix"));
      Program.exit(1);
    }

    // Create local connection record
    connection = new com.melrelix.messaging.message.Connection(hazelcast.getLocalEndpoint().getUuid(), type.toString());
    // A caller-supplied address takes priority over the local endpoint's socket address.
    if (clientAddress != null)
      connection.setSocketAddress(clientAddress);
    else
      connection.setSocketAddress(new InetSocketAddress(hazelcast.getLocalEndpoint().getSocketAddress()));
    connection.setClientUserName(userName);

    // Register connection if not server
    if (type != Type.SERVER) {
      // Registration comes before Configs.setHazelcast, so a failed registration closes and throws
      // before the instance is shared with others.
      register(password);
      // Store instance of Hazelcast for other managers
      Configs.setHazelcast(hazelcast);
    }
    // Register for lifecycle callbacks
    lifecycleListener = hazelcast.getLifecycleService().addLifecycleListener(this);
  }

  public String getUserName() {

    return userName;
  }

  /**
   * "dev" is Hazelcast's default group name, so only an unnamed cluster takes
   * MELRELIX_CLUSTER_NAME. clusterName records the final name either way.
   */
  private void setGroupConfig(GroupConfig groupConfig) {

    // If we are using default cluster name...
    if (groupConfig.getName().equals("dev"))
      groupConfig.setName((String)Configs.get("MELRELIX_CLUSTER_NAME"));// Read from local configuration
    clusterName = groupConfig.getName();
  }

  private void setSerialisationConfig(SerializationConfig serialisationConfig) {

    // Set global serialiser
    GlobalSerializerConfig globalConfig = new GlobalSerializerConfig();
    // Makes MessageSerializer the fallback for any type with no specific serialiser.
    globalConfig.setImplementation(new MessageSerializer());
    serialisationConfig.setGlobalSerializerConfig(globalConfig);
  }

  /**
   * Uses reflection over the public fields of Hazelcast whose names end in _TOPIC, reading each
   * statically as a topic name and turning on global ordering. A field that is not static or not a
   * String throws on get or cast; that is caught, logged, and the loop goes on.
   */
  private void setTopicOrdering(Config config) {

    for (Field field : Hazelcast.class.getFields()) {
      String name = field.getName();
      if (name.endsWith("_TOPIC")) {
        try {
          String topicName = (String)field.get(null);
          config.getTopicConfig(topicName).setGlobalOrderingEnabled(true);
        }
        catch (Exception exception) {
          Localise.logError(logger, "Unexpected exception getting value of %1$s - %2$s", name, exception.getMessage());
        }
      }
    }
  }

  public com.melrelix.messaging.message.Connection getConnection() {

    return connection;
  }

  public String getClusterName() {

    return clusterName;
  }

  public static String getClusterName(HazelcastInstance hazelcast) {

    // Reads the name from the given instance's config, not from this object's clusterName.
    return hazelcast.getConfig().getGroupConfig().getName();
  }

  public String getClientHostName() {

    // Delegates to the connection record, which exists only after initHazelcast has run.
    return connection.getClientHostName();
  }

  public Connection setClientHostName(String hostName) {

    connection.setClientHostName(hostName);
    return this;
  }

  /**
   * Clients first wait for a server to appear in the server map. A ConnectionRegister is then
   * queued, either with a password or marked as having none, and the reply is awaited on the
   * receive queue for up to POLL_TIMEOUT. No reply or a failed result closes the connection and
   * throws.
   */
  public void register(String password) throws ConnectionException {

    IQueue<ConnectionRegister.Response> responseQueue = null;
    ConnectionRegister.Response response = null;
    // Assume failure
    registered = false;
    // Check if not server
    if (type != Type.SERVER) {
      // Wait for first server to register
      IMap<String, com.melrelix.messaging.message.Connection> servers = Hazelcast.getServerMap(hazelcast);
      // Worked example with limit 3 and period 2000: the loop sleeps at most three times, about 6
      // seconds, and stops early once the map has an entry. An interrupt stops the waiting and
      // registration goes ahead anyway.
      if (servers.isEmpty()) {
        // Get wait parameters
        int attemptLimit = clientConfig.getNetworkConfig().getConnectionAttemptLimit();
        int attemptPeriod = clientConfig.getNetworkConfig().getConnectionAttemptPeriod();
        do {
          try {
            Thread.sleep(attemptPeriod);
          }
          catch (InterruptedException interruptedException) {
            Localise.logWarn(logger, "Unexpectedly interrupted");
            break;
          }
        } while (servers.isEmpty() && --attemptLimit != 0);
      }
    }
    // Register with password or if not supplied using encrypted password file
    String pwd = password;
    // COMMAND and WEB never fall back to the stored password; the other types use
    // LocalUser.getPassword when none is given.
    if (StringUtils.isNullOrEmpty(pwd) && type != Type.COMMAND && type != Type.WEB)
      pwd = LocalUser.getPassword(userName);
    if (!StringUtils.isNullOrEmpty(pwd))
      Hazelcast.getConnectionSendQueue(hazelcast).add(new ConnectionRegister(connection, pwd));
    else
      Hazelcast.getConnectionSendQueue(hazelcast).add(new ConnectionRegister(connection, false));
    // Wait for response
    try {
      responseQueue = Hazelcast.getConnectionReceiveQueue(hazelcast);
      response = responseQueue.poll(POLL_TIMEOUT, POLL_TIMEOUT_UNIT);
    }
    catch (InterruptedException interruptedException) {
      Localise.logWarn(logger, "Unexpectedly interrupted");
    }
    finally {
      // The receive queue is destroyed whether or not a reply arrived.
      if (responseQueue != null)
        responseQueue.destroy();
    }
    // Check if timeout waiting for servers to respond
    if (response == null) {
      // close sets closing, so the shutdown it may trigger is not reported as a failure.
      close();
      throw new ConnectionException(ConnectionException.Reason.TIMEOUT_ERROR, Localise.format("Timeout on authentication"));
    }
    // Report authentication failure
    else if (!response.getResult().wasSuccess()) {
      close();
      throw new ConnectionException(ConnectionException.Reason.AUTHENTICATION_ERROR, response.getResult().getMessage());
    }
    // Register acknowledged
    authenticated = response.isAuthenticated();
    registered = true;
    // Get properties from response
    properties.clear();
    properties.putAll(response.getProperties());
  }

  public HazelcastInstance getHazelcast() {

    return hazelcast;
  }

  public boolean isConnected() {

    // hazelcast is set to null by close and by the SHUTDOWN event, and either one makes this
    // false.
    return hazelcast != null && hazelcast.getLifecycleService().isRunning();
  }

  public boolean isAuthenticated() {

    return authenticated;
  }

  public boolean isRegistered() {

    return registered;
  }

  public String getProperty(String name) {

    return properties.get(name);
  }

  public Map<String, String> getProperties() {

    // Returns the live map, which the next successful register clears and refills.
    return properties;
  }

  /**
   * Synchronized, so events are handled one at a time and register runs under the lock. Three
   * states are acted on and all others only update state.
   */
  @Override
  public synchronized void stateChanged(LifecycleEvent event) {

    // Remember latest state
    state = event.getState();
    // Test for connected again
    if (state == LifecycleState.CLIENT_CONNECTED && type != Type.WEB) {
      // Register if not already done
      if (!registered) {
        try {
          // A null password means COMMAND registers without one, while other types use the stored
          // password. On failure register has already closed, so the close below then does
          // nothing.
          register(null);
        }
        catch (ConnectionException exception) {
          String message = Localise.format("Could not register connection - %s", exception.getMessage());
          // The log gets a lower-case copy; the listener gets the message as formatted.
          logger.fatal(message.toLowerCase());
          if (connectionListener != null)
            connectionListener.closed(message);
          close();
          return;
        }
      }
      // Notify listener we are connected
      String message = Localise.format("Reconnected to cluster");
      logger.warn(message.toLowerCase());
      if (connectionListener != null)
        connectionListener.connected(message);
    }
    // If we've disconnected
    else if (state == LifecycleState.CLIENT_DISCONNECTED) {
      // Update status
      registered = false;
      authenticated = false;
      String message = null;
      // Show message to say what we are doing next
      if (type != Type.WEB) {
        message = Localise.format("Disconnected from cluster, attempting to reconnect");
      }
      else {
        message = Localise.format("Disconnected from cluster");
      }
      logger.warn(message);
      // Call listener if defined
      if (connectionListener != null)
        connectionListener.disconnected(message);
    }
    // Called when lifecycle reports shut down
    else if (state == LifecycleState.SHUTDOWN) {
      // Report failure unless we closed the connection ourselves
      if (!closing) {
        // Reached only when shutdown was not started by close, for example when Hazelcast gives up
        // reconnecting.
        String message = Localise.format("Connection to cluster failed, cannot recover");
        logger.fatal(message);
        // Call listener if defined
        if (connectionListener != null)
          connectionListener.closed(message);
      }
      // Setting hazelcast to null makes isConnected return false and makes a later close do
      // nothing.
      hazelcast = null;
    }
  }
}
