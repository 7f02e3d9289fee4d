/*
 * Drives CommandService end to end on this machine through an anonymous subclass that captures
 * every Status given to notifyListener in a shared list. Each run builds a CommandProcess for a
 * JobExecute and calls run() on the calling thread, and the assertions read the first or last
 * captured status. A 60-second sleep is started on a separate thread so that the test thread can
 * send KILL actions while that START call is still blocked.
 */
package com.melrelix.agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.Name;
import com.melrelix.core.Program;
import com.melrelix.core.Property;
import com.melrelix.core.job.Command;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.messaging.message.JobExecute;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * Runs command jobs on this host through CommandService, Shell and ProcessList, as the user the
 * tests run as (so no sudo), and reads the statuses the service sends.
 */
class CommandServiceTest {

	/**
	 * Copy-on-write because statuses are added from the background start thread while the test
	 * thread checks size and reads the last element.
	 */
	private final List<Status> statuses = new CopyOnWriteArrayList<>();

	private final CommandService service = new CommandService() {
		@Override
		protected void notifyListener(Status status) {
			statuses.add(status);
		}
	};

	/**
	 * Each job runs on localhost as the user the JVM runs as.
	 */
	private CommandJob job(String name, String command) throws Exception {
		CommandJob job = new CommandJob(new Name("/s3test/" + name));
		job.setHostName("localhost").setUserName(Program.getUserName());
		job.setCommand(new Command(command));
		return job;
	}

	private void run(CommandJob job, Job.Action action) throws Exception {
		// run() executes on the caller's thread, so a START returns only after the command has
		// ended.
		service.new CommandProcess(new JobExecute(job, action), true).run();
	}

	/**
	 * Throws if nothing has been captured yet, so callers use it only after a run has reported a
	 * status.
	 */
	private Status last() {
		return statuses.get(statuses.size() - 1);
	}

	@Test
	void runsExitsAndKills() throws Exception {
		run(job("echo", "echo hi"), Job.Action.START);
		assertEquals(Status.State.RUNNING, statuses.get(0).getState());
		assertEquals(Status.State.STOPPED, last().getState());
		assertEquals(Status.Result.SUCCESS, last().getResult(), last().getMessage());
		assertEquals(List.of("hi"), last().getOutput().getLines());

		run(job("exit", "sh -c 'exit 3'"), Job.Action.START);
		assertEquals(3, last().getExitValue());
		assertEquals(Status.Result.ERROR, last().getResult());

		// Cleared so that the isEmpty check below only sees statuses from the sleep job.
		statuses.clear();
		CommandJob sleep = job("sleep", "sleep 60");
		Thread start = new Thread(() -> {
			try {
				run(sleep, Job.Action.START);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		start.start();
		long begin = System.currentTimeMillis();
		// the kill finds nothing until the shell has started the command, so it is repeated
		for (int i = 0; i < 20 && start.isAlive(); i++) {
			if (!statuses.isEmpty()) run(sleep, Job.Action.KILL);
			start.join(500);
		}
		assertFalse(start.isAlive());
		// Finishing well within 30 seconds shows that the kill ended the 60-second sleep early.
		assertTrue(System.currentTimeMillis() - begin < 30000);
		assertEquals(Status.State.STOPPED, last().getState());
		assertEquals(Status.Result.KILLED, last().getResult());
		// 137 is 128 plus signal 9, the shell convention for a process ended by SIGKILL.
		assertEquals(137, last().getExitValue());
	}

	@Test
	void environmentPropertiesReachTheJob() throws Exception {
		CommandJob job = job("env", "printenv GREETING");
		job.setProperty(new Property("GREETING", "hello there", Property.Type.ENVIRONMENT, false));
		run(job, Job.Action.START);
		assertEquals(List.of("hello there"), last().getOutput().getLines());
	}

	@Test
	void secondStartLeavesRunningJobKillable() throws Exception {
		CommandJob sleep = job("again", "sleep 60");
		Thread start = new Thread(() -> {
			try {
				run(sleep, Job.Action.START);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		start.start();
		// Waits up to 20 × 250 ms = 5 s for a first status, which shows the job has started.
		for (int i = 0; i < 20 && statuses.isEmpty(); i++)
			Thread.sleep(250);
		// a second start is refused, and the running job stays known by its pid file
		run(sleep, Job.Action.START);
		assertEquals("Already running", last().getMessage());
		for (int i = 0; i < 20 && start.isAlive(); i++) {
			run(sleep, Job.Action.KILL);
			start.join(500);
		}
		assertFalse(start.isAlive());
		assertEquals(Status.Result.KILLED, last().getResult());
	}
}
