/*
 * Each constant names a message key. value() looks the key up in a resource bundle loaded once,
 * when the class initialises, from /OSGI-INF/l10n/ for the default locale. When the bundle failed
 * to load or lacks the key, the text comes from I18Ncaf.flagText applied to the constant's name.
 */
package org.welrano.rcp;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.welrano.caf.I18Ncaf;

public enum I18N {
	title_SWITCHES_hasNonRuntimeFlags_PREFERENCES_MARKED_WITH_REQUIRE_RESTART_OF_APPLICATION_IN_ORDER_TO_TAKE_EFFECT_ClassUtilities_EMPTY_String, PREFERENCES_MARKED_WITH_REQUIRE_RESTART_OF_APPLICATION_IN_ORDER_TO_TAKE_EFFECT, INCOMPATIBLE_JVM_NREQUIRED_VERSION_reqVersion_CURRENT_System_getProperty_JAVA_VERSION, COMPRESSING_entryName, COMPRESSING_toBeZipped_getName, JVM_CHECK, ERROR_count, AN_ERROR_OCCURED, stripAnd_getLabelText_OUT_OF_RANGE_min_max, VALUE_NOT_UNIQUE, BROWSE_, type_DOES_NOT_EXIST, ILLEGAL_PATH_CHARACTER_INVALID_charAt_i;

	private static final ResourceBundle RESOURCE_BUNDLE = getBundle();

	static ResourceBundle getBundle() {
		try {
			// Adds a prefix to the standard bundle name, so base "I18N" with a German locale is
			// looked up as "/OSGI-INF/l10n/I18N_de".
			return ResourceBundle.getBundle("I18N", Locale.getDefault(), new ResourceBundle.Control() {
				public String toBundleName(String baseName, Locale locale) {
					String bundleName = super.toBundleName(baseName, locale);
					return new StringBuilder("/OSGI-INF/l10n/").append(bundleName).toString();
				}
			});
		} catch (Throwable t) {
			// A failure leaves RESOURCE_BUNDLE null, so every value call uses the fallback.
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the i18n message text of this i18n-constant.
	 * 
	 * @return The message string.
	 */
	public String value() {
		if (RESOURCE_BUNDLE != null && RESOURCE_BUNDLE.containsKey(this.toString())) {
			return RESOURCE_BUNDLE.getString(this.toString());
		} else {
			return I18Ncaf.flagText(this.toString());
		}
	}

	/**
	 * Returns the i18n message text of this i18n-constant.
	 * 
	 * @param arguments
	 *            The arguments for composing the message.
	 * 
	 * @return The message string with filled in arguments.
	 */
	public String value(Object... arguments) {
		if (RESOURCE_BUNDLE != null && RESOURCE_BUNDLE.containsKey(this.toString())) {
			// Arguments fill {0}-style placeholders only in bundle text; the fallback ignores
			// them.
			return MessageFormat.format(RESOURCE_BUNDLE.getString(this.toString()), arguments);
		} else {
			return I18Ncaf.flagText(this.toString());
		}
	}
}
