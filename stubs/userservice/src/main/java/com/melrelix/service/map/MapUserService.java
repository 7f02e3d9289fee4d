/*
 * Part of the stand-in for the MelreLix server (its code is not in the sources); the web console
 * loads it too, in cloud mode.
 */
package com.melrelix.service.map;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.melrelix.core.Configs;
import com.melrelix.core.Filter;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Role;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.user.User;
import com.melrelix.core.user.UserService;
import com.melrelix.messaging.Hazelcast;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;

/**
 * A user service over the cluster's maps: users (with their password hashes) in {@code users},
 * roles in {@code roles}. Loaded through the setting melrelix.user.service = Map, by the server
 * stand-in and by the web console in cloud mode. Where a real service would send mail (a password
 * reset code, a new user's validation code) this one writes the message to its program's log, or
 * to its standard output when the log does not show INFO messages.
 */
public class MapUserService extends UserService {

	private static final Logger logger = LogUtils.getLogger(MapUserService.class);
	private static final SecureRandom random = new SecureRandom();

	public static final String SERVICE_NAME = "Map";

	private HazelcastInstance hazelcast;
	/** user name → the code sent for a password reset or a new user's validation */
	private final Map<String, String> codes = new ConcurrentHashMap<>();

	public MapUserService() {
		this(null);
	}

	/**
	 * @param hazelcast the cluster; null to use the one given to {@link Configs#setHazelcast}
	 */
	public MapUserService(HazelcastInstance hazelcast) {
		super(SERVICE_NAME);
		this.hazelcast = hazelcast;
	}

	@Override
	protected void init() throws ServiceException {
		super.init();
		if (hazelcast == null)
			hazelcast = Configs.getHazelcast();
		if (hazelcast == null)
			throw new ServiceException(Localise.format("Not connected to a cluster"));
	}

	@Override
	public String getServiceDescription() {
		return Localise.format("users in the cluster map %1$s", Hazelcast.USER_MAP);
	}

	private IMap<String, User> users() {
		return Hazelcast.getUserMap(hazelcast);
	}

	private IMap<String, Role> roles() {
		return Hazelcast.getRoleMap(hazelcast);
	}

	/**
	 * A DISABLED user is refused; an UNVERIFIED or EXPIRED one with the right password (for a new
	 * user, the validation code) gets in, for the console to ask for a new password.
	 */
	@Override
	public User authenticateUser(String name, String password) throws ServiceException {
		User user = getExistingUser(name);
		if (user.getStatus() == User.Status.DISABLED)
			throw new ServiceException(Localise.format("User %1$s is %2$s", name,
					user.getStatus().toString().toLowerCase()));
		if (StringUtils.isNullOrEmpty(password) || !user.validatePassword(password))
			throw new ServiceException(ServiceException.Reason.INVALID_PASSWORD, Localise.format("Invalid password"));
		return user;
	}

	@Override
	public User getUser(String name, boolean forceLoad) {
		return name != null ? users().get(name) : null;
	}

	@Override
	public Set<User> getUsers(Filter filter) {
		Set<User> set = new TreeSet<>();
		for (User user : users().values())
			if (filter == null || filter.matches(user.getName()))
				set.add(user);
		return set;
	}

	@Override
	public boolean isUser(String name) {
		return name != null && users().containsKey(name);
	}

	@Override
	public Role getRole(String name) {
		return name != null ? roles().get(name) : null;
	}

	@Override
	public Set<Role> getRoles(Filter filter) {
		Set<Role> set = new TreeSet<>();
		for (Role role : roles().values())
			if (filter == null || filter.matches(role.getName()))
				set.add(role);
		return set;
	}

	@Override
	public boolean isRole(String name) {
		return name != null && roles().containsKey(name);
	}

