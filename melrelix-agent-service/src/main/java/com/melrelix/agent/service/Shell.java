package com.melrelix.agent.service;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Program;
import com.melrelix.core.StringUtils;
import com.melrelix.core.ThreadUtils;
import com.melrelix.core.job.Output;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * One persistent shell session that runs commands one after another, on this host (the shell set by
 * melrelix.command.bash) or on another host through ssh. Every command runs in the same shell process,
 * so $$ and exported variables stay the same from one command to the next.
 * <p>
 * Each command is sent on the shell's standard input as a group whose standard input is /dev/null
 * (lines of input given with the command follow it, for a here-document), then the shell prints an
 * end marker with the command's exit status on standard output and an end marker on standard error;
 * the lines before the markers are the command's output and error text.
 */
public class Shell
{
	static Logger logger = LogUtils.getLogger(Shell.class);

	/** Setting that names the shell program. */
	private static final String BASH = "melrelix.command.bash";

	/** Seconds to wait for the shell to end on close, or for its last error text once it has ended. */
	private static final int END_WAIT = 5;

	/** Put on a reader's queue when its stream ends (compared by identity, so no line read equals it). */
	private static final String END = new String("");

	/** Text no command prints, which ends each command's output and error text. */
	private final String marker = "__melrelix_end_" + UUID.randomUUID().toString().replace("-", "") + "__";

	/**
	 * Null when the shell could not be started, and close then has nothing to end.
	 */
	private Process process = null;
	private Writer input = null;
	/**
	 * Filled by the reader threads. Each command drains its lines up to its end marker.
	 */
	private final BlockingQueue<String> outputLines = new LinkedBlockingQueue<>();
	private final BlockingQueue<String> errorLines = new LinkedBlockingQueue<>();
	/**
	 * True only from a successful start until close, the shell ending, or a timeout.
	 */
	private boolean connected = false;
	private Program.OS os = Program.OS.UNKNOWN;

	/** Results of the last command. */
	private Output output = new Output();
	/**
	 * Stays -1 until a command reports its status.
	 */
	private int exitValue = -1;
	private String errorMessage = "";

	/**
	 * Opens a shell session.
	 *
	 * @param host        The host to ssh to, null for a shell on this host.
	 * @param user        The user to ssh as, null for the user this program runs as.
	 * @param environment Variables exported in the shell.
	 */
	public Shell(String host, String user, Map<String, String> environment)
	{
		// The configured shell runs on this host or, after the ssh arguments, as the remote
		// command.
		String shell = (String)Configs.get(BASH);
		List<String> command = new ArrayList<>();
		if (host != null)
		{
			// no terminal and no password prompts: keys must be set up for the user
			command.add("ssh");
			command.add("-T");
			command.add("-o");
			command.add("BatchMode=yes");
			if (user != null)
			{
				command.add("-l");
				command.add(user);
			} // if
			command.add(host);
		} // if
		command.add(shell);
		try
		{
			// Standard input, output and error of the process are pipes. Input carries the scripts
			// and the other two feed the reader threads.
			process = new ProcessBuilder(command).start();
		} // try
		catch (IOException e)
		{
			errorMessage = Localise.format("Could not start %1$s - %2$s", StringUtils.join(" ", command), e.getMessage());
			// The session stays unconnected, so every later command answers "Not connected".
			return;
		} // catch
		// No charset is given, so scripts are written in the platform's default encoding.
		input = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
		// Each stream has its own reader thread. A command that fills one pipe then cannot block
		// the shell while the other pipe is being read.
		startReader(process.getInputStream(), outputLines, "output");
		startReader(process.getErrorStream(), errorLines, "error");
		// Set before the first command, because executeCommand refuses to run while not connected.
		connected = true;

		// the first command shows whether the session works, and on which system
		if (executeCommand("uname -s") != 0)
		{
			if (StringUtils.isNullOrEmpty(errorMessage))
				errorMessage = Localise.format("Shell %1$s failed (%2$d)", StringUtils.join(" ", command), exitValue);
			close();
			return;
		} // if
		String osName = output.getFirstLine();
		// "Darwin" is mapped here. Any other uname name goes to Program.getOs, and no output at
		// all is passed as an empty name.
		os = "Darwin".equals(osName)?Program.OS.MACOSX:Program.getOs((osName != null)?osName:"");

		// a pipeline fails when any of its commands fails (so a job piped into tee keeps its exit
		// value), where the shell knows the option; the subshell stops an unknown option ending the shell
		executeCommand("(set -o pipefail) 2>/dev/null && set -o pipefail");

		if (environment != null)
		{
			for (Map.Entry<String, String> entry : environment.entrySet())
			{
				// Name and value are quoted as one word, so spaces, $ and quotes in the value
				// reach the variable unchanged. For example, a=it's is sent as export 'a=it'\''s'.
				String export = "export " + quote(entry.getKey() + "=" + entry.getValue());
				if (executeCommand(export) != 0)
				{
					// Kept so the command's own error text can go into the message that is set
					// after close.
					String error = errorMessage;
					close();
					errorMessage = Localise.format("Could not set %1$s - %2$s", entry.getKey(), error);
					return;
				} // if
			} // for
		} // if
		Localise.logTrace(logger, "shell %1$s started on %2$s", StringUtils.join(" ", command), os);
	} // constructor

