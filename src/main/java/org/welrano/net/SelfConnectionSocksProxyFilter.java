/*
 * Wraps the ProxySelector that was default when init ran, and for "socket" URIs only, drops each
 * proxy whose address resolves to the target's own host and port. If no proxy is left, a direct
 * connection is returned instead. Connection failures are passed on unchanged to the wrapped
 * selector.
 */
package org.welrano.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * This filter removes proxies of socket connections that point to the
 * connection target itself.
 * 
 */
public class SelfConnectionSocksProxyFilter extends ProxySelector {

	private static final List<Proxy> NO_PROXY_LIST = List.of(Proxy.NO_PROXY);

	private static ProxySelector previous;

	/**
	 * Register the filter
	 */
	public synchronized static void init() {
		if (previous == null) {
			previous = ProxySelector.getDefault();
			ProxySelector.setDefault(new SelfConnectionSocksProxyFilter());
		}
	}

	@Override
	public List<Proxy> select(URI uri) {
		List<Proxy> proxies = previous.select(uri);
		// Only raw socket URIs are filtered; other schemes get the wrapped selector's list
		// untouched.
		if (!"socket".equals(uri.getScheme())) {
			return proxies;
		}
		try {
			InetAddress hostInetAddress = InetAddress.getByName(uri.getHost());
			List<Proxy> result = new ArrayList<Proxy>(proxies.size());
			for (Proxy proxy : proxies) {
				if (proxy.address() instanceof InetSocketAddress isa) {
					try {
						if (hostInetAddress
								.equals(InetAddress.getByName(isa
										.getHostString()))
								&& uri.getPort() == isa.getPort()) {
							// Skip it...
							continue;
						}
					} catch (UnknownHostException ignore) {
					}
				}
				result.add(proxy);
			}
			// When every proxy was skipped, a direct connection is returned rather than an empty
			// list.
			return result.size() > 0 ? result : NO_PROXY_LIST;
		} catch (UnknownHostException ignore) {
			// An unresolvable target host leaves nothing to compare, so the wrapped list is
			// returned as is.
			return proxies;
		}
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		previous.connectFailed(uri, sa, ioe);
	}
}
