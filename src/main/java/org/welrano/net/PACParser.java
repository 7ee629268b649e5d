package org.welrano.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.welrano.io.IOUtilities;
import org.welrano.rcp.Activator;
import org.welrano.rcp.Log;
import org.welrano.util.TextUtilities;

public class PACParser {
	private static final Log log = Activator.getDefault().log;

	/** PAC javascript methods object name */
	static final String SCRIPT_METHODS_OBJECT = "__pacbridge";

	private final ScriptEngine engine;
	private final String pacURL;
	private String pacJS;
	private long expireAtMillis;

	public static class PACUtils {
		public String myIpAddress() {
			try {
				return InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
				return "";
			}
		}

		public String dnsResolve(final String host) {
			try {
				return InetAddress.getByName(host).getHostAddress();
			} catch (UnknownHostException e) {
				return null;
			}
		}

		/**
		 * The addresses are separated by ';', so a host with two addresses gives "a;b".
		 */
		public String dnsResolveEx(final String host) {
			StringBuilder addresses = new StringBuilder();
			try {
				for (InetAddress ia : InetAddress.getAllByName(host)) {
					addresses.append(addresses.length() > 0 ? ";" : "").append(ia.getHostAddress());
				}
			} catch (UnknownHostException e) {
				// unresolvable host yields an empty list
			}
			return addresses.toString();
		}

		/**
		 * Entries that fail to resolve are dropped; all 4-byte IPv4 addresses come before 16-byte
		 * IPv6 ones, each sorted by unsigned bytes.
		 */
		public String sortIpAddressList(final String IPAddressList) {
			if (IPAddressList == null || IPAddressList.trim().length() == 0) {
				return "";
			}
			String[] ips = TextUtilities.split(IPAddressList, ';');
			List<InetAddress> addresses = new ArrayList<InetAddress>();
			for (String s : ips) {
				try {
					InetAddress address = InetAddress.getByName(s);
					addresses.add(address);
				} catch (UnknownHostException e) {
					// unresolvable entries are skipped
				}
			}
			// InetAddress has no natural ordering; compare the lengths, then the raw address bytes
			Collections.sort(addresses, Comparator.comparingInt((InetAddress a) -> a.getAddress().length)
					.thenComparing(InetAddress::getAddress, Arrays::compareUnsigned));
			return TextUtilities.toString("", ";", "", addresses, 0);
		}
	}

	/**
	 * Construct a new PAC parser working on given PAC url script.
	 * 
	 * @param pacUrl
	 *            PAC url
	 * @throws ScriptException
	 *             if script initialization fails.
	 * @throws IOException
	 *             if the PAC utility script cannot be read.
	 */
	public PACParser(final String pacUrl) throws ScriptException,
			IOException {
		pacURL = pacUrl;
		engine = setupEngine();
	}

	/**
	 * Evaluate the PAC for a specific URL and host.
	 * 
	 * @param URL
	 *            URL to evaluate the PAC for.
	 * @param host
	 *            Host part of given URL. (fast track)
	 * @return Suggested proxy string.
	 * @throws ScriptException
	 * @throws IOException
	 */
	public String evaluate(final String URL,
			final String host) throws ScriptException,
			IOException {
		// The whole script is evaluated again on every call, with the FindProxyForURL call
		// appended after a ";" so its result is the value of the eval.
		StringBuilder script = new StringBuilder();
		script.append(getPacJS()).append(
				" ;FindProxyForURL (\"").append(escapeJS(URL))
				.append("\",\"").append(escapeJS(host)).append("\")");
		return (String) engine.eval(script.toString());
	}