	/**
	 * Stores a new user with the password. When users are validated the password is not used: the
	 * user starts UNVERIFIED with a validation code, mailed (logged), as temporary password; the
	 * user is enabled by changing it ({@link #changePassword}) or by
	 * {@link #resetPassword(String, String, String)} with that code.
	 */
	@Override
	public User createUser(User user, String password) throws ServiceException {
		if (!canCreateUser())
			return super.createUser(user, password);
		String code = isValidateUser() ? newCode() : null;
		if (code != null)
			password = code;
		if (StringUtils.isNullOrEmpty(password))
			throw new ServiceException(ServiceException.Reason.INVALID_NEW_PASSWORD, Localise.format("Invalid password"));
		user.setPassword(password);
		if (code != null)
			user.setStatus(User.Status.UNVERIFIED);
		if (users().putIfAbsent(user.getName(), user) != null)
			throw new ServiceException(Localise.format("User %1$s already exists", user.getName()));
		if (code != null) {
			codes.put(user.getName(), code);
			mail("Validation code (temporary password) for new user %1$s: %2$s", user.getName(), code);
		}
		return user;
	}

	/**
	 * Stores the user as given. A user without a password hash (e.g. one sent without it) keeps
	 * the stored password.
	 */
	@Override
	public User updateUser(User user) throws ServiceException {
		if (!canUpdateUser())
			return super.updateUser(user);
		User stored = getExistingUser(user.getName());
		if (!user.hasPassword())
			user.setPassword(stored);
		users().put(user.getName(), user);
		return user;
	}

	@Override
	public boolean deleteUser(String name) throws ServiceException {
		if (!canDeleteUser())
			return super.deleteUser(name);
		codes.remove(name);
		return users().remove(name) != null;
	}

	/**
	 * A user who had to change the password is enabled: an EXPIRED one, or an UNVERIFIED one, who
	 * holds the mailed validation code as password.
	 */
	@Override
	public void changePassword(String name, String oldPassword, String newPassword) throws ServiceException {
		if (!canChangePassword()) {
			super.changePassword(name, oldPassword, newPassword);
			return;
		}
		User user = getExistingUser(name);
		if (StringUtils.isNullOrEmpty(oldPassword) || !user.validatePassword(oldPassword))
			throw new ServiceException(ServiceException.Reason.INVALID_PASSWORD, Localise.format("Invalid password"));
		if (user.getStatus() == User.Status.UNVERIFIED || user.getStatus() == User.Status.EXPIRED)
			user.setStatus(User.Status.ENABLED);
		setPassword(user, newPassword);
		codes.remove(name);
	}

	/**
	 * Makes a reset code for the user and writes it to the log (in place of mailing it).
	 */
	@Override
	public void resetPassword(String name) throws ServiceException {
		if (!canResetPassword()) {
			super.resetPassword(name);
			return;
		}
		getExistingUser(name);
		String code = newCode();
		codes.put(name, code);
		mail("Password reset code for %1$s: %2$s", name, code);
	}

	/**
	 * Sets the password when the code matches the one last made for the user (by
	 * {@link #resetPassword(String)} or, for a new user, by {@link #createUser}); an UNVERIFIED
	 * user is enabled.
	 */
	@Override
	public void resetPassword(String name, String token, String newPassword) throws ServiceException {
		User user = getExistingUser(name);
		String code = codes.get(name);
		if (code == null || token == null || !StringUtils.constantEquals(code, token.trim()))
			throw new ServiceException(ServiceException.Reason.INVALID_PASSWORD, Localise.format("Invalid verification code"));
		if (user.getStatus() == User.Status.UNVERIFIED)
			user.setStatus(User.Status.ENABLED);
		setPassword(user, newPassword);
		codes.remove(name, code);
	}

	private void setPassword(User user, String password) throws ServiceException {
		if (StringUtils.isNullOrEmpty(password))
			throw new ServiceException(ServiceException.Reason.INVALID_NEW_PASSWORD, Localise.format("Invalid new password"));
		user.setPassword(password);
		users().put(user.getName(), user);
	}

	private User getExistingUser(String name) throws ServiceException {
		User user = getUser(name, false);
		if (user == null)
			throw new ServiceException(ServiceException.Reason.UNKNOWN_USER, Localise.format("Unknown user %1$s", name));
		return user;
	}

	private static String newCode() {
		return String.format("%06d", random.nextInt(1000000));
	}

	/**
	 * In place of mailing the message: through the log when it shows INFO messages, otherwise on
	 * standard output.
	 */
	private static void mail(String format, Object... args) {
		LogUtils.consolePrint(logger, Localise.format(format, args));
	}
}
