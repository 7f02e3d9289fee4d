/*
 * Runs commands against a Hazelcast cluster by adding messages, each stamped with this client's
 * endpoint UUID, to a shared send queue and polling a per-client receive queue for the reply. A
 * reply that fails, is interrupted or times out comes back as a failed Result instead of an
 * exception. A shared daemon timer enforces inactivity: after the configured lock period the
 * connection locks, and after the close period it closes. Each command or heartbeat restarts that
 * timer, and authenticate unlocks the connection. Permission queries are passed to a user ACL
 * validator built in the constructor.
 */
package com.melrelix.messaging;

import com.melrelix.core.Configs;
import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.core.Result;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.UserACLValidator;
import com.melrelix.core.user.User;
import com.melrelix.messaging.message.CommandMessage;
import com.melrelix.messaging.message.ConnectionAuthenticate;
import com.melrelix.messaging.message.ResultMessage;
import com.melrelix.messaging.message.UserQuery;
import com.melrelix.messaging.message.UserRefresh;
import com.hazelcast.client.HazelcastClientNotActiveException;
import com.hazelcast.core.IQueue;

import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class CommandConnection extends Connection {

	private static final Logger logger = LogUtils.getLogger(CommandConnection.class);
	private long lockPeriod = 0;
	private long closePeriod = 0;
	/**
	 * Derived by setInactiveDelays from the two periods; when both are set, closeDelay counts from
	 * the moment of locking rather than from the last activity.
	 */
	private long lockDelay = 0;
	private long closeDelay = 0;

	// seconds to wait for message to return from cluster
	static int POLL_TIMEOUT = 10;
	static TimeUnit POLL_TIMEOUT_UNIT = TimeUnit.SECONDS;

	private String clientId;
	private IQueue<CommandMessage> sendQueue;
	private IQueue<ResultMessage> receiveQueue;

	private UserACLValidator aclValidator;
	private boolean locked = false;
	/**
	 * Shared by every connection; as a daemon timer it does not keep the JVM alive, and it is
	 * replaced if scheduling finds it cancelled.
	 */
	private static Timer idleTimer = new Timer(true);
	private TimerTask idleTimerTask = null;

	public CommandConnection(String userName, String userPassword, Type type, Collection<InetSocketAddress> servers)
			throws ConnectionException {
		this(userName, userPassword, type, servers, null);
	}

	public CommandConnection(String userName, String userPassword, Type type, Collection<InetSocketAddress> servers,
			InetSocketAddress clientAddress) throws ConnectionException {
		super(userName, userPassword, type, servers, clientAddress);
		this.clientId = this.hazelcast.getLocalEndpoint().getUuid();
		this.sendQueue = Hazelcast.getCommandSendQueue(hazelcast);
		this.receiveQueue = Hazelcast.getCommandReceiveQueue(hazelcast);

		// getUser runs while aclValidator is still null, so it fetches the user with a UserQuery;
		// both delays are still zero, so that round trip schedules no idle task.
		this.aclValidator = UserACLValidator.getInstance(hazelcast, getUser());
		// The close period is set before the lock period, and each setter recomputes the delays
		// and reschedules, so only the second call leaves the final timer in place.
		setInactiveClosePeriod(Configs.<Period>get("melrelix.connection.close").getMilliseconds());
		setInactiveLockPeriod(Configs.<Period>get("melrelix.connection.lock").getMilliseconds());
		Localise.logInfo(logger, "Connected to %1$s cluster", getClusterName());
	}

	public void close() {
		// Set first so that any command arriving during shutdown is refused.
		locked = true;
		cancelIdleTimer();

		if (connectionListener != null) {
			connectionListener.closed(null);
		}
		// The per-client receive queue is destroyed only while still connected, and only once,
		// because the field is set to null afterwards. A client that lost the cluster cannot
		// destroy it and is shutting down anyway.
		if (isConnected() && this.receiveQueue != null) {
			try {
				this.receiveQueue.destroy();
			} catch (HazelcastClientNotActiveException e) {
			}
			this.receiveQueue = null;
		}
		super.close();
	}

	/**
	 * @return the inactive lock period in milliseconds
	 */
	public long getInactiveLockPeriod() {
		return lockPeriod;
	}

	/**
	 * @param milliseconds the inactive lock period to set in milliseconds
	 */
	public void setInactiveLockPeriod(long milliseconds) {
		lockPeriod = milliseconds;
		setInactiveDelays();
		resetIdleTimer();
	}

	/**
	 * @return the inactive close period in milliseconds
	 */
	public long getInactiveClosePeriod() {
		return closePeriod;
	}

	/**
	 * @param milliseconds the inactive close period to set in milliseconds
	 */
	public void setInactiveClosePeriod(long milliseconds) {
		closePeriod = milliseconds;
		setInactiveDelays();
		resetIdleTimer();
	}

	/**
	 * For lock 300000 and close 900000 this gives lockDelay 300000 then closeDelay 600000, which
	 * closes 15 minutes after the last activity. For lock 900000 and close 300000 it gives
	 * lockDelay 0, so the connection closes after 5 minutes without locking first. A period of
	 * zero or less disables that stage.
	 */
	private void setInactiveDelays() {
		if (lockPeriod > 0 && closePeriod > 0) {
			if (lockPeriod < closePeriod) {
				lockDelay = lockPeriod;
				closeDelay = closePeriod - lockPeriod;
			} else {
				lockDelay = 0;
				closeDelay = closePeriod;
			}
		} else {
			lockDelay = (lockPeriod > 0) ? lockPeriod : 0;
			closeDelay = (closePeriod > 0) ? closePeriod : 0;
		}
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean authenticate(String password) {
		// Drops stale replies, then sends directly through send, so authentication works while the
		// connection is locked.
		receiveQueue.clear();
		ResultMessage result = this.send(new ConnectionAuthenticate(password)).receive();
		if (!result.getResult().wasSuccess()) {
			return false;
		}
		locked = false;
		resetIdleTimer();
		return true;
	}

	/**
	 * Activity only counts while unlocked, and the return value tells the caller whether the
	 * connection is still usable.
	 */
	public boolean heartbeat() {
		if (!locked) {
			resetIdleTimer();
		}
		return !locked;
	}

	/**
	 * Goes through sendReceive, so it fails with a Result message while the connection is locked;
	 * on success the validator's cached user is replaced too.
	 */
	public User refreshUser() {
		ResultMessage response = sendReceive(new UserRefresh());
		if (!response.getResult().wasSuccess()) {
			logger.error(response.getResult().getMessage());
			return null;
		}
		User user = ((UserRefresh.Response) response).getUser();
		if (aclValidator != null) {
			aclValidator.refreshUser(user);
		}
		return user;
	}

	public User getUser() {
		if (aclValidator != null) {
			return aclValidator.getUser();
		}
		ResultMessage response = sendReceive(new UserQuery(this.getUserName()));
		if (!response.getResult().wasSuccess()) {
			logger.error(response.getResult().getMessage());
			return null;
		}
		return ((UserQuery.Response) response).getUser();
	}

	private CommandConnection send(CommandMessage message) {
		message.setClientId(clientId);
		sendQueue.add(message);
		return this;
	}

	private ResultMessage receive() {
		ResultMessage response;
		try {
			// A null from poll means nothing arrived within POLL_TIMEOUT and is turned into a
			// timeout Result below.
			response = receiveQueue.poll(POLL_TIMEOUT, POLL_TIMEOUT_UNIT);
		} catch (InterruptedException e) {
			String msg = Localise.format("Unexpectedly interrupted");
			logger.warn(msg);
			response = new Result(false, msg);
		} catch (Exception e) {
			response = new Result(e);
		}
		if (response == null) {
			response = new Result(false, Localise.format("Timed out waiting for message"));
		}
		return response;
	}

	public synchronized ResultMessage sendReceive(CommandMessage message) {
		return sendReceive(message, false);
	}

	public synchronized ResultMessage sendReceive(CommandMessage message, boolean ignoreLock) {
		if (logger.isDebugEnabled()) {
			Localise.logDebug(logger, "Sending %s", message.getClass().getName());
		}
		ResultMessage result;
		if (receiveQueue != null) {
			// Discards replies left over from earlier requests, for example ones that timed out,
			// so they are not taken as the answer to this message.
			receiveQueue.clear();
		}
		if (ignoreLock) {
			result = this.send(message).receive();
		} else {
			if (this.locked) {
				if (isConnected()) {
					// A CloseTask leaves locked true and disconnects, so the connection state
					// tells a lock apart from a close.
					return new Result(false, Localise.format("Connection locked due to inactivity"));
				} else {
					return new Result(false, Localise.format("Connection closed due to inactivity"));
				}
			} else {
				// The idle timer is stopped for the round trip, which may take up to POLL_TIMEOUT,
				// so a slow reply cannot lock the connection mid-command.
				cancelIdleTimer();
				result = this.send(message).receive();
				startIdleTimer();
			}
		}
		if (logger.isDebugEnabled()) {
			Localise.logDebug(logger, "Received %1$s", result.getClass().getName());
		}
		return result;
	}

	public boolean hasACL(Name context) {
		return aclValidator.hasACLs(context);
	}

	public boolean hasPermission(Name context, ACL.Permission permission) {
		return aclValidator.hasPermission(context, permission);
	}

	public boolean hasPermission(Name context, ACL.Permission... permissions) {
		return aclValidator.hasPermission(context, permissions);
	}

	public boolean isAdmin() {
		return aclValidator.isAdmin();
	}

	public boolean isAdminUser() {
		return aclValidator.isAdminUser();
	}

	public UserACLValidator getACLValidator() {
		return aclValidator;
	}

	private void startIdleTimer() {
		if (lockDelay > 0) {
			startIdleTimer(new LockTask(), lockDelay);
		} else if (closeDelay > 0) {
			startIdleTimer(new CloseTask(), closeDelay);
		}
	}

	private void startIdleTimer(TimerTask task, long delay) {
		cancelIdleTimer();
		try {
			// Timer.schedule throws IllegalStateException once the timer is cancelled or its
			// thread has died, so a fresh daemon timer is created and the task is scheduled again.
			idleTimer.schedule(task, delay);
		} catch (IllegalStateException ex) {
			Localise.logWarn(logger, "Timer canceled, recreating");
			idleTimer = new Timer(true);
			idleTimer.schedule(task, delay);
		}
		idleTimerTask = task;
	}

	private void cancelIdleTimer() {
		if (idleTimerTask != null) {
			idleTimerTask.cancel();
			idleTimerTask = null;
		}
	}

	private void resetIdleTimer() {
		cancelIdleTimer();
		startIdleTimer();
	}

	private class LockTask extends TimerTask {

		/**
		 * Runs on the timer thread; once locked it chains a CloseTask, so the close comes
		 * closeDelay after the lock.
		 */
		public void run() {
			locked = true;
			if (connectionListener != null) {
				connectionListener.locked(Localise.format("Locked due to inactivity."));
			}
			if (closeDelay > 0) {
				startIdleTimer(new CloseTask(), closeDelay);
			}
		}
	}

	private class CloseTask extends TimerTask {

		public void run() {
			// The listener is detached before close so that close does not report a null reason;
			// the inactivity reason is then sent to it here instead.
			ConnectionListener listener = connectionListener;
			connectionListener = null;
			close();
			if (listener != null) {
				listener.closed(Localise.format("Closed due to inactivity."));
			}
		}
	}
}
