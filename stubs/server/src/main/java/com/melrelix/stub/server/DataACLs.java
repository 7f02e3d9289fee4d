/*
 * Part of the stand-in for the MelreLix server (its code is not in the sources).
 */
package com.melrelix.stub.server;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.MultiMap;
import com.melrelix.core.BlissUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.Result;
import com.melrelix.core.StringUtils;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.HostACL;
import com.melrelix.core.security.Protected;
import com.melrelix.core.user.User;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.ACLCommand;
import com.melrelix.messaging.message.ACLList;
import com.melrelix.messaging.message.ACLQuery;
import com.melrelix.messaging.message.HostACLCommand;
import com.melrelix.messaging.message.HostACLList;
import com.melrelix.messaging.message.HostACLQuery;
import com.melrelix.messaging.message.ProtectedCommand;
import com.melrelix.messaging.message.ProtectedList;
import com.melrelix.messaging.message.ProtectedQuery;
import com.melrelix.messaging.message.ResultMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * ACLs (the acls map, by the name they apply to, with those names' groups in acl.groups), host
 * ACLs (acl.hosts, by user/role) and protected names (protected.names, by type, lower-cased as
 * HostACLValidator looks them up).
 */
final class DataACLs {

	private DataACLs() {
	}

	static void register(Server server) {
		server.register(ACLCommand.class, DataACLs::aclCommand);
		server.register(ACLQuery.class, DataHandlers.query(DataACLs::aclQuery,
				result -> new ACLQuery.Response().setResult(result)));
		server.register(HostACLCommand.class, DataACLs::hostACLCommand);
		server.register(HostACLQuery.class, DataHandlers.query(DataACLs::hostACLQuery,
				result -> new HostACLQuery.Response().setResult(result)));
		server.register(ProtectedCommand.class, DataACLs::protectedCommand);
		server.register(ProtectedQuery.class, DataHandlers.query(DataACLs::protectedQuery,
				result -> new ProtectedQuery.Response().setResult(result)));
	}

	/*
	 * ACLs
	 */

	private static Result aclCommand(Request<ACLCommand> request) {
		ACLCommand command = request.message;
		HazelcastInstance hazelcast = request.getHazelcast();
		ACL acl = command.getACL();
		if (acl == null || acl.getName() == null || command.getAction() == null)
			return new Result(false, Localise.format("No ACL given"));
		Name name = acl.getName();
		if (!request.hasPermission(name, ACL.Permission.ADMIN))
			return DataHandlers.denied(ACL.Permission.ADMIN, name);
		MultiMap<Name, ACL> acls = Hazelcast.getACLMap(hazelcast);
		Collection<ACL> old = acls.get(name);
		ACL existing = null;
		for (ACL a : old) {
			if (a.getUserRole().equals(acl.getUserRole()))
				existing = a;
		}
		switch (command.getAction()) {
		case CREATE:
		case UPDATE:
			if (StringUtils.isNullOrEmpty(acl.getUserRole()))
				return new Result(false, Localise.format("No user/role given for the ACL on %s", name));
			if (command.getAction() == ACLCommand.Action.CREATE && existing != null)
				return new Result(false, Localise.format("ACL for %1$s on %2$s already exists", acl.getUserRole(), name));
			if (command.getAction() == ACLCommand.Action.UPDATE && existing == null)
				return new Result(false, Localise.format("ACL for %1$s on %2$s does not exist", acl.getUserRole(), name));
			if (existing != null)
				acls.remove(name, existing);
			acls.put(name, acl);
			break;
		case DELETE:
			if (acl.getUserRole().isEmpty()) {
				if (old.isEmpty())
					return new Result(false, Localise.format("%s has no ACLs", name));
				acls.remove(name);
			} else {
				if (existing == null)
					return new Result(false, Localise.format("ACL for %1$s on %2$s does not exist", acl.getUserRole(), name));
				acls.remove(name, existing);
			}
			break;
		}
		Collection<ACL> current = acls.get(name);
		if (!name.isRoot()) {
			if (current.isEmpty())
				Groups.remove(hazelcast, Hazelcast.getACLGroupMap(hazelcast), name);
			else
				Groups.add(hazelcast, Hazelcast.getACLGroupMap(hazelcast), name);
		}
		History.record(request, "acl", name, DataHandlers.getAction(!old.isEmpty(), !current.isEmpty()),
				current.isEmpty() ? null : new ACLList(name, new TreeSet<>(current)));
		if (command.getAction() == ACLCommand.Action.CREATE)
			return new Result(true, Localise.format("ACL for %1$s on %2$s created", acl.getUserRole(), name));
		if (command.getAction() == ACLCommand.Action.UPDATE)
			return new Result(true, Localise.format("ACL for %1$s on %2$s updated", acl.getUserRole(), name));
		if (acl.getUserRole().isEmpty())
			return new Result(true, Localise.format("ACLs on %s deleted", name));
		return new Result(true, Localise.format("ACL for %1$s on %2$s deleted", acl.getUserRole(), name));
	}

	/**
	 * The ACLs that apply to a name: its own, or when it has none those of the nearest group above
	 * it that has any.
	 */
	private static Collection<ACL> getACLs(MultiMap<Name, ACL> acls, Name name) {
		for (Name n = name; n != null; n = n.isRoot() ? null : (n.getGroup() != null ? n.getGroup() : Name.ROOT)) {
			Collection<ACL> list = acls.get(n);
			if (!list.isEmpty())
				return list;
		}
		return Collections.emptyList();
	}

	private static ResultMessage aclQuery(Request<ACLQuery> request) {
		ACLQuery query = request.message;
		ACLQuery.Response response = new ACLQuery.Response(query);
		MultiMap<Name, ACL> acls = Hazelcast.getACLMap(request.getHazelcast());
		Name name = query.getName();
		if (!query.getChangeIds().isEmpty()) {
			if (name == null)
				return response.setResult(new Result(false, Localise.format("No name given for the ACL versions")));
			if (!request.hasPermission(name, ACL.Permission.READ))
				return response.setResult(DataHandlers.denied(ACL.Permission.READ, name));
			for (String changeId : query.getChangeIds()) {
				ACLList list = DataHandlers.version("acl", name, changeId, () -> {
					Collection<ACL> current = acls.get(name);
					return current.isEmpty() ? null : new ACLList(name, current);
				});
				response.addACLs(list != null ? list.getACLs() : Collections.<ACL>emptyList());
			}
			return response;
		}
		if (name != null && query.getUserName() == null && !request.hasPermission(name, ACL.Permission.READ))
			return response.setResult(DataHandlers.denied(ACL.Permission.READ, name));
		User user = null;
		if (query.getUserName() != null) {
			user = query.getUserName().equals(request.getUserName()) ? request.user
					: Hazelcast.getUserMap(request.getHazelcast()).get(query.getUserName());
			if (user == null)
				return response.setResult(new Result(false, Localise.format("User %s does not exist", query.getUserName())));
		}
		Set<ACL> found = new TreeSet<>();
		for (ACL acl : name != null ? getACLs(acls, name) : acls.values()) {
			if (user != null && !user.hasUserRole(acl.getUserRole()))
				continue;
			// Users see the ACLs on names they can read, and the ones that apply to themselves
			if (request.hasPermission(acl.getName(), ACL.Permission.READ)
					|| (request.user != null && request.user.hasUserRole(acl.getUserRole())))
				found.add(acl);
		}
		return response.addACLs(found);
	}

	/*
	 * Host ACLs
	 */

	private static Result hostACLCommand(Request<HostACLCommand> request) {
		HostACLCommand command = request.message;
		Name name = BlissUtils.ACL_DIR_HOST_ACLS;
		if (!request.hasPermission(name, ACL.Permission.ADMIN))
			return DataHandlers.denied(ACL.Permission.ADMIN, name);
		String userRole = command.getUserRole();
		if (StringUtils.isNullOrEmpty(userRole) || command.getAction() == null)
			return new Result(false, Localise.format("No user/role given for the host ACL"));
		MultiMap<String, HostACL> acls = Hazelcast.getACLHostMap(request.getHazelcast());
		boolean before = !acls.values().isEmpty();
		HostACL acl = command.getACL();
		switch (command.getAction()) {
		case SET:
			if (acl == null)
				return new Result(false, Localise.format("No host ACL given for %s", userRole));
			if (acls.containsEntry(userRole, acl))
				return new Result(false, Localise.format("Host ACL %s already exists", acl));
			acls.put(userRole, acl);
			break;
		case DELETE:
			if (acl != null) {
				if (!acls.remove(userRole, acl))
					return new Result(false, Localise.format("Host ACL %s does not exist", acl));
			} else if (acls.remove(userRole).isEmpty()) {
				return new Result(false, Localise.format("%s has no host ACLs", userRole));
			}
			break;
		}
		List<HostACL> current = new ArrayList<>(new TreeSet<>(acls.values()));
		History.record(request, "acls", name, DataHandlers.getAction(before, !current.isEmpty()),
				current.isEmpty() ? null : new HostACLList(current));
		if (acl == null)
			return new Result(true, Localise.format("Host ACLs of %s deleted", userRole));
		if (command.getAction() == HostACLCommand.Action.SET)
			return new Result(true, Localise.format("Host ACL %s set", acl));
		return new Result(true, Localise.format("Host ACL %s deleted", acl));
	}

	private static ResultMessage hostACLQuery(Request<HostACLQuery> request) {
		HostACLQuery query = request.message;
		HostACLQuery.Response response = new HostACLQuery.Response(query);
		Name name = BlissUtils.ACL_DIR_HOST_ACLS;
		if (!request.hasPermission(name, ACL.Permission.READ))
			return response.setResult(DataHandlers.denied(ACL.Permission.READ, name));
		MultiMap<String, HostACL> acls = Hazelcast.getACLHostMap(request.getHazelcast());
		if (query.getChangeIds().isEmpty()) {
			return response.addValues(new TreeSet<>(query.getUserRole() != null ? acls.get(query.getUserRole())
					: acls.values()));
		}
		for (String changeId : query.getChangeIds()) {
			HostACLList list = DataHandlers.version("acls", name, changeId, () -> {
				Collection<HostACL> current = acls.values();
				return current.isEmpty() ? null : new HostACLList(new ArrayList<>(new TreeSet<>(current)));
			});
			response.addValues(list != null ? list.getACLs() : Collections.<HostACL>emptyList());
		}
		return response;
	}

	/*
	 * Protected names
	 */

	private static Result protectedCommand(Request<ProtectedCommand> request) {
		ProtectedCommand command = request.message;
		Protected.Type type = command.getType();
		if (type == null || StringUtils.isNullOrEmpty(command.getValue()) || command.getAction() == null)
			return new Result(false, Localise.format("No protected name given"));
		Name name = ProtectedList.getPersistName(type);
		if (!request.hasPermission(name, ACL.Permission.ADMIN))
			return DataHandlers.denied(ACL.Permission.ADMIN, name);
		MultiMap<Protected.Type, String> names = Hazelcast.getProtectedNames(request.getHazelcast());
		boolean before = names.containsKey(type);
		String value = command.getValue().toLowerCase();
		switch (command.getAction()) {
		case ADD:
			if (names.containsEntry(type, value))
				return new Result(false, Localise.format("%1$s %2$s is already protected", type.getLabel(), value));
			names.put(type, value);
			break;
		case DELETE:
			if (!names.remove(type, value))
				return new Result(false, Localise.format("%1$s %2$s is not protected", type.getLabel(), value));
			break;
		}
		Collection<String> current = new TreeSet<>(names.get(type));
		History.record(request, "acls", name, DataHandlers.getAction(before, !current.isEmpty()),
				current.isEmpty() ? null : new ProtectedList(type, current));
		if (command.getAction() == ProtectedCommand.Action.ADD)
			return new Result(true, Localise.format("%1$s %2$s protected", StringUtils.capitalise(type.getLabel()), value));
		return new Result(true, Localise.format("%1$s %2$s no longer protected", StringUtils.capitalise(type.getLabel()), value));
	}

	private static ResultMessage protectedQuery(Request<ProtectedQuery> request) {
		ProtectedQuery query = request.message;
		ProtectedQuery.Response response = new ProtectedQuery.Response(query);
		Protected.Type type = query.getType();
		if (type == null)
			return response.setResult(new Result(false, Localise.format("No protected name type given")));
		Name name = ProtectedList.getPersistName(type);
		if (!request.hasPermission(name, ACL.Permission.READ))
			return response.setResult(DataHandlers.denied(ACL.Permission.READ, name));
		MultiMap<Protected.Type, String> names = Hazelcast.getProtectedNames(request.getHazelcast());
		if (query.getChangeIds().isEmpty())
			return response.addValues(new TreeSet<>(names.get(type)));
		for (String changeId : query.getChangeIds()) {
			ProtectedList list = DataHandlers.version("acls", name, changeId, () -> {
				Collection<String> current = names.get(type);
				return current.isEmpty() ? null : new ProtectedList(type, new TreeSet<>(current));
			});
			response.addValues(list != null ? list.getValues() : Collections.<String>emptyList());
		}
		return response;
	}
}
