package com.melrelix.web;

import com.melrelix.core.Configs;
import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.WebConnection;

import java.io.File;
import java.io.PrintStream;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;

import jnr.constants.platform.Signal;

import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.Option;

/**
 * MelreLix HTTP GUI server.
 */
@SuppressWarnings({"unused", "unchecked"})
public class App implements Program.SignalHandler {
	
	/** Usual app logger */
	final static Logger logger = LogUtils.getLogger(App.class);
	
	/** Program name */
	public final static String programName = Program.getName();
	
	@Option(name="--cluster", aliases={"-c"}, usage="Name of cluster to connect to. Default = melrelix.")
	private String argCluster = null;
	
	@Option(name="--jetty", aliases={"-j"}, metaVar="<file.xml>", usage="Location of Jetty server xml configuration file.")
	private File fileJettyXML = null;
	
	@Option(name="--port", aliases={"-p"}, usage="http port to listen on. Default = 8080")
	private int argPort = -1;
	
	@Option(name="--help", aliases={"-?"}, usage="Print this message.")
	private boolean argHelp;
	
	@Option(name="--version", aliases={"-v"}, usage="Print program version.")
	private boolean argVersion;
	
	@Argument(metaVar="[<server>][:<port>] ...",
			usage="Server/s name and/or port number")
	private List<InetSocketAddress> servers;
	
	// Stays 1 unless a signal handler sets it, so a server that stops without a signal reports
	// failure.
	private int exitCode = 1;
	
	/** Signal used to stop the server. */
	private Signal stopSignal;
	
	/** Connection to MelreLix server. */
	private WebConnection connection = null;
	
	/** Servlet container */
	private Server server;
	
