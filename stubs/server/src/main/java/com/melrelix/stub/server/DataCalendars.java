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
import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.core.StringUtils;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.core.job.Job;
import com.melrelix.core.security.ACL;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.CalendarCommand;
import com.melrelix.messaging.message.CalendarQuery;
import com.melrelix.messaging.message.Change;
import com.melrelix.messaging.message.ICalendarCommand;
import com.melrelix.messaging.message.ICalendarQuery;
import com.melrelix.messaging.message.ResultMessage;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.messaging.message.calendar.ICalendar;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Calendars (the calendars map, with their groups in calendar.groups) and the iCalendars they are
 * built from (the icalendars map, by URI; icalendar.calendar lists the calendars that use each).
 * The built-in iCalendars are always in the icalendars map, since calendars include the daily one
 * by default and schedules read them from there.
 */
final class DataCalendars {

	private static volatile HazelcastInstance seeded;

	private DataCalendars() {
	}

	static void register(Server server) {
		// the built-in iCalendars are there from the start, for clients to choose from
		getICalendars(server.getHazelcast());
		server.register(CalendarCommand.class, DataCalendars::calendarCommand);
		server.register(CalendarQuery.class, DataHandlers.query(DataCalendars::calendarQuery,
				result -> new CalendarQuery.Response().setResult(result)));
		server.register(ICalendarCommand.class, DataCalendars::icalendarCommand);
		server.register(ICalendarQuery.class, DataHandlers.query(DataCalendars::icalendarQuery,
				result -> new ICalendarQuery.Response().setResult(result)));
	}

	/**
	 * @return the icalendars map, holding the built-in iCalendars
	 */
	private static IMap<URI, ICalendarData> getICalendars(HazelcastInstance hazelcast) {
		IMap<URI, ICalendarData> icalendars = Hazelcast.getICalendarMap(hazelcast);
		if (seeded != hazelcast) {
			for (ICalendarData icalendar : ICalendarData.defaultCalendars.values())
				icalendars.putIfAbsent(icalendar.getURI(), icalendar);
			seeded = hazelcast;
		}
		return icalendars;
	}

	private static Calendar copy(Calendar calendar) throws InvalidProtocolBufferException {
		return new Calendar().fromProto(calendar.toProto().build().toByteArray());
	}

	/*
	 * Calendars
	 */

