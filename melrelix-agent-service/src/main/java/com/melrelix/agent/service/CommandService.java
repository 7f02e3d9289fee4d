package com.melrelix.agent.service;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.Property;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.ThreadUtils;
import com.melrelix.core.agent.AgentService;
import com.melrelix.core.config.BooleanConfig;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Output;
import com.melrelix.core.job.Status;
import com.melrelix.messaging.message.JobExecute;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.LifecycleEvent;
import com.hazelcast.core.LifecycleListener;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

//**********************************************************************************************************************
/**
 * Implements a service that runs command jobs.
 */
public class CommandService extends AgentService implements LifecycleListener
{
    static Logger logger = LogUtils.getLogger(CommandService.class);

//----------------------------------------------------------------------------------------------------------------------
// Static variables
//----------------------------------------------------------------------------------------------------------------------

    /** The name of the Command agent service. */
    public static final String SERVICE_NAME = "Command";

    /** File that contains the command job pid. */
    @StringConfig.Annotation(defaultValue = "/tmp/.melrelix.%1$s.pid")
    public static final String FILE_PID = "melrelix.agent.job.pid.file";

    /** Check that the hosts are reach-able, before trying to start a job on them.  */
    @BooleanConfig.Annotation(defaultValue = true,
                              description = "Check that command jobs hosts are reachable, before trying to start a job " +
                                            "on them.")
    public static final String CHECK_HOSTS_REACHABLE = "melrelix.agent.check.hosts.reachable";

    /** SSH directly to the command job user, rather than as bc-daemon and sudo'ing to command job user. */
    @BooleanConfig.Annotation(defaultValue = false,
                              description = "ssh directly to the command job user, rather than ssh'ing as bc-daemon " +
                                            "and then sudo'ing to the command job user.")
    public static final String SSH_DIRECT = "melrelix.agent.ssh.direct";

    /** Command to execute a 'cat' command. */
    @StringConfig.Annotation(defaultValue = "cat %s")
    public static final String COMMAND_CAT = "melrelix.agent.command.cat";

    /** Command to execute a job. */
    @StringConfig.Annotation(defaultValue = "%s 2>&1 << '<< EOF >>'")
    public static final String COMMAND_JOB = "melrelix.agent.command.job";

    /** Command to execute a job on certain hosts. */
    @StringConfig.Annotation(defaultValue = "%1$s %2$s 2>&1 << '<< EOF >>'")
    public static final String COMMAND_JOB_ECHO = "melrelix.agent.command.job.echo";

    /** EOF for a job. */
    @StringConfig.Annotation(defaultValue = "<< EOF >>")
    public static final String COMMAND_JOB_EOF = "melrelix.agent.command.job.eof";

    /** Command to kill processes. */
    @StringConfig.Annotation(defaultValue = "kill -9 %s")
    public static final String COMMAND_KILL = "melrelix.agent.command.kill";

    /** Command to kill sub-processes of a processes. */
    @StringConfig.Annotation(defaultValue = "pkill -9 -P %s")
    public static final String COMMAND_KILL_CHILDREN = "melrelix.agent.command.kill.children";

    /** Command to save the pid of the current shell. */
    @StringConfig.Annotation(defaultValue = "ps -p $$ -o pid= -o user= -o lstart= > %s")
    public static final String COMMAND_PID_SAVE = "melrelix.agent.command.pid.save";

    /** Command to get the details of a processes. */
    @StringConfig.Annotation(defaultValue = "ps -p %s -o pid= -o user= -o lstart=")
    public static final String COMMAND_PROCESS = "melrelix.agent.command.process";

    /** Command to delete a file. */
    @StringConfig.Annotation(defaultValue = "rm %s")
    public static final String COMMAND_RM = "melrelix.agent.command.rm";

    /** Command to execute as self. */
    @StringConfig.Annotation(defaultValue = "%1$s")
    public static final String COMMAND_SELF = "melrelix.agent.command.self";

    /** Command to execute as self and tee the output to disk. */
    @StringConfig.Annotation(defaultValue = "%1$s | tee -i %2$s")
    public static final String COMMAND_SELF_TEE = "melrelix.agent.command.self.tee";

    /** Command to sudo to the target user. */
    @StringConfig.Annotation(defaultValue = "sudo -n -u %1$s %2$s")
    public static final String COMMAND_SUDO = "melrelix.agent.command.sudo";