	/**
	 * @return True while the session can run commands.
	 */
	public boolean isConnected()
	{
		return connected;
	} // method

	/**
	 * @return Why the session could not be opened, else the error text of the last command (its own
	 *         standard error, or the last line of its output when errors went to the output and it
	 *         failed); empty when there is none.
	 */
	public String getErrorMessage()
	{
		return errorMessage;
	} // method

	/**
	 * @return The operating system of the host the shell runs on.
	 */
	public Program.OS getOS()
	{
		return os;
	} // method

	/**
	 * @return The output of the last command.
	 */
	public Output getOutput()
	{
		return output;
	} // method

	/**
	 * @return The exit value of the last command, -1 if it did not run or did not end.
	 */
	public int getExitValue()
	{
		return exitValue;
	} // method

	/**
	 * @return True if the last command exited with 0.
	 */
	public boolean wasSuccess()
	{
		return exitValue == 0;
	} // method

	/**
	 * Runs a command with no input; its error text is kept apart from its output.
	 *
	 * @return The exit value of the command.
	 */
	public int executeCommand(String command)
	{
		return executeCommand(command, null, false);
	} // method

	/**
	 * Runs a command, keeping the configured number of first and last lines of its output.
	 *
	 * @param command       The command.
	 * @param input         Lines sent after the command (a here-document and its end line), or null.
	 * @param errorToOutput True to send the command's standard error to its output.
	 *
	 * @return The exit value of the command.
	 */
	public int executeCommand(String command, List<String> input, boolean errorToOutput)
	{
		return executeCommand(new Output.Builder(), command, input, errorToOutput, 0);
	} // method

	/**
	 * Runs a command, keeping the given number of first and last lines of its output.
	 *
	 * @param command       The command.
	 * @param input         Lines sent after the command (a here-document and its end line), or null.
	 * @param errorToOutput True to send the command's standard error to its output.
	 * @param headLines     The number of first lines kept.
	 * @param tailLines     The number of last lines kept.
	 *
	 * @return The exit value of the command.
	 */
	public int executeCommand(String command, List<String> input, boolean errorToOutput, int headLines,
							  int tailLines)
	{
		return executeCommand(new Output.Builder(headLines, tailLines), command, input, errorToOutput, 0);
	} // method

