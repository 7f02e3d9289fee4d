/*
 * Turns parsed CLI job commands into job-change messages: the inner CommandParser is an ANTLR
 * listener whose exit callbacks each fetch or build a Job, change it from the parsed tokens and
 * store the result in its command field as a JobCommand with a CREATE, UPDATE or DELETE action.
 * Most callbacks first return when wasError() is true, and leave command untouched when the job
 * lookup gives null or a value fails validation. That way an earlier error stops later callbacks
 * from producing a message. The host lookup switch and defaultJobUserName are outer state read by
 * the inner handlers.
 */
package com.melrelix.cli;

import com.melrelix.cli.antlr.CommandsBaseListener;
import com.melrelix.cli.antlr.CommandsParser;
import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.core.Usage;
import com.melrelix.core.Usages;
import com.melrelix.core.job.Command;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Condition;
import com.melrelix.core.job.ContainerJob;
import com.melrelix.core.job.CustomJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.MailJob;
import com.melrelix.core.job.SQLJob;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.TriggerJob;
import com.melrelix.core.job.URLJob;
import com.melrelix.core.schedule.CalendarSchedule;
import com.melrelix.core.schedule.CalendarSchedule.Boundary;
import com.melrelix.core.schedule.CalendarSchedule.Direction;
import com.melrelix.core.schedule.CronSchedule;
import com.melrelix.core.schedule.Schedule;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.List;

import org.antlr.v4.runtime.ANTLRErrorListener;

import static com.melrelix.core.MailUtils.isValidAddress;
import static com.melrelix.core.NetUtils.encodeBraces;
import static com.melrelix.core.StringUtils.isNullOrEmpty;
import static com.melrelix.core.StringUtils.join;
import static com.melrelix.core.job.Status.Result.ERROR;
import static com.melrelix.core.job.Status.Result.EXCEPTION;
import static com.melrelix.core.job.Status.Result.FAILED;
import static com.melrelix.core.job.Status.Result.KILLED;
import static com.melrelix.core.job.Status.Result.MISSED;
import static com.melrelix.core.job.Status.Result.SUCCESS;
import static com.melrelix.core.job.Status.State.RUNNING;
import static com.melrelix.core.job.Status.State.STOPPED;
import static com.melrelix.core.schedule.CalendarSchedule.Boundary.BOTH;
import static com.melrelix.core.schedule.CalendarSchedule.Boundary.START;
import static com.melrelix.core.schedule.CalendarSchedule.Direction.BEFORE;
import static com.melrelix.core.schedule.CalendarSchedule.Direction.INSIDE;
import static com.melrelix.core.schedule.CalendarSchedule.Direction.OUTSIDE;
import static com.melrelix.messaging.message.JobCommand.Action.CREATE;
import static com.melrelix.messaging.message.JobCommand.Action.DELETE;
import static com.melrelix.messaging.message.JobCommand.Action.UPDATE;

/**
 * ANTLR listener that holds settings shared by its inner CommandParser; the parsing work is done
 * in that inner class.
 */
public class CommandExecutor extends CommandsBaseListener {
    /**
     * Applied by exitJobCmd only when it is non-empty and the job has no user name of its own.
     */
    private String defaultJobUserName = null;
    /**
     * Read once per instance when it is constructed. Boolean.TRUE.equals gives false when the
     * setting is null or holds anything but Boolean.TRUE, so the host lookup in exitJobHost is off
     * by default.
     */
    private final boolean checkHostsExist = Boolean.TRUE.equals(Configs.get("melrelix.check.hosts.exist"));

    /**
     * Receives the parse-tree exit events for job commands and reports parse errors. Each
     * successful handler overwrites command, so after a walk it holds the message from the last
     * handler that succeeded.
     */
    private class CommandParser extends CommandsBaseListener implements ANTLRErrorListener {
        /**
         * Left unchanged by any handler that returns early, so a caller must not treat a non-null
         * value as proof that the latest handler succeeded.
         */
        Message command;

