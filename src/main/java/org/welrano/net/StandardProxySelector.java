package org.welrano.net;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.welrano.rcp.Activator;
import org.welrano.rcp.Log;

/**
 * Standard JAVA net selector forwarding to the previously installed selector,
 * with access to the JAVA proxy environment properties (vm.args).
 */
public class StandardProxySelector extends ProxySelector {
	public static final String HOST = "http.proxyHost";
	public static final String S_HOST = "https.proxyHost";
	public static final String NO_PROXY = "http.nonProxyHosts";
	public static final String PORT = "http.proxyPort";
	public static final String S_PORT = "https.proxyPort";
	public static final String USER = "http.proxyUser";
	public static final String PWD = "http.proxyPassword";

	private static final Log log = Activator.getDefault().log;

	private static ProxySelector previous;

	/**
	 * Register a standard net selector for the current JVM if not yet done.
	 */
	public static synchronized void init() {
		// Registers once; later calls keep the first saved previous selector, which select and
		// connectFailed forward to.
		if (previous == null) {
			previous = ProxySelector.getDefault();
			ProxySelector.setDefault(new StandardProxySelector());
			if (DBG()) {
				log.info("StandardProxySelector registred");
			}
		}
	}

	/**
	 * Forward to the previous/standard selector.
	 */
	@Override
	public List<java.net.Proxy> select(final java.net.URI uri) {
		final List<java.net.Proxy> proxies = previous.select(uri);
		if (DBG()) {
			log.info("StandardProxySelector.select(" + uri
					+ ")=" + proxies, new Throwable());
		}
		return proxies;
	}

	@Override
	public void connectFailed(final URI u, final SocketAddress sa,
			final IOException e) {
		if (DBG()) {
			log.info("StandardProxySelector.connectFailed " + u + "(" + sa
					+ ")", e);
		}
		previous.connectFailed(u, sa, e);
	}

	/**
	 * Always false, so every debug logging branch in this package is skipped.
	 */
	static boolean DBG() {
		return false;
	}

	/** @return true if JAVA VM is pointed to a proxy. */
	public static boolean isProxyConfigured() {
		final String proxyHost = System.getProperty(HOST);
		final String proxyHostS = System.getProperty(S_HOST);
		// True when either the HTTP or the HTTPS host property is non-empty.
		return (proxyHost != null && proxyHost.length() > 0)
				|| (proxyHostS != null && proxyHostS.length() > 0);
	}

	/** @return get configured JAVA VM proxy */
	public static int getProxyPort() {
		// Reads only the HTTP port; throws NumberFormatException when the property is unset or not
		// a number.
		return Integer.parseInt(System.getProperty(PORT));
	}

	/** @return get configured JAVA VM proxy */
	public static String getProxyHost() {
		return System.getProperty(HOST);
	}

	/** @return true if proxy is set with (user) auth */
	public static boolean useProxyAuth() {
		final String usr = getUser();
		final String pwd = getPassword();
		// True when either user or password is non-empty, not only both.
		return ((usr != null && usr.length() > 0)
				|| (pwd != null && pwd.length() > 0));
	}

	/** @return (auth) user in use when a proxy is in use */
	public static String getUser() {
		return System.getProperty(USER);
	}

	/** @return (auth) password in use when a proxy is in use */
	public static String getPassword() {
		return System.getProperty(PWD);
	}
}
