package com.melrelix.core;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.logging.log4j.Logger;

/**
 * Various Network helper routines
 *
 */
public class NetUtils {
	
	final static Logger logger = LogUtils.getLogger(NetUtils.class);
	
	public static final String CHARSET = "UTF-8";
	
	public static final String ECHO_HOST = "example.com";
	public static final String ECHO_DOMAIN = '.' + ECHO_HOST;
	
	public static final String SCHEME_FILE = "file";
	
	private static String defaultHostName = "localhost";
	static String getDefaultHostName() {  return defaultHostName; }
	public static void setDefaultHostName(String value) { defaultHostName = value; }
	
	private static int defaultPort = 0;
	static int getDefaultPort() {  return defaultPort; }
	public static void setDefaultPort(int value) { defaultPort = value; }
	
	private static int reachableTimeout = -1;
	
	/**
	 * The name is looked up once and cached, lowercased, in hostName. If the lookup fails,
	 * "unknown" is cached and returned from then on. The lazy check is unsynchronised, so
	 * concurrent first calls may each run the lookup.
	 */
	public static String getHostName() {
		if (hostName == null)
			try {
				hostName = InetAddress.getLocalHost().getHostName().toLowerCase();
			}
			catch (UnknownHostException e) {
				Localise.logError(Localise.logger, e, "could not get host name");
				hostName = "unknown";
			}
		return hostName;
	}
	public static String getUnqualifiedHostName() { return getUnqualifiedHostName(getHostName()); }
	public static String getUnqualifiedHostName(String hostName) {
		int i = hostName.indexOf('.');
		if (i < 0)
			return hostName;
		// On MACOSX a name ending in ".local" is returned whole rather than cut at the first dot.
		if (Program.getOs() == Program.OS.MACOSX && hostName.endsWith(".local"))
			return hostName;
		return  hostName.substring(0, i);
	}
	
	final static java.util.regex.Pattern regexHostName = java.util.regex.Pattern.compile(".+//(.+?)[:/].*");
	/**
	 * Both parts are optional, so "", "host", ":8080" and "host:8080" all match. A missing part
	 * falls back to defaultHostName or defaultPort. Only digits can reach group 3, so the only
	 * parse failure left is int overflow.
	 */
	final static java.util.regex.Pattern regexInetSocketAddress = java.util.regex.Pattern.compile("([^:]+)?(:([0-9]+))?");
	
	public static InetSocketAddress parseInetSocketAddress(String value) {
		String hostname = defaultHostName;
		int port = defaultPort;
		Matcher m = regexInetSocketAddress.matcher(value);
		if (!m.matches())
			throw new IllegalArgumentException(Localise.format("%s is not a valid address", value));
		if (m.group(1) != null)
			hostname = m.group(1);
		if (m.group(3) != null)
			try {
				port = Integer.parseInt(m.group(3));
			}
			catch (NumberFormatException e) {
				throw new IllegalArgumentException(Localise.format("%s in %s is not a valid port", m.group(3), value));
			}
		return new InetSocketAddress(hostname, port);
	}
	
