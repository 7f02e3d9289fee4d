package com.melrelix.core.job;

import com.melrelix.core.Configs;
import com.melrelix.core.Diff;
import com.melrelix.core.Duplicatable;
import com.melrelix.core.JSON;
import com.melrelix.core.Localise;
import com.melrelix.core.StringUtils;
import com.melrelix.core.job.Job.Action;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.MessageSerializer;
import com.melrelix.messaging.proto.ProtoJob;
import com.melrelix.messaging.proto.ProtoJob.ShellCommand;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * A shell command attached to one job action, with optional lines of standard input. With no input
 * the command runs as given; after toScript the command is the bash interpreter and the input
 * holds the script.
 */
public class Command
    implements Duplicatable<Command>, Message<Command> {

    private static final String MESSAGE_TAG = "command";

    /**
     * The bash shell, read from config.
     */
    public static final String BASH = 
            (String) Configs.get("melrelix.command.bash");

    private Action action;

    private String command = null;

    private List<String> input = new ArrayList<String>();

    /**
     * The constructor.
     */
    public Command()
    {
    }

    /**
     * The constructor.
     * 
     * @param action
     */
    public Command(final Action action)
    {
        // An empty command rather than null keeps toString, toProto and the command diffs working
        // on null-free values.
        this(action, "");
    }

    /**
     * The constructor.
     * 
     * @param command
     */
    public Command(final String command)
    {
        // A bare command string always belongs to the START action.
        this(Action.START, command);
    }

    /**
     * The constructor.
     * 
     * @param action
     * @param command
     */
    public Command(final Action action, final String command)
    {
        this.action = action;
        this.command = command;
    }

    public Action getAction()
    {
        return action;
    }

    /**
     * Return the command string.
     * 
     * @return the command
     */
    public String getCommand()
    {
        return command;
    }

    /**
     * Set the command string.
     * 
     * @param command the command to set
     * @return this instance
     */
    public Command setCommand(final String command)
    {
        this.command = command;

        return this;
    }

    /**
     * Returns the input content.
     * 
     * @return input the input content
     */
    public List<String> getInput()
    {
        return input;
    }

    public boolean hasInput()
    {
        return ! input.isEmpty();
    }

    /**
     * Clear content on input
     * 
     * @return this instance
     */
    public Command clearInput()
    {
        input.clear();

        return this;
    }

    /**
     * Replace the input with the given lines.
     * 
     * @param lines
     */
    public Command setInput(final String... lines)
    {
        return clearInput().addInput(lines);
    }

    /**
     * Append lines to the input.
     * 
     * @param lines
     */
    public Command addInput(final String... lines)
    {
        // Adds to the end in argument order, so repeated calls keep the lines in sequence.
        Collections.addAll(input, lines);

        return this;
    }

    /**
     * Convert the command to a shell script, without altering the functionality.
     * Moves the command to the input as script content and sets the command to the interpreter.
     */
    public Command toScript()
    {
        // The original command becomes the first input line, so any existing input would be mixed
        // into the script and change its meaning.
        if (!input.isEmpty()) {
            throw new IllegalStateException(Localise.format("Command already has input"));
        }

        // Interpreter in command and script content in input
        input.add(command);
        // BASH is read once from config when the class loads, so a config change is not seen by a
        // running process.
        command = BASH;

        return this;
    }

    public void validate()
        throws IllegalArgumentException
    {
        // Throws NullPointerException when the command is null, as after the no-argument
        // constructor.
        validate(command);
    }

    /**
     * The command must be clean, so that it can safely be run without a shell.
     * 
     * @param command
     * @throws IllegalArgumentException
     */
    public static void validate(final String command) throws IllegalArgumentException // NO_UCD
    {
        // Fail if pipes are used
        if (command.contains("|")) {
            throw new IllegalArgumentException(Localise.format("Shell pipes are not supported."));
        }

        // Fail if redirection is used
        if (command.contains("<") || command.contains(">")) {
            throw new IllegalArgumentException(Localise.format("Shell redirects are not supported."));
        }

        // Fail if command sequence is used
        if (command.contains(";")) {
            throw new IllegalArgumentException(Localise.format("Shell command sequences is not supported."));
        }

        // Fail if command substitution is used
        if (command.contains("`")) {
            throw new IllegalArgumentException(Localise.format("Shell command substitution is not supported."));
        }

        // Fail if variable substitution is used
        if (command.contains("$")) {
            throw new IllegalArgumentException(Localise.format("Shell variable substitution is not supported."));
        }

        // Fail if globbing is used
        if (command.contains("*") || command.contains("?") || command.contains("[") || command.contains("]")) {
            throw new IllegalArgumentException(Localise.format("Shell globbing in not supported"));
        }
    }

    @Override
    public String toString()
    {
        return String.format("%s: %s", StringUtils.capitalise(action), command);
    }

    /**
     * Returns whatever Diff.diff gives for the two command strings, with a missing Command treated
     * as a null string.
     */
    public static JSONArray diffCommand(final Command before, final Command after)
    {
        return Diff.diff(before != null? before.getCommand(): null, after != null? after.getCommand(): null);
    }

    public static JSONArray diffInput(final Command before, final Command after) // NO_UCD
    {
        final JSONArray diff = new JSONArray();

        // Result is empty when nothing differs, otherwise [before, after], with an empty array
        // standing for a missing Command, as Diff.diff gives for a missing collection.
        if (before != null) {
            if (after != null) {
                if (!before.input.equals(after.input)) {
                    diff.put(JSON.array(before.input));
                    diff.put(JSON.array(after.input));
                }
            }
            else {
                diff.put(JSON.array(before.input));
                diff.put(new JSONArray());
            }
        }
        else if (after != null) {
            diff.put(new JSONArray());
            diff.put(JSON.array(after.input));
        }

        return diff;
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ShellCommand.Builder toProto()
    {
        ShellCommand.Builder builder = ShellCommand.newBuilder();
        // START is left out of the message, so fromProto must map an absent action back to START.
        if (action != Action.START) {
            builder.setAction(action.toProto());
        }
        if (!StringUtils.isNullOrEmpty(command)) {
            builder.setCommand(command);
        }
        builder.addAllInput(input);

        return builder;
    }

    @Override
    public Command fromProto(byte[] data)
        throws InvalidProtocolBufferException
    {
        ShellCommand proto = ShellCommand.parseFrom(data);

        action = Action.fromProto(proto.getAction());
        // An absent command reads back as "", matching toProto, which leaves out empty commands.
        command = proto.hasCommand() ? proto.getCommand() : "";

        input.clear();
        input.addAll(proto.getInputList());

        return this;
    }

    @Override
    public Command duplicate()
    {
        // Copies by a serialise and parse round trip, so only the fields in toProto survive.
        return (Command) new MessageSerializer().duplicate(this);
    }
}
