package com.melrelix.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtils {

	/**
	 * Counts up for the pool's whole lifetime, so thread names are unique: "ThreadUtils-1",
	 * "ThreadUtils-2", and so on.
	 */
	private static final AtomicInteger threadCount = new AtomicInteger();

	/** shared pool; its threads are daemons, so they do not keep the program running */
	private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "ThreadUtils-" + threadCount.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * @return a thread name made of the owner's class name and the suffix, e.g.
	 *         "JobStatusManager-UpdateListener"
	 */
	public static String getName(Object owner, String suffix) {
		return owner.getClass().getSimpleName() + "-" + suffix;
	}

	/**
	 * Runs the task on the shared thread pool.
	 */
	public static Future<?> submit(Runnable task) {
		// An exception thrown by the task is kept in the returned Future and is seen only through
		// get().
		return executor.submit(task);
	}
}