	private static Result calendarCommand(Request<CalendarCommand> request) throws Exception {
		CalendarCommand command = request.message;
		HazelcastInstance hazelcast = request.getHazelcast();
		Name name = command.getName();
		if (!request.hasPermission(name, ACL.Permission.WRITE))
			return DataHandlers.denied(ACL.Permission.WRITE, name);
		IMap<Name, Calendar> calendars = Hazelcast.getCalendarMap(hazelcast);
		IMap<URI, ICalendarData> icalendars = getICalendars(hazelcast);
		MultiMap<URI, Name> users = Hazelcast.getICalendarCalendarMap(hazelcast);
		Calendar old = calendars.get(name);
		switch (command.getAction()) {
		case CREATE:
		case UPDATE: {
			Calendar calendar = command.getCalendar();
			if (calendar == null)
				return new Result(false, Localise.format("No calendar given for %s", name));
			if (command.getAction() == CalendarCommand.Action.CREATE) {
				if (old != null)
					return new Result(false, Localise.format("Calendar %s already exists", name));
				if (Hazelcast.getJobMap(hazelcast).containsKey(name))
					return new Result(false, Localise.format("%s is a job", name));
				License license = request.server.getLicense();
				long max = license.getMaxCalendars();
				if (max >= 0 && calendars.size() >= max)
					return new Result(false, Localise.format("The licence allows no more than %d calendars", max));
				License own = request.user.getLicense();
				if (own != null && request.user.getHome() != null && own.getMaxCalendars() >= 0
						&& Groups.countUnder(calendars.keySet(), request.user.getHome()) >= own.getMaxCalendars())
					return new Result(false, Localise.format("Your licence allows no more than %d calendars",
							own.getMaxCalendars()));
			} else if (old == null) {
				return new Result(false, Localise.format("Calendar %s does not exist", name));
			}
			for (URI uri : calendar.getCalendars()) {
				if (icalendars.containsKey(uri))
					continue;
				// an iCalendar named by its URL (as the console's calendar panel offers) is added
				if (Name.SCHEME.equals(uri.getScheme()))
					return new Result(false, Localise.format("iCalendar %s does not exist", uri));
				try {
					// kept by the loader's normalised URI, as icalendar add keeps it, and so named
					ICalendarData icalendar = new ICalendarData(uri);
					for (Set<URI> uris : List.of(calendar.getInclusiveCalendars(), calendar.getExclusiveCalendars()))
						if (uris.remove(uri))
							uris.add(icalendar.getURI());
					if (icalendars.putIfAbsent(icalendar.getURI(), icalendar) == null)
						History.record(request, "ics", ICalendarData.getPersistName(icalendar.getURI()), Change.Action.CREATED,
								icalendar);
				} catch (Exception e) {
					return new Result(false, Localise.format("Could not read iCalendar %1$s - %2$s", uri, e.getMessage()));
				}
			}
			calendar = copy(calendar).setLastUpdated(System.currentTimeMillis()).setJobReferenceCount(0);
			if (old != null) {
				for (URI uri : old.getCalendars())
					users.remove(uri, name);
			}
			calendars.put(name, calendar);
			for (URI uri : calendar.getCalendars())
				users.put(uri, name);
			Groups.add(hazelcast, Hazelcast.getCalendarGroupMap(hazelcast), name);
			Hazelcast.getCalendarInstanceMap(hazelcast).remove(name);
			Hazelcast.getLicenseLimitsServerCalendars(hazelcast).set(calendars.size());
			History.record(request, "cal", name, old == null ? Change.Action.CREATED : Change.Action.UPDATED,
					copy(calendar));
			if (old != null)
				reschedule(request, Collections.singleton(name));
			if (old == null)
				return new Result(true, Localise.format("Calendar %s created", name));
			return new Result(true, Localise.format("Calendar %s updated", name));
		}
		case DELETE: {
			if (old == null)
				return new Result(false, Localise.format("Calendar %s does not exist", name));
			Collection<Name> jobs = Hazelcast.getCalendarJobMap(hazelcast).get(name);
			if (!jobs.isEmpty())
				return new Result(false, Localise.format("Calendar %1$s is used by %2$s", name,
						StringUtils.join(", ", new TreeSet<>(jobs))));
			calendars.remove(name);
			for (URI uri : old.getCalendars())
				users.remove(uri, name);
			Groups.remove(hazelcast, Hazelcast.getCalendarGroupMap(hazelcast), name);
			Hazelcast.getCalendarInstanceMap(hazelcast).remove(name);
			Hazelcast.getLicenseLimitsServerCalendars(hazelcast).set(calendars.size());
			History.record(request, "cal", name, Change.Action.REMOVED, null);
			return new Result(true, Localise.format("Calendar %s deleted", name));
		}
		case REFRESH: {
			Set<URI> uris = new TreeSet<>();
			if (name.equals(Calendar.ALL_CALENDARS)) {
				for (Calendar calendar : calendars.values())
					uris.addAll(calendar.getCalendars());
			} else if (old != null) {
				uris.addAll(old.getCalendars());
			} else {
				return new Result(false, Localise.format("Calendar %s does not exist", name));
			}
			return refresh(request, uris);
		}
		default:
			return new Result(false, Localise.format("Unknown calendar action %s", command.getAction()));
		}
	}