	/**
	 * Runs a command.
	 *
	 * @param builder       Collects the lines of output kept.
	 * @param command       The command.
	 * @param input         Lines sent after the command (a here-document and its end line), or null.
	 * @param errorToOutput True to send the command's standard error to its output.
	 * @param timeout       Seconds to wait for the command to end, 0 for no limit; a command still
	 *                      running then leaves the session closed.
	 *
	 * @return The exit value of the command, -1 if it did not end.
	 */
	public int executeCommand(Output.Builder builder, String command, List<String> input, boolean errorToOutput,
							  int timeout)
	{
		// Cleared first, so that after an early return the getters describe this call and not the
		// one before.
		exitValue = -1;
		output = new Output();
		if (!connected)
		{
			errorMessage = Localise.format("Not connected");
			return exitValue;
		} // if
		errorMessage = "";

		// The command runs inside a group, and its here-document lines follow it inside the
		// braces.
		StringBuilder script = new StringBuilder("{ ").append(command).append('\n');
		if (input != null)
		{
			for (String line : input) script.append(line).append('\n');
		} // if
		// The group reads from /dev/null, so the command cannot swallow the marker lines that
		// follow it on the shell's own input.
		script.append("} < /dev/null").append(errorToOutput?" 2>&1":"").append('\n');
		// The output marker carries the exit status on the same line, e.g. __melrelix_end_<32 hex
		// digits>__0. The marker on standard error separates this command's error text from the
		// next command's.
		script.append("printf '%s%s\\n' '").append(marker).append("' \"$?\"; printf '%s\\n' '").append(marker)
			  .append("' >&2\n");
		Localise.logTrace(logger, "execute - %1$s", command);
		// This is an absolute deadline shared by the output and error reads. The long
		// multiplication keeps large timeouts from overflowing int.
		long deadline = (timeout > 0)?System.currentTimeMillis() + timeout * 1000L:0;
		try
		{
			try
			{
				// The whole script is written at once and then flushed, because the buffered
				// writer would otherwise hold on to it.
				this.input.write(script.toString());
				this.input.flush();
			} // try
			catch (IOException e)
			{
				return ended(Localise.format("Could not send command - %1$s", e.getMessage()));
			} // catch

			// output up to the end marker, which follows the last (possibly unfinished) line
			String end = readUntilMarker(outputLines, builder, deadline);
			if (end == null) return timedOut(timeout);
			// Lines read so far are kept even when the shell ended before the marker.
			output = builder.build();
			// END is compared by identity, so an empty line of output is not taken as the end of
			// the stream.
			if (end == END) return ended(null);
			// The text after the marker is the status printed by $?. trim drops a trailing
			// carriage return or spaces.
			exitValue = Integer.parseInt(end.trim());

			// The error text is read only after the output marker, so this command's error marker
			// is the next one on its queue.
			String errors = readErrors(deadline);
			if (errors == null) return timedOut(timeout);
			if (!errors.isEmpty()) errorMessage = errors;
			else if (errorToOutput && exitValue != 0 && output.getLastLine() != null) errorMessage = output.getLastLine();
		} // try
		catch (InterruptedException e)
		{
			// The interrupt flag is set again for the caller. The session is closed because the
			// shell may still be running the command.
			Thread.currentThread().interrupt();
			close();
			errorMessage = Localise.format("Interrupted running %1$s", command);
			exitValue = -1;
		} // catch

		return exitValue;
	} // method

	/**
	 * Ends the session.
	 */
	public void close()
	{
		// Cleared first, so no command can run while the shell is being ended.
		connected = false;
		if (process == null) return;
		try
		{
			// Asks the shell to end. Closing its input also gives it end of input if it never
			// reads the exit.
			input.write("exit\n");
			input.close();
		} // try
		catch (IOException e)
		{
			// the shell has gone already
		} // catch
		try
		{
			// Waits END_WAIT (5) seconds for the shell to end, then kills it.
			if (!process.waitFor(END_WAIT, TimeUnit.SECONDS)) process.destroyForcibly();
		} // try
		catch (InterruptedException e)
		{
			// If interrupted while waiting, the shell is killed at once and the interrupt flag is
			// restored.
			process.destroyForcibly();
			Thread.currentThread().interrupt();
		} // catch
	} // method

