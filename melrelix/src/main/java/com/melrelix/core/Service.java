/*
 * Runs the connection lifecycle of one service. connect() calls the subclass's init() once on the
 * caller's thread. If that attempt fails and the service may reconnect, a background thread
 * retries after each retry period until init() succeeds or the thread is interrupted. The
 * connected timestamp, the pending Connect helper and the listener are shared between caller and
 * retry thread. Retry periods are read from configuration once per type and cached.
 */
package com.melrelix.core;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public abstract class Service {

	static final Logger logger = LogUtils.getLogger(Service.class);

	public static enum Type {
		AGENT("Agent"),
		CONFIG("Config"),
		STATUS("Status"),
		USER("User");

		private String suffix;

		private Type(String suffix) {
			this.suffix = suffix;
		}

		public String getSuffix() {
			return suffix;
		}
	}

	/**
	 * Shared by every instance; getRetryPeriod fills it lazily, so each type's period is looked up
	 * in configuration on first use and then reused.
	 */
	private static Map<Type, Period> retryPeriods = new HashMap<Type, Period>();

	private Type type;
	private String name;

	protected Service(Service.Type type, String name, boolean canReconnect) {
		this.type = type;
		this.name = name;
		this.canReconnect = canReconnect;
	}

	public Service.Type getType() {
		return type;
	}

	public String getServiceName() {
		return name;
	}

	public void setConnectListener(ConnectListener listener) {
		this.connectListener = listener;
	}

	protected abstract void init() throws ServiceException;

	// need to store the epoch milliseconds
	private long connected = 0;
	/**
	 * A non-zero value is the epoch millisecond of the last successful init(); disconnect() resets
	 * it to 0.
	 */
	public boolean isConnected() {
		return connected > 0;
	}
	public long getConnected() {
		return connected;
	}

	// true if should keep trying to reconnect until succeeds
	private boolean canReconnect;

	/**
	 * Non-null while an attempt or retry loop is pending; a successful attempt sets it back to
	 * null.
	 */
	private Connect connecting = null;

	// notify the agent
	private ConnectListener connectListener = null;
	public interface ConnectListener {
		public void connected();
	}

	private static final String serviceClassFormat = "com.melrelix.service.%s.%s%sService";

	public synchronized void connect()
			throws ServiceException {
		// Makes repeated calls harmless: while connected or retrying, a second connect() does
		// nothing.
		if (connected > 0 || connecting != null)
			return;

		// connect expecting a ServiceException if cannot connect, only happens if
		// can not be retried, i.e. a configuration error (afraid you break it you
		// buy it)
		connecting = new Connect();
		// The first attempt is synchronous, so a non-retryable ServiceException reaches the
		// caller; a retryable failure leaves connected at 0, and the helper is then started on its
		// own thread.
		connecting.connect();

		// can reconnect, so start connector thread
		if (connected == 0 && canReconnect)
			connecting.start();
	}

	private class Connect implements Runnable {

		private String message;
		/**
		 * Resolved when the helper is created, so one sequence of attempts keeps a fixed period.
		 */
		private Period retryPeriod = Service.getRetryPeriod(type);
		/**
		 * Set by the first retryable failure so later failures log at debug and the eventual
		 * success logs at warn.
		 */
		private boolean failed = false;
		private Thread connectThread = null;

		// start thread to enable connecting to retry periodically
		public void start() {
			// %S upper-cases its arguments, e.g. type AGENT and name "db" give the thread name
			// "AGENT-DB-connector".
			connectThread =
					new Thread(
							this,
							String.format("%1$S-%2$S-connector", type.suffix, name));
			connectThread.start();
		}

		/**
		 * @return true if connected
		 * @throws ServiceException if there was an exception
		 */
		public boolean connect() throws ServiceException {
			try {
				init();
				connected = System.currentTimeMillis();
				// Clearing the helper lets a later connect() start a fresh attempt after a
				// disconnect.
				connecting = null;
				message = "";
				String logMessage =
						Localise.format("%1$s service %2$s connected", type.suffix, name);
				// log at 'warn' if has previously failed
				if (!failed)
					logger.info(logMessage);
				else
					logger.warn(logMessage);
				if (connectListener != null)
					connectListener.connected();
			} catch (ServiceException e) {
				// not recoverable
				if (!canReconnect) {
					message = e.getMessage();
					throw e;
					// recoverable:
				} else {
					// Kept on the helper so getConnectionMessage() can report the failure and
					// retry interval while retrying.
					message =
							Localise.format("%1$s\nretrying every %2$s", e.getMessage(),
											retryPeriod.toString(true));
					String logMessage =
							Localise
							.format(
									"%1$s service %2$s connect failed, retrying every %3$s - %4$s",
									type.suffix, getServiceName(), retryPeriod
									.toString(true), e.getMessage());
					if (!failed) {
						logger.warn(logMessage); // warning if first time
						failed = true;
					} else {
						logger.debug(logMessage); // just debug
					}
				}
			}
			return connected > 0;
		}

		public boolean disconnect() {
			if (connectThread == null || !connectThread.isAlive())
				return true;
			// Interrupting wakes the sleep in run(), which breaks out of the retry loop.
			connectThread.interrupt();
			try {
				Period timeout =
						(Period) Configs.get("melrelix.service.disconnect.timeout");
				// Waits at most the configured timeout; if the thread is still alive afterwards,
				// false is returned.
				connectThread.join(timeout.getMilliseconds());
				if (connectThread == null || !connectThread.isAlive())
					return true;
				Localise.logError(logger,
								  "Could not interrupt connect thread after %1$s", timeout
								  .toString(true));
				return false;
			} catch (InterruptedException e) {
				Localise.logError(logger, "Unexpectedly interrupted");
				return true;
			}

		}

		@Override
		public void run() {
			// Ends on success or on interruption. connect() only throws when reconnecting is off,
			// and this thread runs only when it is on, so the catch here just logs.
			while (connected == 0 && !Thread.interrupted()) {
				try {
					Thread.sleep(retryPeriod.getMilliseconds());
				} catch (InterruptedException e) {
					break;
				}
				try {
					connect();
				} catch (ServiceException e) {
					Localise.logError(logger, "Unexpected exception - %s", e
									  .getMessage());
				}
			}
			// Clearing the field lets disconnect() treat a finished thread as already stopped.
			connectThread = null;
		}
	}

	public boolean disconnect() {
		if (connecting != null) {
			// connected is only cleared if the retry thread stopped within the timeout; otherwise
			// the state stays as it is and false is returned.
			if (connecting.disconnect()) {
				connected = 0;
				connecting = null;
			}
		} else {
			connected = 0;
		}
		if (connected == 0)
			Localise.logInfo(logger,
							 "%1$s service %2$s connected", type.suffix,
							 name);
		return (connected == 0);
	}

	public String getConnectionMessage() {
		// Empty once connected, because a successful attempt clears connecting.
		return connecting != null ? connecting.message : "";
	}

	public String getServiceDescription() {
		return "";
	}

	/**
	 * Short names are expanded, e.g. "Foo" with AGENT gives
	 * "com.melrelix.service.foo.FooAgentService". Names containing "." and null or empty names
	 * are returned as they are.
	 */
	public static String getClassName(String name, Type type) {
		String className = name;
		if (!StringUtils.isNullOrEmpty(className)
				&& !className.contains("."))
			className =
					String.format(Service.serviceClassFormat, className
									  .toLowerCase(), className, type.suffix);
		return className;
	}

	private static Period getRetryPeriod(Service.Type type) {
		Period period = Service.retryPeriods.get(type);
		if (period == null) {
			switch (type) {
			case AGENT:
				period = (Period) Configs.get("melrelix.agent.service.connect.retry");
				break;
			case CONFIG:
				period = (Period) Configs.get("MELRELIX_CONFIG_SERVICE_CONNECT_RETRY");
				break;
			case STATUS:
				period = (Period) Configs.get("melrelix.status.service.connect.retry");
				break;
			case USER:
				period = (Period) Configs.get("melrelix.user.service.connect.retry");
				break;
			default:
				period =
						(Period) Configs.get("melrelix.default.service.connect.retry");
				break;
			}
			// Caches the looked-up value so later calls for this type skip configuration.
			Service.retryPeriods.put(type, period);
		}
		return period;
	}
}
