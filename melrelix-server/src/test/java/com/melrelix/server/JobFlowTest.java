/*
 * Runs a job flow end to end on a single embedded Hazelcast member that joins only itself on a
 * free loopback port. Job b has an ANY condition on job a, so a SUCCESS status for a, put on the
 * status queue, should make the flow start b, and that start arrives as a JobExecute on the agent
 * SSH command queue. The same cluster then checks two more starts: a second start of b, which is
 * queued, and a start of job c that no agent takes up, which ends as MISSED.
 */
package com.melrelix.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.melrelix.core.Name;
import com.melrelix.core.Program;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.MessageSerializer;
import com.melrelix.messaging.message.JobExecute;
import com.hazelcast.config.Config;
import com.hazelcast.config.GlobalSerializerConfig;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.HazelcastInstance;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Job status flow through the real JobStatusManager, JobManager and JobListenerManager on one
 * embedded Hazelcast data member: a status from the status queue reaches the status map, and the
 * finished job starts the job that listens to it.
 */
class JobFlowTest {

	@Test
	void statusStartsListeningJob() throws Exception {
		// Port 0 lets the system pick a free port, and closing the socket at once leaves that port
		// for Hazelcast to bind.
		int port;
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		Config config = new Config();
		// A random group name keeps this member out of any other cluster on the host.
		config.getGroupConfig().setName("s2-" + UUID.randomUUID());
		config.setProperty("hazelcast.phone.home.enabled", "false");
		// With auto-increment off, the member binds exactly the port that is listed as its only
		// TCP join address, and multicast is off, so it forms a cluster of one.
		NetworkConfig network = config.getNetworkConfig().setPort(port).setPortAutoIncrement(false);
		network.getInterfaces().setEnabled(true).addInterface("127.0.0.1");
		JoinConfig join = network.getJoin();
		join.getMulticastConfig().setEnabled(false);
		join.getTcpIpConfig().setEnabled(true).addMember("127.0.0.1:" + port);
		config.getSerializationConfig()
				.setGlobalSerializerConfig(new GlobalSerializerConfig().setImplementation(new MessageSerializer()));

		HazelcastInstance hazelcast = com.hazelcast.core.Hazelcast.newHazelcastInstance(config);
		JobManager jobManager = null;
		try {
			// The constructor hands itself to JobStatusManager.getInstance(hazelcast, this), and
			// start finds no jobs to schedule yet, so it only starts Quartz.
			jobManager = new JobManager(hazelcast);
			jobManager.start();
			JobStatusManager statusManager = JobStatusManager.getInstance(hazelcast);
			JobListenerManager listenerManager = JobListenerManager.getInstance(hazelcast);

			Name a = Name.parse("/flow/a");
			Name b = Name.parse("/flow/b");
			Job jobA = Job.parseFromJSON(job(a));
			Job jobB = Job.parseFromJSON(job(b).put(Job.JSON_CONDITIONS,
					new JSONArray().put(new JSONObject().put("type", "ANY").put("job", a.toString()))));
			Hazelcast.getJobMap(hazelcast).put(a, jobA);
			Hazelcast.getJobMap(hazelcast).put(b, jobB);
			// The ANY condition names a exactly, so b goes into the exact listener map under a.
			listenerManager.update(jobB);
			assertEquals(Set.of(b), listenerManager.getListeners(a));
			statusManager.getStatus(jobA);
			statusManager.getStatus(jobB);

			// In executeJob for b, conditionsMet finds the ANY condition naming a, and since it
			// sets no state, a's status must be inactive to match.
			Hazelcast.getJobStatusQueue(hazelcast).add(new Status(a, Status.Result.SUCCESS));

			// A null here means the flow did not send b's start within 20 seconds.
			JobExecute execute = Hazelcast.getAgentSshCommandQueue(hazelcast).poll(20, TimeUnit.SECONDS);
			assertNotNull(execute);
			assertEquals(b, execute.getJob().getName());
			assertEquals(Job.Action.START, execute.getAction());

			Status statusA = statusManager.getStatus(a);
			assertEquals(Status.State.STOPPED, statusA.getState());
			assertEquals(Status.Result.SUCCESS, statusA.getResult());
			Status statusB = statusManager.getStatus(b);
			// executeJob sets STARTING before sending the command, and no agent answers, so b
			// stays there and its entry in the active map remains.
			assertEquals(Status.State.STARTING, statusB.getState());
			assertEquals(a, statusB.getTrigger().getName());
			// B is running and only driven by its condition, so a second start is queued
			assertEquals(JobManager.ExecuteResult.MISSED_QUEUE,
					jobManager.executeJob(b, statusB.getTrigger(), statusA, Job.Action.START, false, true));

			// a start that no agent takes up within the start limit is recorded as missed
			Name c = Name.parse("/flow/c");
			// A start limit of one second makes the active map entry that executeJob puts for c
			// expire after 1 second.
			Job jobC = Job.parseFromJSON(job(c).put(Job.JSON_LIMITS, new JSONObject().put(Job.JSON_LIMIT_START, "1 second")));
			Hazelcast.getJobMap(hazelcast).put(c, jobC);
			statusManager.getStatus(jobC);
			// With no active entry, putIfAbsent claims the run, so the result is STARTED even
			// though queue is false.
			assertEquals(JobManager.ExecuteResult.STARTED, jobManager.executeJob(c, null, null, Job.Action.START, false, false));
			assertEquals(Status.State.STARTING, statusManager.getStatus(c).getState());
			// Polls every 200 ms for up to 30 seconds, so a missing MISSED fails the assert below
			// instead of hanging.
			long end = System.currentTimeMillis() + 30000;
			while (statusManager.getStatus(c).getResult() != Status.Result.MISSED && System.currentTimeMillis() < end)
				Thread.sleep(200);
			assertEquals(Status.Result.MISSED, statusManager.getStatus(c).getResult());
		}
		finally {
			// jobManager stays null if its constructor threw; shutdown(true) waits for running
			// Quartz jobs to finish.
			if (jobManager != null)
				jobManager.shutdown();
			// lets the status update thread end quietly when Hazelcast stops
			Program.setShuttingDown(true);
			hazelcast.shutdown();
		}
	}

	/**
	 * Builds a minimal enabled COMMAND job; these are the same jobs whose starts show up on the
	 * SSH command queue.
	 */
	private static JSONObject job(Name name) {
		return new JSONObject().put(Job.JSON_NAME, name.toString()).put(Job.JSON_TYPE, "COMMAND")
				.put(Job.JSON_MODE, "ENABLED").put("user", "nobody").put("host", "localhost").put("command", "true");
	}
}