	/**
	 * Reads iCalendars again from their URIs and stores those that changed.
	 *
	 * @return a result that counts the iCalendars updated, or lists the ones that could not be read
	 */
	private static Result refresh(Request<?> request, Collection<URI> uris) {
		HazelcastInstance hazelcast = request.getHazelcast();
		IMap<URI, ICalendarData> icalendars = getICalendars(hazelcast);
		MultiMap<URI, ?> instances = Hazelcast.getICalendarInstanceMap(hazelcast);
		MultiMap<URI, Name> users = Hazelcast.getICalendarCalendarMap(hazelcast);
		Set<Name> changed = new TreeSet<>();
		List<String> errors = new ArrayList<>();
		int updated = 0;
		for (URI uri : uris) {
			ICalendarData icalendar = icalendars.get(uri);
			if (icalendar == null) {
				errors.add(Localise.format("iCalendar %s does not exist", uri));
				continue;
			}
			try {
				if (icalendar.update()) {
					icalendars.put(uri, icalendar);
					instances.remove(uri);
					History.record(request, "ics", ICalendarData.getPersistName(uri), Change.Action.UPDATED, icalendar);
					changed.addAll(users.get(uri));
					updated++;
				}
			} catch (Exception e) {
				errors.add(Localise.format("%1$s - %2$s", uri, e.getMessage()));
			}
		}
		reschedule(request, changed);
		if (!errors.isEmpty())
			return new Result(false, StringUtils.join("\n", errors));
		return new Result(true, Localise.format("%d iCalendars updated", updated));
	}

	/**
	 * Schedules again the jobs that use calendars whose days changed.
	 */
	private static void reschedule(Request<?> request, Collection<Name> names) {
		HazelcastInstance hazelcast = request.getHazelcast();
		MultiMap<Name, Name> calendarJobs = Hazelcast.getCalendarJobMap(hazelcast);
		IMap<Name, Job> jobs = Hazelcast.getJobMap(hazelcast);
		for (Name calendar : names) {
			for (Name name : calendarJobs.get(calendar)) {
				Job job = jobs.get(name);
				if (job == null)
					continue;
				try {
					request.server.getJobManager().schedule(job);
				} catch (Exception e) {
					Localise.logError(DataHandlers.logger, e, "Could not schedule %1$s after calendar %2$s changed - %3$s",
							name, calendar, e.getMessage());
				}
			}
		}
	}

	private static ResultMessage calendarQuery(Request<CalendarQuery> request) throws Exception {
		CalendarQuery query = request.message;
		HazelcastInstance hazelcast = request.getHazelcast();
		CalendarQuery.Response response = new CalendarQuery.Response(query);
		IMap<Name, Calendar> calendars = Hazelcast.getCalendarMap(hazelcast);
		MultiMap<Name, Name> jobs = Hazelcast.getCalendarJobMap(hazelcast);
		Name name = query.getName();
		Filter filter = query.getFilter();
		if (name == null && filter != null && filter.getType() == Filter.Type.EQUALS)
			name = Name.parse(filter.getValue());
		List<Name> names = new ArrayList<>();
		if (name != null) {
			if (!request.hasPermission(name, ACL.Permission.READ))
				return response.setResult(DataHandlers.denied(ACL.Permission.READ, name));
			names.add(name);
		} else {
			for (Name key : new TreeSet<>(calendars.keySet())) {
				if ((filter == null || filter.matches(key)) && request.hasPermission(key, ACL.Permission.READ))
					names.add(key);
			}
		}
		for (Name key : names) {
			if (query.getChangeIds().isEmpty()) {
				Calendar calendar = calendars.get(key);
				if (calendar != null)
					response.addCalendar(calendar.setJobReferenceCount(jobs.valueCount(key)));
				continue;
			}
			for (String changeId : query.getChangeIds()) {
				Calendar calendar = DataHandlers.version("cal", key, changeId, () -> calendars.get(key));
				if (calendar != null)
					response.addCalendar(calendar);
			}
		}
		return response;
	}

	/*
	 * iCalendars
	 */