        /**
         * Builds a new job from an existing one: the source is turned into a proto builder, given
         * the second name and forced to DISABLED mode. It is then serialised and parsed back into
         * a separate Job that is sent with CREATE. When the source job is not found, no command is
         * set.
         */
        @Override
        @Usage(name = "job copy", args = "<name> <name>", description = "Copy the specified job.")
        public void exitJobCopy(CommandsParser.JobCopyContext ctx) {
            if (wasError()) return;
            Job job = getJob(getName(ctx.uri(0)));
            if (job != null) {
                // Use an existing job as template for the new job - prevent running new jobs
                ProtoJob.Job.Builder builder = job.toProto();
                builder.setName(getName(ctx.uri(1)).toProto());
                builder.setMode(ProtoJob.Job.Mode.DISABLED);
                try {
                    // The byte round trip yields a Job parsed from the edited builder; a parse
                    // failure is reported through parseError and leaves command unset.
                    command = new JobCommand(Job.parseFromProto(builder.build().toByteArray()), CREATE);
                } catch (InvalidProtocolBufferException e) {
                    parseError(Localise.format("Unexpected error copying job: %s", e.getMessage()));
                }
            }
        }

        /**
         * The name goes straight into a DELETE message without a getJob lookup, so this handler
         * does not check that the job exists.
         */
        @Override
        @Usage(name = "job delete", args = "<name>", description = "Delete the specified job.")
        public void exitJobDelete(CommandsParser.JobDeleteContext ctx) {
            if (wasError()) return;
            command = new JobCommand(getName(ctx.uri()), DELETE);
        }

        /**
         * Converts a job to another type by passing it to that type's copy constructor. Child 2
         * holds the type word, which is upper-cased and matched by Job.Type.valueOf; a word with
         * no matching constant throws IllegalArgumentException from valueOf. When the job already
         * has the requested type, no command is set.
         */
        @Override
        @Usage(name = "job type", args = "<name> (command|container|custom|email|sql|trigger|webhook)", description = "Set the job type.")
        public void exitJobType(CommandsParser.JobTypeContext ctx) {
            if (wasError()) return;
            Job job = getJob(getName(ctx.uri()));
            if (job == null) return;
            Job.Type type = Job.Type.valueOf(getChild(ctx, 2).toUpperCase());
            if (job.getType() == type) return;
            // There is no default branch, so a type without a case here would be sent back
            // unchanged as an UPDATE.
            switch (type) {
                case COMMAND:
                    job = new CommandJob(job);
                    break;
                case CONTAINER:
                    job = new ContainerJob(job);
                    break;
                case CUSTOM:
                    job = new CustomJob(job);
                    break;
                case URL:
                    job = new URLJob(job);
                    break;
                case MAIL:
                    job = new MailJob(job);
                    break;
                case SQL:
                    job = new SQLJob(job);
                    break;
                case TRIGGER:
                    job = new TriggerJob(job);
            }
            command = new JobCommand(job, UPDATE);
        }

        /**
         * The calendar name comes from the token with getName's second argument set to false,
         * unlike the job name.
         */
        @Override
        @Usage(name = "job", args = "calendar set <name> <calendar>", description = "Set the calendar within which the specified job executes.")
        public void exitJobCalendarSet(CommandsParser.JobCalendarSetContext ctx) {
            if (wasError()) return;
            Job job = getJob(getName(ctx.uri()));
            if (job == null) return;
            // The job is changed in place and then sent whole as an UPDATE.
            job.setCalendar(getName(ctx.token(), false));
            command = new JobCommand(job, UPDATE);
        }

        @Override
        @Usage(name = "job", args = "calendar clear <name>", description = "Clear the specified jobs calendar.")
        public void exitJobCalendarClear(CommandsParser.JobCalendarClearContext ctx) {
            if (wasError()) return;
            Job job = getJob(getName(ctx.uri()));
            if (job == null) return;
            // A null calendar is what clearing stores; the clear handler does not check whether a
            // calendar was set.
            job.setCalendar(null);
            command = new JobCommand(job, UPDATE);
        }

