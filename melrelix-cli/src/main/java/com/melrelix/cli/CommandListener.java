package com.melrelix.cli;

import java.util.TimeZone;

/**
 * Receives the output of a CommandExecutor instead of standard output, e.g. a web terminal.
 */
public interface CommandListener {

	/**
	 * Called for every piece of output a command produces.
	 */
	void commandOutput(CommandOutput output);

	/**
	 * @return true when output may contain HTML (see CommandOutput.isHtml())
	 */
	boolean supportsHtml();

	/**
	 * Called when the executor's display time zone changes.
	 */
	void timeZoneUpdated(TimeZone timeZone);
}
