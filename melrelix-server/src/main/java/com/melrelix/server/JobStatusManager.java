package com.melrelix.server;

import com.melrelix.core.Configs;
import com.melrelix.core.Filter;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Program;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.ThreadUtils;
import com.melrelix.core.job.AgentJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.QueuedJob;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.StatusService;
import com.melrelix.core.job.Trigger;
import com.melrelix.messaging.Hazelcast;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.IMap;
import com.hazelcast.core.IQueue;
import com.hazelcast.core.ISet;
import com.hazelcast.core.Member;
import com.hazelcast.core.MultiMap;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryExpiredListener;
import com.hazelcast.map.listener.EntryUpdatedListener;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * Manages the statuses of jobs. Any changes to the statuses of jobs are handled via this class.<br>
 * <br>
 * It persists changes to the jobStatuses to the StatusService (if configured) and listens to all changes that come
 * from throughout the cluster. If a change occurs that is significant to a job, the jobs listening to it are
 * executed.
 */
public class JobStatusManager {
    Logger logger = LogUtils.getLogger(JobStatusManager.class);

    private static Map<String, JobStatusManager> managers = new HashMap<>();

    private HazelcastInstance hazelcast;
    private JobManager jobManager = null;
    private JobListenerManager jobListenerManager;
    private IMap<Name, Long> activeJobs;
    private MultiMap<Name, QueuedJob> queuedJobs;
    private StateListener jobStateListener;
    private IMap<Name, Status> jobStatuses;
    private StatusListener jobStatusListener;
    private String jobStatusListenerId = null;
    /**
     * Holds Long.MAX_VALUE until the listener is first activated, so load accepts any persisted
     * status before then.
     */
    private long jobStatusListenerActivated = Long.MAX_VALUE;
    private IQueue<Status> statusUpdates;
    private StatusService statusService = null;
    private boolean statusServiceLogAll = (boolean) Configs.get("melrelix.status.service.log.all");
    private ISet<String> sshAgents;

    /**
     * Gets the instance of this Hazelcast node
     * 
     * @param hazelcast
     *            The Hazelcast instance
     * @return This Hazelcast node's JobStatusManager instance
     */
    public static synchronized JobStatusManager getInstance(HazelcastInstance hazelcast) {
        // There is one manager per Hazelcast instance name, so several nodes in one JVM each get
        // their own.
        String name = hazelcast.getName();
        JobStatusManager manager = managers.get(name);
        if (manager == null) {
            manager = new JobStatusManager(hazelcast);
            managers.put(name, manager);
        }
        return manager;
    }

    /**
     * Gets the instance of this Hazelcast node
     * 
     * @param hazelcast
     *            The Hazelcast instance
     * @param jobManager
     *            The JobManager for the instance
     * @return This Hazelcast node's JobStatusManager instance
     */
    public static JobStatusManager getInstance(HazelcastInstance hazelcast, JobManager jobManager) {
        return getInstance(hazelcast).setJobManager(jobManager);
    }

    private JobStatusManager(HazelcastInstance hazelcast) {
        this.hazelcast = hazelcast;
        this.jobListenerManager = JobListenerManager.getInstance(hazelcast);

        this.jobStatuses = Hazelcast.getJobStatusMap(hazelcast);
        this.jobStatusListener = new StatusListener();
        this.statusUpdates = Hazelcast.getJobStatusQueue(hazelcast);

        this.activeJobs = Hazelcast.getJobActiveMap(hazelcast);
        this.jobStateListener = new StateListener();
        this.activeJobs.addLocalEntryListener(this.jobStateListener);

        this.queuedJobs = Hazelcast.getJobQueuedMap(hazelcast);

        this.sshAgents = Hazelcast.getAgentSshSet(hazelcast);

        setActive(true);
    }

    /**
     * Sets the JobManager for the instance
     * 
     * @param jobManager
     *            The JobManager for the instance
     * @return This job status manager instance
     */
    public JobStatusManager setJobManager(JobManager jobManager) {
        this.jobManager = jobManager;
        // Each call starts another update thread, so this is meant to be called once per instance.
        initUpdatesListener();
        return this;
    }

    /**
     * Gets the connected status service
     * 
     * @return The status service
     */
    public StatusService getStatusService() {
        return this.statusService;
    }