        /**
         * Sets the job's command line, creating a Command with action START when the job has none
         * yet. Every token is joined with single spaces, so "ls -l /tmp" becomes one command
         * string.
         */
        @Override
        @Usage(name = "job command", args = "<name> <command> [<args> ...]", description = "Define the job type as command/container, and set its command and arguments")
        public void exitJobCmd(CommandsParser.JobCmdContext ctx) {
            if (wasError()) return;
            CommandJob job = getCommandJob(getName(ctx.uri()));
            if (job == null) return;
            Command jCommand = job.getCommand();
            if (jCommand == null) {
                jCommand = new Command(Job.Action.START);
                job.setCommand(jCommand);
            }
            jCommand.setCommand(join(" ", getStrings(ctx.token())));
            // The default user fills only an empty user name, so an explicit user set through "job
            // user" is never overwritten here.
            if (isNullOrEmpty(job.getUserName()) && !isNullOrEmpty(defaultJobUserName))
                job.setUserName(defaultJobUserName);
            command = new JobCommand(job, UPDATE);
        }

        /**
         * Empties a webhook job's content.
         */
        @Override
        @Usage(name = "job content", args = "clear <name>", description = "Clear the webhook jobs content")
        public void exitJobContentClear(CommandsParser.JobContentClearContext ctx) {
            if (wasError()) return;
            Name name = getName(ctx.uri());
            URLJob job = getURLJob(name);
            if (job == null) return;
            // Returns without a message only when there is nothing to clear and the stored job is
            // already a URLJob. If getJob gives some other type, the UPDATE is still sent, so the
            // URLJob from getURLJob is what gets stored.
            if (!job.hasContent() && getJob(name) instanceof URLJob) return;
            job.clearContent();
            command = new JobCommand(job, UPDATE);
        }

        /**
         * Child 1 is compared with "set": "set" replaces all content with this one string, and any
         * other word appends it as a further entry.
         */
        @Override
        @Usage(name = "job content", args = "(add|set) <name> <content>", description = "Set or add to the webhook jobs content")
        public void exitJobContentAdd(CommandsParser.JobContentAddContext ctx) {
            if (wasError()) return;
            Name name = getName(ctx.uri());
            URLJob job = getURLJob(name);
            if (job == null) return;
            boolean set = childEquals(ctx, 1, "set");
            String content = getString(ctx.token());
            if (set) job.setContent(new String[]{content});
            else job.addContent(new String[]{content});
            command = new JobCommand(job, UPDATE);
        }

        /**
         * Sets the host for a command job.
         */
        @Override
        @Usage(name = "job host", args = "<name> <host>", description = "Define the job type as command, and set the host on which to run the jobs command/s.")
        public void exitJobHost(CommandsParser.JobHostContext ctx) {
            if (wasError()) return;
            CommandJob job = getCommandJob(getName(ctx.uri()));
            if (job == null) return;
            // A ContainerJob is swapped for a CommandJob copy, so giving a host turns a container
            // job into a plain command job.
            if (job instanceof ContainerJob) job = new CommandJob(job);
            job.setHostName(ctx.word().getText());
            // The lookup runs only when the melrelix.check.hosts.exist config is TRUE. Because
            // it resolves through DNS, it can block.
            if (checkHostsExist) {
                try {
                    InetAddress.getByName(job.getHostName());
                } catch (UnknownHostException e) {
                    // The error is reported and the method returns before command is set, so an
                    // unknown host never reaches the UPDATE.
                    parseError(Localise.format("Unknown host: %s", job.getHostName()));
                    return;
                }
            }
            command = new JobCommand(job, UPDATE);
        }

        /**
         * Sets the container image. The name is taken as the raw text of ctx.word() with no check
         * beyond the grammar.
         */
        @Override
        @Usage(name = "job image", args = "<name> <image>", description = "Define the container image to run the job within.")
        public void exitJobImage(CommandsParser.JobImageContext ctx) {
            if (wasError()) return;
            ContainerJob job = getContainerJob(getName(ctx.uri()));
            if (job == null) return;
            job.setImageName(ctx.word().getText());
            command = new JobCommand(job, UPDATE);
        }

