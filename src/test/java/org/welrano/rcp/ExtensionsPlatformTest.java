/*
 * Checks three services of org.welrano.rcp inside the running platform, using the test bundle's
 * contributions. They are the extension registry with typed property defaults, global flags with
 * their preference store and profiles, and the label provider that picks by priority. The test
 * class loader differs from the bundles', so each class is loaded through bundle or invoke and
 * called by reflection. Only java.* values and SWT's RGB cross over, since both sides share those.
 */
package org.welrano.rcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.welrano.rcp.PlatformTestSupport.RCP_BUNDLE;
import static org.welrano.rcp.PlatformTestSupport.bundle;
import static org.welrano.rcp.PlatformTestSupport.invoke;

import java.lang.reflect.Method;
import java.util.Map;

import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * Jobs 7, 8 and 12 in the platform, over the contributions of the test bundle
 * (src/test/bundle/plugin.xml).
 */
@Tag("platform")
class ExtensionsPlatformTest {

	@Test
	void job7_extensionRegistry() throws Exception {
		// The registry is built from the bundle's symbolic name and the extension point name.
		final Object registry = bundle(RCP_BUNDLE).loadClass("org.welrano.rcp.ExtensionRegistry")
				.getConstructor(String.class, String.class).newInstance(RCP_BUNDLE, "multiSizeLabelProvider");
		assertEquals("org.welrano.rcp.testbundle.LabelProviders$High", ((Map<?, ?>) call(registry, "getRegistry")).get("high").getClass().getName());
		// getProperty is overloaded on the type of its default, so each overload is looked up by
		// its exact parameter types. int.class and boolean.class select the primitive versions.
		final Method intProperty = registry.getClass().getMethod("getProperty", String.class, String.class, int.class);
		final Method rgbProperty = registry.getClass().getMethod("getProperty", String.class, String.class, RGB.class);
		assertEquals(10, intProperty.invoke(registry, "high", "priority", 0));
		assertEquals(true, registry.getClass().getMethod("getProperty", String.class, String.class, boolean.class).invoke(registry, "high", "bold", false));
		// This default differs from the contributed color, so a parsed value cannot be mistaken
		// for the fallback.
		final RGB none = new RGB(1, 2, 3);
		assertEquals(new RGB(255, 128, 0), rgbProperty.invoke(registry, "high", "color", none));
		// no element of that id: the defaults
		assertEquals(-1, intProperty.invoke(registry, "none", "priority", -1));
		assertEquals(none, rgbProperty.invoke(registry, "none", "color", none));
	}

	@Test
	void job8_globalSwitches() throws Exception {
		final Object flag = invoke(RCP_BUNDLE, "org.welrano.rcp.GlobalFlag", "getGlobalFlag", "testbundle.switch");
		assertEquals("BOOLEAN", call(flag, "getType").toString());
		assertEquals("SETTINGS", call(flag, "getPage").toString());
		// Checking the flag and then running it stores the value in the global preference store,
		// which is read back below.
		flag.getClass().getMethod("setChecked", boolean.class).invoke(flag, true);
		call(flag, "run");
		final Object store = invoke(RCP_BUNDLE, "org.welrano.rcp.preferences.GlobalPreferencePage", "getPrefsStore");
		assertEquals(true, store.getClass().getMethod("getBoolean", String.class).invoke(store, "testbundle.switch"));

		// profiles from the properties testbundle.profile.0, .1, ... (PlatformTestSupport)
		final Object profile = invoke(RCP_BUNDLE, "org.welrano.rcp.GlobalFlag", "getGlobalFlag", "testbundle.profile");
		assertEquals("PROFILE", call(profile, "getType").toString());
		// Index 0 is Defaults. The property "Fast:min_vbo_size=5" becomes entry 1, and its
		// settings come back as a map from getProfile(1).
		assertArrayEquals(new String[][] { { "Defaults", "0" }, { "Fast", "1" } }, (String[][]) call(profile, "getProfileList"));
		final Object profiles = call(profile, "getProfiles");
		assertEquals(Map.of("min_vbo_size", "5"), profiles.getClass().getMethod("getProfile", int.class).invoke(profiles, 1));
	}

	@Test
	void job12_labelProviders() throws Exception {
		final Object provider = bundle(RCP_BUNDLE).loadClass("org.welrano.rcp.MultiSizeLabelProvider").getConstructor().newInstance();
		final Method text = provider.getClass().getMethod("getText", Object.class);
		// both take strings: the higher priority wins, though contributed after the other
		assertEquals("high", text.invoke(provider, "a string"));
		// An Integer is accepted only by the low-priority provider, so it answers here.
		assertEquals("low", text.invoke(provider, 42));
	}

	/**
	 * Calls a public no-argument method on the object's runtime class. getMethod finds public
	 * methods only.
	 */
	private static Object call(Object target, String method) throws Exception {
		return target.getClass().getMethod(method).invoke(target);
	}
}
