package org.welrano.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.script.ScriptException;

import org.welrano.rcp.Activator;
import org.welrano.rcp.Log;
import org.welrano.rcp.preferences.RegKey;
import org.welrano.util.TextUtilities;

/**
 * Provides method to evaluate a JAVA PAC engine.
 * 
 * "The JavaScript function gets two arguments, passing the URL as the first
 * argument and the hostname portion of the URL as a second argument. Thus in
 * effect the URL is passed as two arguments: FindProxyForURL(url, host)" .
 */
public class PACSelector extends ProxySelector {
	public static final String SCRIPT = "http.proxyScript";

	private static final Log log = Activator.getDefault().log;

	private final PACParser parser;

	private static ProxySelector previous;
	private static volatile boolean enabled = true;

	/**
	 * Register a PAC net selector for the current JVM if needed.
	 * <p>
	 * The PAC script can be taken from a system property or the Windows Registry.
	 */
	public synchronized static void init() {
		// Runs only once; previous also acts as the fallback restored by reset().
		if (previous == null) {
			previous = ProxySelector.getDefault();
			String scriptPath = System.getProperty(SCRIPT);
			final RegKey regKey = new RegKey();
			try {
				if (regKey.open(RegKey.HKEY_CURRENT_USER,
						"Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings",
						RegKey.KEY_READ) == 0) {
					final String autoConfigURL = regKey.queryStringValue("AutoConfigURL");
					if (autoConfigURL != null) {
						scriptPath = autoConfigURL;
						System.setProperty(SCRIPT, scriptPath);
					}
				}
			} finally {
				regKey.close();
			}
			try {
				if (scriptPath != null && scriptPath.length() > 0) {
					ProxySelector.setDefault(new PACSelector(scriptPath));
				}
			} catch (final Throwable thr) {
				log.warning("PAC error. Check proxy configuration.", thr);
			}
		}
	}

	/**
	 * @param scriptURL URL to the PAC script.
	 * @throws ScriptException if script cannot be parsed.
	 * @throws IOException if script cannot be downloaded.
	 */
	public PACSelector(final String scriptURL)
			throws ScriptException, IOException {
		parser = new PACParser(scriptURL);
		if (StandardProxySelector.DBG()) {
			log.info("PACSelector(" + scriptURL + ")", new Throwable());
		}
	}

	@Override
	public void connectFailed(final URI u, final SocketAddress sa,
			final IOException e) {
		if (StandardProxySelector.DBG()) {
			log.info("PACSelector.connectFailed " + u + "(" + sa + ")", e);
		}
	}

	public static void setEnabled(final boolean b) {
		enabled = b;
	}

	/**
	 * Select the proxies for the given URI by evaluating the PAC script.
	 */
	@Override
	public List<java.net.Proxy> select(final java.net.URI uri) {
		if (uri == null) {
			throw new NullPointerException("uri == null");
		}
		// Disabled while the PAC script is downloading, so that connection goes direct.
		if (!enabled) {
			return Collections.singletonList(Proxy.NO_PROXY);
		}
		final List<Proxy> proxies = findProxy(uri);
		if (StandardProxySelector.DBG()) {
			log.info("PACSelector.select(" + uri + ")" + proxies, new Throwable());
		}
		return proxies;
	}

	private List<java.net.Proxy> findProxy(final java.net.URI uri) {
		try {
			final List<Proxy> collector = new ArrayList<Proxy>();
			final String pacResult = parser.evaluate(uri.toString(),
					uri.getHost());
			for (final String proxyPacResult : TextUtilities.split(pacResult, ';')) {
				if (proxyPacResult.trim().length() > 0) {
					collector.add(buildProxyFromPacResult(proxyPacResult));
				}
			}
			return collector;
		} catch (final Throwable thr) {
			// Any error uninstalls this selector permanently by restoring the previous default,
			// and this request goes direct.
			reset();
			log.severeNoDialog("PAC error. Check proxy preferences.", thr);
			return Collections.singletonList(Proxy.NO_PROXY);
		}
	}

	private static Proxy buildProxyFromPacResult(final String proxyPacResult) {
		// Entries shorter than 6 characters cannot hold "PROXY " or "SOCKS " plus a host.
		if (proxyPacResult == null || proxyPacResult.trim().length() < 6) {
			return Proxy.NO_PROXY; // too short to name a proxy.
		}
		final String pacs = proxyPacResult.trim();
		if (pacs.toUpperCase().startsWith("DIRECT")) {
			return Proxy.NO_PROXY; // explicitly using no proxy.
		}
		Proxy.Type type = Proxy.Type.HTTP;
		// Every entry that is not DIRECT or SOCKS is treated as HTTP, whatever its keyword.
		if (pacs.toUpperCase().startsWith("SOCKS")) {
			type = Proxy.Type.SOCKS;
		}
		String host = pacs.substring(6); // skip
		// the 'PROXY ' or
		// 'SOCKS ' word
		Integer port = 80;
		final int colon = host.indexOf(':');
		if (colon != -1) {
			port = Integer.valueOf((host.substring(colon + 1)).trim());
			host = (host.substring(0, colon)).trim();
		}
		// Left unresolved so the name is looked up when connecting, not here.
		final InetSocketAddress isa = InetSocketAddress.createUnresolved(
				host, port);
		return new Proxy(type, isa);
	}

	public static void reset() {
		ProxySelector.setDefault(previous);
	}
}
