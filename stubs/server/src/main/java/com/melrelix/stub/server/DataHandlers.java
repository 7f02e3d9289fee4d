/*
 * Part of the stand-in for the MelreLix server (its code is not in the sources).
 */
package com.melrelix.stub.server;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MultiMap;
import com.melrelix.core.Configs;
import com.melrelix.core.Filter;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.Result;
import com.melrelix.core.config.Config;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.JobMode;
import com.melrelix.core.job.JobModeValidator;
import com.melrelix.core.property.PropertyValidator;
import com.melrelix.core.property.Schema;
import com.melrelix.core.security.ACL;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.Change;
import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.ConfigCommand;
import com.melrelix.messaging.message.ConfigQuery;
import com.melrelix.messaging.message.PropertyCommand;
import com.melrelix.messaging.message.PropertyList;
import com.melrelix.messaging.message.PropertyQuery;
import com.melrelix.messaging.message.ResultMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.logging.log4j.Logger;

/**
 * Answers the messages about the data kept beside the jobs: calendars and iCalendars
 * ({@link DataCalendars}), ACLs, host ACLs and protected names ({@link DataACLs}), and here group
 * properties and configs. Every change is recorded in the change history ({@link History}).
 */
public final class DataHandlers {

	static final Logger logger = LogUtils.getLogger(DataHandlers.class);

	private DataHandlers() {
	}

	public static void register(Server server) {
		DataCalendars.register(server);
		DataACLs.register(server);
		server.register(PropertyCommand.class, DataHandlers::propertyCommand);
		server.register(PropertyQuery.class, query(DataHandlers::propertyQuery,
				result -> new PropertyQuery.Response().setResult(result)));
		server.register(ConfigCommand.class, DataHandlers::configCommand);
		server.register(ConfigQuery.class, query(DataHandlers::configQuery,
				result -> new ConfigQuery.Response().setResult(result)));
	}

	/*
	 * Shared by the data handlers
	 */

	/**
	 * Wraps a query handler so that a failure is answered with the query's typed response, which
	 * clients cast the reply to, holding the failed result.
	 */
	static <T extends CommandMessage<?>> Handler<T> query(Handler<T> handler, Function<Result, ResultMessage> failed) {
		return request -> {
			try {
				return handler.handle(request);
			} catch (Exception e) {
				Localise.logError(logger, e, "Could not answer %1$s - %2$s", request.message.getClass().getSimpleName(),
						e.getMessage());
				return failed.apply(new Result(e));
			}
		};
	}

	/**
	 * @return the failed result for a user without a permission on a name
	 */
	static Result denied(ACL.Permission permission, Object name) {
		return new Result(false, Localise.format("Insufficient %1$s permission on %2$s",
				permission.getLabel().toLowerCase(), name));
	}

	/**
	 * A recorded version of a value; the current value for change id "0" when nothing was recorded
	 * yet.
	 */
	static <T> T version(String tag, Name name, String changeId, Supplier<T> current) {
		T value = History.version(tag, name, changeId);
		return (value == null && "0".equals(changeId)) ? current.get() : value;
	}

	/**
	 * The action a change is recorded as, from whether the value existed before and after it.
	 */
	static Change.Action getAction(boolean before, boolean after) {
		return !before ? Change.Action.CREATED : after ? Change.Action.UPDATED : Change.Action.REMOVED;
	}

	/*
	 * Properties: the properties map holds each group's properties under the group's name (the
	 * root for properties owned by the server), each property carrying its group.
	 */

	private static Result propertyCommand(Request<PropertyCommand> request) {
		PropertyCommand command = request.message;
		HazelcastInstance hazelcast = request.getHazelcast();
		Name group = command.getGroup() != null ? command.getGroup() : Name.ROOT;
		if (!request.hasPermission(group, ACL.Permission.WRITE))
			return denied(ACL.Permission.WRITE, group);
		if (command.getAction() == null)
			return new Result(false, Localise.format("No property action given"));
		MultiMap<Name, Property> properties = Hazelcast.getPropertyMap(hazelcast);
		List<Property> given = new ArrayList<>();
		for (Property property : command.getProperties()) {
			Property copy = new Property(property).setGroup(command.getGroup());
			if (command.getAction() != PropertyCommand.Action.DELETE) {
				String message = copy.validate(Schema.Scope.GROUP);
				if (message == null && copy.getType() == Property.Type.UNSET && !copy.canUnset())
					message = Localise.format("Cannot unset property %s", copy.getName());
				if (message != null)
					return new Result(false, Localise.format("%1$s - %2$s", copy.getName(), message));
			}
			given.add(copy);
		}
		Collection<Property> old = properties.get(group);
		Map<String, Property> current = new TreeMap<>();
		for (Property property : old)
			current.put(property.getName(), property);
		Set<String> changed = new HashSet<>();
		switch (command.getAction()) {
		case SET:
			for (Property property : given) {
				current.put(property.getName(), property);
				changed.add(property.getName());
			}
			break;
		case DELETE:
			if (given.isEmpty()) {
				if (current.isEmpty())
					return new Result(false, Localise.format("%s has no properties", group));
				changed.addAll(current.keySet());
				current.clear();
			}
			for (Property property : given) {
				if (current.remove(property.getName()) == null)
					return new Result(false, Localise.format("Property %1$s does not exist on %2$s", property.getName(), group));
				changed.add(property.getName());
			}
			break;
		case REPLACE:
			changed.addAll(current.keySet());
			current.clear();
			for (Property property : given) {
				current.put(property.getName(), property);
				changed.add(property.getName());
			}
			break;
		}
		properties.remove(group);
		for (Property property : current.values())
			properties.put(group, property);
		if (!group.isRoot()) {
			if (current.isEmpty())
				Groups.remove(hazelcast, Hazelcast.getPropertyGroupMap(hazelcast), group);
			else
				Groups.add(hazelcast, Hazelcast.getPropertyGroupMap(hazelcast), group);
		}
		if (changed.contains(Job.Mode.propertyName))
			jobModeChanged(hazelcast, group);
		History.record(request, "property", group, getAction(!old.isEmpty(), !current.isEmpty()),
				current.isEmpty() ? null : new PropertyList(command.getGroup(), current.values()));
		if (command.getAction() == PropertyCommand.Action.SET)
			return new Result(true, Localise.format("Properties of %s set", group));
		if (command.getAction() == PropertyCommand.Action.DELETE)
			return new Result(true, Localise.format("Properties of %s deleted", group));
		return new Result(true, Localise.format("Properties of %s replaced", group));
	}