    /** Command to sudo to the target user and tee the output to disk. */
    @StringConfig.Annotation(defaultValue = "sudo -n -u %1$s %2$s %3$s | sudo -n -u %1$s tee -i %4$s")
    public static final String COMMAND_SUDO_TEE = "melrelix.agent.command.sudo.tee";

//----------------------------------------------------------------------------------------------------------------------
// Static initializer
//----------------------------------------------------------------------------------------------------------------------

    /**
     * Initialize the configs.
     */
    private static void initConfigs()
    {
        Configs.addConfigs(CommandService.class);
    }

    // initialize static strings
    static { initConfigs(); }

//----------------------------------------------------------------------------------------------------------------------
// Member variables
//----------------------------------------------------------------------------------------------------------------------

    /** Always ssh to hosts, even if they are local, and run commands as target user. */
    private boolean alwaysUseSsh = false;

//----------------------------------------------------------------------------------------------------------------------
// Constructors
//----------------------------------------------------------------------------------------------------------------------

    /**
     * Create a new CommandService not connected to cluster.
     */
    public CommandService()
    {
        this(null);
    }

    /**
     * Create a new CommandService and connect to cluster.
     *
     * @param hazelcast   Connection to the cluster.
     */
    public CommandService(HazelcastInstance hazelcast)
    {
        super(SERVICE_NAME);
        if (hazelcast != null)
        {
            // The listener only runs when a cluster connection is given.
            hazelcast.getLifecycleService().addLifecycleListener(this);
        } // if
    } // constructor

//----------------------------------------------------------------------------------------------------------------------
// Methods
//----------------------------------------------------------------------------------------------------------------------

    /**
     * Allow sub-classes to initialize their data.
     */
    protected void init() {}

    /**
     * Set the 'alwaysUseSsh' flag.
     *
     * @param alwaysUseSsh True to always use ssh to connect to hosts, even if they are local, and run commands as
     *                     target user.
     *
     * @return This object for chaining method calls.
     */
    public CommandService setAlwaysUseSsh(boolean alwaysUseSsh)
    {
        this.alwaysUseSsh = alwaysUseSsh;

        return this;
    } // method

    /**
     * Return the type of job that this service supports.
     *
     * @return The type of job that this service supports.
     */
    @Override
    public Job.Type getJobType()
    {
        return Job.Type.COMMAND;
    } // method

    /**
     * Close the service.
     */
    public void close()
    {
    }  // method

    /**
     * Takes an object containing a jobs action and executes that action.
     *
     * @param command    The action to execute a job.
     *
     * @throws ServiceException if there is a problem executing the action.
     */
    @Override
    public void execute(JobExecute command) throws ServiceException
    {
        new CommandProcess(command, false);
    } // method

    /**
     * There has been a change in state to the Hazelcast grid.
     *
     * @param event   Hazelcast life cycle event
     */
    public void stateChanged(LifecycleEvent event)
    {
        Localise.logDebug(logger, "connection - %1$s", event.getState().toString());

        // Configs are registered again after each client reconnect.
        if (event.getState() == LifecycleEvent.LifecycleState.CLIENT_CONNECTED) initConfigs();
    } // method

//----------------------------------------------------------------------------------------------------------------------
// Command methods
//----------------------------------------------------------------------------------------------------------------------

    /**
     * Process that runs a command job.
     */
    public class CommandProcess implements Runnable
    {
        /** The job this process is running. */
        private CommandJob job;
        /** The action to be performed on the job. */
        private Job.Action action;
        /** The shell to run commands. */
        private Shell shell = null;
        /** The status of the job. */
        private Status status;
        /** Set if this job is being run on the host this agent running on. */
        private boolean localHost;
        /** The name of the user the job is running as. */
        private String userName;
        /** Set if command is being run as target user. */
        private boolean targetUser;
        /** File that holds the process id of the job. */
        private File pidFile;
        /** Set once this process has written the pid file for the job it starts. */
        private boolean pidFileCreated = false;

