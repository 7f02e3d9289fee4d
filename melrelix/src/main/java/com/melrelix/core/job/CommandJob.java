/*
 * Models a job that runs a shell command for a user on a host, keeping at most one Command per
 * Action in a map. setCommand and removeCommand keep the job's action list in step with that map,
 * adding or removing KILL together with START. The fields are filled from defaults, JSON or
 * protobuf and expanded through a VariableFormatter before the job runs. They are written out
 * again as JSON, protobuf or a diff against another CommandJob. JSON and the diff carry only the
 * START command, while protobuf carries every command in the map.
 */
package com.melrelix.core.job;

import com.melrelix.core.ArrayUtils;
import com.melrelix.core.Configs;
import com.melrelix.core.Diff;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A job that runs a simple UNIX shell command.
 */
public class CommandJob
    extends AgentJob
{
    /**
     * Built from the hash of a fixed string; String.hashCode is defined the same way on every JVM,
     * so each side decoding a message gets the same type id.
     */
    private static final int MESSAGE_TYPE = "au.com.tonbo.bliss.core.job.CommandJob".hashCode();

    /**
     * Returned as-is by getPropertyTypes; ENVIRONMENT, its first entry, is also what
     * getDefaultPropertyType returns.
     */
    private static final List<Property.Type> propertyTypes =
            ArrayUtils.asList(Property.Type.ENVIRONMENT, Property.Type.VARIABLE);

    /**
     * J/SON attribute for the user.
     */
    public static final String JSON_USER = "user";

    /**
     * J/SON attribute for the user name.
     */
    public static final String JSON_USER_NAME = "username";

    /**
     * J/SON attribute for the host.
     */
    public static final String JSON_HOST = "host";

    /**
     * J/SON attribute for the host name.
     */
    public static final String JSON_HOST_NAME = "hostname";

    /**
     * J/SON attribute for the command.
     */
    public static final String JSON_COMMAND = "command";

    /**
     * J/SON attribute for the input content.
     */
    public static final String JSON_INPUT = "input";

    /**
     * Starts empty rather than null because canEnableReason, expand and toProto call methods on it
     * with no null check.
     */
    private String userName = "";

    /**
     * Starts empty rather than null because canEnableReason and toProto call length() on it with
     * no null check.
     */
    private String hostName = "";

    /**
     * Keyed by each Command's own action, so a second setCommand for the same action replaces the
     * first; getCommand returns null for an action with no entry.
     */
    private Map<Action, Command> commands = new HashMap<Action, Command>();

    public CommandJob()
    {
        super();
    }

    public CommandJob(final Job job)
    {
        super(job);

        // User, host and commands are copied only when the source is a CommandJob. Each command
        // goes through duplicate() and is put straight into the map, keyed by its action, without
        // calling setCommand.
        if (job instanceof CommandJob) {
            CommandJob j = (CommandJob) job;
            userName = j.userName;
            hostName = j.hostName;

            for (Command command : j.commands.values()) {
                commands.put(command.getAction(), command.duplicate());
            }
        }
    }

    /**
     * Constructor with the job name.
     * 
     * @param name the job name
     */
    public CommandJob(final Name name)
    {
        this(name, null);
    }

    /**
     * Constructor with the job name.
     * 
     * @param name the job name
     */
    public CommandJob(final Name name, final PropertyDefaults defaults)
    {
        super(name, defaults);

        // Template values for user and host fill the fields. A missing or empty command template
        // leaves the map empty, so no START or KILL action is registered here.
        if (defaults != null) {
            userName = defaults.getTemplateValue(JSON_USER, "");
            hostName = defaults.getTemplateValue(JSON_HOST, "");
            final String command = defaults.getTemplateValue(JSON_COMMAND, false);
            if (!StringUtils.isNullOrEmpty(command)) {
                setCommand(new Command(command));
            }
        }
    }

    @Override
    public String canEnableReason()
    {
        return canEnableReason(true);
    }

    /**
     * Checks run in the order user, host, START command, so only the first problem is reported.
     * The base class decides only when all three pass. Passing false skips the user check.
     */
    protected String canEnableReason(boolean requiresUser)
    {
        // Require a user
        if ((requiresUser && getUserName().length() < 1)) {
            return "Job has no user";
        }

        // Require a host
        if (getHostName().length() < 1) {
            return "Job has no host";
        }

        // Require a command
        Command command = getCommand(Action.START);
        // A START command made only of whitespace counts as missing, since "   " trims to an empty
        // string.
        if (command == null || command.getCommand().trim().isEmpty()) {
            return "Job has no command";
        }

        return super.canEnableReason();
    }

    @Override
    public Type getType()
    {
        return Type.COMMAND;
    }

    @Override
    public Property.Type getDefaultPropertyType()
    {
        return Property.Type.ENVIRONMENT;
    }

    @Override
    public List<Property.Type> getPropertyTypes()
    {
        return propertyTypes;
    }

    /**
     * Returns whether the job executes on the echo host.
     * 
     * @return true if the host name is the echo host, otherwise false.
     */
    @Override
    public boolean isEchoJob()
    {
        return NetUtils.isEchoHost(hostName);
    }

    /**
     * Returns the host name
     * 
     * @return hostname the host address
     */
    @Override
    public String getHostName()
    {
        return hostName;
    }

    /**
     * Set the host name
     * 
     * @param hostName the host address
     * @return this instance
     */
    public CommandJob setHostName(final String hostName)
    {
        this.hostName = hostName;

        return this;
    }

    /**
     * Returns the user name.
     * 
     * @return the user name.
     */
    public String getUserName()
    {
        return userName;
    }

    /**
     * Sets the user name.
     * 
     * @param userName the user name
     * @return this instance
     */
    public CommandJob setUserName(final String userName)
    {
        this.userName = userName;

        return this;
    }

    public Collection<Command> getCommands()
    {
        return commands.values();
    }

    public Command getCommand()
    {
        return getCommand(Action.START);
    }

    public Command getCommand(final Action action)
    {
        return commands.get(action);
    }

    /**
     * Replaces any command with the same action and registers that action on the job; a START
     * command also registers KILL. A null command fails with NullPointerException when getAction
     * is called.
     */
    public CommandJob setCommand(final Command command)
    {
        final Action action = command.getAction();

        commands.put(action, command);
        addAction(action);
        if (action == Action.START) {
            addAction(Action.KILL);
        }

        return this;
    }

    /**
     * Returns false and leaves the actions alone when nothing was stored for the action; removing
     * START also removes KILL, matching setCommand.
     */
    public boolean removeCommand(final Action action)
    {
        if (commands.remove(action) == null) {
            return false;
        }

        removeAction(action);
        if (action == Action.START) {
            removeAction(Action.KILL);
        }

        return true;
    }

    public boolean hasCommand(final Action action)
    {
        return commands.containsKey(action);
    }

    @Override
    protected Job expand(final VariableFormatter formatter)
    {
        // The base expansion runs first, then TZ and PATH are filled only when absent, then every
        // command and its input lines are expanded.
        super.expand(formatter);

        // If not already set, set the timezone env var from the job's time zone
        if (!hasProperty("TZ")) {
            setProperty(new Property("TZ", getTimeZone().getID()));
        }

        // If not already set, set the path with user-specific if defined
        if (!hasProperty("PATH")) {
            // The per-user key uses the lower-cased user name, for example
            // "melrelix.environment.path.alice". An empty user gives a key ending in ".", which
            // usually falls back to the shared path.
            String name = String.format("%s.%s", "melrelix.environment.path", userName.toLowerCase());
            String value = (String) Configs.get(name);
            if (StringUtils.isNullOrEmpty(value)) {
                value = (String) Configs.get("melrelix.environment.path");
            }
            // The per-user setting wins when it is non-empty; otherwise the shared PATH setting is
            // used.
            setProperty(new Property("PATH", value));
        }

        for (Command command : commands.values()) {
            // Expansion changes the Command objects held in this job's map, so the template text
            // on this instance is replaced.
            command.setCommand(formatter.expand(command.getCommand()));
            if (command.hasInput()) {
                // Copy inputs for iteration and updating
                List<String> lines = new ArrayList<String>(command.getInput());
                // Input is cleared before re-adding so the expanded lines replace the originals in
                // the same order rather than being appended after them.
                command.clearInput();

                // Replace inputs with expanded values
                for (String line : lines) {
                    command.addInput(formatter.expand(line));
                }
            }
        }

        return this;
    }

    @Override
    public JSONObject diff(final Job that, final boolean showSecrets)
    {
        // User, host, command and input entries are added only where they differ. Command and
        // input compare only the START commands, so changes to other actions' commands do not
        // show. A Job that is not a CommandJob gets only the base diff.
        JSONObject diffs = super.diff(that, showSecrets);

        if (that instanceof CommandJob) {
            CommandJob cThat = (CommandJob) that;

            JSONArray diff = Diff.diff(userName, cThat.userName);
            if (diff.length() > 0) {
                diffs.put(JSON_USER, diff);
            }

            diff = Diff.diff(hostName, cThat.hostName);
            if (diff.length() > 0) {
                diffs.put(JSON_HOST, diff);
            }

            Command thisCommand = getCommand();
            Command thatCommand = cThat.getCommand();

            diff = Command.diffCommand(thisCommand, thatCommand);
            if (diff.length() > 0) {
                diffs.put(JSON_COMMAND, diff);
            }

            diff = Command.diffInput(thisCommand, thatCommand);
            if (diff.length() > 0) {
                diffs.put(JSON_INPUT, diff);
            }
        }

        return diffs;
    }

    @Override
    public JSONObject toJSON(final boolean showSecrets)
    {
        final JSONObject json = super.toJSON(showSecrets);

        // Empty user and host are left out of the output.
        if (!StringUtils.isNullOrEmpty(userName)) {
            json.put(JSON_USER, userName);
        }

        if (!StringUtils.isNullOrEmpty(hostName)) {
            json.put(JSON_HOST, hostName);
        }

        // Only the START command and its input are written, and the input key is left out when
        // there are no lines.
        Command command = getCommand();
        if (command != null) {
            json.put(JSON_COMMAND, command.getCommand());
            if (command.hasInput()) {
                JSONArray array = new JSONArray();
                for (String line : command.getInput()) {
                    array.put(line);
                }
                json.put(JSON_INPUT, array);
            }
        }

        return json;
    }

    @Override
    public CommandJob fromJSON(final JSONObject json)
    {
        super.fromJSON(json);

        // The username and hostname keys take precedence over user and host; optString yields an
        // empty string when neither key is present.
        this.userName = json.has(JSON_USER_NAME) ? json.getString(JSON_USER_NAME) : json.optString(JSON_USER);
        this.hostName = json.has(JSON_HOST_NAME) ? json.getString(JSON_HOST_NAME) : json.optString(JSON_HOST);

        // Existing commands are dropped first; a command key becomes a START command, because the
        // one-string Command constructor uses START.
        commands.clear();
        if (json.has(JSON_COMMAND)) {
            Command command = new Command(json.getString(JSON_COMMAND));
            if (json.has(JSON_INPUT)) {
                JSONArray array = json.getJSONArray(JSON_INPUT);
                for (int i = 0; i < array.length(); i++) {
                    // Each element is split on newline characters, so one element holding two
                    // lines adds two input lines; String.split drops trailing empty pieces, so a
                    // final newline adds no blank line.
                    command.addInput(array.getString(i).split("\\n"));
                }
            }
            // Going through setCommand rather than the map also registers the START and KILL
            // actions.
            setCommand(command);
        }

        return this;
    }

    @Override
    public int getMessageType()
    {
        return MESSAGE_TYPE;
    }

    @Override
    public ProtoJob.Job.Builder toProto(final boolean summary)
    {
        ProtoJob.Job.Builder baseBuilder = super.toProto(summary);
        ProtoJob.CommandJob.Builder builder = ProtoJob.CommandJob.newBuilder();

        // A summary still attaches a CommandJob extension, but an empty one without user, host or
        // commands. Empty user and host are left unset, and fromProto reads unset fields back as
        // empty strings.
        if (!summary) {
            if (userName.length() > 0) {
                builder.setUserName(userName);
            }
            if (hostName.length() > 0) {
                builder.setHostName(hostName);
            }
            for (Command command : commands.values()) {
                builder.addCommand(command.toProto());
            }
        }

        baseBuilder.setCommandExt(builder);

        return baseBuilder;
    }

    @Override
    public CommandJob fromProto(final byte[] data)
        throws InvalidProtocolBufferException
    {
        // The extension is read from a full Job parse of the same bytes that the base class then
        // parses for its own fields.
        ProtoJob.CommandJob proto = ProtoJob.Job.parseFrom(data).getCommandExt();

        super.fromProto(data);

        setUserName(proto.hasUserName() ? proto.getUserName() : "");
        setHostName(proto.hasHostName() ? proto.getHostName() : "");

        commands.clear();
        // Each command is round-tripped through bytes into a new Command, and setCommand registers
        // its action again, plus KILL for START.
        for (ProtoJob.ShellCommand command : proto.getCommandList()) {
            setCommand(new Command().fromProto(command.toByteArray()));
        }

        return this;
    }
}
