package com.melrelix.core.job;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * The status of a job: its state, the result and exit value of its last run, and when it changed.
 * A status with a result but no active state describes a finished run.
 */
public class Status implements Message<Status>, Comparable<Status> {

	private static final String MESSAGE_TAG = "status";
	/**
	 * The type code is the hash of this fixed string, so changing the string changes the type code
	 * peers expect.
	 */
	private static final int MESSAGE_TYPE = "com.melrelix.core.job.Status".hashCode();

	public static final String JSON_NAME = "name";
	public static final String JSON_STATE = "state";
	public static final String JSON_RESULT = "result";
	public static final String JSON_EXIT_VALUE = "exit";
	public static final String JSON_MESSAGE = "message";
	public static final String JSON_TIMESTAMP = "timestamp";
	public static final String JSON_START_TIMESTAMP = "start";
	public static final String JSON_NEXT_EXECUTION = "next";
	public static final String JSON_TRIGGER = "trigger";
	public static final String JSON_OUTPUT = "output";

	/**
	 * compareTo orders states by declaration, so reordering these constants changes how statuses
	 * with the same name and time sort.
	 */
	public enum State {
		UNKNOWN(Localise.format("Unknown")),
		DISABLED(Localise.format("Disabled")),
		BYPASS(Localise.format("Bypass")),
		WAITING(Localise.format("Waiting")),
		SCHEDULED(Localise.format("Scheduled")),
		STARTING(Localise.format("Starting")),
		RUNNING(Localise.format("Running")),
		STOPPING(Localise.format("Stopping")),
		KILLING(Localise.format("Killing")),
		STOPPED(Localise.format("Stopped"));

		private final String label;

		private static final EnumMap<State, ProtoJob.Status.State> stateMap =
				new EnumMap<State, ProtoJob.Status.State>(State.class, ProtoJob.Status.State.class);

		State(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		/**
		 * @return true for the states of a run in progress
		 */
		public boolean isActive() {
			return this == STARTING || this == RUNNING || this == STOPPING || this == KILLING;
		}

		public static State fromProto(ProtoJob.Status.State state) {
			return stateMap.getA(state);
		}

		public ProtoJob.Status.State toProto() {
			return stateMap.getB(this);
		}
	}

	/**
	 * The result of a run. FAILED stands for the group ERROR, EXCEPTION, MISSED and KILLED.
	 */
	public enum Result {
		UNKNOWN(Localise.format("Unknown")),
		SUCCESS(Localise.format("Success")),
		FAILED(Localise.format("Failed")),
		ERROR(Localise.format("Error")),
		EXCEPTION(Localise.format("Exception")),
		MISSED(Localise.format("Missed")),
		KILLED(Localise.format("Killed"));

		private final String label;

		private static final EnumMap<Result, ProtoJob.Result> resultMap =
				new EnumMap<Result, ProtoJob.Result>(Result.class, ProtoJob.Result.class);

		Result(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		/**
		 * @return true for FAILED and the results it stands for
		 */
		public boolean isFailed() {
			return this == FAILED || this == ERROR || this == EXCEPTION || this == MISSED || this == KILLED;
		}

		public static Result fromProto(ProtoJob.Result result) {
			return resultMap.getA(result);
		}

		public ProtoJob.Result toProto() {
			return resultMap.getB(this);
		}
	}

	/**
	 * Matches statuses by state or result names (case-insensitive), e.g. "running", "stopped",
	 * "success", "failed". An empty filter matches every status.
	 */
	public static class Filter {

		private final List<String> statuses = new ArrayList<String>();
		private final List<State> states = new ArrayList<State>();
		private final List<Result> results = new ArrayList<Result>();

		public Filter() {
		}

		public Filter(List<String> statuses) {
			add(statuses);
		}

