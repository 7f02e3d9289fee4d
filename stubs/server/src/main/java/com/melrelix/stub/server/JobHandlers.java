/*
 * Part of the stand-in for the MelreLix server (its code is not in the sources).
 */
package com.melrelix.stub.server;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MultiMap;
import com.melrelix.core.Filter;
import com.melrelix.core.License;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.core.StringUtils;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.JobModeValidator;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.StatusService;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.HostACLValidator;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.CalendarJobsQuery;
import com.melrelix.messaging.message.Change;
import com.melrelix.messaging.message.Group;
import com.melrelix.messaging.message.GroupQuery;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.JobControl;
import com.melrelix.messaging.message.JobHistoryClear;
import com.melrelix.messaging.message.JobHistoryQuery;
import com.melrelix.messaging.message.JobOutputQuery;
import com.melrelix.messaging.message.JobQuery;
import com.melrelix.messaging.message.JobStatusQuery;
import com.melrelix.messaging.message.ResultMessage;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.server.JobListenerManager;
import com.melrelix.server.JobManager;
import com.melrelix.server.JobStatusManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.Logger;

/**
 * Answers the job messages (changes, queries, control, status, history and output) and the
 * listings of a group and of the jobs that use a calendar.
 */
public final class JobHandlers {

	private static final Logger logger = LogUtils.getLogger(JobHandlers.class);

	/** the change history tag of jobs */
	private static final String TAG = "job";

	/** the licence flag that allows each job type; a type without one is always allowed */
	private static final Map<Job.Type, String> TYPE_FLAGS = new EnumMap<>(Job.Type.class);

	static {
		TYPE_FLAGS.put(Job.Type.COMMAND, License.COMMAND_JOBS);
		TYPE_FLAGS.put(Job.Type.CONTAINER, License.CONTAINER_JOBS);
		TYPE_FLAGS.put(Job.Type.CUSTOM, License.CUSTOM_JOBS);
		TYPE_FLAGS.put(Job.Type.URL, License.URL_JOBS);
		TYPE_FLAGS.put(Job.Type.MAIL, License.MESSAGE_JOBS);
		TYPE_FLAGS.put(Job.Type.SQL, License.SQL_JOBS);
		TYPE_FLAGS.put(Job.Type.TRIGGER, License.TRIGGER_JOBS);
	}

	private JobHandlers() {
	}

	public static void register(Server server) {
		server.register(JobCommand.class, JobHandlers::command);
		server.register(JobQuery.class, JobHandlers::query);
		server.register(JobControl.class, JobHandlers::control);
		server.register(JobStatusQuery.class, JobHandlers::statusQuery);
		server.register(JobHistoryQuery.class, JobHandlers::historyQuery);
		server.register(JobHistoryClear.class, JobHandlers::historyClear);
		server.register(JobOutputQuery.class, JobHandlers::outputQuery);
		server.register(GroupQuery.class, JobHandlers::groupQuery);
		server.register(CalendarJobsQuery.class, JobHandlers::calendarJobsQuery);
	}

	// ---- job changes -------------------------------------------------------------------------

	private static ResultMessage command(Request<JobCommand> request) {
		JobCommand message = request.message;
		Job job = message.getJob();
		Name name = job != null ? job.getName() : message.getName();
		if (!request.hasPermission(name, ACL.Permission.WRITE))
			return denied(name);
		if (message.getAction() == JobCommand.Action.DELETE)
			return delete(request, name);
		if (job == null)
			return new Result(false, Localise.format("No job given for %s", name));
		Result licensed = checkType(request.server.getLicense(), job);
		if (licensed != null)
			return licensed;
		if (job instanceof CommandJob && !canRunAs(request, (CommandJob) job))
			return new Result(false, Localise.format("Insufficient permission to execute jobs as %1$s@%2$s",
					((CommandJob) job).getUserName(), ((CommandJob) job).getHostName()));
		return message.getAction() == JobCommand.Action.CREATE ? create(request, job) : update(request, job);
	}

