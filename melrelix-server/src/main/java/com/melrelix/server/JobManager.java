package com.melrelix.server;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.job.Condition;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.JobModeValidator;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.Trigger;
import com.melrelix.core.schedule.Schedule;
import com.melrelix.messaging.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.TriggerListenerSupport;

/**
 * Schedules and executes jobs. Each job's schedules become Quartz triggers of the job's Quartz
 * details; Quartz only fires them, and a fired trigger executes the job through
 * {@link #executeJob(Name, Trigger, Status, Job.Action, boolean, boolean)}, as do job flows (from
 * {@link JobStatusManager}) and start and kill requests.
 */
public class JobManager {
	private static final Logger logger = LogUtils.getLogger(JobManager.class);

	/**
	 * The outcome of a request to execute a job action
	 */
	public enum ExecuteResult {
		STARTED(Localise.format("Job started")),
		EXECUTED(Localise.format("Job action sent")),
		BYPASSED(Localise.format("Job is bypassed")),
		NOT_FOUND(Localise.format("Job not found")),
		UNSUPPORTED(Localise.format("Job does not support the action")),
		DISABLED(Localise.format("Job is disabled")),
		CONDITION_NOT_MET(Localise.format("Job conditions not met")),
		ACTIVE(Localise.format("Job is already running")),
		MISSED_QUEUE(Localise.format("Job is already running - start queued")),
		NOT_ACTIVE(Localise.format("Job is not running")),
		FAILED(Localise.format("Job could not be executed"));

		private final String message;

		private ExecuteResult(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}

	private HazelcastInstance hazelcast;
	private IMap<Name, Job> jobs;
	private IMap<Name, Long> activeJobs;
	private IMap<Name, Status> jobStatuses;
	private Scheduler scheduler;
	private JobStatusManager jobStatusManager;