    /**
     * Gets if the instance uses a status service
     * 
     * @return {@code true} if so
     */
    public boolean hasStatusService() {
        return this.statusService != null;
    }

    /**
     * Reloads the status service
     * 
     * @throws ServiceException
     *             If the service could not be stopped or started on all members
     */
    public void reloadService() throws ServiceException {
        IExecutorService executor = hazelcast.getExecutorService("ReloadStatusService");

        // Every member is stopped before any is started, so ServiceStart does not report an
        // already running service.
        if (this.statusService != null) {
            try {
                Set<String> failures = new TreeSet<String>();
                Map<Member, Future<Boolean>> results = executor.submitToAllMembers(new ServiceStop());
                for (Member member : results.keySet())
                    if (!results.get(member).get().booleanValue())
                        failures.add(member.getAddress().getHost());

                if (!failures.isEmpty())
                    throw new ServiceException(
                            Localise.format("Could not stop service on %1$s", StringUtils.join(", ", " & ", failures)));
            }
            catch (Exception e) {
                String message = Localise.format("Unexpected exception stopping service - %1$s", e.getMessage());
                Localise.logError(logger, e, message);
                throw new ServiceException(message);
            }
        }

        try {
            Map<String, String> failures = new TreeMap<String, String>();
            Set<String> failureMessages = new HashSet<String>();
            Map<Member, Future<String>> results = executor.submitToAllMembers(new ServiceStart());
            for (Member member : results.keySet()) {
                String message = results.get(member).get();
                if (!StringUtils.isNullOrEmpty(message)) {
                    failures.put(member.getAddress().getHost(), message);
                    failureMessages.add(message);
                }
            }

            if (!failures.isEmpty()) {
                String message;
                // A single shared failure reason is reported in full; differing reasons are
                // summarised.
                if (failureMessages.size() == 1)
                    message = Localise.format("Could not start service on %1$s - %2$s",
                            StringUtils.join(", ", " & ", failures.keySet()), failureMessages.iterator().next());
                else
                    message = Localise.format("Could not start service on %1$s - multiple reasons",
                            StringUtils.join(", ", " & ", failures.keySet()));
                throw new ServiceException(message);
            }
        }
        catch (Exception e) {
            String message = Localise.format("Unexpected exception starting service - %1$s", e.getMessage());
            Localise.logError(logger, e, message);
            throw new ServiceException(message);
        }

        // Statuses are loaded now if the service is connected, or else once on its first connect,
        // after which the listener removes itself.
        if (this.statusService != null) {
            if (this.statusService.isConnected())
                load();
            else
                this.statusService.setConnectListener(() -> {
                    load();
                    statusService.setConnectListener(null);
                });
        }
    }

    /**
     * Loads the statuses from the status service
     */
    public void load() {
        if (this.statusService != null) {
            if (!this.statusService.isConnected()) {
                Localise.logError(logger, "Could not load statuses - service not connected");
                return;
            }

            Localise.logDebug(logger, "Loading job status from status service: %s", getStatusServiceName());
            try {
                for (Status status : this.statusService.getStatuses()) {
                    // Output is dropped before the status goes into the shared map; only the
                    // status service keeps it.
                    if (status.hasOutput())
                        status.setOutput(null, true);
                    Name name = status.getName();
                    Status currentStatus = this.jobStatuses.get(name);
                    // A loaded status only replaces one that is absent or older than this node's
                    // listener activation, so changes made since then are not overwritten by
                    // persisted values.
                    if (currentStatus == null || currentStatus.getTimestamp() < this.jobStatusListenerActivated)
                        this.jobStatuses.put(name, status);
                }
            }
            catch (Exception e) {
                Localise.logError(logger, "Could not load statuses - %s", e.getMessage());
            }
        }
    }