	private static Result create(Request<JobCommand> request, Job job) {
		HazelcastInstance hazelcast = request.getHazelcast();
		IMap<Name, Job> jobs = Hazelcast.getJobMap(hazelcast);
		Name name = job.getName();
		long maxJobs = request.server.getLicense().getMaxJobs();
		if (jobs.size() >= maxJobs)
			return new Result(false, Localise.format("Cannot create %1$s - the licence allows %2$d jobs", name, maxJobs));
		License own = request.user.getLicense();
		if (own != null && request.user.getHome() != null
				&& Groups.countUnder(jobs.keySet(), request.user.getHome()) >= own.getMaxJobs())
			return new Result(false, Localise.format("Cannot create %1$s - your licence allows %2$d jobs", name,
					own.getMaxJobs()));
		if (jobs.putIfAbsent(name, job) != null)
			return new Result(false, Localise.format("Job %s already exists", name));

		Groups.add(hazelcast, Hazelcast.getJobGroupMap(hazelcast), name);
		if (job.hasCalendar())
			Hazelcast.getCalendarJobMap(hazelcast).put(job.getCalendar(), name);
		JobListenerManager.getInstance(hazelcast).update(job);
		JobModeValidator.getInstance(hazelcast).flushJob(name);
		request.server.getJobManager().schedule(job);
		JobStatusManager.getInstance(hazelcast).getStatus(job);
		Hazelcast.getServerJobs(hazelcast).set(jobs.size());
		History.record(request, TAG, name, Change.Action.CREATED, job.duplicate());
		return new Result(true, Localise.format("Job %s created", name));
	}

	private static Result update(Request<JobCommand> request, Job job) {
		HazelcastInstance hazelcast = request.getHazelcast();
		IMap<Name, Job> jobs = Hazelcast.getJobMap(hazelcast);
		Name name = job.getName();
		Job old = jobs.get(name);
		if (old == null)
			return notFound(name);
		jobs.put(name, job);

		if (!Objects.equals(old.getCalendar(), job.getCalendar())) {
			MultiMap<Name, Name> calendarJobs = Hazelcast.getCalendarJobMap(hazelcast);
			if (old.hasCalendar())
				calendarJobs.remove(old.getCalendar(), name);
			if (job.hasCalendar())
				calendarJobs.put(job.getCalendar(), name);
		}
		JobListenerManager.getInstance(hazelcast).update(job);
		JobModeValidator.getInstance(hazelcast).flushJob(name);
		request.server.getJobManager().schedule(job);
		updateStatus(hazelcast, job);
		History.record(request, TAG, name, Change.Action.UPDATED, job.duplicate());
		return new Result(true, Localise.format("Job %s updated", name));
	}

	private static Result delete(Request<JobCommand> request, Name name) {
		HazelcastInstance hazelcast = request.getHazelcast();
		IMap<Name, Job> jobs = Hazelcast.getJobMap(hazelcast);
		Job old = jobs.get(name);
		if (old == null)
			return notFound(name);

		// gone from the map first, so unscheduling sends no status update for it
		jobs.remove(name);
		request.server.getJobManager().unschedule(name);
		Groups.remove(hazelcast, Hazelcast.getJobGroupMap(hazelcast), name);
		if (old.hasCalendar())
			Hazelcast.getCalendarJobMap(hazelcast).remove(old.getCalendar(), name);
		JobListenerManager.getInstance(hazelcast).remove(name);
		JobModeValidator.getInstance(hazelcast).flushJob(name);
		JobStatusManager.getInstance(hazelcast).remove(name);
		Hazelcast.getServerJobs(hazelcast).set(jobs.size());
		History.record(request, TAG, name, Change.Action.REMOVED, null);
		return new Result(true, Localise.format("Job %s deleted", name));
	}

	/**
	 * @return a failed result when the licence does not allow the job's type, otherwise null
	 */
	private static Result checkType(License license, Job job) {
		String flag = TYPE_FLAGS.get(job.getType());
		if (flag != null && !license.getBooleanProperty(flag, true))
			return new Result(false, Localise.format("%s jobs are not licensed", job.getType().getLabel()));
		return null;
	}

	/**
	 * Shows the job's mode in its status, unless it is running, and stores the status; the status
	 * manager then sets the next execution and the scheduled or waiting state of an enabled job.
	 * The status keeps its timestamp: a change of mode or definition is not a run, so the status
	 * service keeps one record per run (the one of that timestamp, rewritten) rather than adding one.
	 * The map's copy has no output, so the run's output is taken back from the service first.
	 */
	private static void updateStatus(HazelcastInstance hazelcast, Job job) {
		JobStatusManager statusManager = JobStatusManager.getInstance(hazelcast);
		Status status = statusManager.getStatus(job);
		if (status.isActive())
			return;
		status.setMode(job.getMode());
		if (!job.isEnabled())
			status.setNextExecution(-1L);
		Status saved = status.hasOutput() && statusManager.hasStatusService()
				? statusManager.getStatusService().getStatus(job.getName(), status.getTimestamp(), true) : null;
		if (saved != null)
			status.setOutput(saved.getOutput(), true);
		statusManager.setStatus(status, true);
	}

