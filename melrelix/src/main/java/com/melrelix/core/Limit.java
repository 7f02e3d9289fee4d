package com.melrelix.core;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoLimit;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Counts of calendars, jobs and executions used, each against its maximum. A maximum of
 * Long.MAX_VALUE or Integer.MAX_VALUE, or below 0, means unlimited. Executions are counted from
 * an epoch at which the counter was reset.
 */
public class Limit implements Message<Limit> {

	private static final String MESSAGE_TAG = "limit";

	/**
	 * This is the hash of a fixed literal, and String.hashCode is defined by the language, so the
	 * type is the same on every JVM. Changing the literal changes the type.
	 */
	private static final int MESSAGE_TYPE = "com.melrelix.core.Limit".hashCode();

	private long calendars;
	private long maxCalendars;
	private long jobs;
	private long maxJobs;
	private long executions;
	private long maxExecutions;
	private long executionsEpoch;

	/**
	 * Used before fromProto. Every field starts at 0, and a maximum of 0 counts as limited.
	 */
	public Limit() {
	}

	/**
	 * @param executionsEpoch when the execution counter was last reset, in milliseconds
	 */
	public Limit(long calendars, long maxCalendars, long jobs, long maxJobs, long executions, long maxExecutions,
			long executionsEpoch) {
		this.calendars = calendars;
		this.maxCalendars = maxCalendars;
		this.jobs = jobs;
		this.maxJobs = maxJobs;
		this.executions = executions;
		this.maxExecutions = maxExecutions;
		this.executionsEpoch = executionsEpoch;
	}

	public long getCalendars() {
		return calendars;
	}

	public long getMaxCalendars() {
		return maxCalendars;
	}

	public long getJobs() {
		return jobs;
	}

	public long getMaxJobs() {
		return maxJobs;
	}

	public long getExecutions() {
		return executions;
	}

	public long getMaxExecutions() {
		return maxExecutions;
	}

	public long getExecutionsEpoch() {
		return executionsEpoch;
	}

	private static boolean isUnlimited(long max) {
		// 0 is a real limit that allows nothing. Any negative value, 2147483647 and Long.MAX_VALUE
		// all mean unlimited.
		return max < 0 || max == Long.MAX_VALUE || max == Integer.MAX_VALUE;
	}

	/**
	 * @return true if any of the maximums is limited
	 */
	public boolean hasLimits() {
		return !isUnlimited(maxCalendars) || !isUnlimited(maxJobs) || !isUnlimited(maxExecutions);
	}

	/**
	 * @return "used/max", e.g. "3/10", with "-" for an unlimited maximum, e.g. "3/-"
	 */
	public static String format(long used, long max) {
		// format(3, 0) gives "3/0", while format(3, -1) and format(3, Long.MAX_VALUE) give "3/-".
		return used + "/" + (isUnlimited(max) ? "-" : Long.toString(max));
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
	public ProtoLimit.Limit.Builder toProto() {
		// The builder is returned unbuilt so callers can add to it before building.
		return ProtoLimit.Limit.newBuilder()
				.setCalendars(calendars)
				.setMaxCalendars(maxCalendars)
				.setJobs(jobs)
				.setMaxJobs(maxJobs)
				.setExecutions(executions)
				.setMaxExecutions(maxExecutions)
				.setExecutionsEpoch(executionsEpoch);
	}

	@Override
	public Limit fromProto(byte[] data) throws InvalidProtocolBufferException {
		// If parsing throws, no field has been changed yet. Fields absent from the data read as 0.
		ProtoLimit.Limit proto = ProtoLimit.Limit.parseFrom(data);
		calendars = proto.getCalendars();
		maxCalendars = proto.getMaxCalendars();
		jobs = proto.getJobs();
		maxJobs = proto.getMaxJobs();
		executions = proto.getExecutions();
		maxExecutions = proto.getMaxExecutions();
		executionsEpoch = proto.getExecutionsEpoch();
		return this;
	}
}