        /**
         * Removes a command job's input lines.
         */
        @Override
        @Usage(name = "job input", args = "clear <name>", description = "Clear the jobs input line/s")
        public void exitJobInputClear(CommandsParser.JobInputClearContext ctx) {
            if (wasError()) return;
            Name name = getName(ctx.uri());
            CommandJob job = getCommandJob(name);
            // The extra getJob check means nothing is sent unless the stored job is already a
            // CommandJob; a job of another type is not converted here.
            if (job == null || !(getJob(name) instanceof CommandJob)) return;
            Command jCommand = job.getCommand();
            // With no Command or no input there is nothing to clear, so no message is produced.
            if (jCommand == null || !jCommand.hasInput()) return;
            jCommand.clearInput();
            command = new JobCommand(job, UPDATE);
        }

        /**
         * Replaces ("set") or extends (any other word) the input lines of the job's command with
         * one line. A START Command is created first when the job has none, so input can be given
         * before the command itself.
         */
        @Override
        @Usage(name = "job input", args = "(add|set) <name> <line>", description = "Set or add to the command jobs input line/s")
        public void exitJobInputAdd(CommandsParser.JobInputAddContext ctx) {
            if (wasError()) return;
            CommandJob job = getCommandJob(getName(ctx.uri()));
            if (job == null) return;
            boolean set = childEquals(ctx, 1, "set");
            String input = getString(ctx.token());
            Command jCommand = job.getCommand();
            if (jCommand == null) {
                jCommand = new Command(Job.Action.START);
                job.setCommand(jCommand);
            }
            if (set) jCommand.setInput(new String[]{input});
            else jCommand.addInput(new String[]{input});
            command = new JobCommand(job, UPDATE);
        }

        /**
         * Clears a SQL job's statements, but only when the stored job is already an SQLJob and has
         * SQL. Otherwise no message is sent.
         */
        @Override
        @Usage(name = "job sql", args = "clear <name>", description = "Clear the jobs sql line/s")
        public void exitJobSQLClear(CommandsParser.JobSQLClearContext ctx) {
            if (wasError()) return;
            Name name = getName(ctx.uri());
            SQLJob job = getSQLJob(name);
            if (job == null || !(getJob(name) instanceof SQLJob) || !job.hasSQL()) return;
            job.clearSQL();
            command = new JobCommand(job, UPDATE);
        }

        /**
         * Sets a SQL job's statements from one token.
         */
        @Override
        @Usage(name = "job sql", args = "(add|set) <name> <line>", description = "Set or add to the command jobs sql line/s")
        public void exitJobSQLAdd(CommandsParser.JobSQLAddContext ctx) {
            if (wasError()) return;
            SQLJob job = getSQLJob(getName(ctx.uri()));
            if (job == null) return;
            boolean set = childEquals(ctx, 1, "set");
            // The regex "\\n" splits on newline characters, and String.split drops trailing empty
            // strings: "a\nb\n" gives ["a", "b"].
            String[] lines = getString(ctx.token()).split("\\n");
            // With "set" the lines replace the job's SQL through setSQL.
            if (set) job.setSQL(lines);
            else job.addInput(lines);
            command = new JobCommand(job, UPDATE);
        }

        /**
         * Sets the user name that the command runs under.
         */
        @Override
        @Usage(name = "job user", args = "<name> <user>", description = "Define the job type as command, and set the user under which to run the jobs command/s as.")
        public void exitJobUser(CommandsParser.JobUserContext ctx) {
            if (wasError()) return;
            CommandJob job = getCommandJob(getName(ctx.uri()));
            if (job == null) return;
            // Unlike exitJobCmd, this always overwrites the user, including any value that came
            // from defaultJobUserName.
            job.setUserName(ctx.word().getText());
            command = new JobCommand(job, UPDATE);
        }