	/** Escape a value for use inside a double-quoted javascript string literal. */
	private static String escapeJS(final String value) {
		// Null becomes the text "null"; backslashes are escaped first so the escapes added after
		// them are not doubled.
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	private static ScriptEngine setupEngine()
			throws ScriptException, IOException {
		final ScriptEngineManager factory = new ScriptEngineManager();
		final ScriptEngine engine = factory.getEngineByMimeType("text/javascript");
		// inject java methods; defer evaluation of javascript code
		engine.put(SCRIPT_METHODS_OBJECT, new PACUtils());
		// Each public method of PACUtils, including those inherited from Object, gets a global
		// JavaScript wrapper of the same name forwarding to the bridge object.
		for (final Method method : PACUtils.class.getMethods()) {
			final String methodName = method.getName();
			final StringBuilder methodArgs = new StringBuilder();
			final int nArgs = method.getParameterTypes().length;
			// Names count down, so two parameters give "arg1,arg0"; the same list is used for both
			// declaration and call, so order stays consistent.
			for (int i = nArgs; --i >= 0;) {
				methodArgs.append("arg").append(i);
				if (i > 0) {
					methodArgs.append(",");
				}
			}
			final StringBuilder methodDecl = new StringBuilder(methodName);
			methodDecl.append(" = function(").append(methodArgs).append(")")
					.append(" {return ");
			methodDecl.append(SCRIPT_METHODS_OBJECT).append(".")
					.append(methodName).append("(").append(methodArgs)
					.append("); }");
			engine.eval(methodDecl.toString());
		}
		// inject javascript PacUtils functions
		final Reader reader = new InputStreamReader(
				PACParser.class.getResourceAsStream("PacUtils.js"));
		// PacUtils.js is evaluated after the wrappers so its functions can call them.
		engine.eval(reader);
		reader.close();
		return engine;
	}

	/**
	 * Get pac javascript (download if needed)
	 * 
	 */
	public synchronized String getPacJS() throws IOException {
		// The script is reloaded when it was never loaded or when a download set an expiry that
		// has passed; an expiry of 0 (none given, or a file source) keeps it for good.
		if (pacJS == null || (expireAtMillis > 0 && expireAtMillis <= System
				.currentTimeMillis())) {
			try {
				// Anything without ":/" is a plain file path; "file:/" URLs are also read from
				// disk, and every other scheme is downloaded.
				if (pacURL.startsWith("file:/") || pacURL.indexOf(":/") == -1) {
					pacJS = readPacFileContent(pacURL);
				} else {
					pacJS = downloadPacContent(pacURL);
				}
			} catch (final IOException x) {
				log.severeNoDialog("Unable to load PAC '" + pacURL + "'", x);
				PACSelector.reset();
				// After a failure pacJS is left null, so the next call loads the script again.
				pacJS = null;
				throw x;
			}
		}
		return pacJS;
	}

	private static String readPacFileContent(final String ref)
			throws IOException {
		try {
			File javaFile = null;
			if (ref.indexOf(":/") == -1) {
				// generic path.
				javaFile = new File(ref);
			} else {
				// file URL.
				final URL url = new URL(ref);
				final URI uri = url.toURI();
				javaFile = new File(uri);
			}
			final BufferedReader reader = new BufferedReader(new FileReader(
					javaFile));
			final StringBuilder result = new StringBuilder();
			try {
				for (String line; (line = reader.readLine()) != null;) {
					result.append(line).append("\n");
				}
			} finally {
				reader.close();
			}
			return result.toString();
		} catch (final Exception e) {
			log.severeNoDialog("File reading error.", e);
			throw new IOException(e.getMessage());
		}
	}

	/** Download the pac file */
	private String downloadPacContent(final String ref)
			throws IOException {
		if (ref == null) {
			throw new IOException("Invalid PAC script URL: null");
		}
		// Turning the selector off makes any nested proxy lookup during the download return
		// NO_PROXY, so fetching the script cannot recurse into evaluating it; it is re-enabled in
		// finally even on error.
		PACSelector.setEnabled(false);
		HttpURLConnection con = null;
		try {
			con = setupHTTPConnection(ref);
			final int rc = con.getResponseCode();
			if (rc != HttpURLConnection.HTTP_OK) {
				throw new IOException("Server returned: " + rc + " "
						+ con.getResponseMessage());
			}
			// getExpiration() is 0 when the server sends no Expires header, which getPacJS treats
			// as never expiring.
			expireAtMillis = con.getExpiration();
			final InputStream is = con.getInputStream();
			try {
				return new String(IOUtilities.readFully(is),
						parseCharsetFromHeader(con.getContentType()));
			} finally {
				is.close();
			}
		} finally {
			PACSelector.setEnabled(true);
			if (con != null) {
				con.disconnect();
			}
		}
	}

	private static HttpURLConnection setupHTTPConnection(final String ref)
			throws IOException, MalformedURLException {
		HttpURLConnection con;
		final URL url = new URL(ref);
		// NO_PROXY keeps the connection from asking the installed selector, which would need this
		// very script.
		con = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY); // avoid
		// loop
		con.setInstanceFollowRedirects(true);
		con.setRequestProperty("accept",
				"application/x-ns-proxy-autoconfig, */*;q=0.8");
		return con;
	}

	String parseCharsetFromHeader(final String contentType) {
		// Used when the Content-Type has no charset parameter; with several, the last one wins.
		String charset = "ISO-8859-1"; // default charset
		if (contentType != null) {
			for (String keyVal : TextUtilities.split(contentType, ';')) {
				if (!keyVal.toLowerCase().trim().startsWith("charset")) {
					continue;
				}
				if (keyVal.indexOf("=") == -1) {
					continue;
				}
				charset = keyVal.substring(keyVal.indexOf("=") + 1).trim();
			}
		}
		return charset;
	}

	@Override
	public String toString() {
		return pacURL;
	}
}
