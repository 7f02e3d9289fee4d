/*
 * Part of the stand-in for the MelreLix server (its code is not in the sources).
 */
package com.melrelix.service.memory;

import com.hazelcast.core.HazelcastInstance;
import com.melrelix.core.Name;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.StatusService;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * A status service that keeps every saved status of every job, with its output, in memory.
 * Loaded through the setting melrelix.status.service = Memory. The history belongs to the
 * Hazelcast instance the service was made for, so a reload of the service keeps it; it is lost
 * when the program stops.
 */
public class MemoryStatusService extends StatusService {

	public static final String SERVICE_NAME = "Memory";

	/** the histories by Hazelcast instance name ("" without an instance) */
	private static final Map<String, Map<Name, NavigableSet<Status>>> histories = new ConcurrentHashMap<>();

	/** job name → its statuses in time order */
	private final Map<Name, NavigableSet<Status>> statuses;

	public MemoryStatusService() {
		this(null);
	}

	public MemoryStatusService(HazelcastInstance hazelcast) {
		super(SERVICE_NAME);
		statuses = histories.computeIfAbsent(hazelcast != null ? hazelcast.getName() : "",
				name -> new ConcurrentHashMap<>());
	}

	@Override
	protected void init() {
	}

	/**
	 * @param time the status's timestamp; a negative time means the job's latest status
	 * @param withOutput true to include the output of the run, false for the status without it
	 * @return a copy of the job's status saved at that time, null if none
	 */
	@Override
	public Status getStatus(Name job, long time, boolean withOutput) {
		NavigableSet<Status> history = statuses.get(job);
		if (history == null)
			return null;
		Status found = null;
		for (Status status : history) {
			if (time < 0 || status.getTimestamp() == time)
				found = status;
			else if (status.getTimestamp() > time)
				break;
		}
		return found != null ? copy(found, withOutput) : null;
	}

	/**
	 * @param to the end of the period; 0 or less for no end
	 * @return copies without output (the has-output flag kept) of the job's statuses saved from
	 *         {@code from} to {@code to} inclusive, in time order
	 */
	@Override
	public List<Status> getStatuses(Name job, long from, long to) {
		List<Status> list = new ArrayList<>();
		NavigableSet<Status> history = statuses.get(job);
		if (history != null) {
			for (Status status : history) {
				long time = status.getTimestamp();
				if (time >= from && (to <= 0 || time <= to))
					list.add(copy(status, false));
			}
		}
		return list;
	}

	/**
	 * @return the latest status of every job, without output
	 */
	@Override
	public List<Status> getStatuses() {
		List<Status> list = new ArrayList<>();
		for (NavigableSet<Status> history : statuses.values()) {
			if (!history.isEmpty())
				list.add(copy(history.last(), false));
		}
		return list;
	}

	/**
	 * Keeps a copy of the status, with its output. A job's status is known by its timestamp (as
	 * {@link #getStatus(Name, long, boolean)} finds it), so a status saved again with the same
	 * timestamp replaces the one saved before.
	 */
	@Override
	public void saveStatus(Status status) {
		NavigableSet<Status> history = statuses.computeIfAbsent(status.getName(),
				name -> new ConcurrentSkipListSet<>((a, b) -> Long.compare(a.getTimestamp(), b.getTimestamp())));
		Status copy = copy(status, true);
		history.remove(copy);
		history.add(copy);
	}

	/**
	 * Removes the statuses of every job saved at or before the time.
	 *
	 * @return the number removed
	 */
	@Override
	public int removeStatuses(long time) {
		int count = 0;
		for (Name job : statuses.keySet())
			count += removeStatuses(job, time);
		return count;
	}

	/**
	 * Removes the job's statuses saved at or before the time.
	 *
	 * @return the number removed
	 */
	@Override
	public int removeStatuses(Name job, long time) {
		NavigableSet<Status> history = statuses.get(job);
		if (history == null)
			return 0;
		int count = 0;
		for (Iterator<Status> iterator = history.iterator(); iterator.hasNext();) {
			if (iterator.next().getTimestamp() > time)
				break;
			iterator.remove();
			count++;
		}
		return count;
	}

	private static Status copy(Status status, boolean withOutput) {
		Status copy;
		try {
			copy = new Status().fromProto(status.toProto().build().toByteArray());
		} catch (InvalidProtocolBufferException e) {
			throw new IllegalStateException(e);
		}
		if (!withOutput)
			copy.setOutput(null, status.hasOutput());
		return copy;
	}
}
