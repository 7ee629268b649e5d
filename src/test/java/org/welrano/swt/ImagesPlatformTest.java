package org.welrano.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.rcp.PlatformTestSupport.RCP_BUNDLE;
import static org.welrano.rcp.PlatformTestSupport.TEST_BUNDLE;

import java.lang.reflect.Field;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.welrano.rcp.PlatformTestSupport;

/**
 * Job 39 in the platform: plug-in images of the bundle and of the test bundle (icons/*.svg).
 */
@Tag("platform")
class ImagesPlatformTest {

	/**
	 * Images are made on the display thread, so the lookup runs in syncExec. An exception there is
	 * carried out in result and rethrown here, so the test sees the original one.
	 */
	private static Image image(Object... args) throws Exception {
		final Object[] result = new Object[1];
		PlatformTestSupport.display().syncExec(() -> {
			try {
				result[0] = PlatformTestSupport.invoke(RCP_BUNDLE, "org.welrano.swt.ImageRegistry", "getPluginImage", args);
			} catch (Exception e) {
				result[0] = e;
			}
		});
		if (result[0] instanceof Exception) {
			throw (Exception) result[0];
		}
		return (Image) result[0];
	}

	@Test
	void job39_pluginImagesAndSvgRenderedAtTheGivenSize() throws Exception {
		// Without a size, undefined.png comes at 16x16. Given 32 and 24, it is scaled to that
		// size.
		assertEquals(new Rectangle(0, 0, 16, 16), image(RCP_BUNDLE, "icons/undefined.png").getBounds());
		assertEquals(new Rectangle(0, 0, 32, 24), image(RCP_BUNDLE, "icons/undefined.png", 32, 24).getBounds());

		// a 12x8 SVG with a red 6x4 rectangle in its middle, rendered at 24x16
		final Image svg = image(TEST_BUNDLE, "icons/square.svg", 24, 16);
		assertEquals(new Rectangle(0, 0, 24, 16), svg.getBounds());
		final ImageData data = svg.getImageData();
		// Scaled by 2, the 6x4 rectangle covers x 6..18 and y 4..12. The centre (12, 8) is opaque
		// red, and (2, 2) lies outside it and is transparent.
		assertEquals(new RGB(255, 0, 0), data.palette.getRGB(data.getPixel(12, 8)));
		assertEquals(255, data.getAlpha(12, 8));
		assertEquals(0, data.getAlpha(2, 2));
		// the registry key tells the size and the style sheet
		final Field keys = PlatformTestSupport.bundle(RCP_BUNDLE).loadClass("org.welrano.swt.ImageRegistry").getDeclaredField("PROVIDER2KEY");
		keys.setAccessible(true);
		// Key layout: /svg/<bundle>/<path>/<width>x<height>/css/<style sheet>.
		final String key = "/svg/" + TEST_BUNDLE + "/icons/square.svg/24x16/css/CE-icons-light.css";
		final Map<?, ?> provider2key = (Map<?, ?>) keys.get(null);
		// Only the key's ending is fixed; on failure the whole map is printed.
		assertTrue(provider2key.values().stream().anyMatch(k -> k.toString().endsWith(key)), provider2key::toString);
		// a width with a unit and a fraction, the height from the viewBox, a style inside defs
		assertEquals(new Rectangle(0, 0, 12, 8), image(TEST_BUNDLE, "icons/sized.svg").getBounds());
	}

	@Test
	void job39_svgThatFailsToTranscodeGivesThePlaceholder() throws Exception {
		// icons/broken.svg parses but uses an element that does not exist
		assertEquals(new Rectangle(0, 0, 1, 1), image(TEST_BUNDLE, "icons/broken.svg", 24, 16).getBounds());
	}
}
