/*
 * Tests PAC script evaluation from a file path, a file URL and a local HTTP server, as well as
 * several PacUtils helpers. It also tests three ProxySelector types: a filter that drops SOCKS
 * proxies pointing at the target, one built from proxy system properties, and a PAC selector set
 * up from a system property. Tests that replace the JVM-wide default selector put the original
 * back.
 */
package org.welrano.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * PAC scripts (job 43) and the proxy selectors (job 44). Only IP literals and localhost are
 * resolved.
 */
@SuppressWarnings("nls")
class PACParserTest {

	private static final String PAC = String.join("\n",
			"function FindProxyForURL(url, host) {",
			"	if (dnsDomainIs(host, 'localhost') && shExpMatch(url, 'http://localhost/*'))",
			"		return 'DIRECT';",
			"	if (isInNet(host, '127.0.0.0', '255.0.0.0'))",
			"		return 'PROXY 127.0.0.1:3128; PROXY 127.0.0.2:3129';",
			"	if (isInNet(host, '10.0.0.0', '255.0.0.0') && dnsDomainIs(host, '.40'))",
			"		return 'SOCKS 127.0.0.1:1080';",
			"	return 'PROXY 127.0.0.9:9';",
			"}");

	private static final String DIRECT_URL = "http://localhost/index.html";
	private static final String PROXY_URL = "http://127.0.0.1:8080/app";
	private static final String SOCKS_URL = "http://10.20.30.40/data";

	/**
	 * Expected proxies use unresolved addresses, so comparing them needs no name lookup, and host
	 * strings must match exactly.
	 */
	private static Proxy proxy(Proxy.Type type, String host, int port) {
		return new Proxy(type, InetSocketAddress.createUnresolved(host, port));
	}

	private static Path writePac(Path dir, String script) throws IOException {
		return Files.writeString(dir.resolve("proxy.pac"), script, StandardCharsets.ISO_8859_1);
	}

	/** The three answers of PAC, from the parser and from a selector on the same script. */
	private static void checkAnswers(String pacUrl) throws Exception {
		// Each URL lands in a different branch of the script. The selector then maps each answer
		// to Proxy objects: DIRECT to NO_PROXY, each PROXY entry in order to an HTTP proxy, and
		// SOCKS to a SOCKS proxy.
		PACParser parser = new PACParser(pacUrl);
		assertEquals("DIRECT", parser.evaluate(DIRECT_URL, "localhost"));
		assertEquals("PROXY 127.0.0.1:3128; PROXY 127.0.0.2:3129", parser.evaluate(PROXY_URL, "127.0.0.1"));
		assertEquals("SOCKS 127.0.0.1:1080", parser.evaluate(SOCKS_URL, "10.20.30.40"));

		PACSelector selector = new PACSelector(pacUrl);
		assertEquals(List.of(Proxy.NO_PROXY), selector.select(URI.create(DIRECT_URL)));
		assertEquals(List.of(proxy(Proxy.Type.HTTP, "127.0.0.1", 3128), proxy(Proxy.Type.HTTP, "127.0.0.2", 3129)),
				selector.select(URI.create(PROXY_URL)));
		assertEquals(List.of(proxy(Proxy.Type.SOCKS, "127.0.0.1", 1080)), selector.select(URI.create(SOCKS_URL)));
	}

	/** Job 43: a PAC script file, by path and by file URL. */
	@Test
	void job43PacFile(@TempDir Path dir) throws Exception {
		Path pac = writePac(dir, PAC);
		checkAnswers(pac.toString());
		// The same file, given as a file URI, must give the same answers.
		checkAnswers(pac.toUri().toString());

		// A script that could not be read is read again on the next call.
		final ProxySelector original = ProxySelector.getDefault();
		final PACParser later = new PACParser(dir.resolve("later.pac").toString());
		assertThrows(IOException.class, () -> later.evaluate(DIRECT_URL, "localhost"));
		// The default selector is set back after the failed evaluation, keeping the JVM-wide
		// setting as it was.
		ProxySelector.setDefault(original);
		Files.copy(pac, dir.resolve("later.pac"));
		assertEquals("DIRECT", later.evaluate(DIRECT_URL, "localhost"));
	}

