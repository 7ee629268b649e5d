package org.welrano.script;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.welrano.rcp.PlatformTestSupport.RCP_BUNDLE;
import static org.welrano.rcp.PlatformTestSupport.invoke;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * Job 25 in the platform: the script type the test bundle contributes, with its example.py.
 */
@Tag("platform")
class ScriptTypesPlatformTest {

	@Test
	void job25_scriptTypeByNameWithItsExamples() throws Exception {
		final String registry = "org.welrano.script.ScriptTypesRegistry";
		// The registry lives in the RCP bundle's class loader, so it is reached by reflection. The
		// name TestShape maps to the one script type ID that contributes it.
		assertArrayEquals(new String[] { "test.scriptType" }, (String[]) invoke(RCP_BUNDLE, registry, "getIDs", "TestShape"));
		final Object info = invoke(RCP_BUNDLE, registry, "getTypeInfo", "test.scriptType");
		// The info object's fields are read reflectively for the same class-loader reason.
		assertEquals("org.welrano.rcp.testbundle.ScriptTypeSample", ((Class<?>) info.getClass().getField("cls").get(info)).getName());
		// constructorIsThreadSafe defaults to true: the constructor need not run on the UI thread
		assertEquals(false, info.getClass().getField("ctorOnUIThread").get(info));
		// the docIgnore block and the "# @skip" line are left out, the body indented by two tabs
		assertEquals("\t\tshape = TestShape()\n\t\tprint(shape)\n", info.getClass().getMethod("getExample").invoke(info));
		// With a method name, getExample returns only that method's example, indented the same
		// way.
		assertEquals("\t\tprint(TestShape().area())\n", info.getClass().getMethod("getExample", String.class).invoke(info, "area"));
	}
}