		/**
		 * Adds state or result names; a name that is neither is ignored.
		 */
		public Filter add(Collection<String> statuses) {
			for (String status : statuses) {
				// Names are trimmed and upper-cased, so " running " matches RUNNING. A null entry
				// throws. "unknown" adds both State.UNKNOWN and Result.UNKNOWN.
				String s = status.trim().toUpperCase();
				for (State state : State.values()) {
					if (state.name().equals(s) && !states.contains(state))
						states.add(state);
				}
				for (Result result : Result.values()) {
					if (result.name().equals(s) && !results.contains(result))
						results.add(result);
				}
				// The original text is kept even when it matches nothing, and it is kept again if
				// it repeats.
				this.statuses.add(status);
			}
			return this;
		}

		/**
		 * @return the names the filter was made from
		 */
		public List<String> getStatuses() {
			return statuses;
		}

		public boolean isEmpty() {
			// Only recognised names count, so a filter made only of unknown names matches every
			// status.
			return states.isEmpty() && results.isEmpty();
		}

		public Filter reset() {
			statuses.clear();
			states.clear();
			results.clear();
			return this;
		}

		/**
		 * A status matches when its state or its result is one of the filter's; FAILED matches
		 * every failed result.
		 */
		public boolean matches(Status status) {
			if (isEmpty())
				return true;
			if (states.contains(status.getState()) || results.contains(status.getResult()))
				return true;
			// Selecting FAILED also matches ERROR, EXCEPTION, MISSED and KILLED. Selecting ERROR
			// alone does not match FAILED.
			return results.contains(Result.FAILED) && status.getResult().isFailed();
		}
	}

	private Name name;
	private State state = State.UNKNOWN;
	private Result result = Result.UNKNOWN;
	private int exitValue = 0;
	/**
	 * The message is never null: setMessage maps null to "", and toJSON, toProto and compareTo
	 * call methods on it.
	 */
	private String message = "";
	private long timestamp;
	private long startTimestamp;
	/**
	 * -1 means no next execution; toJSON and toProto leave out any negative value.
	 */
	private long nextExecution = -1L;
	private Output output = null;
	private boolean hasOutput = false;
	private Trigger trigger = null;

	public Status() {
	}

	/**
	 * A status for a job that is not running, in the state that matches the job's mode.
	 */
	public Status(Name name, Job.Mode mode) {
		this(name);
		setMode(mode);
	}

	/**
	 * A stopped state without a result means the run succeeded.
	 */
	public Status(Name name, State state) {
		this(name);
		this.state = state;
		// Only STOPPED gets SUCCESS; every other state keeps the result UNKNOWN.
		if (state == State.STOPPED)
			result = Result.SUCCESS;
	}

	/**
	 * A finished run with the given result.
	 */
	public Status(Name name, Result result) {
		this(name);
		this.state = State.STOPPED;
		this.result = result;
	}

	/**
	 * A run that ended with an exception; the stack trace is the output.
	 */
	public Status(Name name, Exception exception) {
		this(name);
		this.state = State.STOPPED;
		this.result = Result.EXCEPTION;
		// An exception without a message falls back to its toString.
		this.message = (exception.getMessage() != null) ? exception.getMessage() : exception.toString();
		setOutput(new Output(exception));
	}

	/**
	 * Copy constructor
	 */
	protected Status(Status that) {
		this.name = that.name;
		this.state = that.state;
		this.result = that.result;
		this.exitValue = that.exitValue;
		this.message = that.message;
		this.timestamp = that.timestamp;
		this.startTimestamp = that.startTimestamp;
		this.nextExecution = that.nextExecution;
		// This is a shallow copy: the output and trigger objects are shared with the source.
		this.output = that.output;
		this.hasOutput = that.hasOutput;
		this.trigger = that.trigger;
	}

	private Status(Name name) {
		this.name = name;
		this.timestamp = System.currentTimeMillis();
		// The start is the creation time, so a new status has a run time of 0.
		this.startTimestamp = timestamp;
	}

