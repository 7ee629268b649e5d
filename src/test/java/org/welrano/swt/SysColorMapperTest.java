/*
 * Checks that SysColorMapper caches a system colour on first lookup and lets a caller override it.
 * The mapping is static, so the test puts the original colour back at the end.
 */
package org.welrano.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/**
 * Job 42: system colours, mapped on first use and overridable.
 */
class SysColorMapperTest {

	@Test
	void job42_systemColours() {
		final Display display = Display.getDefault();
		final int id = SWT.COLOR_INFO_BACKGROUND;
		final Color system = SysColorMapper.mapColor(display, id);
		assertEquals(display.getSystemColor(id), system);
		// The second lookup returns the cached instance, not an equal copy.
		assertSame(system, SysColorMapper.mapColor(display, id));
		final Color red = display.getSystemColor(SWT.COLOR_RED);
		try {
			// The two-argument form takes an id and a Color and replaces the cached entry for that
			// id.
			SysColorMapper.mapColor(id, red);
			assertSame(red, SysColorMapper.mapColor(display, id));
		} finally {
			SysColorMapper.mapColor(id, system);
		}
	}
}