        /**
         * Create a new CommandProcess.
         *
         * @param command        The action to execute the job.
         * @param noSubmit       true to not submit this object to the thread pool.
         *
         * @throws ServiceException if one of the parameters are invalid.
         */
        public CommandProcess(JobExecute command, boolean noSubmit) throws ServiceException
        {
            // validate command
            Job.Type type = command.getJob().getType();
            if (type != Job.Type.COMMAND)
                throw new ServiceException(Localise.format("unsupported job type - %s", type));
            job = (CommandJob)command.getJob();
            action = command.getAction();
            if (!(action == Job.Action.START || action == Job.Action.KILL))
                throw new ServiceException(Localise.format("unsupported action - %s", action));

            // see if running on a local or remote host
            try
            {
                // A local host runs commands in a local shell without ssh, unless always-ssh is
                // set. Echo hosts are treated as local.
                localHost = !alwaysUseSsh && CommandService.isLocalHost(job.getHostName());
            } // try
            catch (UnknownHostException e)
            {
                throw new ServiceException(Localise.format("Unknown host - %s", job.getHostName()));
            } // catch

            // default statuses
            status = new Status(job.getName(), Status.State.STOPPED);

            userName = job.getUserName();
            // When the job user is the agent's own user, commands run without sudo.
            targetUser = isTargetUser(userName);

            // work out pid file
            pidFile = getPidFile(job.getName());

            // The process runs on the thread pool; noSubmit leaves it to the caller to run it, for
            // example in tests.
            if (!noSubmit) ThreadUtils.submit(this);
        } // constructor

        /**
         * Return the shell being used.
         *
         * @return The shell being used.
         */
        protected Shell getShell()
        {
            return shell;
        } // method

        /**
         * Return the status.
         *
         * @return The status.
         */
        protected Status getStatus()
        {
            return status;
        } // method

        /**
         * Execute the process.
         */
        @Override
        public void run()
        {
            try
            {
                try
                {
                    // open the shell the process will be running in
                    Map<String, String> debugEnvironment = new HashMap<>();
                    // The job name is put into the shell environment only at debug level, so the
                    // session can be matched to its job when tracing.
                    if (logger.isDebugEnabled()) debugEnvironment.put("_bcJobName", job.getName().toString());
                    boolean unreachable = false;
                    if (!localHost)
                    {
                        String hostName = job.getHostName();
                        try
                        {
                            InetAddress address = InetAddress.getByName(hostName);
                            // Reachability is only checked when configured; name resolution is
                            // always required.
                            if ((boolean)Configs.get(CHECK_HOSTS_REACHABLE))
                            {
                                if (!NetUtils.isReachable(address)) unreachable = true;
                            } // if
                        } // try
                        catch (UnknownHostException e)
                        {
                            unreachable = true;
                        } // catch
                        if (unreachable)
                        {
                            notifyListener(new Status(job.getName(), Status.Result.ERROR)
                                    .setMessage(Localise.format("Could not connect to %s - not reachable", hostName)));
                            return;
                        } // if
                    } // if
                    if (localHost)
                    {
                        shell = new Shell(null, null, debugEnvironment);
                    } // if
                    else if ((boolean)Configs.get(SSH_DIRECT))
                    {
                        shell = new Shell(job.getHostName(), job.getUserName(), debugEnvironment);
                        // Logging in directly as the job user makes the session the target user,
                        // so later commands skip sudo.
                        targetUser = true;
                    } // else if
                    else
                    {
                        // The session logs in as the agent's user, so job commands are wrapped in
                        // sudo to the job user.
                        shell = new Shell(job.getHostName(), null, debugEnvironment);
                    } // else
                    if (!shell.isConnected())
                    {
                        notifyListener(new Status(job.getName(), Status.Result.ERROR)
                               .setMessage(Localise.format("Could not connect to %1$s - %2$s", job.getHostName(),
                                                                                               shell.getErrorMessage())));
                        return;
                    } // if
                } // try
                catch (Exception e)
                {
                    notifyListener(new Status(job.getName(), e));

                    return;
                } // catch
                Localise.logTrace(logger,"%s: shell started", job.getName());

                try
                {
                    switch (action)
                    {
                        case START:
                            start();
                            break;
                        case KILL:
                            kill();
                            break;
                    } // switch
                } // try
                catch (Exception e)
                {
                    notifyListener(new Status(job.getName(), e));
                } // catch
            } // try
            finally
            {
                // close the shell the process was running in
                if (shell != null)
                {
                    // The pid file is removed only while the shell is still connected, since the
                    // rm runs through it. Only the process that wrote the pid file removes it, so
                    // an "Already running" reply keeps the pid file of the running job.
                    if (shell.isConnected() && pidFileCreated) deletePidFile();
                    shell.close();
                } // if
            } // finally
        } // method

