package com.melrelix.core.job;

import com.melrelix.core.Name;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.Connection;
import com.melrelix.messaging.message.JobExecute;
import com.hazelcast.core.IMap;
import com.hazelcast.core.IQueue;

/**
 * A job that an agent carries out. Executing it queues the job and the action for the agent that
 * runs on the job's host, or, when no agent runs there, for the SSH agents.
 */
public abstract class AgentJob extends Job {

	protected AgentJob() {
		super();
	}

	public AgentJob(Job job) {
		super(job);
	}

	public AgentJob(Name name) {
		super(name);
	}

	public AgentJob(Name name, PropertyDefaults defaults) {
		super(name, defaults);
	}

	/**
	 * @return the host on which the job runs
	 */
	public abstract String getHostName();

	/**
	 * A start goes to the agent on the job's host (found in the agent map), or to the SSH agents'
	 * queue; other actions go to the agent that was given the start. The agent chosen for a start
	 * is kept in the job agent map.
	 */
	@Override
	public void execute(Action action, long startTimestamp, Trigger trigger, Status triggerStatus) {
		// Each call reads the job agent map from the cluster, so the agent recorded by a start is
		// visible to later actions run on any member.
		IMap<Name, String> jobAgents = Hazelcast.getJobAgentMap(hazelcast);
		// Only non-start actions reuse the agent recorded at start. A start always looks the agent
		// up again by host, and a later action falls back to that lookup when nothing was
		// recorded.
		String agentId = (action != Action.START) ? jobAgents.get(getName()) : null;
		if (agentId == null) {
			String hostName = getHostName();
			// The first AGENT connection whose host name matches wins, compared without case.
			// Connections without a host name are skipped, and a null job host name matches none.
			for (Connection agent : Hazelcast.getAgentMap(hazelcast).values()) {
				if (agent.getClientType() == Connection.Type.AGENT && agent.getClientHostName() != null
						&& agent.getClientHostName().equalsIgnoreCase(hostName)) {
					agentId = agent.getId();
					break;
				}
			}
		}
		// Only a start rewrites the record. Removing the entry when no agent was found keeps later
		// actions from reaching an agent chosen by an earlier start.
		if (action == Action.START) {
			if (agentId != null)
				jobAgents.put(getName(), agentId);
			else
				jobAgents.remove(getName());
		}
		// With no agent found, the job goes to the shared SSH agent queue.
		IQueue<JobExecute> queue = (agentId != null)
				? Hazelcast.getAgentCommandQueue(hazelcast, agentId)
				: Hazelcast.getAgentSshCommandQueue(hazelcast);
		queue.add(new JobExecute(this, action));
	}
}