    private void initUpdatesListener() {
        (new Thread(() -> {
            boolean running = true;
            while (running) {
                try {
                    // take blocks until an update arrives. The stored start timestamp is copied
                    // over so that a queued update cannot reset when the run began.
                    Status status = this.statusUpdates.take();
                    Status currentStatus = this.jobStatuses.get(status.getName());
                    if (currentStatus != null)
                        status.setStartTimestamp(currentStatus.getStartTimestamp());
                    this.setStatus(status);
                }
                catch (InterruptedException e) {
                    Localise.logError(logger, "Unexpectedly interrupted - %s", e.getMessage());
                }
                catch (HazelcastInstanceNotActiveException e) {
                    // A stopped Hazelcast instance ends the loop only during shutdown; otherwise
                    // the exception ends this thread and the error below is logged.
                    if (Program.isShuttingDown())
                        running = false;
                    else
                        throw e;
                }
                catch (Exception e) {
                    Localise.logError(logger, e, "Unexpected exception - %1$s", e.getMessage());
                }
            }

            if (running)
                Localise.logError(logger, "Update listener unexpectedly stopped");
        }, ThreadUtils.getName(this, "UpdateListener"))).start();
    }

    /**
     * Sets if the manager listens to changes of the job statuses
     * 
     * @param active
     *            How to set it
     * @return This JobStatusManager instance
     */
    public JobStatusManager setActive(boolean active) {
        if (active) {
            if (this.jobStatusListenerId == null) {
                // The listener is local, so each node reacts only to the entries it owns. The
                // activation time gates both events and loaded statuses.
                this.jobStatusListenerId = this.jobStatuses.addLocalEntryListener(this.jobStatusListener);
                this.jobStatusListenerActivated = System.currentTimeMillis();
            }
        }
        else if (this.jobStatusListenerId != null) {
            this.jobStatuses.removeEntryListener(this.jobStatusListenerId);
            this.jobStatusListenerId = null;
        }

        return this;
    }

    /**
     * Gets the name of the status service
     * 
     * @return The name or {@code null} if none
     */
    public String getStatusServiceName() {
        return this.statusService != null ? this.statusService.getServiceName() : null;
    }

    /**
     * Gets a job's status
     * 
     * @param name
     *            The name of the job
     * @return The job status if found, otherwise {@code null}
     */
    public Status getStatus(Name name) {
        return this.jobStatuses.get(name);
    }

    /**
     * Gets a job's status
     * 
     * @param job
     *            The job
     * @return The job status
     */
    public Status getStatus(Job job) {
        Name name = job.getName();
        Status status = this.jobStatuses.get(name);
        if (status == null) {
            status = new Status(name, job.getMode());
            this.setStatus(status);
        }
        return status;
    }

    /**
     * Gets a set of job statuses based on the result of applying a filter to the entire set
     * 
     * @param filter
     *            The filter to match against the job name
     * @return The set of job statuses
     */
    public Set<Status> getStatuses(Filter filter) {
        Set<Status> list = new TreeSet<Status>();

        for (Name name : this.jobStatuses.keySet()) {
            if (filter == null || filter.matches(name))
                list.add(this.jobStatuses.get(name));
        }

        return list;
    }

    /**
     * Sets a job's status. This can only be called where jobManager has been defined
     * 
     * @param status
     *            The job's status
     */
    public void setStatus(Status status) {
        setStatus(status, false);
    }