	/**
	 * Drops the cached modes of the jobs under a group whose ":job-mode" property changed and tells
	 * the JobModeValidator listeners, which hear the group name on the job mode updates topic.
	 */
	private static void jobModeChanged(HazelcastInstance hazelcast, Name group) {
		IMap<Name, JobMode> modes = Hazelcast.getJobModeMap(hazelcast);
		modes.removeAll(new JobModeValidator.ContainsPredicate(group));
		modes.remove(group);
		Hazelcast.getJobModeUpdateTopic(hazelcast).publish(group);
	}

	private static ResultMessage propertyQuery(Request<PropertyQuery> request) {
		PropertyQuery query = request.message;
		PropertyQuery.Response response = new PropertyQuery.Response(query);
		Name name = query.getName() != null ? query.getName() : Name.ROOT;
		if (!request.hasPermission(name, ACL.Permission.READ))
			return response.setResult(denied(ACL.Permission.READ, name));
		PropertyValidator validator = PropertyValidator.getInstance(request.getHazelcast());
		if (query.getChangeIds().isEmpty())
			return response.addProperties(validator.getProperties(name, !query.isLocal()));
		for (String changeId : query.getChangeIds()) {
			PropertyList list = version("property", name, changeId, () -> {
				Collection<Property> properties = validator.getProperties(name, false);
				return properties.isEmpty() ? null : new PropertyList(name, properties);
			});
			response.addProperties(list != null ? list.getProperties() : Collections.<Property>emptyList());
		}
		return response;
	}

	/*
	 * Configs: the configs map holds the cluster's typed settings by name.
	 */

	@SuppressWarnings("rawtypes")
	private static Result configCommand(Request<ConfigCommand> request) {
		ConfigCommand command = request.message;
		String name = command.getName();
		Name path = Config.getPath(name);
		if (!request.hasPermission(path, ACL.Permission.ADMIN))
			return denied(ACL.Permission.ADMIN, path);
		IMap<String, Config> configs = Hazelcast.getConfigMap(request.getHazelcast());
		Config<?> config = getConfig(configs, name);
		if (config == null)
			return new Result(false, Localise.format("Unknown configuration %s", name));
		try {
			if (command.getValue() != null)
				config.set(command.getValue());
			else
				config.unset();
		} catch (IllegalArgumentException e) {
			return new Result(false, Localise.format("Invalid value for %1$s - %2$s", name, e.getMessage()));
		}
		configs.put(name, config);
		History.record(request, "acls", path, Change.Action.UPDATED, config.duplicate());
		if (command.getValue() == null)
			return new Result(true, Localise.format("Configuration %s unset", name));
		return new Result(true, Localise.format("Configuration %s set", name));
	}

	/**
	 * The cluster's config of a name, else the program's own (a copy either way).
	 */
	@SuppressWarnings("rawtypes")
	private static Config<?> getConfig(IMap<String, Config> configs, String name) {
		Config<?> config = configs.get(name);
		return config != null ? config : Configs.getConfig(name);
	}

	@SuppressWarnings("rawtypes")
	private static ResultMessage configQuery(Request<ConfigQuery> request) {
		ConfigQuery query = request.message;
		ConfigQuery.Response response = new ConfigQuery.Response(query);
		IMap<String, Config> configs = Hazelcast.getConfigMap(request.getHazelcast());
		String name = query.getName();
		if (name != null) {
			Name path = Config.getPath(name);
			if (!request.hasPermission(path, ACL.Permission.READ))
				return response.setResult(denied(ACL.Permission.READ, path));
			if (query.getChangeIds().isEmpty()) {
				Config<?> config = getConfig(configs, name);
				if (config == null)
					return response.setResult(new Result(false, Localise.format("Unknown configuration %s", name)));
				return response.addConfig(config);
			}
			for (String changeId : query.getChangeIds()) {
				Config<?> config = version("acls", path, changeId, () -> getConfig(configs, name));
				if (config != null)
					response.addConfig(config);
			}
			return response;
		}
		Filter filter = query.getFilter() != null ? query.getFilter() : new Filter();
		Map<String, Config<?>> found = new TreeMap<>();
		for (Config<?> config : configs.values()) {
			if (!filter.matches(config.getName()) || (query.isStartup() && !config.isStartup())
					|| config.isHidden() != query.isHidden())
				continue;
			if (request.hasPermission(config.getPath(), ACL.Permission.READ))
				found.put(config.getName(), config);
		}
		for (Config<?> config : found.values())
			response.addConfig(config);
		return response;
	}
}
