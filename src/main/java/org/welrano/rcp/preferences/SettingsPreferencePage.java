/*
 * Miscellaneous preference page showing the SETTINGS page of GlobalPreferencePage.
 */
package org.welrano.rcp.preferences;

public class SettingsPreferencePage extends GlobalPreferencePage {
	public SettingsPreferencePage() {
		super("Miscellaneous", GlobalPreferencePage.Page.SETTINGS);
	}
}