        /**
         * Sets the mail recipient after checking it with isValidAddress.
         */
        @Override
        @Usage(name = "job email", args = "<name> <address>", description = "Define the job type as email, and set the email address.")
        public void exitJobEmail(CommandsParser.JobEmailContext ctx) {
            if (wasError()) return;
            MailJob job = getMailJob(getName(ctx.uri()));
            if (job == null) return;
            String address = ctx.token().getText();
            if (!isValidAddress(address)) {
                // A bad address goes through outputError rather than parseError, then the method
                // returns without setting command.
                outputError("Invalid email address: %s", address);
                return;
            }
            job.setRecipient(address);
            command = new JobCommand(job, UPDATE);
        }

        @Override
        @Usage(name = "job subject", args = "<name> <subject>", description = "Define the job type as email, and set the email subject.")
        public void exitJobSubject(CommandsParser.JobSubjectContext ctx) {
            if (wasError()) return;
            MailJob job = getMailJob(getName(ctx.uri()));
            if (job == null) return;
            // Sets the mail subject to the token's string value; no other check is made.
            job.setSubject(getString(ctx.token()));
            command = new JobCommand(job, UPDATE);
        }

        /**
         * Sets the mail body.
         */
        @Override
        @Usage(name = "job message", args = "<name> <message>", description = "Define the job type as email, and set the email message.")
        public void exitJobMessage(CommandsParser.JobMessageContext ctx) {
            if (wasError()) return;
            MailJob job = getMailJob(getName(ctx.uri()));
            if (job == null) return;
            // The pattern is a space, a backslash and the letter n, typed literally. So the input
            // Hi \nthere becomes "Hi", a real newline and "there". A backslash-n with no space
            // before it is left as typed.
            job.setMessage(getString(ctx.token()).replace(" \\n", "\n"));
            command = new JobCommand(job, UPDATE);
        }

        /**
         * Sets a webhook job's URL and, when given, its HTTP method.
         */
        @Override
        @Usage(name = "job url", args = "<name> (get|post|put|patch|delete|sql)? <url>", description = "Define the job type as webhook/sql, and set its URL.")
        public void exitJobUrl(CommandsParser.JobUrlContext ctx) {
            if (wasError()) return;
            URLJob job = getURLJob(getName(ctx.uri()));
            if (job == null) return;
            String url = getString(ctx.token());
            try {
                // java.net.URL rejects strings with an unknown or missing protocol by throwing
                // MalformedURLException. That is reported here, and the job is left unsent.
                job.setURL(new URL(url));
            } catch (MalformedURLException e) {
                outputError("Invalid URL: %s", url);
                return;
            }
            if (ctx.urlMethod() != null)
                job.setMethod(URLJob.Method.valueOf(ctx.urlMethod().getText().toUpperCase()));
            command = new JobCommand(job, UPDATE);
        }

        /**
         * Sets a SQL job's connection target as a URI.
         */
        @Override
        public void exitJobSql(CommandsParser.JobSqlContext ctx) {
            if (wasError()) return;
            SQLJob job = getSQLJob(getName(ctx.uri()));
            if (job == null) return;
            String url = getString(ctx.token());
            try {
                // Braces are encoded before parsing because java.net.URI rejects raw "{" and "}".
                // The error message still shows the string exactly as typed.
                job.setURL(new URI(encodeBraces(url)));
            } catch (URISyntaxException e) {
                outputError("Invalid URL: %s", url);
                return;
            }
            command = new JobCommand(job, UPDATE);
        }

        /**
         * Sets a trigger job's delay.
         */
        @Override
        @Usage(name = "job delay", args = "<name> <period> (seconds|minutes|hours)", description = "Define the job type as trigger, and set its delay period.")
        public void exitJobDelay(CommandsParser.JobDelayContext ctx) {
            if (wasError()) return;
            TriggerJob job = getTriggerJob(getName(ctx.uri()));
            if (job == null) return;
            // The period text is the number plus the unit word, for example "30 minutes". It is
            // passed to Period along with Period.Unit.HOUR, and Period rejects text it cannot
            // parse with IllegalArgumentException.
            String period = ctx.NUMBER().getText() + " " + getChild(ctx, 3);
            try {
                job.setDelay(new Period(period, Period.Unit.HOUR));
            } catch (IllegalArgumentException e) {
                parseError("Invalid delay period: %s", period);
                return;
            }
            command = new JobCommand(job, UPDATE);
        }

