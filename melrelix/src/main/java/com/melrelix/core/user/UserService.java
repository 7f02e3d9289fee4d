package com.melrelix.core.user;

import com.melrelix.core.Configs;
import com.melrelix.core.Filter;
import com.melrelix.core.Localise;
import com.melrelix.core.Role;
import com.melrelix.core.Service;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.hazelcast.core.HazelcastInstance;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;

/**
 * Base class for a user service.
 *
 */
public abstract class UserService extends Service {
    
    /**
     * Get the default user service.
     * 
     * @return The user service.
     * @throws ServiceException On issues getting or connecting to the default user service.
     */
    public static UserService getService() throws ServiceException {
        // The cast picks the HazelcastInstance overload, so a service class with a
        // HazelcastInstance constructor is built with null here.
        return getService((HazelcastInstance)null);
    }
    
    /**
     * Get the default user service.
     * 
     * @param hazelcast The Hazelcast instance.
     * @return The user service.
     * @throws ServiceException On issues getting or connecting to the default user service.
     */
    public static UserService getService(HazelcastInstance hazelcast) throws ServiceException {
        // Stays null when no class name resolves for the configured service. The caller then gets
        // null rather than an exception.
        UserService service = null;
        String serviceName = (String)Configs.get("melrelix.user.service");
        String className = Service.getClassName(serviceName, Service.Type.USER);
        if (!StringUtils.isNullOrEmpty(className)) {
            Class<UserService> clazz;
            try {
                clazz = (Class<UserService>) Class.forName(className);
            } catch (ClassNotFoundException | NoClassDefFoundError e) {
                throw new ServiceException(Localise.format("User service class does not exist - %s", className));
            } catch (ClassCastException e) {
                throw new ServiceException(Localise.format("Class does not implement UserService - %s", className));
            }
            try {
                // A constructor taking a HazelcastInstance is tried first. Only when the class has
                // none does the no-argument constructor run below.
                Constructor<UserService> constructor = clazz.getConstructor(HazelcastInstance.class);
                service = constructor.newInstance(hazelcast);
                // Configs for the class are added only after its instance was built, and before
                // connect runs.
                Configs.addConfigs(clazz);
            } catch (NoSuchMethodException e) {
                try {
                    service = clazz.newInstance();
                    Configs.addConfigs(clazz);
                } catch (Exception e1) {
                    throw new ServiceException(Localise.format("Could not load user service %s - %s", className, e.getMessage()));
                }
            } catch (InvocationTargetException e) {
                // The constructor's own exception arrives wrapped, so its message is read from the
                // cause.
                throw new ServiceException(Localise.format("Could not load user service %s - %s", className, e.getCause().getMessage()));
            } catch (Exception e) {
                throw new ServiceException(Localise.format("Could not load user service %s - %s", className, e.getMessage()), e);
            }
            // Every non-null service returned has already been connected.
            service.connect();
        }
        return service;
    }

    private boolean createUser;
    private boolean updateUser;
    private boolean deleteUser;
    private boolean validateUser;
    private boolean changePassword;
    private boolean resetPassword;

    /**
     * The service type is always USER; subclasses supply only the name.
     */
    protected UserService(String name) {
        super(Service.Type.USER, name, true);
    }
    
    /**
     * @see Service#init()
     */
    @Override
    protected void init() throws ServiceException {
        // Each key must hold a Boolean, because a null value fails here on unboxing. Until init
        // runs, every capability flag is false.
        createUser = (Boolean)Configs.get("melrelix.user.service.user.create");
        updateUser = (Boolean)Configs.get("melrelix.user.service.user.update");
        deleteUser = (Boolean)Configs.get("melrelix.user.service.user.delete");
        validateUser = (Boolean)Configs.get("melrelix.user.service.user.validate");
        changePassword = (Boolean)Configs.get("melrelix.user.service.password.change");
        resetPassword  = (Boolean)Configs.get("melrelix.user.service.password.reset");
    }

    /**
     * Authenticate the user with their password and return the User or throw a ServiceException if invalid.
     *
     * @param name The user's name.
     * @param password The user's password.
     * @return The validated user.
     * @throws ServiceException On authentication/connection issues.
     */
    public abstract User authenticateUser(String name, String password) throws ServiceException;

    /**
     * Get a user by name.
     *
     * @param name The user's name.
     * @return The user or null if no such user.
     */
    public User getUser(String name) {
        // Defaults to the implementation's current copy of the user, without forcing a reload.
        return getUser(name, false);
    }

