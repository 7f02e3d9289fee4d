package com.melrelix.cli;

import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.StringUtils;
import com.melrelix.core.user.LocalUser;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Connection;
import com.melrelix.messaging.ConnectionException;
import com.melrelix.messaging.Hazelcast;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.Option;

/**
 * MelreLix command-line client: runs the command lines read from standard input.
 */
public class App {

	final static Logger logger = LogUtils.getLogger(App.class);

	/** Program name */
	public final static String programName = "bc-cli";

	@Option(name="--cluster", aliases={"-c"}, usage="Name of cluster to connect to. Default = melrelix.")
	private String argCluster = null;

	@Option(name="--user", aliases={"-u"}, usage="User to connect as, asks for the password. Default = the current user.")
	private String argUser = null;

	@Option(name="--help", aliases={"-?"}, usage="Print this message.")
	private boolean argHelp;

	@Option(name="--version", aliases={"-v"}, usage="Print program version.")
	private boolean argVersion;

	@Argument(metaVar="[<server>][:<port>] ...",
			usage="Server/s name and/or port number")
	private List<InetSocketAddress> servers;

	/**
	 * Program main entry point. The exit status is the level code of the last command run.
	 */
	public static void main(String[] args) {
		System.setProperty("program.name", programName);

		// Server addresses given without a host or port get these.
		NetUtils.setDefaultHostName(Hazelcast.DEFAULT_HOST);
		NetUtils.setDefaultPort(Hazelcast.DEFAULT_PORT);

		int status;
		try {
			status = new App(args).run();
		} catch (Exception e) {
			Localise.logFatal(logger, e, "Unexpected exception");
			status = CommandOutput.Level.FATAL.getCode();
		}
		Program.exit(status, status != 0, false);
	}

	public App(String[] args) {
		Program program = new Program(this);
		try {
			program.parseArgs(args);
		} catch (CmdLineException e) {
			System.err.println(Program.getName() + ": " + e.getMessage());
			program.printUsage(System.err);
			Program.exit(1, true, false);
		}
		if (argVersion) {
			System.out.println(Program.getName() + " " + Program.getVersion());
			Program.exit(0, false, false);
		} else if (argHelp) {
			program.printUsage(System.out, true);
			Program.exit(0, false, false);
		}
	}

	/**
	 * Connects, then runs each line of standard input until quit, exit or the end of input.
	 *
	 * @return the level code of the last command
	 */
	public int run() throws IOException {
		if (!StringUtils.isNullOrEmpty(argCluster)) {
			System.setProperty("MELRELIX_CLUSTER_NAME", argCluster);
		}
		// A prompt (and a password question) only when a user sits at a terminal; otherwise the
		// user's local password file is read.
		Console console = System.console();
		String user = argUser != null ? argUser : Program.getUserName();
		String password = LocalUser.getPassword(user);
		if (argUser != null && console != null) {
			char[] chars = console.readPassword(Localise.format("Password: "));
			password = chars != null ? new String(chars) : null;
		}

		CommandConnection connection;
		try {
			connection = new CommandConnection(user, password, Connection.Type.COMMAND, servers);
		} catch (ConnectionException e) {
			System.err.println(Program.getName() + ": " + Localise.format("Could not connect to MelreLix server/s - %s", e.getMessage()));
			return CommandOutput.Level.FATAL.getCode();
		}

		CommandExecutor executor = new CommandExecutor(connection, null);
		String prompt = console != null ? Program.getName() + "> " : null;
		int status = 0;
		String line;
		while ((line = readLine(prompt)) != null) {
			String command = line.trim();
			// The executor leaves quit/exit to its caller when it has no listener.
			if (command.equals("quit") || command.equals("exit")) {
				break;
			}
			status = executor.executeCommand(line);
		}
		if (line == null && prompt != null) {
			System.out.println();
		}
		connection.close();
		return status;
	}

	/**
	 * Reads one line byte by byte, so that nothing after it is buffered here and a later
	 * (Yes/No) question reading System.in gets its own answer.
	 *
	 * @return the line without its line end, or null at the end of input
	 */
	private static String readLine(String prompt) throws IOException {
		if (prompt != null) {
			System.out.print(prompt);
			System.out.flush();
		}
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = System.in.read()) != -1 && c != '\n') {
			line.write(c);
		}
		if (c == -1 && line.size() == 0) {
			return null;
		}
		return line.toString(StandardCharsets.UTF_8).replaceAll("\r$", "");
	}
}