        /**
         * Adds or removes an ALL-type start condition. Child 3 holds the state or result word. A
         * period string such as "2 hours" is built only when there are more than 8 children, which
         * is the "in last <period>" form.
         */
        @Override
        @Usage(name = "job condition", args = "(add|delete) <name> (running|stopped|success|failed|error|exception|missed|killed) <name> [in last <period> (seconds|minutes|hours|days)]", description = "Add/delete a job start condition.")
        public void exitJobCondition(CommandsParser.JobConditionContext ctx) {
            parseConditionTrigger(getName(ctx.uri(0)), getName(ctx.uri(1), false), Condition.Type.ALL, getChild(ctx, 3),
                    ctx.getChildCount() > 8 ? ctx.NUMBER().getText() + " " + ctx.getChild(8) : null,
                    childEquals(ctx, 1, "add"));
        }

        /**
         * Adds or removes an ANY-type condition, which never has a period.
         */
        @Override
        @Usage(name = "job trigger", args = "(add|delete) <name> (running|stopped|success|failed|error|exception|missed|killed) <name>", description = "Add/delete a job start condition.")
        public void exitJobTrigger(CommandsParser.JobTriggerContext ctx) {
            parseConditionTrigger(getName(ctx.uri(0)), getName(ctx.uri(1), false), Condition.Type.ANY, getChild(ctx, 3),
                    null, childEquals(ctx, 1, "add"));
        }

        /**
         * Shared by exitJobCondition and exitJobTrigger. It checks wasError here because the
         * callers skip that check, maps the word to a state or a result and validates the optional
         * period. It then adds or removes the Condition and sends the job as an UPDATE.
         */
        private void parseConditionTrigger(Name source, Name target, Condition.Type type, String stateResult, String period, boolean addCondition) {
            if (wasError()) return;
            Job job = getJob(source);
            if (job == null) return;
            // Triggers and schedules exclude each other, so an ANY condition is refused on a job
            // that already has a schedule. ALL conditions are not checked this way.
            if (type == Condition.Type.ANY && job.hasSchedule()) {
                parseError("Job cannot have both triggers and schedules.");
                return;
            }
            Status.State state = null;
            Status.Result result = null;
            // "running" and "stopped" set a state; every other accepted word sets a result, so
            // exactly one of the two is non-null.
            switch (stateResult) {
                case "running":
                    state = RUNNING;
                    break;
                case "stopped":
                    state = STOPPED;
                    break;
                case "success":
                    result = SUCCESS;
                    break;
                case "failed":
                    result = FAILED;
                    break;
                case "error":
                    result = ERROR;
                    break;
                case "exception":
                    result = EXCEPTION;
                    break;
                case "missed":
                    result = MISSED;
                    break;
                case "killed":
                    result = KILLED;
                    break;
                default:
                    parseError("Unsupported condition: %s", stateResult);
                    return;
            }
            Period maxAge;
            // With no period the condition has no age limit, because maxAge is null.
            if (period != null) {
                try {
                    maxAge = new Period(period);
                } catch (IllegalArgumentException e) {
                    parseError("Invalid condition period: %s", period);
                    return;
                }
                // A zero value such as "0 minutes" parses but is rejected here, so an age limit
                // always covers at least one unit.
                if (maxAge.getValue() < 1) {
                    parseError("Condition period must be greater than 0.");
                    return;
                }
            } else maxAge = null;
            Condition condition = new Condition(type, target, state, result, maxAge);
            // Adding passes the type separately; removing relies on a Condition built from the
            // same values matching the stored one.
            if (addCondition) job.addCondition(condition, type);
            else job.removeCondition(condition);
            command = new JobCommand(job, UPDATE);
        }