	/**
	 * Creates the job manager of a Hazelcast instance with its own Quartz scheduler (in memory), and
	 * gives it to the instance's {@link JobStatusManager}, which starts handling status updates.
	 * Create one per instance.
	 *
	 * @param hazelcast
	 *            The Hazelcast instance
	 * @throws SchedulerException
	 *             If the scheduler cannot be created
	 */
	public JobManager(HazelcastInstance hazelcast) throws SchedulerException {
		this.hazelcast = hazelcast;
		this.jobs = Hazelcast.getJobMap(hazelcast);
		this.activeJobs = Hazelcast.getJobActiveMap(hazelcast);
		this.jobStatuses = Hazelcast.getJobStatusMap(hazelcast);
		Job.setHazelcast(hazelcast);

		Properties properties = new Properties();
		// Scheduler names are shared across the JVM, so each Hazelcast instance gets its own.
		properties.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "MelreLix-" + hazelcast.getName());
		// With the RAM job store, triggers exist only in this JVM; start rebuilds them from the
		// shared job map and nothing survives a restart.
		properties.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, org.quartz.simpl.RAMJobStore.class.getName());
		properties.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_CLASS, org.quartz.simpl.SimpleThreadPool.class.getName());
		properties.setProperty("org.quartz.threadPool.threadCount", "4");
		this.scheduler = new StdSchedulerFactory(properties).getScheduler();
		// Every fired trigger of this scheduler goes through ScheduleListener, which runs the job
		// through executeJob.
		this.scheduler.getListenerManager().addTriggerListener(new ScheduleListener());

		// Done last so the maps and scheduler are set before setJobManager starts the update
		// thread that calls back into this manager.
		this.jobStatusManager = JobStatusManager.getInstance(hazelcast, this);
	}

	/**
	 * Schedules the jobs this member holds and starts the scheduler
	 *
	 * @throws SchedulerException
	 *             If the scheduler cannot be started
	 */
	public void start() throws SchedulerException {
		// Only entries owned by this member are scheduled, so across the cluster each job gets its
		// triggers on one member.
		for (Name name : this.jobs.localKeySet()) {
			Job job = this.jobs.get(name);
			if (job != null)
				schedule(job);
		}
		// Started after scheduling, so no trigger fires while this member's jobs are only partly
		// scheduled.
		this.scheduler.start();
	}

	/**
	 * Stops the scheduler
	 */
	public void shutdown() {
		try {
			// With true, shutdown waits for executing Quartz jobs to complete before it returns.
			this.scheduler.shutdown(true);
		}
		catch (SchedulerException e) {
			Localise.logError(logger, e, "Could not stop scheduler - %s", e.getMessage());
		}
	}

	/**
	 * @param name
	 *            The job name
	 * @return The stored job, or {@code null} if there is none
	 */
	public Job getJob(Name name) {
		return this.jobs.get(name);
	}

	/**
	 * @param name
	 *            The job name
	 * @return The earliest next fire time of the job's schedules, or -1 when there is none
	 */
	public long getNextExecution(Name name) {
		// The smallest fire time wins: triggers next due at 5,000 and 3,000 give 3,000. Triggers
		// with no next fire time are skipped; with none left the result stays -1.
		long next = -1L;
		try {
			for (org.quartz.Trigger trigger : this.scheduler.getTriggersOfJob(Job.getKey(name))) {
				Date time = trigger.getNextFireTime();
				if (time != null && (next < 0 || time.getTime() < next))
					next = time.getTime();
			}
		}
		catch (SchedulerException e) {
			Localise.logError(logger, e, "Could not get schedule of %1$s - %2$s", name, e.getMessage());
		}
		return next;
	}

	/**
	 * (Re)schedules a job from its schedules: its existing triggers are removed and, unless the
	 * job's effective mode is DISABLED, one trigger is added per schedule. The job's status then
	 * gets its next execution time (its state follows on the next status write).
	 *
	 * @param job
	 *            The job
	 */
	public void schedule(Job job) {
		Name name = job.getName();
		// Deleting the Quartz job removes all its triggers, so a schedule dropped from the job
		// does not keep firing.
		removeTriggers(name);
		if (job.hasSchedule() && getMode(job) != Job.Mode.DISABLED) {
			for (Schedule schedule : job.getSchedules()) {
				schedule.setJob(job);
				try {
					// The details are stored with the first trigger only; Quartz rejects storing
					// details for a key that already exists.
					if (this.scheduler.checkExists(job.getKey()))
						this.scheduler.scheduleJob(schedule.getTrigger());
					else
						this.scheduler.scheduleJob(job.getDetails(), schedule.getTrigger());
				}
				catch (SchedulerException e) {
					// A schedule that fails is logged and the remaining schedules are still added.
					Localise.logWarn(logger, "Could not schedule %1$s %2$s - %3$s", name, schedule, e.getMessage());
				}
			}
		}
		// Runs even when nothing was scheduled, so a disabled job's status loses its next
		// execution time (-1).
		this.jobStatusManager.updateNextExecutionTime(name);
	}

	/**
	 * Removes a job's schedules from the scheduler
	 *
	 * @param name
	 *            The job name
	 */
	public void unschedule(Name name) {
		removeTriggers(name);
		this.jobStatusManager.updateNextExecutionTime(name);
	}

	private void removeTriggers(Name name) {
		try {
			// deleteJob removes the details and every trigger of the key; a key that was never
			// scheduled is no error.
			this.scheduler.deleteJob(Job.getKey(name));
		}
		catch (SchedulerException e) {
			Localise.logError(logger, e, "Could not unschedule %1$s - %2$s", name, e.getMessage());
		}
	}

	/**
	 * Executes a job action.<br>
	 * <br>
	 * A start is refused for a disabled job and, when a trigger status is given (a job flow), when
	 * the job's conditions are not met by it; force skips both. A bypassed job is not run: its status
	 * becomes a successful BYPASS, which fires its own listeners. A start of a running job is queued
	 * (MISSED_QUEUE, the caller keeps it) when asked and the job can queue, otherwise it is recorded
	 * as missed. Other actions are sent to a running job.
	 *
	 * @param name
	 *            The job name
	 * @param trigger
	 *            What caused the action (the job whose status started it), or {@code null}
	 * @param triggerStatus
	 *            The status of the triggering job, or {@code null}
	 * @param action
	 *            The action
	 * @param force
	 *            {@code true} to start regardless of the job's mode and conditions
	 * @param queue
	 *            {@code true} to queue a start while the job is running
	 * @return The outcome
	 */
	public ExecuteResult executeJob(Name name, Trigger trigger, Status triggerStatus, Job.Action action, boolean force,
			boolean queue) {
		Job job = getJob(name);
		if (job == null)
			return ExecuteResult.NOT_FOUND;
		// Support is checked before the mode, so an unsupported action on a disabled job reports
		// UNSUPPORTED.
		if (!job.isAction(action))
			return ExecuteResult.UNSUPPORTED;

		if (action == Job.Action.START) {
			Job.Mode mode = getMode(job);
			if (!force) {
				if (mode == Job.Mode.DISABLED)
					return ExecuteResult.DISABLED;
				if (triggerStatus != null && !conditionsMet(job, triggerStatus))
					return ExecuteResult.CONDITION_NOT_MET;
			}

			// The active entry claims the run; JobStatusManager replaces it when the job starts.
			if (this.activeJobs.putIfAbsent(name, System.currentTimeMillis(), job.getStartLimit().getSeconds(),
					TimeUnit.SECONDS) != null) {
				// When this call loses the claim with queue set and a queueable job, nothing is
				// recorded here; the caller must keep the start, otherwise the status gets the
				// result MISSED.
				if (queue && job.canQueue())
					return ExecuteResult.MISSED_QUEUE;
				this.jobStatusManager.setMissed(name, Localise.format("Already running"), trigger, false);
				return ExecuteResult.ACTIVE;
			}

			// Bypass is checked after the claim, so bypassing a running job reports ACTIVE; the
			// claim is dropped at once because nothing runs.
			if (!force && mode == Job.Mode.BYPASS) {
				this.activeJobs.remove(name);
				this.jobStatusManager.setStatus(this.jobStatusManager.getStatus(job)
						.set(Status.State.BYPASS, Status.Result.SUCCESS, 0, Localise.format("Bypassed"))
						.setTrigger(trigger).updateTimestamp(true));
				return ExecuteResult.BYPASSED;
			}

			// This creates a status when the job has none, so setState below finds one instead of
			// logging a non-existent job.
			this.jobStatusManager.getStatus(job);
			this.jobStatusManager.setState(name, Status.State.STARTING, trigger);
		}
		else {
			Status status = this.jobStatusManager.getStatus(name);
			// Actions other than start need both an active entry and a status.
			if (!this.activeJobs.containsKey(name) || status == null)
				return ExecuteResult.NOT_ACTIVE;
			// Only a RUNNING job moves to KILLING; a STARTING job gets the kill action with its
			// state left as is.
			if (action == Job.Action.KILL && status.getState() == Status.State.RUNNING)
				this.jobStatusManager.setState(name, Status.State.KILLING, trigger);
		}

		Status status = this.jobStatusManager.getStatus(name);
		// The start time is read back from the stored status, so expand and execute use the same
		// time as the status; with no status it is now.
		long startTimestamp = (status != null) ? status.getStartTimestamp() : System.currentTimeMillis();
		try {
			job.expand(startTimestamp, trigger, triggerStatus).execute(action, startTimestamp, trigger, triggerStatus);
		}
		catch (Exception e) {
			Localise.logError(logger, e, "Could not execute %1$s - %2$s", name, e.getMessage());
			// A failure is recorded as a new status built from the exception, keeping the trigger
			// and the start time.
			this.jobStatusManager.setStatus(new Status(name, e).setTrigger(trigger).setStartTimestamp(startTimestamp));
			return ExecuteResult.FAILED;
		}
		return (action == Job.Action.START) ? ExecuteResult.STARTED : ExecuteResult.EXECUTED;
	}

	private Job.Mode getMode(Job job) {
		return JobModeValidator.getInstance(this.hazelcast).getMode(job).getMode();
	}

	/**
	 * A job flow starts the job when an ANY condition on the triggering job matches its status, or
	 * when the triggering job is named by an ALL condition and every ALL condition matches (the
	 * others against the current statuses of their jobs).
	 */
	private boolean conditionsMet(Job job, Status triggerStatus) {
		Name triggerName = triggerStatus.getName();
		boolean allNamed = false;
		boolean allMet = true;
		for (Condition condition : job.getConditions()) {
			Name target = condition.getJob();
			// A wildcard condition names the trigger when the trigger's name matches it; an exact
			// one only on equal names.
			boolean named = target.isWildcard() ? triggerName.matches(target) : target.equals(triggerName);
			if (condition.getType() == Condition.Type.ANY) {
				if (named && matches(condition, triggerStatus))
					return true;
			}
			else {
				// At least one ALL condition must name the triggering job. With ALL conditions on
				// a and b, a change of c never starts the job even if a and b match.
				allNamed |= named;
				// Once one ALL condition fails the rest are not evaluated, but the loop goes on so
				// a later ANY condition can still start the job.
				if (allMet && !allMatch(job, condition, triggerStatus))
					allMet = false;
			}
		}
		// With no ALL conditions allNamed stays false, so only an ANY match starts the job.
		return allNamed && allMet;
	}

	/**
	 * An ALL condition is met when the status of its job (of every job with a status that its
	 * wildcard matches, other than the listening job) matches it.
	 */
	private boolean allMatch(Job job, Condition condition, Status triggerStatus) {
		Name target = condition.getJob();
		if (!target.isWildcard())
			return matches(condition,
					target.equals(triggerStatus.getName()) ? triggerStatus : this.jobStatuses.get(target));
		boolean found = false;
		for (Name name : this.jobStatuses.keySet()) {
			// The listening job is skipped, so a wildcard that also covers it never depends on its
			// own status.
			if (!name.matches(target) || name.equals(job.getName()))
				continue;
			if (!matches(condition, name.equals(triggerStatus.getName()) ? triggerStatus : this.jobStatuses.get(name)))
				return false;
			found = true;
		}
		// A wildcard that matches no other job with a status is not met.
		return found;
	}

	/**
	 * A result belongs to a finished run, so a condition on a result only matches an inactive
	 * status. A finished job's status may show SCHEDULED or WAITING (JobStatusManager rewrites
	 * STOPPED for enabled jobs) or BYPASS, so a STOPPED condition matches any inactive state.
	 */
	private static boolean matches(Condition condition, Status status) {
		if (status == null)
			return false;
		if (condition.getState() == Status.State.STOPPED && status.isInactive())
			condition = new Condition(condition.getType(), condition.getJob(), null, condition.getResult(),
					condition.getMaxAge());
		// A condition with no state matches only an inactive status.
		return condition.matches(status, true) && (condition.getState() != null || status.isInactive());
	}

	/**
	 * Executes the job of a fired trigger with the action of its schedule
	 */
	private class ScheduleListener extends TriggerListenerSupport {
		@Override
		public String getName() {
			return "MelreLixSchedules";
		}

		@Override
		public void triggerFired(org.quartz.Trigger trigger, JobExecutionContext context) {
			JobKey key = trigger.getJobKey();
			Name name = new Name(key);
			try {
				// The action is read from the trigger's data; a missing or unknown value makes
				// valueOf throw, which is logged and nothing runs.
				Job.Action action = Job.Action.valueOf(trigger.getJobDataMap().getString(Schedule.JSON_ACTION));
				// Scheduled runs pass no trigger and no trigger status, so the job's conditions
				// are not checked.
				executeJob(name, null, null, action, false, true);
			}
			catch (Exception e) {
				Localise.logError(logger, e, "Could not execute scheduled %1$s - %2$s", name, e.getMessage());
			}
		}
	}
}