        /**
         * Start the process.
         *
         * @throws java.io.IOException if there are any errors.
         * @throws ServiceException    if there are any errors.
         */
        private void start() throws IOException, ServiceException
        {
            Name name = job.getName();

            // get the pid of the process if it is already running

            if (getPid() > 1)
            {
                notifyListener(new Status(name, Status.Result.ERROR).
                                       setMessage(Localise.format("Already running")));

                return;
            } // if
            // The pid file holds the ps line of the shell that runs the job, written before the
            // job starts, so a later kill can find the job among that shell's children.
            createPidFile();

            // notify that job is running
            notifyListener(new Status(name, Status.State.RUNNING));

            // get the environment required by the job
            List<String> environment = new ArrayList<>();
            for (Property property : job.getProperties(Property.Type.ENVIRONMENT))
            {
                // Names and values are single-quoted so the shell expands nothing in them. The sudo
                // form passes them to sudo; the self form exports them in the job's shell first.
                environment.add(String.format("%s=%s", shellQuote(property.getName()), shellQuote(property.getValue())));
            } // for

            // build the command to run the job
            boolean echoCommand = NetUtils.isEchoHost(job.getHostName());
            String command = job.getCommand().getCommand();
            if (!echoCommand)
            {
                command = String.format(getProperty(COMMAND_JOB), command);
            } // if
            else
            {
                // Echo hosts run the command behind the configured echo command, with the job's
                // output path fed in as the first input line.
                command = String.format(getProperty(COMMAND_JOB_ECHO), getProperty("melrelix.echo.command"), command);
            } // else

            // get all the previous output
            URL output = job.getOutput();
            // Echo hosts always tee to the default output; the configured output path is instead
            // sent to the echo command as input.
            if (output == null || echoCommand) output = job.getDefaultOutput();

            // wrap up in sudo to target user
            if (targetUser) command = String.format(getProperty(COMMAND_SELF_TEE), environment.isEmpty() ? command
                                                    : "export " + StringUtils.join(" ", environment) + "; " + command,
                                                    shellQuote(output.getPath()));
            else            command = String.format(getProperty(COMMAND_SUDO_TEE), shellQuote(job.getUserName()),
                                                    StringUtils.join(" ", environment), command,
                                                    shellQuote(output.getPath()));

            // execute the job
            List<String> input = job.getCommand().getInput();
            if (echoCommand)
            {
                URL jobOutput = job.getOutput();
                // Echo hosts need a first input line even with no output set, so an empty line
                // stands in for the path.
                input.add(0, (jobOutput != null)?jobOutput.getPath():"");
            } // if
             // The closing line must equal the heredoc tag in the job command, or the shell keeps
             // waiting for more input.
             input.add(getProperty(COMMAND_JOB_EOF));
            int exitValue = shell.executeCommand(command, input, true);

            // update status and send back
            status.updateTimestamp();
            status.setOutput(shell.getOutput());
            if (exitValue != 0)
            {
                status.setExitValue(exitValue);
                // The last line of output is used as the message because it most often holds the
                // error.
                if (status.hasOutput()) status.setMessage(status.getOutput().getLastLine());

                // if killed by signal
                if (exitValue > 128) status.setResult(Status.Result.KILLED);
            } // if
            notifyListener(status);
        } // method

