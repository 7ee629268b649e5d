/*
 * Reads and writes the application.ini file in the configuration area. loadApplicationIni takes
 * each line as a property name with or without a value, drops the name's first two characters, and
 * sets the result both as a System property and as an EnvironmentVar of the first type that
 * parses. It then installs a default Authenticator when the proxy password property is non-empty.
 * readProps and storeProps pass whole lines keyed by name, and storeProps XOR-encodes values of
 * the names in CRYPT, which initProperty decodes on load.
 */
package org.welrano.rcp.preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.welrano.collections.CollectionUtilities;
import org.welrano.rcp.GlobalFlag;
import org.welrano.rcp.PluginUtilities;
import org.welrano.util.BooleanUtilities;
import org.welrano.util.EnvironmentVar;

public class ApplicationIni {

	/**
	 * Names whose values are stored encoded; the text of the first entry is also the XOR key in
	 * encrypt and decrypt.
	 */
	static final String [] CRYPT = {"http.proxyPassword"};

	public static File iniFile() {
		return new File (PluginUtilities.getConfigurationArea(), "application.ini");
	}
	
	/**
	 * Add all properties from the application.ini file in the eclipse configuration area
	 * to System properties.
	 */
	public static void loadApplicationIni() {
		// Defaults are set first so that lines read from the file overwrite them.
		GlobalPreferencePage.initDefaults();
		File iniFile = iniFile();
		if (iniFile.exists()) {
			try (BufferedReader in = new BufferedReader(new FileReader(iniFile))) {
				String line;
				while ((line=in.readLine()) != null) {
					try {
						line = line.trim();
						if (line.startsWith("")) {
							// Splitting at the last '=' means that for "-a=b=c" the name is "a=b"
							// and the value is "c".
							int equalsDx = line.lastIndexOf('=');
							
							if (equalsDx < 0) {
								/* -Property, property = true */
								String prop = line.substring(2).trim();
								String val = "true";
								initProperty(prop, val);
								
							} else {
								/* must be -Property=value */
								String prop = line.substring(2, equalsDx).trim();
								String val = line.substring(equalsDx+1).trim();
								initProperty(prop, val);
							}
						}					
					} catch (Throwable ignore) {}
				}
			} catch (Throwable t) {
				// ignore failed properties
			}
		}
		String passkey = System.getProperty(CRYPT[0]);
		if (passkey!=null && passkey.length()>0) {
		    // Installed only when a password is present; otherwise any earlier default
		    // Authenticator is left as it was.
		    Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					// The user and password are read again on each request, so later changes to
					// these properties take effect.
					String user = System.getProperty("http.proxyUser");
					char [] password = System.getProperty(CRYPT[0]).toCharArray();
					return new PasswordAuthentication(user, password);
				}
			});
		}
	}

	private static void initProperty(String prop, String val) {
		for (String encrypt : CRYPT) { if (prop.equals(encrypt)) {val=decrypt(val); break;} }
		System.setProperty(prop, val);
		// Each parse that throws falls through to the next type: boolean, then long, then double,
		// and finally the plain string.
		try { EnvironmentVar.setBoolean(prop, BooleanUtilities.parseBoolean(val, false)); } 
		catch (Throwable t) {
			try { EnvironmentVar.setLong(prop, Long.parseLong(val)); } 
			catch (Throwable t1) {
				try { EnvironmentVar.setDouble(prop, Double.parseDouble(val)); } 
				catch (Throwable stringOnly) {
					EnvironmentVar.setString(prop, val);
				}
			}
		}
	}
	
	private static String decrypt(String s) {
		// http.proxyPassword
		StringBuilder sb = new StringBuilder();
		int keyLength = CRYPT[0].length();
		int keyIndex = 0;
		String [] parts = s.split("");
		for (int sx=parts.length; --sx>=0;) {
			if (parts[sx].length()>0) {
				int n = Integer.parseInt(parts[sx], 16);
				sb.append((char)(n^CRYPT[0].charAt(keyIndex++%keyLength)));
			}
		}
		return sb.toString();
	}

	private static String encrypt(String str) {
		StringBuilder sb = new StringBuilder();
		int keyLength = CRYPT[0].length();
		// Walks str from its last character to its first, so the output is reversed; each
		// character is XORed with the key character at its own index modulo the key length, then
		// written as hex followed by 'O'.
		for (int sx=str.length(); --sx>=0;) {
			sb.append(Integer.toHexString(str.charAt(sx)^CRYPT[0].charAt(sx%keyLength))).append('O');
		}
		return sb.toString();
	}

	public static void readProps(Map<String,String> props) throws IOException {
		readProps (props, iniFile());
	}
	
	static void readProps(Map<String,String> props, File iniFile) throws IOException {
		try (BufferedReader in = new BufferedReader(new FileReader(iniFile) ) ) {
			String line;
			while ((line=in.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("")) {
					// With no '=', everything after the first two characters is the name.
					int eqDx = line.contains("=") ? line.lastIndexOf('=') : line.length();
					String name = line.substring(2,eqDx);
					// The whole line is kept as the value so storeProps can write it back
					// unchanged.
					props.put(name, line);
				}
			}
		} catch (IOException bombs) {
			throw bombs;
		}
	}
	
	/**
	 * Save the property lines in <code>props</code>, followed by the arguments of the
	 * global preference page, into the application.ini file. Global flags are removed
	 * from <code>props</code> first.
	 * @param props property lines keyed by property name
	 * @throws IOException  on failed write
	 */
	public static void storeProps(Map<String,String> props) throws IOException {
		List<String> args = new ArrayList<>();
		for (GlobalFlag gf : GlobalFlag.getFlags()) {
			// This removes entries from the caller's map, not from a copy.
			props.remove(gf.getName());
		}
		// Lines from props come first and the global page's arguments follow, in that order in the
		// file.
		CollectionUtilities.addAll(args, props.values());
		CollectionUtilities.addAll(args, GlobalPreferencePage.getArgs());
		FileWriter out = new FileWriter(iniFile());
		for (String arg : args) {
			scan_crypt:{
				for (String s : CRYPT) {
					if (arg.substring(2).startsWith(s)) {
						String prop = arg.substring(0, arg.indexOf('='));
						String val = arg.substring(arg.indexOf('=')+1);
						arg = prop+'='+encrypt(val);
						break scan_crypt;
					}
				}
			}
			// Each line ends with the platform line separator.
			out.write(arg+System.getProperty("line.separator"));
		}
		out.close();
	}

	/**
	 * Set the property <code>prop</code> to value <code>value</code>
	 * in the property map <code>props</code>, as a <code>prop=value</code> line
	 * keyed by <code>prop</code>.
	 * @param props				the property map
	 * @param prop				property
	 * @param value				property value
	 */
	public static void put(Map<String,String> props, String prop, String value) {
		props.put(prop, ""+prop+'='+value);
	}

}