	public static URI parseURI(String value) {
		try {
			return new URI(value);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static URI parseURI(String value, String defaultScheme) {
		try {
			URI uri = new URI(value);
			// A value with no scheme is reparsed with defaultScheme prepended. A value that fails
			// to parse on its own throws before any default is tried.
			if (uri.getScheme() == null)
				uri = new URI(defaultScheme + ":" + value);
			return uri;
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	public static URI parseURI(String value, String oldScheme, String newScheme) {
		// Only the leading oldScheme is changed, e.g. oldScheme "a" turns "a:banana" into
		// "b:banana" for newScheme "b".
		return parseURI(value.startsWith(oldScheme + ":")?newScheme + value.substring(oldScheme.length()):value);
	}
	
	public static String getHost(URI url) {
		String host = url.getHost(); 
		// URI.getHost gives null for authorities it cannot parse as a server, so the host is then
		// taken from the raw string by regexHostName. The result may still be null.
		if (host == null) {
			Matcher m = regexHostName.matcher(url.toString());
			if (m.matches())
				host = m.group(1);
		}
		return host;
	}
	
	public static String getHost(URL url) { return url.getHost(); }

	/**
	 * Test if an email is the same as a <a href="http://www.iana.org/domains/example/">reserved example</a> email address.
	 *
	 * @param email a string representing an email (does not need to be a valid email)
	 * @return if the trailing domain is <code>example.com</code>
	 */
	public static boolean isEchoEmail(String email) {
		if (email == null)
			return false;
		int i = email.indexOf("@");
		return ++i > 0 && isEchoHost(email.substring(i));
	}
	
	/**
	 * Test if a host is the same as a <a href="http://www.iana.org/domains/example/">reserved example</a> host.
	 *
	 * @param host a string representing a host (does not need to be a valid host)
	 * @return if the host is <code>example.com</code> or ends in a <code>.example.com</code>
	 */
	public static boolean isEchoHost(String host) {
		// A null host is treated as "", which matches neither the host nor the domain, so the
		// result is false.
		String s = host != null?host.toLowerCase():"";
		return s.equals(ECHO_HOST) || s.endsWith(ECHO_DOMAIN);
	}
	/**
	 * Test if a URI's host is the same as a <a href="http://www.iana.org/domains/example/">reserved example</a> host.
	 * @param url the URI
	 * @return if the URI's host is {@value #ECHO_HOST} or ends in {@value #ECHO_DOMAIN}
	 * @see #isEchoHost(String)
	 */
	public static boolean isEchoHost(URI url) { return isEchoHost(getHost(url)); }
	/**
	 * Test if a URL's host is the same as a <a href="http://www.iana.org/domains/example/">reserved example</a> host.
	 * @param url the URL
	 * @return if the URL's host is {@value #ECHO_HOST} or ends in {@value #ECHO_DOMAIN}
	 * @see #isEchoHost(String)
	 */
	public static boolean isEchoHost(URL url) { return isEchoHost(getHost(url)); }
	
	/**
	 * Build a URI parameter list with each parameter encoded.
	 * @param values the parameter names and values
	 * @return a URL encoded parameter list e.g. <code>a=1&amp;b=C%3A%2FTEMP%2Flog.txt</code>
	 */
	public static String getParameterString(Map<String, String> values) {
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (String name : values.keySet()) {
			// An '&' separates pairs but is never written before the first one. Pair order follows
			// the map's key iteration.
			if (++count > 1)		
				sb.append('&');
			sb.append(encode(name)).append('=').append(encode(values.get(name)));
		}
		return sb.toString();
	}
	
	/**
	 * Constructs a map of parameters using decoded names as keys and decoded values as values
	 * @param query the query string
	 * @return the parameters; a name without a value maps to an empty string
	 */
	public static Map<String, String> parseQuery(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (!StringUtils.isNullOrEmpty(query))
			for(String param : query.split("&")) {
				int i = param.indexOf('=');
				if (i < 0)
					params.put(decode(param), "");
				else {
					String s = decode(param.substring(0, i)); 
					// Only the first '=' splits, e.g. "a=b=c" maps "a" to "b=c".
					params.put(s, decode(param.substring(++i)));
				}
			}
		return params;
	}
	/**
	 * Constructs a map of parameters from the query of a URI
	 * @param url
	 * @return the parameters
	 */
	public static Map<String, String> parseQuery(URI url) { return parseQuery(getQuery(url)); }
	/**
	 * Constructs a map of parameters from the query of a URL
	 * @param url
	 * @return the parameters
	 */
	public static Map<String, String> parseQuery(URL url) { return parseQuery(getQuery(url)); }
	
	/**
	 * Strip the query from a URI
	 * @param url
	 * @return a new url now without a query
	 */
	public static URI stripQuery(URI url) {
		String query = getQuery(url);
		if (query != null)
			try {
				// Removes the first "?query" occurrence found in the whole string. A fragment, if
				// any, is kept. If the rebuilt string is invalid, the original url is returned.
				return new URI(url.toString().replace("?" + query, ""));
			} catch (URISyntaxException e) {
				Localise.logError(logger, "could not strip query from - %s - %s", url.toString(), e.getMessage());
			}
		return url;
	}

	/**
	 * Strip the query from a URL
	 * @param url
	 * @return a new url now without a query
	 */
	public static URL stripQuery(URL url) { 
		String query = getQuery(url);
		if (query != null)
			try {
				return new URL(url.toString().replace("?" + query, ""));
			} catch (MalformedURLException e) {
				Localise.logError(logger, "could not strip query from - %s - %s", url.toString(), e.getMessage());
			}
		return url;
	}
	
	/**
	 * Get the query section from a URI
	 * @param url the URI to get the query from
	 * @return the query section
	 */
	public static String getQuery(URI url) { 
		if (url != null) {
			String urlString = url.toString();
			// Adding 1 turns "not found" (-1) into 0, so queryStart > 0 means a '?' exists. The
			// query runs from after the '?' up to any later '#'. A URI ending in "?" gives "",
			// while no '?' gives null.
			int queryStart = urlString.indexOf("?") + 1;
			if (queryStart > 0) {
				int queryEnd = urlString.indexOf("#", queryStart);
				if (queryEnd > queryStart)
					return urlString.substring(queryStart, queryEnd);
				else
					return urlString.substring(queryStart);
			}
		}
		return null;
	}

	/**
	 * Get the query section from a URL
	 * @param url the URL to get the query from
	 * @return the query section
	 */
	public static String getQuery(URL url) { return url != null?url.getQuery():null; }
	
	/**
	 * The format is <code>host:[port]</code> e.g. <code>example.com:80</code>
	 * @param socket
	 * @return a string representation of the socket
	 */
	public static String toString(InetSocketAddress socket) {
		// A port of 0 or less is left out, e.g. "example.com" rather than "example.com:0".
		// getHostName may do a reverse lookup if the address was created from an IP.
		return socket.getPort() > 0?socket.getHostName().toLowerCase() + ":" + socket.getPort():socket.getHostName().toLowerCase();
	}
	
	/**
	 * Decode a URL encoded text item
	 * @param value text to decode
	 * @return the decoded item or empty string on any error
	 */
	public static String decode(String value) { 
		try { 
			return URLDecoder.decode(value, CHARSET); 
		} catch (UnsupportedEncodingException e) { 
			Localise.logError(logger, "decoding - %s - %s", value, e.getMessage()); 
		} 
		return ""; 
	}
	
	/**
	 * URL Encode an item
	 * @param value text to encode
	 * @return the encoded string or empty string on any error
	 */
	public static String encode(String value) {
		try { 
			return URLEncoder.encode(value, CHARSET); 
		} catch (UnsupportedEncodingException e) { 
			Localise.logError(logger, "decoding - %s - %s", value, e.getMessage()); 
		} 
		return "";
	}
	
	/**
	 * Decode braces ({ and }) and spaces only, unlike {@link #decode(String)}.
	 * <code>%7B</code> is replaced by <code>{</code>, <code>%7D</code> by <code>}</code> and <code>%20</code> by a space.
	 * @param value the string to decode
	 * @return a modified string or empty string if <code>value</code> is null.
	 */
	public static String decodeBraces(String value) {
		// Only these three escapes are touched. A lowercase "%7b" is left as is.
		return value != null?value.replace("%7B", "{").replace("%7D", "}").replace("%20", " "):"";
	}
	/**
	 * Encode braces ({ and }) and spaces only, unlike {@link #encode(String)}.
	 * <code>{</code> is replaced by <code>%7B</code>, <code>}</code> by <code>%7D</code> and a space by <code>%20</code>.
	 * @param value the string to encode
	 * @return a modified string or empty string if <code>value</code> is null.
	 */
	public static String encodeBraces(String value) {
		return value != null?value.replace("{", "%7B").replace("}", "%7D").replace(" ", "%20"):"";
	}

	/**
	 * Combines two pieces of a URI by appending the second parameter to the first,
	 * dropping any query and fragment of the first.
	 * @param uri to append a path to
	 * @param path to be appended
	 * @return the combined URI
	 */
	public static String appendPath(URI uri, String path) {
		String s = uri.toString();
		int i = s.indexOf('?');
		if (i >= 0)
			s = s.substring(0, i);
		i = s.indexOf('#');
		if (i >= 0)
			s = s.substring(0, i);
		if (s.endsWith("/") && path.startsWith("/"))
			s += path.substring(1);
		else
			s += path;
		return s;
	}
	private static Set<InetAddress> localAddresses = null;
	public static Set<InetAddress> getLocalAddresses() {
		// The set is filled once and cached. If the interface enumeration fails part way, the
		// partial set is kept for good. The returned set is the cached one, so changes by a caller
		// affect later calls.
		if (localAddresses == null) {
			localAddresses = new HashSet<InetAddress>();
			try {
				Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
				while (interfaces.hasMoreElements()) {
					Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
					while (addresses.hasMoreElements()) 
						localAddresses.add(addresses.nextElement());
				}
			} catch (SocketException e) {
				Localise.logError(logger, "unexpected error getting network interfaces - %s", e.getMessage());
			}
		}
		return localAddresses;
	}
	
	public static boolean isLocalHost(String hostName) throws UnknownHostException {
		InetAddress address = InetAddress.getByName(hostName); 
		// The loopback check covers 127.x and ::1 addresses even where no interface lists them. An
		// unresolvable name throws UnknownHostException to the caller.
		return getLocalAddresses().contains(address) || address.isLoopbackAddress();
	}
	/**
	 * Check if a URI's host is a loopback address
	 *
	 * @param uri to be tested
	 * @return if a loopback address
	 */
	public static boolean isLoopbackAddress(URI uri) {
		String hostName = uri.getHost();
		if (hostName != null)
			try {
				// getAddress is null when the name does not resolve, which is caught here as
				// false.
				return new InetSocketAddress(hostName,0).getAddress().isLoopbackAddress();
			}
			catch(NullPointerException e) {
				return false;
			}
			catch(Exception e) {
				Localise.logError(logger, "unexpected exception confirming if %s is a loopback address - %s", uri.getHost(), e.getMessage());
				return false;
			}
		return false;
	}
	
	private static int getReachableTimeout() {
		// The configured period is read once, on first use. A negative result would cause a reread
		// on the next call.
		if (reachableTimeout < 0) reachableTimeout = (int)((Period)Configs.get("melrelix.host.reachable.timeout")).getMilliseconds();
		return reachableTimeout;
	}
	
	/** 
	 * Check if a host can be contacted using a timeout value of {@link #getReachableTimeout()}.
	 * @param hostName
	 * @return if the host name can be resolved and reachable within the timeout.
	 * @see InetAddress#isReachable(int)
	 */
	public static boolean isReachable(String hostName) { return isReachable(hostName, getReachableTimeout()); } 

	/** 
	 * Check if a host can be contacted using a timeout value of parameter.
	 * @param hostName
	 * @param timeout
	 * @return if the host name can be resolved and reachable within the timeout.
	 * @see InetAddress#isReachable(int)
	 */
	public static boolean isReachable(String hostName, int timeout) {
		try {
			return isReachable(InetAddress.getByName(hostName), timeout);
		} catch (UnknownHostException e) {
			Localise.logWarn(logger, "unexpected exception in isReachable(%s, %d) - %s", hostName, timeout, e.getMessage());
			return false;
		}
	}
	/**
	 * Check if a host can be contacted using a timeout value of {@link #getReachableTimeout()}.
	 * @param address
	 * @return if reachable within the timeout.
	 * @see InetAddress#isReachable(int)
	 */
	public static boolean isReachable(InetAddress address) {
		return isReachable(address, getReachableTimeout());
	}

	/**
	 * Check if a host can be contacted using a timeout value of parameter.
	 * @param address
	 * @param timeout
	 * @return if reachable within the timeout.
	 * @see InetAddress#isReachable(int)
	 */
	public static boolean isReachable(InetAddress address, int timeout) {
		try {
			return address.isReachable(timeout);
		} catch (IOException e) {
			Localise.logWarn(logger, "unexpected exception in isReachable(%s) - %s", address.toString(), e.getMessage());
			return false;
		}
	}

	private static String hostName = null;
}