	public Name getName() {
		return name;
	}

	public State getState() {
		return state;
	}

	public Status setState(State state) {
		this.state = state;
		return this;
	}

	public Result getResult() {
		return result;
	}

	public Status setResult(Result result) {
		this.result = result;
		return this;
	}

	/**
	 * Shows the mode of the job in the state: DISABLED and BYPASS become the state, and ENABLED
	 * turns such a state back into STOPPED.
	 */
	public Status setMode(Job.Mode mode) {
		if (mode == Job.Mode.DISABLED)
			state = State.DISABLED;
		else if (mode == Job.Mode.BYPASS)
			state = State.BYPASS;
		else if (state == State.DISABLED || state == State.BYPASS || state == State.UNKNOWN)
			state = State.STOPPED;
		return this;
	}

	public Status set(State state, Result result, int exitValue, String message) {
		this.state = state;
		this.result = result;
		this.exitValue = exitValue;
		// This goes through setMessage so a null message becomes "".
		setMessage(message);
		return this;
	}

	public int getExitValue() {
		return exitValue;
	}

	/**
	 * A non-zero exit value of a successful run makes the result ERROR.
	 */
	public Status setExitValue(int exitValue) {
		this.exitValue = exitValue;
		// Only SUCCESS or UNKNOWN turns into ERROR; for example, KILLED with exit 137 stays
		// KILLED. Setting the exit value back to 0 does not restore SUCCESS.
		if (exitValue != 0 && (result == Result.SUCCESS || result == Result.UNKNOWN))
			result = Result.ERROR;
		return this;
	}

	public String getMessage() {
		return message;
	}

	public Status setMessage(String message) {
		this.message = (message != null) ? message : "";
		return this;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Status updateTimestamp() {
		return updateTimestamp(false);
	}

	/**
	 * Sets the timestamp to now; with start, a new run starts now too.
	 */
	public Status updateTimestamp(boolean start) {
		timestamp = System.currentTimeMillis();
		if (start)
			startTimestamp = timestamp;
		return this;
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}

	public Status setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
		return this;
	}

	/**
	 * @return the run time in milliseconds: up to now for an active run, otherwise up to the
	 *         timestamp
	 */
	public long getRunTime() {
		// A start of 0 or less means no run has started. Example: start 1000 and timestamp 4500 on
		// an inactive status give 3500.
		if (startTimestamp <= 0)
			return 0L;
		long end = isActive() ? System.currentTimeMillis() : timestamp;
		// The result is clamped at 0 for a timestamp earlier than the start.
		return Math.max(end - startTimestamp, 0L);
	}

	/**
	 * @return the time of the next scheduled execution, or -1 when there is none
	 */
	public long getNextExecution() {
		return nextExecution;
	}

	public Status setNextExecution(long nextExecution) {
		this.nextExecution = nextExecution;
		return this;
	}

	public boolean hasOutput() {
		return hasOutput;
	}

	public Output getOutput() {
		return output;
	}

	public Status setOutput(Output output) {
		// Empty output counts as no output.
		return setOutput(output, output != null && !output.isEmpty());
	}

	/**
	 * Sets the output carried by this status and whether the run has output; the output may be
	 * left out (null) while the run still has output kept elsewhere.
	 */
	public Status setOutput(Output output, boolean hasOutput) {
		this.output = output;
		this.hasOutput = hasOutput;
		return this;
	}

	public boolean hasTrigger() {
		return trigger != null;
	}

	public Trigger getTrigger() {
		return trigger;
	}

	public Status setTrigger(Trigger trigger) {
		this.trigger = trigger;
		return this;
	}

	public boolean isActive() {
		return state.isActive();
	}

	public boolean isInactive() {
		return !state.isActive();
	}