	private static Result icalendarCommand(Request<ICalendarCommand> request) {
		ICalendarCommand command = request.message;
		HazelcastInstance hazelcast = request.getHazelcast();
		if (!request.hasPermission(Calendar.ALL_CALENDARS, ACL.Permission.WRITE))
			return DataHandlers.denied(ACL.Permission.WRITE, Calendar.ALL_CALENDARS);
		IMap<URI, ICalendarData> icalendars = getICalendars(hazelcast);
		URI uri = command.getAction() == ICalendarCommand.Action.CREATE ? command.getURI()
				: keyOf(icalendars, command.getURI());
		switch (command.getAction()) {
		case CREATE: {
			if (icalendars.containsKey(uri))
				return new Result(false, Localise.format("iCalendar %s already exists", uri));
			if (Name.SCHEME.equals(uri.getScheme()))
				return new Result(false, Localise.format("iCalendar %s does not exist", uri));
			ICalendarData icalendar;
			try {
				icalendar = new ICalendarData(uri);
			} catch (Exception e) {
				return new Result(false, Localise.format("Could not read iCalendar %1$s - %2$s", uri, e.getMessage()));
			}
			// The loader normalises the URI, e.g. a file path under the calendar directory
			uri = icalendar.getURI();
			if (icalendars.putIfAbsent(uri, icalendar) != null)
				return new Result(false, Localise.format("iCalendar %s already exists", uri));
			History.record(request, "ics", ICalendarData.getPersistName(uri), Change.Action.CREATED, icalendar);
			return new Result(true, Localise.format("iCalendar %1$s (%2$s) added", uri, icalendar.getName()));
		}
		case DELETE: {
			if (ICalendarData.defaultCalendars.containsKey(uri))
				return new Result(false, Localise.format("iCalendar %s is built in", uri));
			if (!icalendars.containsKey(uri))
				return new Result(false, Localise.format("iCalendar %s does not exist", uri));
			Collection<Name> users = Hazelcast.getICalendarCalendarMap(hazelcast).get(uri);
			if (!users.isEmpty())
				return new Result(false, Localise.format("iCalendar %1$s is used by %2$s", uri,
						StringUtils.join(", ", new TreeSet<>(users))));
			icalendars.remove(uri);
			Hazelcast.getICalendarInstanceMap(hazelcast).remove(uri);
			History.record(request, "ics", ICalendarData.getPersistName(uri), Change.Action.REMOVED, null);
			return new Result(true, Localise.format("iCalendar %s deleted", uri));
		}
		case REFRESH: {
			if (uri.equals(ICalendar.ALL_CALENDARS))
				return refresh(request, new TreeSet<>(icalendars.keySet()));
			return refresh(request, Collections.singletonList(uri));
		}
		default:
			return new Result(false, Localise.format("Unknown iCalendar action %s", command.getAction()));
		}
	}

	/**
	 * @return the URI an iCalendar is kept by: as given when it is kept so, else a file's as the
	 *         loader normalises it (as icalendar add keeps it), or as given if it cannot be read
	 */
	private static URI keyOf(IMap<URI, ICalendarData> icalendars, URI uri) {
		if (icalendars.containsKey(uri) || !"file".equals(uri.getScheme()))
			return uri;
		try {
			return new ICalendarData(uri).getURI();
		} catch (Exception e) {
			return uri;
		}
	}

	private static ResultMessage icalendarQuery(Request<ICalendarQuery> request) {
		ICalendarQuery query = request.message;
		HazelcastInstance hazelcast = request.getHazelcast();
		ICalendarQuery.Response response = new ICalendarQuery.Response();
		if (!request.hasPermission(Calendar.ALL_CALENDARS, ACL.Permission.READ))
			return response.setResult(DataHandlers.denied(ACL.Permission.READ, Calendar.ALL_CALENDARS));
		Map<URI, ICalendarData> found = new TreeMap<>(ICalendarData.defaultCalendars);
		found.putAll(getICalendars(hazelcast));
		MultiMap<URI, Name> users = Hazelcast.getICalendarCalendarMap(hazelcast);
		Filter filter = query.getFilter();
		for (ICalendarData icalendar : found.values()) {
			if (filter == null || filter.matches(icalendar.getName()) || filter.matches(icalendar.getURI().toString()))
				response.addICalendar(new ICalendar(icalendar).setListenerCount(users.valueCount(icalendar.getURI())));
		}
		return response;
	}
}
