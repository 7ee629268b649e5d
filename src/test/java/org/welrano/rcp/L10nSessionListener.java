package org.welrano.rcp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Before any test of the plain test JVM runs: I18N and I18Ncaf name their bundles
 * "/OSGI-INF/l10n/...", which only the bundle class loader resolves. Loading them without the "/"
 * puts them in ResourceBundle's cache under the same key, where their own lookups find them.
 */
public class L10nSessionListener implements LauncherSessionListener {

	/** Keeps the loaded bundles strongly reachable in ResourceBundle's cache. */
	private static final List<ResourceBundle> BUNDLES = new ArrayList<>();

	@Override
	public void launcherSessionOpened(LauncherSession session) {
		// Only the bundle name changes, for example "I18N" with an English locale becomes
		// "OSGI-INF/l10n/I18N_en". The cache key keeps the plain base name and locale, which the
		// classes' own lookups use.
		final ResourceBundle.Control control = new ResourceBundle.Control() {
			@Override
			public String toBundleName(String baseName, Locale locale) {
				return "OSGI-INF/l10n/" + super.toBundleName(baseName, locale);
			}
		};
		for (String name : new String[] { "I18N", "I18Ncaf" }) {
			// Both locales are loaded, so a lookup under either one finds a cached bundle.
			for (Locale locale : new Locale[] { Locale.getDefault(), Locale.ENGLISH }) {
				BUNDLES.add(ResourceBundle.getBundle(name, locale, control));
			}
		}
	}
}
