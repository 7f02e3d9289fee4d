/*
 * Defines a job type whose START reports RUNNING and then, after its delay, SUCCESS, and whose
 * KILL cancels a pending run and reports KILLED. A single daemon scheduler thread, shared by every
 * instance, runs the delayed completions. The static delayed map is keyed by job name and holds at
 * most one pending run per name, so any TriggerJob with the same name sees and cancels that run.
 * The delay round-trips through JSON, protobuf and diff as a Period; zero means immediate and is
 * left out of the output.
 */
package com.melrelix.core.job;

import com.melrelix.core.ArrayUtils;
import com.melrelix.core.Diff;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A job that does nothing but succeed, after a delay, so that the jobs it triggers start. It runs
 * where it is executed: a start reports RUNNING, then SUCCESS once the delay has passed; a kill
 * before then reports KILLED.
 */
public class TriggerJob extends Job {

	static final Logger logger = LogUtils.getLogger(TriggerJob.class);

	private static final int MESSAGE_TYPE = "com.melrelix.core.job.TriggerJob".hashCode();

	private static final List<Property.Type> propertyTypes = ArrayUtils.asList(Property.Type.VARIABLE);

	public static final String JSON_DELAY = "delay";

	/**
	 * With one thread, completions run one at a time. As a daemon thread, it does not keep the JVM
	 * alive.
	 */
	private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "TriggerJob.delay");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * The runs waiting for their delay, by job name.
	 */
	private static final Map<Name, ScheduledFuture<?>> delayed = new ConcurrentHashMap<Name, ScheduledFuture<?>>();

	private Period delay = new Period(0, Period.Unit.SECOND);

	public TriggerJob() {
		init();
	}

	public TriggerJob(Job job) {
		super(job);
		init();
		// Copying from another TriggerJob shares its Period object. Copying from any other job
		// type leaves the delay at zero.
		if (job instanceof TriggerJob)
			delay = ((TriggerJob) job).delay;
	}

	public TriggerJob(Name name) {
		this(name, null);
	}

	public TriggerJob(Name name, PropertyDefaults defaults) {
		super(name, defaults);
		init();
		// An unreadable template delay is logged and the zero default is kept, so construction
		// does not fail on it.
		if (defaults != null) {
			String s = defaults.getTemplateValue(JSON_DELAY);
			if (!StringUtils.isNullOrEmpty(s)) {
				try {
					delay = new Period(s);
				} catch (IllegalArgumentException e) {
					Localise.logInfo(logger, "Invalid %1$s - %2$s - %3$s", JSON_DELAY, s, e.getMessage());
				}
			}
		}
	}

	private void init() {
		addAction(Job.Action.START);
		addAction(Job.Action.KILL);
	}

	@Override
	public Job.Type getType() {
		return Job.Type.TRIGGER;
	}

	@Override
	public boolean isEchoJob() {
		return false;
	}

	@Override
	public Property.Type getDefaultPropertyType() {
		return Property.Type.VARIABLE;
	}

	@Override
	public List<Property.Type> getPropertyTypes() {
		return propertyTypes;
	}

	public Period getDelay() {
		return delay;
	}

	public TriggerJob setDelay(Period delay) {
		this.delay = delay;
		return this;
	}

	@Override
	public void execute(Action action, long startTimestamp, Trigger trigger, Status triggerStatus) {
		final Name name = getName();
		if (action == Action.START) {
			setStatus(new Status(name, Status.State.RUNNING));
			// The one-element array lets the task see its own future, which exists only after
			// schedule returns.
			final ScheduledFuture<?>[] run = new ScheduledFuture<?>[1];
			// Holding this lock while scheduling and registering makes the task, even at zero
			// delay, wait at its own synchronized block until run[0] is set and in the map.
			synchronized (run) {
				run[0] = executor.schedule(() -> {
					synchronized (run) {
						ScheduledFuture<?> current = delayed.get(name);
						// If a newer START replaced this entry, the task returns without
						// reporting. For example, a second START puts its future, cancels the
						// first, and a first task already begun finds a different future and
						// stops.
						if (current != null && current != run[0])
							return;
						delayed.remove(name, run[0]);
					}
					setStatus(new Status(name, Status.Result.SUCCESS));
				}, delay.getMilliseconds(), TimeUnit.MILLISECONDS);
				// cancel(false) does not interrupt a task that has already started; the check
				// inside the task stops such a task instead.
				ScheduledFuture<?> previous = delayed.put(name, run[0]);
				if (previous != null)
					previous.cancel(false);
			}
		}
		else if (action == Action.KILL) {
			// KILLED is reported only when cancel stops the run before its task starts. A task
			// already running finds no entry and still reports SUCCESS, and with no pending run
			// nothing is reported.
			ScheduledFuture<?> future = delayed.remove(name);
			if (future != null && future.cancel(false))
				setStatus(new Status(name, Status.Result.KILLED));
		}
	}

	@Override
	public JSONObject diff(Job that, boolean showSecrets) {
		JSONObject diffs = super.diff(that, showSecrets);
		if (that instanceof TriggerJob) {
			JSONArray diff = Diff.diff(delay.toString(true), ((TriggerJob) that).delay.toString(true));
			if (diff.length() > 0)
				diffs.put(JSON_DELAY, diff);
		}
		return diffs;
	}

	@Override
	public JSONObject toJSON(boolean showSecrets) {
		JSONObject json = super.toJSON(showSecrets);
		// A zero delay is left out, and fromJSON reads a missing key as zero, so the value
		// round-trips.
		if (delay.getMilliseconds() > 0)
			json.put(JSON_DELAY, delay.toString(true));
		return json;
	}

	@Override
	public TriggerJob fromJSON(JSONObject json) {
		super.fromJSON(json);
		if (json.has(JSON_DELAY)) {
			try {
				delay = new Period(json.getString(JSON_DELAY));
			} catch (IllegalArgumentException e) {
				throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_DELAY, json.get(JSON_DELAY).toString()));
			}
		}
		else
			delay = new Period(0, Period.Unit.SECOND);
		return this;
	}

	@Override
	public int getMessageType() {
		return MESSAGE_TYPE;
	}

	@Override
	public ProtoJob.Job.Builder toProto(boolean summary) {
		ProtoJob.Job.Builder baseBuilder = super.toProto(summary);
		ProtoJob.TriggerJob.Builder builder = ProtoJob.TriggerJob.newBuilder();
		// Summaries leave the delay out, so fromProto of a summary reads it as zero.
		if (!summary && delay.getMilliseconds() > 0)
			builder.setDelay(delay.toProto());
		baseBuilder.setTriggerExt(builder);
		return baseBuilder;
	}

	@Override
	public TriggerJob fromProto(byte[] data) throws InvalidProtocolBufferException {
		// The extension comes from a separate parse of the same bytes, before super.fromProto
		// fills the base fields.
		ProtoJob.TriggerJob proto = ProtoJob.Job.parseFrom(data).getTriggerExt();
		super.fromProto(data);
		delay = proto.hasDelay() ? new Period().fromProto(proto.getDelay().toByteArray()) : new Period(0, Period.Unit.SECOND);
		return this;
	}
}