        /**
         * Adds or removes a calendar schedule.
         */
        @Override
        @Usages({
                @Usage(name = "job schedule", args = "(add|delete) <name> calendar (<offset> (seconds|minutes|hours))? (before|after)? (start|end|both)?", description = "Add/delete a calendar start schedule to the specified job."),
                @Usage(name = "job schedule", args = "(add|delete) <name> calendar <offset> (seconds|minutes|hours) (inside|outside)", description = "Add/delete a calendar start schedule to the specified job.")
        })
        public void exitJobCalendarSchedule(CommandsParser.JobCalendarScheduleContext ctx) {
            if (wasError()) return;
            // Defaults used when the tail does not give a value: START boundary, BEFORE direction
            // and a 0-second offset.
            Boundary boundary = START;
            Direction offsetDirection = BEFORE;
            Period offset = new Period(0, Period.Unit.SECOND);
            Job job = getJob(getName(ctx.uri()));
            if (job == null) return;
            boolean add = childEquals(ctx, 1, "add");
            List<String> tokens = getStrings(ctx);
            // Each token from index 4 on is upper-cased and tried in turn as a Boundary, a
            // Direction, a Period unit (with one trailing S removed) and an integer. A later token
            // overrides an earlier one of the same kind, and tokens that match nothing are
            // skipped. For "30 seconds inside", 30 becomes the value, SECONDS becomes unit SECOND
            // and INSIDE becomes the direction.
            for (String token : tokens.subList(4, tokens.size())) {
                token = token.toUpperCase();
                try {
                    boundary = Boundary.valueOf(token);
                } catch (IllegalArgumentException e) {
                    try {
                        offsetDirection = Direction.valueOf(token);
                    } catch (IllegalArgumentException e1) {
                        try {
                            offset.setUnit(Period.Unit.valueOf(token.endsWith("S") ? token.substring(0, token.length() - 1) : token));
                        } catch (IllegalArgumentException e2) {
                            try {
                                offset.setValue(Integer.parseInt(token));
                            } catch (NumberFormatException e3) {
                                //ignore as it's not required
                            }
                        }
                    }
                }
            }
            // INSIDE and OUTSIDE always apply to both boundaries, so any boundary word given with
            // them is discarded.
            if (offsetDirection == INSIDE || offsetDirection == OUTSIDE) boundary = BOTH;
            Schedule schedule = new CalendarSchedule(boundary, offsetDirection, offset);
            // addRemoveSchedule reports through its boolean result whether an UPDATE should be
            // sent.
            if (addRemoveSchedule(job, schedule, add))
                command = new JobCommand(job, UPDATE);
        }

        /**
         * Adds or removes a cron schedule.
         */
        @Override
        @Usage(name = "job schedule", args = "(add|delete) <name> cron [<second>] <minute> <hour> <mday> <mon> <wday> [<year>]", description = "Add/delete a cron start schedule to the specified job.")
        public void exitJobCronSchedule(CommandsParser.JobCronScheduleContext ctx) {
            if (wasError()) return;
            Job job = getJob(getName(ctx.uri()));
            if (job == null) return;
            boolean add = childEquals(ctx, 1, "add");
            List<String> tokens = getStrings(ctx.token());
            // A 5-field expression gets "0" as a leading seconds field: "0 12 * * 1-5" becomes "0
            // 0 12 * * 1-5". Expressions with 6 or more fields are used as given.
            if (tokens.size() < 6) tokens.add(0, "0");
            String expression = join(" ", tokens);
            // Both the validity check and the CronSchedule constructor can reject the expression;
            // either way the same message is reported and nothing is sent.
            if (!CronSchedule.isValidExpression(expression)) {
                parseError(Localise.format("Invalid cron expression: %s", expression));
                return;
            }
            CronSchedule schedule;
            try {
                schedule = new CronSchedule(expression);
            } catch (ParseException e) {
                parseError(Localise.format("Invalid cron expression: %s", expression));
                return;
            }
            if (addRemoveSchedule(job, schedule, add))
                command = new JobCommand(job, UPDATE);
        }
    }
}
