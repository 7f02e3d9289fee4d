package com.melrelix.agent.service;

import com.melrelix.core.Program;
import com.melrelix.core.job.Output;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The processes of a host, read from the output of its process list command, each with its user,
 * command line and direct children.
 */
public class ProcessList
{
	/** The operating system of the host. */
	private Program.OS os;

	/** The processes by process id. */
	private Map<Integer, Process> processes = new HashMap<>();

	/**
	 * Create an empty process list.
	 *
	 * @param os   The operating system of the host the list is read from.
	 */
	public ProcessList(Program.OS os)
	{
		this.os = os;
	} // constructor

	/**
	 * Return the command that lists all the processes of the host, one a line: pid, parent pid, user
	 * and command line, with no header.
	 *
	 * @return The command that lists the processes.
	 */
	public String getProcessListCommand()
	{
		// -A (all processes) means the same on Linux, macOS and Solaris; on macOS -e shows environments
		return (os == Program.OS.LINUX)?"ps -e -o pid=,ppid=,user=,args=":"ps -A -o pid= -o ppid= -o user= -o args=";
	} // method

	/**
	 * Add the processes in the output of the process list command.
	 *
	 * @param output   The output of the process list command.
	 */
	public void addProcessList(Output output)
	{
		// Lines that do not parse are skipped one at a time, so a header or a stray line does not
		// stop the rest from being read.
		for (String line : output.getLines())
		{
			// The limit of 4 keeps the spaces inside the command line. For example, "412 1 root
			// /usr/sbin/sshd -D" gives pid 412, parent 1, user root and command "/usr/sbin/sshd
			// -D".
			String[] fields = line.trim().split("\\s+", 4);
			// A line needs at least pid, parent pid and user. A process with no arguments field
			// gets an empty command.
			if (fields.length < 3) continue;
			int pid;
			int parentPid;
			try
			{
				pid = Integer.parseInt(fields[0]);
				parentPid = Integer.parseInt(fields[1]);
			} // try
			catch (NumberFormatException e)
			{
				// A non-numeric pid or parent pid, such as a header line, drops only that line.
				continue;
			} // catch
			// A pid already in the list is replaced by the newer line, so reading the output again
			// updates each process.
			processes.put(pid, new Process(pid, parentPid, fields[2], (fields.length > 3)?fields[3]:""));
		} // for

		// link each process to its parent
		for (Process process : processes.values())
		{
			// Linking covers every process in the map, including ones from earlier calls.
			// childPids is a set, so linking again adds no duplicates.
			Process parent = processes.get(process.parentPid);
			// A parent outside the list leaves the process without a link. A process named as its
			// own parent is not made its own child, so a walk down the children cannot loop on it.
			if (parent != null && parent != process) parent.childPids.add(process.pid);
		} // for
	} // method

	/**
	 * Return true if no process has been read.
	 *
	 * @return True if no process has been read.
	 */
	public boolean isEmpty()
	{
		return processes.isEmpty();
	} // method

	/**
	 * Return the process with the given process id.
	 *
	 * @param pid   The process id.
	 *
	 * @return The process, null if not in the list.
	 */
	public Process getProcess(int pid)
	{
		return processes.get(pid);
	} // method

	/**
	 * One process of the list.
	 */
	public static class Process
	{
		private int pid;
		private int parentPid;
		private String user;
		private String command;
		/**
		 * Filled only by addProcessList, once all lines of an output have been read.
		 */
		private Set<Integer> childPids = new HashSet<>();

		private Process(int pid, int parentPid, String user, String command)
		{
			this.pid = pid;
			this.parentPid = parentPid;
			this.user = user;
			this.command = command;
		} // constructor

		/**
		 * Return the command line of the process.
		 *
		 * @return The command line of the process.
		 */
		public String getCommand()
		{
			return command;
		} // method

		/**
		 * Return the process ids of the direct children of the process.
		 *
		 * @return The process ids of the direct children of the process.
		 */
		public Set<Integer> getChildPids()
		{
			// This is the process's own set, not a copy, so changing it changes the list.
			return childPids;
		} // method

		/**
		 * Return the name of the user the process runs as.
		 *
		 * @return The name of the user the process runs as.
		 */
		public String getUser()
		{
			return user;
		} // method
	} // class
} // class
