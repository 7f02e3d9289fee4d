package com.melrelix.core;

import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.message.LicenseQuery;
import com.melrelix.messaging.message.ResultMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * The MelreLix versions that are out, read from the versions list at the setting
 * melrelix.updates.url (one version a line, such as 1.250301.0; blank lines and lines starting
 * with # are skipped), against this program's version. The latest licensed version is the latest
 * built before the server licence expires.
 */
public class Updates {

	private static final Logger logger = LogUtils.getLogger(Updates.class);

	/** Milliseconds to wait for the versions list */
	private static final int TIMEOUT = 10000;

	private final Version current;
	private Version latest;
	private Version latestLicensed;

	/**
	 * Reads the versions list and the server licence. When the list cannot be read, the current
	 * version counts as the latest.
	 *
	 * @param connection the connection to ask for the server licence
	 */
	public Updates(CommandConnection connection) {
		// latest and latestLicensed start at the running version and only move to strictly greater
		// ones. With an empty or unreadable list both stay equal to current, so isLatest() is
		// true.
		current = Program.getVersion();
		latest = current;
		latestLicensed = current;

		// Expiry stays null when the query fails or no licence comes back, and then every listed
		// version counts as licensed.
		Date expiry = null;
		ResultMessage response = connection.sendReceive(new LicenseQuery(LicenseQuery.Type.SERVER));
		if (response.getResult().wasSuccess()) {
			// A successful reply to LicenseQuery is cast to its Response type to reach the
			// licence.
			License license = ((LicenseQuery.Response) response).getLicense();
			if (license != null) {
				expiry = license.getExpiry();
			}
		}

		// A version built on the expiry date itself is still covered, since only build dates
		// strictly after expiry are left out.
		for (Version version : readVersions()) {
			if (version.compareTo(latest) > 0) {
				latest = version;
			}
			// A version built after the licence expired is not covered by it.
			if ((expiry == null || !version.getBuildDate().after(expiry)) && version.compareTo(latestLicensed) > 0) {
				latestLicensed = version;
			}
		}
	}

	/**
	 * Returns an empty list when the setting is blank or the list cannot be read. A line whose
	 * reformatted form differs from its text, such as 1.240315, is logged and skipped without
	 * dropping the other lines.
	 */
	private static List<Version> readVersions() {
		List<Version> versions = new ArrayList<Version>();
		String url = Configs.get("melrelix.updates.url");
		if (StringUtils.isNullOrEmpty(url)) {
			return versions;
		}
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#")) {
						continue;
					}
					Version version = new Version(line);
					if (version.isValid()) {
						versions.add(version);
					} else {
						Localise.logWarn(logger, "Unsupported version in %1$s: %2$s", url, line);
					}
				}
			}
		} catch (Exception e) {
			Localise.logWarn(logger, "Could not read versions list %1$s - %2$s", url, e.getMessage());
		}
		return versions;
	}

	public Version getLatest() {
		return latest;
	}

	public Version getLatestLicensed() {
		return latestLicensed;
	}

	/**
	 * A running version newer than every listed one also counts as the latest.
	 */
	public boolean isLatest() {
		return current.compareTo(latest) >= 0;
	}

	public boolean isLatestLicensed() {
		return current.compareTo(latestLicensed) >= 0;
	}

	/**
	 * Tells which newer versions are out, if any.
	 *
	 * @param html true to show the versions in bold
	 */
	public String getMessage(boolean html) {
		// Reaching the second check means a newer version exists beyond what the licence covers.
		// Reaching the third means current is below the latest licensed version.
		String open = html ? "<b>" : "";
		String close = html ? "</b>" : "";
		String name = Program.getName();
		if (isLatest()) {
			return Localise.format("%1$s %2$s%3$s%4$s is the latest version", name, open, current, close);
		}
		if (isLatestLicensed()) {
			return Localise.format("%1$s %2$s%3$s%4$s is available; %2$s%5$s%4$s is the latest version the license covers",
					name, open, latest, close, current);
		}
		if (latestLicensed.equals(latest)) {
			return Localise.format("%1$s %2$s%3$s%4$s is available, this is %2$s%5$s%4$s", name, open, latest, close,
					current);
		}
		return Localise.format("%1$s %2$s%3$s%4$s is available (the license covers %2$s%5$s%4$s), this is %2$s%6$s%4$s",
				name, open, latest, close, latestLicensed, current);
	}
}
