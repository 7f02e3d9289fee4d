package com.melrelix.core;

import java.net.SocketAddress;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.OptionDef;
import org.kohsuke.args4j.spi.OneArgumentOptionHandler;
import org.kohsuke.args4j.spi.Setter;

/**
 * A host and port that prints as "host:port" and sorts by host, then port.
 */
public class InetSocketAddress extends java.net.InetSocketAddress implements Comparable<InetSocketAddress> {

	private static final long serialVersionUID = 1L;

	/**
	 * Reads "[&lt;server&gt;][:&lt;port&gt;]" from the command line; a missing part takes the
	 * default set in {@link NetUtils}.
	 */
	public static class OptionHandler extends OneArgumentOptionHandler<InetSocketAddress> {

		public OptionHandler(CmdLineParser parser, OptionDef option, Setter<? super InetSocketAddress> setter) {
			super(parser, option, setter);
		}

		@Override
		protected InetSocketAddress parse(String argument) throws CmdLineException {
			try {
				return NetUtils.parseInetSocketAddress(argument);
			} catch (IllegalArgumentException e) {
				// Wrapping the error in CmdLineException lets args4j report it as a usage error
				// with the parser's message.
				throw new CmdLineException(owner, e.getMessage(), e);
			}
		}

		@Override
		public String getDefaultMetaVariable() {
			return "[<server>][:<port>]";
		}
	}

	/**
	 * The host name is looked up; a name that does not resolve gives an unresolved address.
	 */
	public InetSocketAddress(String hostName, int port) {
		// The superclass throws IllegalArgumentException for a port outside 0 to 65535 or a null
		// host name.
		super(hostName, port);
	}

	/**
	 * @param address a java.net.InetSocketAddress
	 */
	public InetSocketAddress(SocketAddress address) {
		// Any other SocketAddress type throws ClassCastException.
		this(((java.net.InetSocketAddress) address).getHostString(), ((java.net.InetSocketAddress) address).getPort());
	}

	/**
	 * @return "host:port" in lower case, or just the host when the port is 0
	 */
	@Override
	public String toString() {
		// getHostString returns the name or literal address as given, without a reverse lookup.
		String host = getHostString().toLowerCase();
		return getPort() > 0 ? host + ":" + getPort() : host;
	}

	@Override
	public int compareTo(InetSocketAddress that) {
		// The host is compared ignoring case, in line with the lower case of toString, e.g.
		// "Alpha:80" sorts before "beta:22".
		int c = getHostString().compareToIgnoreCase(that.getHostString());
		return (c != 0) ? c : Integer.compare(getPort(), that.getPort());
	}
}
