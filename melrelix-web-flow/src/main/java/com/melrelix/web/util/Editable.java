package com.melrelix.web.util;

/**
 * A field whose entries can be edited, apart from being read-only. A Java interface so Kotlin
 * callers may use it both as isEditable/setEditable and as the property editable.
 */
public interface Editable {

	/**
	 * False means entries are locked; the read-only state is kept apart.
	 */
	boolean isEditable();

	void setEditable(boolean editable);
}