	/** Server is shutting down */
	private boolean serverStopping = false;
	
	
	/**
	 * Program main entry point.
	 */
	public static void main(String[] args) {
		Localise.addBundle("bc-web");
		
		// Set the program name property
		System.setProperty("program.name", "bc-web");
		
		// The defaults are set before argument parsing so server addresses given without a host or
		// port get filled in.
		NetUtils.setDefaultHostName(Hazelcast.DEFAULT_HOST);
		NetUtils.setDefaultPort(Hazelcast.DEFAULT_PORT);
		
		// Replace stderr with a filtering class to hide SLF4J binding warnings
		System.setErr(new SLF4JErrorFilter());
		
		try {
			int status = new App(args).run();
			
			boolean error = status != 0;
			
			if (!error) {
				// The stopped message is printed only on a clean stop; nonzero status is passed to
				// Program.exit as an error.
				LogUtils.consolePrint(logger, Program.getName() + " stopped " + new Date());
			}
			Program.exit(status, error, false);
		} catch (Exception e) {
			Localise.logFatal(logger, e, "Unexpected exception");
			Program.exit(1);
		}
	}
	
	
	/**
	 * App constructor.
	 * 
	 * @param args Command line arguments
	 */
	public App(String[] args) {
		// Create a Program so command line args can be handled
		Program program = new Program(this);
		
		// Can't run as root/privileged user
		if (Program.isRootUser()) {
			// The check runs before argument parsing, so even --help or --version are refused for
			// a root user.
			System.err.println(Localise.format("%1$s: run as a non-root user", Program.getName()));
			System.exit(1);
		}
		
		// Parse command line arguments
		try {
			program.parseArgs(args);
		} catch (CmdLineException e) {
			System.err.println(programName + ": " + e.getMessage());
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
		
		try {
			// Initialise for service a client connection
			init();
		} catch (Exception e) {
			Localise.logFatal(logger, "Could not initialise server - %s", e.getMessage());
			Program.exit(1);
		}
	}
	
	
	/**
	 * Runs the Jetty server until it stops.
	 * 
	 * @return exit status
	 */
	public int run() {
		try {
			server.start();
			Localise.logInfo(logger, "%1$s started %2$s", Program.getName(), new Date().toString());
		} catch (Exception e) {
			Localise.logFatal(logger, e, "Could not start server - %s", e.getMessage());
			Program.exit(1);
		}
		
		try {
			// Blocks until the server stops, normally via close() from a signal or the shutdown
			// hook.
			server.join();
		} catch (InterruptedException e) {
			Localise.logFatal(logger, "Could not join server - %s", e.getMessage());
			Program.exit(1);
		}
		
		return exitCode;
	}
	
	
	/**
	 * Closes the client server and releases all resources held by it.
	 * Note: Closing an already closed server has no effect.
	 */
	private synchronized void close() {
		// close() can be reached from both the signal handler and the shutdown hook; the flag
		// together with synchronized makes the warning and shutdown bookkeeping happen once.
		if (!serverStopping) {
			serverStopping = true;
			
			// The warning is logged only when shutdown was not already flagged, which is the case
			// for a shutdown-hook run or a signal other than the stop signal.
			if (!Program.setShuttingDown(true)) {
				Localise.logWarn(logger, "Shutting down due to an external event");
			}
		}
		
		// The reference is cleared after closing, so a second call skips the connection.
		if (connection != null && !connection.isClosing()) {
			// Shutdown connection to MelreLix servers
			connection.close();
			connection = null;
		}

		// Stopping an already stopped or stopping server is skipped, which keeps repeated close()
		// calls harmless.
		if (server != null && !server.isStopped() && !server.isStopping()) {
			try {
				server.stop();
			} catch (Exception e) {
				Localise.logError(logger, "Error stopping server - %s", e.getMessage(), e);
			}
		}
	}
	
	
	/**
	 * Configures the service with a set client config parameters.
	 * 
	 * @throws ServletException Jetty server could not be initialised
	 */
	private void init() throws ServletException {
		LogUtils.consolePrint(logger, Program.getName() + " " + Program.getVersion());
		LogUtils.consolePrint(logger, Program.getCopyright());
		LogUtils.consolePrint(logger, "Process ID: " + Program.posix.getpid());
		LogUtils.consolePrint(logger, "Java: " + Program.getJavaVersion() + " " + Program.getJavaVendor());
		LogUtils.consolePrintConfigURL(logger);
		
		// Handlers are registered before connecting so a signal during connection still closes
		// cleanly.
		initShutdownHandlers();
		
		// These system properties are set before initHazelcast() so the connection and
		// configuration lookup can see the command line overrides.
		if (!StringUtils.isNullOrEmpty(argCluster)) {
			System.setProperty("MELRELIX_CLUSTER_NAME", argCluster);
		}
		
		if (servers != null && servers.size() > 0) {
			System.setProperty("MELRELIX_SERVER_NAMES", StringUtils.join(" ", servers));
		}
		
		initHazelcast();
		
		// A command line --jetty file takes precedence over the JETTY_CONFIG setting.
		if (fileJettyXML == null) {
			// Get Jetty xml config file path from the configuration
			String s = (String) Configs.get("JETTY_CONFIG");
			if (!StringUtils.isNullOrEmpty(s)) {
				fileJettyXML = new File(s);
			}
		}
		if (fileJettyXML == null) {
			// Initialise Jetty server
			server = new Server(argPort > 0 ? argPort : (int) Configs.get("MELRELIX_HTTP_PORT"));
		} else {
			// Initialise Jetty using the specified XML configuration file
			
			if (!fileJettyXML.exists()) {
				throw new ServletException(Localise.format("Jetty server configuration file %s does not exist", 
						fileJettyXML.toString()));
			}
			if (!fileJettyXML.isFile()) {
				throw new ServletException(Localise.format("Jetty server configuration file %s is not a file", 
						fileJettyXML.toString()));
			}
			
			try {
				// The XML file must produce a Server as its top-level object, otherwise the cast
				// fails and is reported as a read problem.
				server = (Server) new XmlConfiguration(Resource.newResource(fileJettyXML)).configure();
				LogUtils.consolePrint(logger, "Jetty config: " + fileJettyXML);
			} catch (Exception e) {
				throw new ServletException(Localise.format(
						"Problem reading Jetty server configuration file - %s - %s", 
						fileJettyXML.toString(), e.getMessage()));
			}
		}
		
		// Specify the war archive file
		String s = (String) Configs.get("MELRELIX_WAR_FILE");
		if (StringUtils.isNullOrEmpty(s)) {
			throw new ServletException(Localise.format("war file property %s undefined", 
					"MELRELIX_WAR_FILE"));
		}
		
		File warFile = new File(s);
		if (!warFile.exists()) {
			throw new ServletException(Localise.format("war file %s does not exist", warFile.toPath()));
		}
		if (!warFile.isFile()) {
			throw new ServletException(Localise.format("war file %s is not a file", warFile.toPath()));
		}
		if (!warFile.canRead()) {
			throw new ServletException(Localise.format("cannot read war file %s", warFile.toPath()));
		}
		
		WebAppContext webapp = new WebAppContext();
		
	    // Set the Jetty configurations
	    webapp.setConfigurations(new Configuration[] {
	            new WebInfConfiguration(), 
	    		new WebXmlConfiguration(), 
	    		new MetaInfConfiguration(),
	            new FragmentConfiguration(), 
	            new EnvConfiguration(), 
	            new PlusConfiguration(),
	            new AnnotationConfiguration(), 
	            new JettyWebXmlConfiguration() 
	    });

	    // The war is served at the root path, so it owns every URL on this server.
	    webapp.setContextPath("/");
	    webapp.setWar(warFile.getAbsolutePath());
		
		server.setHandler(webapp);
		
		// Dump the Jetty server state when debug logging is enabled
		if (logger.isDebugEnabled()) {
			server.dumpStdErr();
		}
	}
	
	
	/**
	 * Creates a client connection to the MelreLix servers which are 
	 * part of a Hazelcast cluster. 
	 */
	private void initHazelcast() {
		Localise.logInfo(logger, "Connecting to MelreLix");
		
		try {
			// Connect to the cluster
			connection = new WebConnection(servers);
		} catch (Exception e) {
			Localise.logFatal(logger, "Could not connect to MelreLix server/s - %s", e.getMessage());
			Program.exit(1);
		}
		
		// Tell user what we connected to
		Localise.logInfo(logger, "Connected:");
		// Program.exit() is expected not to return; otherwise connection would be null here.
		Localise.logInfo(logger, "  cluster: %s", connection.getClusterName());
	}
	
	
	/**
	 * Registers this program to handle signals and adds a shutdown hook 
	 * that closes the server.
	 */
	private void initShutdownHandlers() {
		// Register signal handlers so the program can stop gracefully
		stopSignal = Program.registerHandler(this);
		
		// Add shutdown hook to stop the server
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				Localise.logDebug(logger, "Shutdown hook called");
				close();
		}));
	}
	
	
	/**
	 * Filters stderr for unwanted text. This filters out SLF4J binding warnings.
	 */
	private static class SLF4JErrorFilter extends PrintStream {
		public SLF4JErrorFilter() {
			super(System.err);
		}
		public void println(String line) {
			// Null lines are dropped too; only lines starting with "SLF4J:" and containing
			// "binding" are suppressed, other SLF4J messages still print.
			if (line == null || (line.startsWith("SLF4J:") && line.contains("binding"))) return;
			super.println(line);
		}
	}
	
	
	/**
	 * Invoked to handle receipt of a signal.
	 * 
	 * @param value Signal value
	 */
	public void signal(int value) {
		Signal signal = Signal.valueOf(value);
		
		Localise.logDebug(logger, "Received %s (%d)", signal.description(), signal.intValue());
		
		// A stop signal yields exit status 0; any other signal yields 10 plus its number, e.g.
		// signal 1 gives 11, so the exit code tells which signal ended the server.
		exitCode = signal==stopSignal ? 0 : 10 + value;
		
		// Only the stop signal marks shutdown as expected here, so close() does not log it as an
		// external event.
		if (exitCode == 0) {
			Program.setShuttingDown(true);
		}
		close();
	}

}
