package com.melrelix.server;

import com.melrelix.core.Name;
import com.melrelix.core.job.Condition;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.MultiMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps which jobs listen to which: a job listens to every job its conditions name. Listeners of
 * an exact name are kept in the job listener map, listeners of a wildcard name (e.g. /a/*) in the
 * wildcard map; both are keyed by the name listened to.
 */
public class JobListenerManager {

	/**
	 * One manager per Hazelcast instance name, kept for the life of the JVM; getInstance is
	 * synchronized so two first calls for the same name still build only one.
	 */
	private static Map<String, JobListenerManager> managers = new HashMap<>();

	private MultiMap<Name, Name> listeners;
	private MultiMap<Name, Name> wildcardListeners;

	/**
	 * Gets the instance of this Hazelcast node; there is one per Hazelcast instance name.
	 */
	public static synchronized JobListenerManager getInstance(HazelcastInstance hazelcast) {
		String name = hazelcast.getName();
		JobListenerManager manager = managers.get(name);
		if (manager == null) {
			manager = new JobListenerManager(hazelcast);
			managers.put(name, manager);
		}
		return manager;
	}

	private JobListenerManager(HazelcastInstance hazelcast) {
		this.listeners = Hazelcast.getJobListenerMap(hazelcast);
		this.wildcardListeners = Hazelcast.getJobListenerWildcardMap(hazelcast);
	}

	/**
	 * @param name
	 *            The name of a job
	 * @return The jobs listening to it, by its exact name or by a wildcard name that matches it (a
	 *         job does not hear itself through a wildcard)
	 */
	public Set<Name> getListeners(Name name) {
		// The result is a new TreeSet, so the caller may change it without touching the shared
		// multimap, and listeners come out in Name order.
		Set<Name> set = new TreeSet<Name>(this.listeners.get(name));
		for (Name wildcard : this.wildcardListeners.keySet()) {
			// Every wildcard key is tested against the name, so the lookup cost grows with the
			// number of distinct wildcard names listened to.
			if (name.matches(wildcard))
				for (Name listener : this.wildcardListeners.get(wildcard))
					if (!listener.equals(name))
						set.add(listener);
		}
		return set;
	}

	/**
	 * Records the job as a listener of every job its conditions name, replacing what was recorded
	 * for it before.
	 *
	 * @param job
	 *            The job
	 */
	public void update(Job job) {
		Name name = job.getName();
		// Old entries go first so a condition dropped from the job stops firing it; a job with no
		// conditions ends up listening to nothing.
		remove(name);
		for (Condition condition : job.getConditions()) {
			Name target = condition.getJob();
			if (target.isWildcard())
				this.wildcardListeners.put(target, name);
			else
				this.listeners.put(target, name);
		}
	}

	/**
	 * Removes the job as a listener of any job.
	 *
	 * @param name
	 *            The name of the job
	 */
	public void remove(Name name) {
		// Both maps are scanned key by key, because a listener is stored as a value under each
		// name it listens to.
		for (Name target : this.listeners.keySet())
			this.listeners.remove(target, name);
		for (Name target : this.wildcardListeners.keySet())
			this.wildcardListeners.remove(target, name);
	}
}
