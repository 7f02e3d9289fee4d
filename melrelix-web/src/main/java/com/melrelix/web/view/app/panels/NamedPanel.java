/*
 * Panel contract: getName identifies the panel; clear does nothing by default.
 */
package com.melrelix.web.view.app.panels;

public interface NamedPanel { String getName(); default void clear() {} }