    /**
     * Sets a job's status. This can only be called where jobManager has been defined
     * 
     * @param status
     *            The job's status
     * @param dedupe
     *            {@code true} to skip persisting the status if the status service already holds an equal one
     */
    public void setStatus(Status status, boolean dedupe) {
        // Without a JobManager no status can be checked against its job, so nothing is written.
        if (this.jobManager == null) {
            Localise.logError(logger, "jobManager is not defined");
            return;
        }

        Name name = status.getName();
        Job job = this.jobManager.getJob(name);
        // A status for a job that no longer exists is dropped along with its queued starts, and
        // nothing is persisted.
        if (job == null) {
            this.jobStatuses.remove(name);
            this.queuedJobs.remove(name);
            return;
        }

        switch (status.getState()) {
        case STARTING:
            // The active entry expires after the start limit; StateListener then records the job
            // as MISSED if it is still STARTING.
            this.activeJobs.set(name, status.getStartTimestamp(), job.getStartLimit().getSeconds(), TimeUnit.SECONDS);
            break;
        case RUNNING:
            // While running, the entry's time to live is the run limit, so an expiry means the job
            // ran too long.
            this.activeJobs.set(name, status.getStartTimestamp(), job.getRunLimit().getSeconds(), TimeUnit.SECONDS);
            break;
        case STOPPED:
            this.activeJobs.remove(name);
            break;
        default:
            break;
        }

        boolean persistStatus = this.statusService != null;

        if (persistStatus) {
            Status.State state = status.getState();

            // Unless every state is logged, RUNNING statuses are not persisted and only the shared
            // map holds them.
            if (!this.statusServiceLogAll && state == Status.State.RUNNING)
                persistStatus = false;
            else if (dedupe) {
                try {
                    Status persistedStatus = this.statusService.getStatus(name, status.getTimestamp(), false);

                    // An equal persisted status replaces the given one, so the map holds the
                    // service's copy and nothing is saved twice.
                    if (status.equals(persistedStatus)) {
                        status = persistedStatus;
                        persistStatus = false;
                    }
                }
                catch (Exception e) {
                    if (!this.statusService.isConnected()) {
                        try {
                            reloadService();
                        }
                        catch (ServiceException ex) {
                            Localise.logError(logger, "Unexpected exception reloading service - %1$s", e.getMessage());
                        }
                    }
                    Localise.logError(logger, e, "Could not get status of %s", name.toString());
                    // If the lookup fails, the status is not persisted for this call, but it is
                    // still written to the map.
                    persistStatus = false;
                }
            }
        }

        // For enabled jobs an inactive status is turned into SCHEDULED when a next run exists,
        // into WAITING when the job has a condition, and otherwise into STOPPED.
        if (job.getMode() == Job.Mode.ENABLED) {

            if (job.hasSchedule())
                status.setNextExecution(this.jobManager.getNextExecution(name));

            if (status.isInactive()) {
                if (job.hasSchedule() && status.getNextExecution() > 0L)
                    status.setState(Status.State.SCHEDULED);
                else if (job.hasCondition())
                    status.setState(Status.State.WAITING);
                else if (status.getState() != Status.State.STOPPED)
                    status.set(Status.State.STOPPED, status.getResult(), status.getExitValue(), status.getMessage());
            }
        }

        if (persistStatus)
            persistStatus(status);

        if (status.hasOutput()) {
            // Output is cleared before the map write; the second argument says whether this status
            // was just persisted.
            status.setOutput(null, persistStatus);
        }

        // The map is written last, because this write fires StatusListener across the cluster and
        // the status must already be complete.
        this.jobStatuses.put(name, status);
    }

    /**
     * Persists a job's status
     * 
     * @param status
     *            The job's status
     */
    public void persistStatus(Status status) {
        if (status != null && this.statusService != null)
            try {
                this.statusService.saveStatus(status);
            }
            catch (Exception e) {
                if (!this.statusService.isConnected()) {
                    try {
                        reloadService();
                    }
                    catch (ServiceException ex) {
                        Localise.logError(logger, "Unexpected exception reloading service - %1$s", e.getMessage());
                    }
                }
                Localise.logError(logger, "Status: %s", status.toJSON().toString());
                Localise.logError(logger, e, "Could not log status of %s", status.getName().toString());
            }
    }

    /**
     * Removes a job from this node's statuses
     * 
     * @param name
     *            The name of the job
     * @return {@code true} if the job was found and removed
     */
    public boolean remove(Name name) {
        return this.jobStatuses.remove(name) != null;
    }

    /**
     * Sets a job's status result
     * 
     * @param name
     *            The job name
     * @param result
     *            The result to set
     */
    public void setResult(Name name, Status.Result result) {
        try {
            // A missing status gives a NullPointerException here, which is logged as a
            // non-existent job.
            setStatus(getStatus(name).setResult(result).updateTimestamp());
        }
        catch (NullPointerException e) {
            Localise.logError(logger, "Non-existent job %s", name.toString());
        }
        catch (Exception e) {
            if (!this.statusService.isConnected()) {
                try {
                    reloadService();
                }
                catch (ServiceException ex) {
                    Localise.logError(logger, "Unexpected exception reloading service - %1$s", e.getMessage());
                }
            }
        }
    }

    /**
     * Sets a job's status state
     * 
     * @param name
     *            The job name
     * @param state
     *            The status state to set
     * @param trigger
     *            The trigger
     */
    public void setState(Name name, Status.State state, Trigger trigger) {
        try {
            Status status = getStatus(name).setState(state).setTrigger(trigger)
                    .updateTimestamp(state == Status.State.STARTING);
            setStatus(status);
        }
        catch (NullPointerException e) {
            Localise.logError(logger, "Non-existent job %s", name.toString());
        }
        catch (Exception e) {
            if (!this.statusService.isConnected()) {
                try {
                    reloadService();
                }
                catch (ServiceException ex) {
                    Localise.logError(logger, "Unexpected exception reloading service - %1$s", e.getMessage());
                }
            }
        }
    }

