package com.melrelix.core.user;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Passwords that agents and servers keep on their own host, so that they can register without a
 * password being typed.
 */
public class LocalUser {

	static final Logger logger = LogUtils.getLogger(LocalUser.class);

	/**
	 * Reads the first line of {@code ~/.melrelix/<userName>.password} in the home directory of the
	 * operating system user running the program.
	 *
	 * @param userName User name
	 * @return the password, null if the file does not exist or cannot be read
	 */
	public static String getPassword(String userName) {
		File file = new File(new File(System.getProperty("user.home"), ".melrelix"),
				userName + ".password");
		// A missing file or a directory returns null without logging. Only read failures are
		// logged.
		if (!file.isFile()) {
			return null;
		}
		try {
			List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			// An empty file gives null. A blank first line gives an empty string after trimming,
			// not null.
			return lines.isEmpty() ? null : lines.get(0).trim();
		} catch (IOException e) {
			Localise.logError(logger, "Could not read password file %1$s - %2$s", file, e.getMessage());
			return null;
		}
	}
}