	/** Job 43: the same script served over HTTP on 127.0.0.1 gives the same answers. */
	@Test
	void job43PacServedByHttp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress for the
		// script URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/proxy.pac", exchange -> {
			byte[] body = PAC.getBytes(StandardCharsets.ISO_8859_1);
			exchange.getResponseHeaders().set("Content-Type", "application/x-ns-proxy-autoconfig; charset=ISO-8859-1");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			checkAnswers("http://127.0.0.1:" + server.getAddress().getPort() + "/proxy.pac");
		} finally {
			// stop(0) closes the server at once, even if the checks failed.
			server.stop(0);
		}
	}

	/** Job 43: more of the PacUtils.js helpers, on literals and localhost. */
	@Test
	void job43PacUtilsFunctions(@TempDir Path dir) throws Exception {
		Path pac = writePac(dir, String.join("\n",
				"function FindProxyForURL(url, host) {",
				"	return [isPlainHostName(host), isPlainHostName('a.b'), dnsDomainLevels('a.b.c'),",
				"		localHostOrDomainIs('www', 'www.example.com'), isResolvable('localhost'),",
				"		isInNetEx('::1', '::1/128'), isInNetEx('10.20.30.40', '10.0.0.0/8'), isResolvableEx('127.0.0.1'),",
				"		weekdayRange('SUN', 'SAT'), dateRange(1, 31), timeRange(0, 24), shExpMatch(url, '*.pac'),",
				"		dnsResolveEx('10.0.0.1'), sortIpAddressList('::1;10.0.0.2;10.0.0.1')].join();",
				"}"));
		// shExpMatch is false because the URL does not end in .pac. The sorted list puts IPv4
		// before IPv6, ascending, and writes ::1 in full form.
		assertEquals("true,false,2,true,true,true,true,true,true,true,true,false,10.0.0.1,10.0.0.1;10.0.0.2;0:0:0:0:0:0:0:1",
				new PACParser(pac.toString()).evaluate("http://localhost/", "localhost"));
	}

	/** Job 44: a SOCKS proxy pointing at the socket address asked for is dropped. */
	@Test
	void job44SelfConnectionSocksProxyFilter() {
		ProxySelector original = ProxySelector.getDefault();
		List<Proxy> offered = new ArrayList<>();
		// The replacement default returns the offered list itself, so later edits to that list
		// change what the filter sees.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return offered;
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
		try {
			SelfConnectionSocksProxyFilter.init();
			ProxySelector filter = ProxySelector.getDefault();
			assertInstanceOf(SelfConnectionSocksProxyFilter.class, filter);
			Proxy otherPort = proxy(Proxy.Type.SOCKS, "127.0.0.1", 1081);
			offered.addAll(List.of(proxy(Proxy.Type.SOCKS, "127.0.0.1", 1080), proxy(Proxy.Type.SOCKS, "localhost", 1080),
					otherPort));
			// For a socket URI, proxies on the same port are dropped whether named by IP or by
			// localhost, leaving only the other port.
			assertEquals(List.of(otherPort), filter.select(URI.create("socket://127.0.0.1:1080")));
			// An http URI is passed through unfiltered, even on the same host and port.
			assertEquals(offered, filter.select(URI.create("http://127.0.0.1:1080/")));
			offered.remove(otherPort);
			// When filtering leaves nothing, NO_PROXY is returned instead of an empty list.
			assertEquals(List.of(Proxy.NO_PROXY), filter.select(URI.create("socket://127.0.0.1:1080")));
		} finally {
			ProxySelector.setDefault(original);
		}
	}

	/** Job 44: StandardProxySelector reads the proxy system properties. */
	@Test
	void job44StandardProxySelector() {
		ProxySelector original = ProxySelector.getDefault();
		System.setProperty(StandardProxySelector.HOST, "127.0.0.1");
		System.setProperty(StandardProxySelector.PORT, "3128");
		System.setProperty(StandardProxySelector.USER, "user");
		System.setProperty(StandardProxySelector.PWD, "secret");
		try {
			StandardProxySelector.init();
			assertInstanceOf(StandardProxySelector.class, ProxySelector.getDefault());
			assertTrue(StandardProxySelector.isProxyConfigured());
			assertEquals("127.0.0.1", StandardProxySelector.getProxyHost());
			assertEquals(3128, StandardProxySelector.getProxyPort());
			assertTrue(StandardProxySelector.useProxyAuth());
			assertEquals("user", StandardProxySelector.getUser());
			assertEquals("secret", StandardProxySelector.getPassword());
			assertEquals(List.of(proxy(Proxy.Type.HTTP, "127.0.0.1", 3128)),
					ProxySelector.getDefault().select(URI.create("http://10.20.30.40/")));
		} finally {
			for (String key : new String[] { StandardProxySelector.HOST, StandardProxySelector.PORT,
					StandardProxySelector.USER, StandardProxySelector.PWD }) {
				System.clearProperty(key);
			}
			ProxySelector.setDefault(original);
		}
		// With the properties cleared, both checks are false, so they read the current system
		// properties rather than values saved by init.
		assertFalse(StandardProxySelector.isProxyConfigured());
		assertFalse(StandardProxySelector.useProxyAuth());
	}

	/**
	 * Job 44: with -Dhttp.proxyScript set, init installs the PAC selector, although the registry key
	 * (java.util.prefs here) opens without an AutoConfigURL value.
	 */
	@Test
	void job44PacSelectorInitFromProperty(@TempDir Path dir) throws Exception {
		String script = writePac(dir, PAC).toString();
		ProxySelector original = ProxySelector.getDefault();
		System.setProperty(PACSelector.SCRIPT, script);
		try {
			PACSelector.init();
			assertInstanceOf(PACSelector.class, ProxySelector.getDefault());
			// init leaves the property as it was set.
			assertEquals(script, System.getProperty(PACSelector.SCRIPT));
			assertEquals(List.of(proxy(Proxy.Type.SOCKS, "127.0.0.1", 1080)),
					ProxySelector.getDefault().select(URI.create(SOCKS_URL)));
		} finally {
			PACSelector.reset();
			ProxySelector.setDefault(original);
			System.clearProperty(PACSelector.SCRIPT);
		}
	}
}