    /**
     * Sets a job's status result as missed
     * 
     * @param name
     *            The job name
     * @param message
     *            The reason for the miss, if known
     * @param trigger
     *            The trigger that tried to start the job
     * @param clearStarting
     *            Whether the job is cleared from "Starting" state
     */
    public void setMissed(Name name, String message, Trigger trigger, boolean clearStarting) {
        Status status = getStatus(name);
        if (status == null) {
            Localise.logError(logger, "Non-existent job %s", name.toString());
            return;
        }
        status.setTrigger(trigger).updateTimestamp(true);
        // A job cleared from STARTING is stopped with exit value -1. In any other case the state
        // and exit value are kept and only the result changes to MISSED.
        if (clearStarting && status.getState() == Status.State.STARTING)
            status.set(Status.State.STOPPED, Status.Result.MISSED, -1, message);
        else
            status.set(status.getState(), Status.Result.MISSED, status.getExitValue(), message);

        setStatus(status);
    }

    /**
     * Updates a job's next scheduled execution time
     * 
     * @param name
     *            The job name
     */
    public void updateNextExecutionTime(Name name) {
        if (this.jobManager == null) {
            Localise.logError(logger, "jobManager is not defined");
            return;
        }

        Job job = this.jobManager.getJob(name);
        Status status = this.jobStatuses.get(name);
        if (job == null || status == null)
            return;

        status.setNextExecution(this.jobManager.getNextExecution(name));
        this.jobStatuses.put(name, status);
    }

