package com.melrelix.core;

/**
 * Base for a store of configuration properties shared outside the cluster (for example the list
 * of server names), loaded by {@link Configs#getService()}.
 */
public abstract class ConfigService extends Service {

	/**
	 * Configs creates a subclass through its no-argument constructor, which must call this.
	 */
	protected ConfigService(String name) {
		// Always of type CONFIG, the type Configs passes when expanding a short class name.
		super(Service.Type.CONFIG, name, true);
	}

	/**
	 * @param name Property name
	 * @return the stored value, null if the property is not stored
	 * @throws ServiceException if the store could not be read
	 */
	public abstract String getProperty(String name) throws ServiceException;

	/**
	 * Compare-and-set: stores newValue only if the stored value still equals expectedValue (null
	 * for a property not yet stored).
	 *
	 * @param name Property name
	 * @param newValue Value to store
	 * @param expectedValue Value the caller read before
	 * @return the value stored after the call, which differs from newValue when another writer
	 *         got in first
	 * @throws ServiceException if the store could not be read or written
	 */
	public abstract String setProperty(String name, String newValue, String expectedValue)
			throws ServiceException;
}