	/**
	 * @return whether the host ACLs, with the protected users and hosts, let the sender run the job
	 *         as its user on its host (either may be unset yet), as the consoles check them
	 */
	private static boolean canRunAs(Request<?> request, CommandJob job) {
		HostACLValidator validator = HostACLValidator.getInstance(request.getHazelcast());
		String user = job.getUserName();
		String host = job.getHostName();
		if (StringUtils.isNullOrEmpty(user))
			return StringUtils.isNullOrEmpty(host) || validator.hasHostPermission(request.user, host);
		return StringUtils.isNullOrEmpty(host) ? validator.hasUserPermission(request.user, user)
				: validator.hasPermission(request.user, user, host);
	}

	// ---- job queries -------------------------------------------------------------------------

	private static ResultMessage query(Request<JobQuery> request) {
		JobQuery query = request.message;
		JobQuery.Response response = new JobQuery.Response(query);
		try {
			IMap<Name, Job> jobs = Hazelcast.getJobMap(request.getHazelcast());
			Name name = query.getName();
			if (name == null) {
				Filter filter = query.getFilter();
				for (Job job : new TreeSet<>(jobs.values())) {
					if ((filter == null || filter.matches(job.getName()))
							&& request.hasPermission(job.getName(), ACL.Permission.READ))
						response.addJob(job);
				}
			} else if (query.getChangeIds().isEmpty()) {
				Job job = jobs.get(name);
				if (job != null && request.hasPermission(name, ACL.Permission.READ))
					response.addJob(job);
			} else {
				if (!request.hasPermission(name, ACL.Permission.READ))
					return response.setResult(denied(name));
				for (String changeId : query.getChangeIds()) {
					Job job = "0".equals(changeId) ? jobs.get(name) : History.<Job>version(TAG, name, changeId);
					if (job == null)
						return response.setResult(new Result(false,
								Localise.format("Job %1$s has no version at change %2$s", name, changeId)));
					response.addJob(job);
				}
			}
			return response;
		} catch (Exception e) {
			return response.setResult(failed(e));
		}
	}

	// ---- job control -------------------------------------------------------------------------

	private static ResultMessage control(Request<JobControl> request) {
		JobControl message = request.message;
		Name name = message.getName();
		HazelcastInstance hazelcast = request.getHazelcast();
		IMap<Name, Job> jobs = Hazelcast.getJobMap(hazelcast);

		if (message.getAction() != null) {
			if (!request.hasPermission(name, ACL.Permission.EXECUTE))
				return denied(name);
			if (!jobs.containsKey(name))
				return notFound(name);
			JobManager.ExecuteResult result = request.server.getJobManager().executeJob(name, null, null,
					message.getAction(), message.isForce(), false);
			// a bypassed job is not run, but its start succeeds; a kill succeeds once sent to the run
			boolean success = result == JobManager.ExecuteResult.STARTED || result == JobManager.ExecuteResult.BYPASSED
					|| result == JobManager.ExecuteResult.EXECUTED;
			return new Result(success, Localise.format("%1$s - %2$s", result.getMessage(), name));
		}

		Job.Mode mode = message.getMode();
		if (mode == null)
			return new Result(false, Localise.format("No action or mode given for %s", name));
		if (!request.hasPermission(name, ACL.Permission.ENABLE))
			return denied(name);
		Job job = jobs.get(name);
		if (job == null)
			return notFound(name);
		if (mode == Job.Mode.ENABLED && !job.canEnable())
			return new Result(false, Localise.format("Cannot enable %1$s - %2$s", name, job.canEnableReason()));
		if (job.getMode() != mode) {
			job.setMode(mode);
			jobs.put(name, job);
			JobModeValidator.getInstance(hazelcast).flushJob(name);
			request.server.getJobManager().schedule(job);
			updateStatus(hazelcast, job);
			History.record(request, TAG, name, Change.Action.UPDATED, job.duplicate());
		}
		return new Result(true, Localise.format("Job %1$s %2$s", name, mode.getLabel().toLowerCase()));
	}