    private class StatusListener
            implements EntryAddedListener<Name, Status>, EntryUpdatedListener<Name, Status> {
        /**
         * {@inheritDoc}
         */
        @Override
        public void entryAdded(EntryEvent<Name, Status> event) {
            entryUpdated(event);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void entryUpdated(EntryEvent<Name, Status> event) {
            Name triggerName = event.getKey();
            Job job = jobManager.getJob(triggerName);
            Status currentStatus = event.getOldValue();
            Status newStatus = event.getValue();

            // Events stamped before this node's listener was activated, events with no previous
            // value or an UNKNOWN previous state, and events for missing or disabled jobs never
            // trigger listeners.
            if (currentStatus == null || currentStatus.getState() == Status.State.UNKNOWN
                    || newStatus.getTimestamp() < jobStatusListenerActivated || job == null || job.isDisabled())
                return;

            // An unchanged status is ignored, except for bypassed jobs, which still fire their
            // listeners on an equal status.
            if (newStatus.equals(currentStatus) && !job.isBypass())
                // Ignore unchanged statuses unless the job is bypassed
                return;
            Set<Name> listeners = jobListenerManager.getListeners(triggerName);
            if (!listeners.isEmpty()) {
                // This job has some listeners

                if (newStatus.hasOutput() && statusService != null && statusService.isConnected())
                    // Fetch the status with its output from the status service
                    newStatus = statusService.getStatus(triggerName, newStatus.getTimestamp(), true);

                Trigger trigger = new Trigger(triggerName);

                for (Name listener : listeners) {
                    long timestamp = System.currentTimeMillis();
                    // When executeJob reports MISSED_QUEUE, the start is kept in queuedJobs with
                    // the time it was asked for, so it can be retried once the listener job goes
                    // inactive.
                    if (jobManager.executeJob(listener, trigger, newStatus, Job.Action.START, false,
                            true) == JobManager.ExecuteResult.MISSED_QUEUE)
                        queuedJobs.put(listener, new QueuedJob(listener, trigger, newStatus, timestamp));
                }
            }

            if (newStatus.isInactive()) {
                // Job became inactive - see if there is a queued start for it
                Name name = newStatus.getName();
                queuedJobs.get(name);
                Iterator<QueuedJob> queuedJobIterator = queuedJobs.get(name).iterator();
                while (queuedJobIterator.hasNext()) {
                    QueuedJob queueEntry = queuedJobIterator.next();
                    // Each entry is removed before it is acted on, so a queued start is tried at
                    // most once whether it runs or times out.
                    queuedJobs.remove(name, queueEntry);
                    Job queuedJob = jobManager.getJob(name);
                    if (queuedJob == null)
                        continue;
                    // A queued start older than the job's start limit is recorded as MISSED
                    // instead of run. For example, queued at 10,000 ms with a 30,000 ms limit, it
                    // times out once the clock passes 40,000 ms.
                    if (queueEntry.getTimestamp()
                            + queuedJob.getStartLimit().getMilliseconds() < System.currentTimeMillis()) {
                        jobStatuses.put(name, new Status(name, Status.Result.MISSED)
                                .setStartTimestamp(queueEntry.getTimestamp()).setTrigger(queueEntry.getTrigger())
                                .setMessage(Localise.format("Timed out trying to start")));
                        break;
                    }
                    jobManager.executeJob(name, queueEntry.getTrigger(), queueEntry.getTriggerStatus(), Job.Action.START,
                            false, false);
                    // Only one queued start is run per inactive transition; any others wait for
                    // the next time this job becomes inactive.
                    break;
                }
            }
        }
    }

    /**
     * Listens for expired jobs in the instance's active map. These are jobs that didn't complete starting in the time
     * allowed or took too long to run.
     */
    private class StateListener implements EntryExpiredListener<Name, Status.State> {
        /**
         * {@inheritDoc}
         */
        @Override
        public void entryExpired(EntryEvent<Name, Status.State> event) {
            Name name = event.getKey();
            Status status = jobStatuses.get(name);
            if (status == null)
                // Job has been removed since being scheduled
                return;

            Job job = jobManager.getJob(name);
            Status.State state = status.getState();

            // The entry expired while the job was still STARTING, so it is recorded as MISSED. For
            // agent jobs the message depends on whether any SSH agent is registered.
            if (state == Status.State.STARTING) {
                // This is because we couldn't start the job in time

                if (job instanceof AgentJob)
                    if (sshAgents.isEmpty())
                        setStatus(new Status(event.getKey(), Status.Result.MISSED)
                                .setMessage(Localise.format("No active agents")));
                    else
                        setStatus(new Status(event.getKey(), Status.Result.MISSED)
                                .setMessage(Localise.format("Could not start - check queue depth")));
                else
                    setStatus(new Status(event.getKey(), Status.Result.MISSED)
                            .setMessage(Localise.format("Timed out trying to start")));
            }
            else if (state == Status.State.RUNNING) {
                // This is because the job timed out while running

                Localise.logError(logger, "Job run time limit is not yet implemented");

                // A run that passes its limit is put back with no time to live, so it stays active
                // until a STOPPED status removes it.
                activeJobs.put(name, status.getStartTimestamp());
            }
        }
    }

    /**
     * Code to stop the status service on all nodes
     */
    static class ServiceStop implements Callable<Boolean>, HazelcastInstanceAware, Serializable {
        private transient HazelcastInstance hazelcast;

        @Override
        public Boolean call() {
            JobStatusManager manager = JobStatusManager.getInstance(this.hazelcast);

            // The service is cleared only if it disconnects; the return value tells the caller
            // whether this member is now without a service.
            if (manager.statusService != null && manager.statusService.disconnect())
                manager.statusService = null;

            return manager.statusService == null;
        }

        @Override
        public void setHazelcastInstance(HazelcastInstance hazelcast) {
            this.hazelcast = hazelcast;
        }
    }

    /**
     * Code to start the status service on all nodes
     */
    static class ServiceStart implements Callable<String>, HazelcastInstanceAware, Serializable {
        private transient HazelcastInstance hazelcast;

        @Override
        public String call() {
            JobStatusManager manager = JobStatusManager.getInstance(this.hazelcast);

            // A non-null return is a failure message; null means the service started.
            if (manager.statusService != null)
                return Localise.format("%1$s status service is already running", manager.statusService.getServiceName());

            try {
                manager.statusService = StatusService.getService(hazelcast);
                return null;
            }
            catch (ServiceException e) {
                return e.getMessage();
            }
        }

        @Override
        public void setHazelcastInstance(HazelcastInstance hazelcast) {
            this.hazelcast = hazelcast;
        }
    }
}