        /**
         * Kill a running process.
         *
         * @throws java.io.IOException if there are any errors.
         * @throws ServiceException    if there are any errors.
         */
        private void kill() throws IOException, ServiceException
        {
            Name name = job.getName();

            // get the pid of the process if running
            int pid = getPid();
            if (pid < 1)
            {
                // send back an error
                notifyListener(new Status(name, Status.Result.ERROR).
                                       setMessage(Localise.format("%s not running", name)));

                return;
            } // if

            // get the process list executing as the current user
            ProcessList processes = new ProcessList(shell.getOS());
            shell.executeCommand(new Output.Builder(Integer.MAX_VALUE, Integer.MAX_VALUE),
                                 processes.getProcessListCommand(), null, false, 0);
            if (shell.getExitValue() != 0)
            {
                // send back an error
                notifyListener(new Status(name, Status.Result.ERROR).
                                       setMessage(Localise.format("Could not get process list - %s",
                                                                  shell.getErrorMessage())));

                return;
            } // if
            processes.addProcessList(shell.getOutput());
            if (processes.isEmpty())
            {
                // send back an error
                notifyListener(new Status(name, Status.Result.ERROR).
                                       setMessage(Localise.format("Could not get process list")));

                return;
            } // if

            // get the process to be killed

            String jobCommand = job.getCommand().getCommand();
            int targetPid = -1;
            // Only the job user's own processes under the saved shell are candidates, and the
            // first whose command ends with the job command is chosen. Set order is unspecified,
            // so with several matches the choice is arbitrary.
            for (int p : getChildPids(processes, pid))
            {
                if (processes.getProcess(p).getCommand().endsWith(jobCommand))
                {
                    targetPid = p;
                    break;
                } // if
            } // for
            // No matching process means the job has already finished, so nothing is killed and no
            // status is sent.
            if (targetPid < 1) return;

            // see if the target process has children
            boolean hasChildren = !processes.getProcess(targetPid).getChildPids().isEmpty();

            // Children are killed first so they are not left behind once the parent dies.
            if (hasChildren)
            {
                String command = String.format(getProperty(COMMAND_KILL_CHILDREN), targetPid);
                if (targetUser) command = String.format(getProperty(COMMAND_SELF), command);
                else command = String.format(getProperty(COMMAND_SUDO), shellQuote(job.getUserName()), command);
                // A failure here is only logged, so the main process is still killed.
                shell.executeCommand(command, null, true, 0, 1);
                if (!shell.wasSuccess())
                {
                    // scream but continue
                    Localise.logWarn(logger, "Could not kill process %1$s children - (%2$d) %3$s", targetPid,
                                                                                                   shell.getExitValue(),
                                                                                                   shell.getErrorMessage());
                } // if
            } // if

            // kill the process

            String command = String.format(getProperty(COMMAND_KILL), targetPid);
            // Processes owned by the job user are killed through sudo unless the shell already
            // runs as that user.
            if (targetUser) command = String.format(getProperty(COMMAND_SELF), command);
            if (!targetUser) command = String.format(getProperty(COMMAND_SUDO), shellQuote(job.getUserName()), command);
            shell.executeCommand(command, null, true, 0, 1);
            if (!shell.wasSuccess())
            {
                // scream but continue
                Localise.logWarn(logger, "Could not kill process %1$s - (%2$d) %3$s", targetPid,
                                                                                       shell.getExitValue(),
                                                                                       shell.getErrorMessage());
            } // if
        } // method

        /**
         * Get the value for the given property.
         *
         * @param name      The name of the property.
         *
         * @return The value of the property.
         */
        private String getProperty(String name)
        {
            // Before a shell exists the generic value is used; after that, values are chosen for
            // the shell's operating system. The pid file path is worked out in the constructor, so
            // it always uses the generic value.
            return (shell != null)?(String)Configs.get(name, shell.getOS()):(String)Configs.get(name);
        } // method

        /**
         * Get a list of all the direct and indirect child pids of a process.
         *
         * @param processes   The list of processes to search.
         * @param pid         The pid of the process to find.
         *
         * @return A list of all the direct and indirect child pids of a process.
         */
        private Set<Integer> getChildPids(ProcessList processes, int pid)
        {
            Set<Integer> children = new HashSet<>();
            ProcessList.Process process = processes.getProcess(pid);
            if (process != null)
            {
                for (int childPid : process.getChildPids())
                {
                    // get the child process
                    ProcessList.Process child = processes.getProcess(childPid);

                    // if not the job user - get all their children
                    if (child.getUser().equals(userName)) children.add(childPid);
                    else children.addAll(getChildPids(processes, childPid));
                } // for
            } // if

            return children;
        } // method

        /**
         * Create a file that contains the process id of the running process.
         *
         * @throws IOException if there are any errors.
         */
        private void createPidFile() throws IOException, ServiceException
        {
            // write pid to file
            String command = String.format(getProperty(COMMAND_PID_SAVE), pidFile.toString());
            if (shell.executeCommand(command) != 0)
            {
                throw new ServiceException(Localise.format("Could not execute (%1$s) - %2$s", command,
                                                                                              shell.getErrorMessage()));
            } // if
            pidFileCreated = true;
        } // method

        /**
         * Delete the file that holds the process id of the running process.
         */
        private void deletePidFile()
        {
            try
            {
                String command = String.format(getProperty(COMMAND_RM), pidFile.toString());
                if (shell.executeCommand(command) != 0)
                {
                    throw new ServiceException(Localise.format("Could not delete %1$s - %2$s", pidFile.toString(),
                                                                                                shell.getErrorMessage()));
                } // if
            } // try
            catch (Exception x)
            {
                Localise.logWarn(logger, "Could not delete %1$s - %2$s", pidFile.toString(), x.getMessage());
            } // catch
        } // method

