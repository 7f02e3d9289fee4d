package com.melrelix.core.agent;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Service;
import com.melrelix.core.ServiceException;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.JobExecute;
import com.hazelcast.core.HazelcastInstance;

import org.apache.logging.log4j.Logger;

/**
 * Base for an agent plug-in that runs the jobs of one type; it reports job statuses to the
 * servers through the cluster's job status queue.
 */
public abstract class AgentService extends Service {

	static final Logger logger = LogUtils.getLogger(AgentService.class);

	protected AgentService(String name) {
		super(Service.Type.AGENT, name, true);
	}

	/**
	 * @return the type of job this service runs
	 */
	public abstract Job.Type getJobType();

	/**
	 * Carries out a job action sent to the agent.
	 *
	 * @param command The job and action
	 * @throws ServiceException if the action could not be carried out
	 */
	public abstract void execute(JobExecute command) throws ServiceException;

	/**
	 * Puts the status on the job status queue of the cluster set with
	 * {@link Configs#setHazelcast}.
	 */
	protected void notifyListener(Status status) {
		// The cluster is looked up on every call. A service created before Configs.setHazelcast
		// therefore sends statuses once the cluster is set.
		HazelcastInstance hazelcast = Configs.getHazelcast();
		if (hazelcast == null) {
			// Without a cluster the status is only logged. It is not kept for a later send.
			Localise.logError(logger, "Not connected to a cluster, status not sent - %1$s", status);
			return;
		}
		Hazelcast.getJobStatusQueue(hazelcast).add(status);
	}
}
