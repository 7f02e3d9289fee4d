package com.melrelix.cli.command;

import com.melrelix.cli.CommandListener;
import com.melrelix.cli.CommandOutput;
import com.melrelix.core.License;
import com.melrelix.core.Localise;
import com.melrelix.core.Result;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.message.LicenseCommand;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.json.JSONException;

/**
 * Reads a licence file and sends it to the MelreLix servers to be loaded.
 */
public class LicenseLoadCommand {

	private CommandConnection connection;
	private CommandListener listener;

	public LicenseLoadCommand(CommandConnection connection, CommandListener listener) {
		this.connection = connection;
		this.listener = listener;
	}

	/**
	 * @param uri the licence; a file URI (e.g. file:license.yaml) or any URL Java can open. Null
	 *            does nothing, the caller has reported the invalid name.
	 * @return true when the servers loaded the licence
	 */
	public boolean load(URI uri) {
		if (uri == null)
			return false;
		License license;
		try {
			// A file URI's scheme-specific part is taken as a path, so file:license.yaml stays
			// relative to the working directory. Any other scheme is opened as a URL stream.
			if ("file".equals(uri.getScheme())) {
				license = new License(new File(uri.getSchemeSpecificPart()));
			} else {
				// The stream is closed even when the License constructor throws on its content.
				try (InputStream in = uri.toURL().openStream()) {
					license = new License(in);
				}
			}
		} catch (IOException | IllegalArgumentException | JSONException e) {
			output(CommandOutput.Level.ERROR, Localise.format("Cannot read license %1$s - %2$s", uri, e.getMessage()));
			return false;
		}
		if (!license.isValid()) {
			output(CommandOutput.Level.ERROR, Localise.format("Invalid license %1$s - %2$s", uri, license.getReason()));
			return false;
		}
		Result result = connection.sendReceive(new LicenseCommand(license)).getResult();
		if (!result.wasSuccess()) {
			output(CommandOutput.Level.ERROR, result.getMessage());
			return false;
		}
		output(CommandOutput.Level.INFO, result.getMessage());
		return true;
	}

	private void output(CommandOutput.Level level, String message) {
		CommandOutput output = new CommandOutput(level, message);
		// Without a listener, a null or empty message prints nothing.
		if (listener != null)
			listener.commandOutput(output);
		else if (message != null && !message.isEmpty())
			System.out.println(message);
	}
}