	public JSONObject toJSON() {
		final JSONObject json = new JSONObject();
		json.put(JSON_NAME, name.toString());
		json.put(JSON_STATE, state.toString());
		json.put(JSON_RESULT, result.toString());
		json.put(JSON_EXIT_VALUE, exitValue);
		if (!message.isEmpty())
			json.put(JSON_MESSAGE, message);
		json.put(JSON_TIMESTAMP, timestamp);
		json.put(JSON_START_TIMESTAMP, startTimestamp);
		if (nextExecution >= 0)
			json.put(JSON_NEXT_EXECUTION, nextExecution);
		if (trigger != null)
			json.put(JSON_TRIGGER, trigger.getText());
		if (output != null)
			json.put(JSON_OUTPUT, output.toJSON());
		return json;
	}

	@Override
	public String toString() {
		return toJSON().toString();
	}

	/**
	 * Two statuses are equal when they describe the same change of the same job: name,
	 * timestamp, state, result, exit value and message.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Status))
			return false;
		// Equality follows compareTo, so output, trigger, start time and next execution are
		// ignored.
		return compareTo((Status) obj) == 0;
	}

	@Override
	public int hashCode() {
		// This hashes the same fields compareTo checks, so equal statuses hash alike.
		return Objects.hash(name, timestamp, state, result, exitValue, message);
	}

	/**
	 * Orders by job name, then by time.
	 */
	@Override
	public int compareTo(Status that) {
		// The name must not be null on either side.
		int i = name.compareTo(that.name);
		if (i != 0)
			return i;
		i = Long.compare(timestamp, that.timestamp);
		if (i != 0)
			return i;
		i = state.compareTo(that.state);
		if (i != 0)
			return i;
		i = result.compareTo(that.result);
		if (i != 0)
			return i;
		i = Integer.compare(exitValue, that.exitValue);
		if (i != 0)
			return i;
		return message.compareTo(that.message);
	}

	@Override
	public String getMessageTag() {
		return MESSAGE_TAG;
	}

	@Override
	public int getMessageType() {
		return MESSAGE_TYPE;
	}

	@Override
	public ProtoJob.Status.Builder toProto() {
		ProtoJob.Status.Builder builder = ProtoJob.Status.newBuilder();
		builder.setName(name.toProto());
		builder.setState(state.toProto());
		builder.setResult(result.toProto());
		// A zero exit value and an empty message are left unset, and fromProto then reads the
		// fields' defaults.
		if (exitValue != 0)
			builder.setExitValue(exitValue);
		if (!message.isEmpty())
			builder.setMessage(message);
		builder.setTimestamp(timestamp);
		builder.setStartTimestamp(startTimestamp);
		if (nextExecution >= 0)
			builder.setNextExecution(nextExecution);
		if (output != null)
			builder.setOutput(output.toProto());
		// hasOutput is written separately from output, because the output may be left out while
		// the run still has output.
		if (hasOutput)
			builder.setHasOutput(true);
		if (trigger != null)
			builder.setTrigger(trigger.toProto());
		return builder;
	}

	@Override
	public Status fromProto(byte[] data) throws InvalidProtocolBufferException {
		ProtoJob.Status proto = ProtoJob.Status.parseFrom(data);
		name = new Name(proto.getName());
		state = State.fromProto(proto.getState());
		result = Result.fromProto(proto.getResult());
		exitValue = proto.getExitValue();
		message = proto.getMessage();
		timestamp = proto.getTimestamp();
		startTimestamp = proto.getStartTimestamp();
		// A missing next execution comes back as -1, matching toProto leaving out negative values.
		nextExecution = proto.hasNextExecution() ? proto.getNextExecution() : -1L;
		output = proto.hasOutput() ? new Output().fromProto(proto.getOutput().toByteArray()) : null;
		// This is read on its own, not derived from output, so a status sent without its output
		// still reports it.
		hasOutput = proto.getHasOutput();
		trigger = proto.hasTrigger() ? new Trigger().fromProto(proto.getTrigger().toByteArray()) : null;
		return this;
	}
}
