/*
 * Part of the stand-in for the MelreLix server (its code is not in the sources).
 */
package com.melrelix.stub.server;

import com.hazelcast.core.HazelcastInstance;
import com.melrelix.agent.service.CommandService;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.ServiceException;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.JobExecute;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * The agent host's part: the server is registered as an SSH agent, so it takes the job actions
 * queued for the SSH agents (jobs whose host has no agent of its own) and hands each to the
 * agent's command service, which runs it and sends the job's statuses to the job status queue.
 */
class AgentHost {

	private static final Logger logger = LogUtils.getLogger(AgentHost.class);

	private final HazelcastInstance hazelcast;
	private final CommandService commandService;

	AgentHost(Server server, CommandService commandService) {
		this.hazelcast = server.getHazelcast();
		this.commandService = commandService;
	}

	/**
	 * Waits a short time for a job action and hands it to the command service.
	 */
	void executeNext() throws InterruptedException {
		JobExecute execute = Hazelcast.getAgentSshCommandQueue(hazelcast).poll(Dispatcher.POLL_MILLISECONDS,
				TimeUnit.MILLISECONDS);
		if (execute == null) {
			return;
		}
		try {
			commandService.execute(execute);
		} catch (ServiceException e) {
			Job job = execute.getJob();
			Localise.logError(logger, "Could not %1$s %2$s - %3$s", execute.getAction().toString().toLowerCase(),
					job.getName(), e.getMessage());
			// A start that could not be carried out ends the run, as an agent reports it.
			if (execute.getAction() == Job.Action.START) {
				Hazelcast.getJobStatusQueue(hazelcast).add(new Status(job.getName(), e));
			}
		}
	}
}