        /**
         * Return the file name of the pid file for the given job name.
         *
         * @param name    The name of the job.
         *
         * @return The file name of the pid file for the given job name.
         */
        private File getPidFile(Name name)
        {
            // The leading character of the path is dropped and '/', '@' and ':' become '_', so the
            // job name makes one file name. For example "/a/b@h" gives "a_b_h", and the pid file
            // "/tmp/.melrelix.a_b_h.pid".
            return new File(String.format(getProperty(FILE_PID), name.getPath().substring(1).replaceAll("[/@:]", "_")));
        } // method

        /**
         * Get the process id of the running process.
         *
         * @return The process id of the running process or -1 if process is not running.
         *
         * @throws java.io.IOException if there are any errors.
         * @throws ServiceException    if there are any errors.
         */
        private int getPid() throws IOException, ServiceException
        {
            // get the pid from a file

            if (shell.executeCommand(String.format(getProperty(COMMAND_CAT), pidFile.toString())) != 0) return -1;
            String s = shell.getOutput().getFirstLine();
            String processDetails = (s != null)?s.trim():null;
            if (StringUtils.isNullOrEmpty(processDetails))
            {
                // Removes the empty pid file directly before the logged delete, so the next start
                // is not blocked by it.
                shell.executeCommand(String.format(getProperty(COMMAND_RM), pidFile.toString()));
                deletePidFile();
                throw new ServiceException(Localise.format("pid file %s is empty", pidFile));
            } // if
            int pid = -1;
            try
            {
                // The pid is the first whitespace-separated field of the line written by the pid
                // save command, which puts pid before user and start time.
                pid = Integer.parseInt(StringUtils.split(processDetails)[0]);
            } // try
            catch(NumberFormatException e)
            {
                deletePidFile();
                // pid is still -1 here, so the message shows -1 next to the unparsed details.
                throw new ServiceException(Localise.format("Invalid process id (%1$s) in %2$s", pid, processDetails));
            } // catch

            // get the process details from the system

            String command = String.format(getProperty(COMMAND_PROCESS), pid);
            // A non-zero exit with no error text is taken to mean the process no longer exists, so
            // the stale pid file is removed and -1 returned.
            if (shell.executeCommand(command) != 0)
            {
                String error = shell.getErrorMessage();
                // A non-zero exit that also writes error text means the check itself failed, so
                // the pid file is kept and the caller gets an exception.
                if (!StringUtils.isNullOrEmpty(error))
                {
                    throw new ServiceException(Localise.format("Could not execute (%1$s) - %2$s", command,
                                                                                                  shell.getErrorMessage()));
                } // if
                deletePidFile();
                return -1;
            } // if

            // The pid counts as live only if the current ps line for it matches the saved line
            // exactly, user and start time included, so a reused pid owned by another process
            // reads as not running.
            return (processDetails.equals(shell.getOutput().getLastLine().trim()))?pid:-1;
        } // method
    } // class

//----------------------------------------------------------------------------------------------------------------------
// Static methods
//----------------------------------------------------------------------------------------------------------------------

    /**
     * Return true if the host this method is being executed on is the given host name.
     *
     * @param hostName    The name of the host to check.
     *
     * @return True if the host this method is being executed on is the given host name.
     *
     * @throws UnknownHostException if the host running MelreLix could not be determined.
     */
    public static boolean isLocalHost(String hostName) throws UnknownHostException
    {
        // Echo hosts count as local, whatever they resolve to.
        return NetUtils.isEchoHost(hostName) || NetUtils.isLocalHost(hostName);
    } // method

    /**
     * Return true if the given user name is the user the application is running as.
     *
     * @param userName    The name of the user to check.
     *
     * @return True if the given user name is the user the application is running as.
     */
    public static boolean isTargetUser(String userName)
    {
        // Program.getUserName() must not return null.
        return Program.getUserName().equals(userName);
    } // method

    /**
     * Quote a value so that the shell treats it as a single literal word.
     *
     * @param value    The value to quote.
     *
     * @return The value wrapped in single quotes, with embedded single quotes escaped.
     */
    private static String shellQuote(String value)
    {
        // Each embedded quote closes the quoted word, adds an escaped quote and opens a new one;
        // for example it's becomes 'it'\''s'. A null value becomes 'null'.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    } // method
} // class