	// ---- status, history and output ----------------------------------------------------------

	private static ResultMessage statusQuery(Request<JobStatusQuery> request) {
		JobStatusQuery query = request.message;
		JobStatusQuery.Response response = new JobStatusQuery.Response();
		try {
			Status.Filter statusFilter = query.getStatusFilter();
			List<Status> statuses = new ArrayList<>();
			for (Status status : JobStatusManager.getInstance(request.getHazelcast()).getStatuses(query.getFilter())) {
				if (status != null && statusFilter.matches(status)
						&& request.hasPermission(status.getName(), ACL.Permission.READ))
					statuses.add(status);
			}
			return response.addStatuses(statuses);
		} catch (Exception e) {
			return response.setResult(failed(e));
		}
	}

	private static ResultMessage historyQuery(Request<JobHistoryQuery> request) {
		JobHistoryQuery query = request.message;
		JobHistoryQuery.Response response = new JobHistoryQuery.Response(query);
		try {
			Name name = query.getName();
			if (!request.hasPermission(name, ACL.Permission.READ))
				return response.setResult(denied(name));
			StatusService service = JobStatusManager.getInstance(request.getHazelcast()).getStatusService();
			if (service == null)
				return response.setResult(noStatusService());
			// an end of 0 or below means no end
			long end = query.getEndTimestamp() > 0 ? query.getEndTimestamp() : Long.MAX_VALUE;
			// a status with no result and no run (the job's first status, its mode before a first
			// run) ends no run, so it is not history
			List<Status> statuses = new ArrayList<>();
			for (Status status : service.getStatuses(name, query.getStartTimestamp(), end))
				if (status.isActive() || status.getResult() != Status.Result.UNKNOWN)
					statuses.add(status);
			return response.addStatuses(statuses);
		} catch (Exception e) {
			return response.setResult(failed(e));
		}
	}

	private static ResultMessage historyClear(Request<JobHistoryClear> request) {
		Name name = request.message.getName();
		if (!request.hasPermission(name, ACL.Permission.WRITE))
			return denied(name);
		StatusService service = JobStatusManager.getInstance(request.getHazelcast()).getStatusService();
		if (service == null)
			return noStatusService();
		int removed = service.removeStatuses(name, Long.MAX_VALUE);
		return new Result(true, Localise.format("History of job %1$s cleared - %2$d statuses removed", name, removed));
	}

	private static ResultMessage outputQuery(Request<JobOutputQuery> request) {
		JobOutputQuery query = request.message;
		JobOutputQuery.Response response = new JobOutputQuery.Response();
		try {
			Name name = query.getName();
			if (!request.hasPermission(name, ACL.Permission.READ))
				return response.setResult(denied(name));
			if (!request.server.getLicense().getBooleanProperty(License.JOB_OUTPUT, true))
				return response.setResult(new Result(false, Localise.format("Job output is not licensed")));
			StatusService service = JobStatusManager.getInstance(request.getHazelcast()).getStatusService();
			if (service == null)
				return response.setResult(noStatusService());
			long timestamp = query.getTimestamp();
			if (timestamp < 0) {
				// the latest run with output
				for (Status status : service.getStatuses(name, 0L, Long.MAX_VALUE)) {
					if (status.hasOutput() && status.getTimestamp() > timestamp)
						timestamp = status.getTimestamp();
				}
				if (timestamp < 0)
					return response.setResult(new Result(false, Localise.format("Job %s has no output", name)));
			}
			Status status = service.getStatus(name, timestamp, true);
			if (status == null)
				return response.setResult(new Result(false,
						Localise.format("Job %1$s has no status at %2$d", name, timestamp)));
			return response.setOutput(status.getOutput());
		} catch (Exception e) {
			return response.setResult(failed(e));
		}
	}

	// ---- groups and calendars ----------------------------------------------------------------

