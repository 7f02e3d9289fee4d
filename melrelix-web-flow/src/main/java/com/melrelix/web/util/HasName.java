package com.melrelix.web.util;

import com.melrelix.core.Name;

/**
 * A panel showing one named item, which can also start a new item. A Java interface so Kotlin
 * callers may read the name as the property name.
 */
public interface HasName {

	/**
	 * @return the name of the item shown, or null when none is
	 */
	Name getName();

	/**
	 * Starts a new item in the given group; a panel that cannot make items does nothing.
	 */
	default void createName(Name name) {
	}
}