    /**
     * Get a user by name, optionally whether to force a reload.
     *
     * @param name The user's name.
     * @param forceLoad <code>true</code> to force reload of the user object.
     * @return The user or null if no such user.
     */
    public abstract User getUser(String name, boolean forceLoad);

    /**
     * Get users by filter.
     *
     * @param filter The user filter.
     * @return The set of users satisfying the filter.
     */
    public abstract Set<User> getUsers(Filter filter);

    /**
     * Check a user exists.
     *
     * @param name The user's name.
     * @return <code>true</code> if the user exists.
     */
    public abstract boolean isUser(String name);

    /**
     * Get a role by name.
     *
     * @param name The role's name.
     * @return The role or null if no such role.
     */
    public abstract Role getRole(String name);

    /**
     * Get role by filter.
     *
     * @param filter The role filter.
     * @return The set of roles satisfying the filter.
     */
    public abstract Set<Role> getRoles(Filter filter);

    /**
     * Check a role exists.
     *
     * @param name The role's name.
     * @return <code>true</code> if the role exists.
     */
    public abstract boolean isRole(String name);

    /**
     * Refresh the user service.
     */
    public void refresh() {
    }

    /**
     * Check if this service can create users.
     *
     * @return <code>true</code> if this service can create users.
     */
    public boolean canCreateUser() {
        // The flag comes from configuration only. The base createUser always throws, so a subclass
        // that reports true here must override it.
        return createUser;
    }

    /**
     * Create a new user.
     *
     * @param user The user.
     * @param password The user's password.
     * @throws ServiceException On any errors.
     */
    public User createUser(User user, String password) throws ServiceException {
        // Reached whenever a subclass does not override it, whatever canCreateUser returns.
        throw new ServiceException("User create not supported");
    }

 
    /**
     * Check if this service can update users.
     *
     * @return <code>true</code> if this service can update users.
     */
    public boolean canUpdateUser() {
        // As with creation, this flag does not change whether the base updateUser throws.
        return updateUser;
    }

    /**
     * Update an existing user.
     *
     * @param user The user.
     * @return The updated user.
     * @throws ServiceException On any errors.
     */
    public User updateUser(User user) throws ServiceException {
        throw new ServiceException("User update not supported");
    }

    /**
     * Check if this service can delete users.
     *
     * @return <code>true</code> if this service can delete users.
     */
    public boolean canDeleteUser() {
        return deleteUser;
    }

    /**
     * Delete an existing user.
     *
     * @param name The user's name.
     * @return <code>true</code> if the user was deleted, <code>false</code> if they did not exist.
     * @throws ServiceException On any errors.
     */
    public boolean deleteUser(String name) throws ServiceException {
        throw new ServiceException("User delete not supported");
    }
 
    /**
     * Check if this service validates users.
     *
     * @return <code>true</code> if this service validates users.
     */
    public boolean isValidateUser() {
        return validateUser;
    }

    /**
     * Check if this service can change user passwords.
     *
     * @return <code>true</code> if this service can change passwords.
     */
    public boolean canChangePassword() {
        return changePassword;
    }

    /**
     * Change an existing user's password.
     *
     * @param name The user's name.
     * @param oldPassword The old password.
     * @param newPassword The new password.
     * @throws ServiceException On any errors.
     */
    public void changePassword(String name, String oldPassword, String newPassword) throws ServiceException {
        throw new ServiceException("Password change not supported");
    }

    /**
     * Check if this service can reset user passwords.
     *
     * @return <code>true</code> if this service can reset passwords.
     */
    public boolean canResetPassword() {
        // Covers both resetPassword overloads. Each base version throws on its own, so a subclass
        // overrides the one it supports.
        return resetPassword;
    }

    /**
     * Reset an existing user's password.
     *
     * @param name The user's name.
     * @throws ServiceException On any errors.
     */
    public void resetPassword(String name) throws ServiceException {
        throw new ServiceException("Password reset not supported");
    }

    /**
     * Reset an existing user's password.
     *
     * @param name The user's name.
     * @param newPassword The new password.
     * @param token The password reset token.
     * @throws ServiceException On any errors.
     */
    public void resetPassword(String name, String token, String newPassword) throws ServiceException {
        throw new ServiceException("Password reset not supported");
    }
}