	private static ResultMessage groupQuery(Request<GroupQuery> request) {
		GroupQuery query = request.message;
		GroupQuery.Response response = new GroupQuery.Response(query);
		try {
			HazelcastInstance hazelcast = request.getHazelcast();
			Name group = query.getName() != null ? query.getName() : Name.ROOT;
			MultiMap<Name, Name> tree = Hazelcast.getGroupTreeMap(hazelcast);
			MultiMap<Name, Name> jobGroups = Hazelcast.getJobGroupMap(hazelcast);
			MultiMap<Name, Name> calendarGroups = Hazelcast.getCalendarGroupMap(hazelcast);
			MultiMap<Name, Name> propertyGroups = Hazelcast.getPropertyGroupMap(hazelcast);
			MultiMap<Name, Name> aclGroups = Hazelcast.getACLGroupMap(hazelcast);

			Name parent = group.getGroup() != null ? group.getGroup() : Name.ROOT;
			boolean isGroup = group.isRoot() || tree.containsKey(group) || tree.containsEntry(parent, group)
					|| jobGroups.containsKey(group) || calendarGroups.containsKey(group)
					|| propertyGroups.containsKey(group) || aclGroups.containsKey(group);
			if (!isGroup)
				return response.setResult(new Result(false, Localise.format("%s is not a group", group)));
			if (!request.hasPermission(group, ACL.Permission.READ))
				return response.setResult(denied(group));

			// sorted by name, so the entries of one name are next to each other
			Set<Group.Entry> entries = new TreeSet<>();
			for (Name child : tree.get(group)) {
				if (request.hasPermission(child, ACL.Permission.READ))
					entries.add(new Group.Entry(child));
			}
			IMap<Name, Job> jobs = Hazelcast.getJobMap(hazelcast);
			for (Name name : jobGroups.get(group)) {
				Job job = jobs.get(name);
				if (job != null && request.hasPermission(name, ACL.Permission.READ))
					entries.add(new Group.Entry(job));
			}
			IMap<Name, Calendar> calendars = Hazelcast.getCalendarMap(hazelcast);
			for (Name name : calendarGroups.get(group)) {
				Calendar calendar = calendars.get(name);
				if (calendar != null && request.hasPermission(name, ACL.Permission.READ))
					entries.add(new Group.Entry(calendar));
			}
			for (Name name : aclGroups.get(group)) {
				if (!name.equals(group) && request.hasPermission(name, ACL.Permission.READ))
					entries.add(new Group.Entry(Group.Entry.Type.ACL, name.getName(), null));
			}
			for (Name name : propertyGroups.get(group)) {
				if (!name.equals(group) && request.hasPermission(name, ACL.Permission.READ))
					entries.add(new Group.Entry(Group.Entry.Type.PROPERTY, name.getName(), null));
			}
			// the group's own ACLs and properties are listed under "."
			boolean ownACLs = Hazelcast.getACLMap(hazelcast).containsKey(group);
			boolean ownProperties = Hazelcast.getPropertyMap(hazelcast).containsKey(group);
			if (ownACLs)
				entries.add(new Group.Entry(Group.Entry.Type.ACL, ".", null));
			if (ownProperties)
				entries.add(new Group.Entry(Group.Entry.Type.PROPERTY, ".", null));
			if (ownACLs || ownProperties)
				entries.add(new Group.Entry(Group.Entry.Type.GROUP, ".", null));
			return response.addEntries(entries);
		} catch (Exception e) {
			return response.setResult(failed(e));
		}
	}

	private static ResultMessage calendarJobsQuery(Request<CalendarJobsQuery> request) {
		CalendarJobsQuery query = request.message;
		CalendarJobsQuery.Response response = new CalendarJobsQuery.Response(query);
		try {
			Name name = query.getName();
			if (!request.hasPermission(name, ACL.Permission.READ))
				return response.setResult(denied(name));
			for (Name job : new TreeSet<>(Hazelcast.getCalendarJobMap(request.getHazelcast()).get(name))) {
				if (request.hasPermission(job, ACL.Permission.READ))
					response.addJob(job);
			}
			return response;
		} catch (Exception e) {
			return response.setResult(failed(e));
		}
	}

	// ---- results -----------------------------------------------------------------------------

	private static Result denied(Name name) {
		return new Result(false, Localise.format("Insufficient permission for %s", name));
	}

	private static Result notFound(Name name) {
		return new Result(false, Localise.format("Job %s does not exist", name));
	}

	private static Result noStatusService() {
		return new Result(false, Localise.format("No status service"));
	}

	private static Result failed(Exception e) {
		Localise.logError(logger, e, "Unexpected exception - %s", e.toString());
		return new Result(false, e.getMessage() != null ? e.getMessage() : e.toString());
	}
}