	/**
	 * Reads lines into the builder until the end marker.
	 *
	 * @return The text after the marker, END if the stream ended first, null if the deadline passed.
	 */
	private String readUntilMarker(BlockingQueue<String> lines, Output.Builder builder, long deadline)
			throws InterruptedException
	{
		while (true)
		{
			// With a deadline, poll waits only for the time left and returns null once that has
			// passed. Without one, take waits as long as needed.
			String line = (deadline > 0)?lines.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
										:lines.take();
			// Both null (deadline passed) and END (stream ended) are returned to the caller
			// unchanged.
			if (line == null || line == END) return line;
			// The marker holds a random UUID, so command output cannot contain it by chance.
			int i = line.indexOf(marker);
			if (i < 0)
			{
				builder.addLine(line);
				continue;
			} // if
			// text before the marker is a last line that had no line end
			if (i > 0) builder.addLine(line.substring(0, i));
			// On the output stream this is the exit status. On the error stream it is empty.
			return line.substring(i + marker.length());
		} // while
	} // method

	/**
	 * @return The error text up to the end marker (or the stream end), null if the deadline passed.
	 */
	private String readErrors(long deadline) throws InterruptedException
	{
		Output.Builder errors = new Output.Builder();
		if (readUntilMarker(errorLines, errors, deadline) == null) return null;
		// Trimmed, so error text made only of blank lines counts as none.
		return errors.build().toString().trim();
	} // method

	/**
	 * The shell ended while running a command (it exited, or the ssh connection failed); its last
	 * error text, else the given message, becomes the error message.
	 */
	private int ended(String message) throws InterruptedException
	{
		// No further command can run on this session.
		connected = false;
		// The reader queues END when the stream closes, so this wait stops then, or after END_WAIT
		// seconds.
		String errors = readErrors(System.currentTimeMillis() + END_WAIT * 1000L);
		// The shell's own exit value, or -1 if it has not ended within END_WAIT seconds.
		exitValue = process.waitFor(END_WAIT, TimeUnit.SECONDS)?process.exitValue():-1;
		if (!StringUtils.isNullOrEmpty(errors)) errorMessage = errors;
		else if (message != null) errorMessage = message;
		else errorMessage = Localise.format("Shell ended (%1$d)", exitValue);
		return exitValue;
	} // method

	/**
	 * The command did not end in time; the session is closed, as its state is not known.
	 */
	private int timedOut(int timeout)
	{
		// Closed because output from the running command may still arrive and would be read as the
		// next command's output.
		close();
		errorMessage = Localise.format("Timed out after %1$d seconds", timeout);
		exitValue = -1;
		return exitValue;
	} // method

	/**
	 * Copies the lines of a stream of the shell to a queue, then END.
	 */
	private void startReader(InputStream stream, BlockingQueue<String> lines, String name)
	{
		// One thread per stream, named after this session and the stream.
		Thread thread = new Thread(() -> {
			// Read in the platform's default encoding, the same encoding the scripts are written
			// in.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream)))
			{
				String line;
				while ((line = reader.readLine()) != null) lines.add(line);
			} // try
			catch (IOException e)
			{
				Localise.logTrace(logger, "shell %1$s closed - %2$s", name, e.getMessage());
			} // catch
			finally
			{
				// END is queued even after a read error, so a reader blocked in take always wakes
				// up.
				lines.add(END);
			} // finally
		}, ThreadUtils.getName(this, name));
		// A daemon thread does not keep the JVM running when a shell is left open.
		thread.setDaemon(true);
		thread.start();
	} // method

	/**
	 * @return The value as one single-quoted shell word.
	 */
	private static String quote(String value)
	{
		// Each ' becomes '\'' (close the quote, an escaped quote, reopen), since single quotes
		// cannot hold that one character. For example, it's gives 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	} // method
} // class
