/*
 * Tests ImageScaler's conversions between SWT ImageData and AWT BufferedImage at 24 and 16 bits,
 * its two scaling calls, and copy, which maps float grey samples into a 16-bit grey image. copy
 * takes a minMax array of lower bound, upper bound and a flag word, and writes the range it found
 * back into the first two slots; with DETECT_NO_DATA a far outlier is left out of that range.
 */
package org.welrano.img;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 38: SWT and AWT images both ways, scaling, and float rasters copied into 16-bit grey.
 */
class ImageScalerTest {

	/**
	 * One float grey band with no alpha, the source type of every copy here.
	 */
	private static final ComponentColorModel FLOAT_GREY = new ComponentColorModel(
			ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);

	/** The palettes of ImageRegistry need the display. */
	@BeforeAll
	static void setUp() {
		Display.getDefault();
	}

	@Test
	void job38_convertScaleAndNormalise() {
		// A 4x2 direct 24-bit image: row 0 holds 0x102030 times 1 to 4, row 1 the same orange in
		// every pixel.
		final ImageData data = new ImageData(4, 2, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		for (int x = 0; x < 4; x++) {
			data.setPixel(x, 0, 0x102030 * (x + 1));
			data.setPixel(x, 1, 0xFF8000);
		}
		final BufferedImage awt = ImageScaler.toBufferedImage(data);
		// At x = 2 the pixel is 0x102030 * 3 = 0x306090; the mask drops the alpha byte.
		assertEquals(0x306090, awt.getRGB(2, 0) & 0xFFFFFF);
		final ImageData back = ImageScaler.toSWTImageData(awt);
		assertEquals(new RGB(0x30, 0x60, 0x90), back.palette.getRGB(back.getPixel(2, 0)));
		final Image image = ImageScaler.toSWTImage(awt);
		assertEquals(new RGB(255, 128, 0), image.getImageData().palette.getRGB(image.getImageData().getPixel(3, 1)));
		image.dispose();
		// 16 bits: the 5 and 6-bit samples are the top bits of SWT's 8-bit values, both ways.
		final ImageData rgb565 = new ImageData(1, 1, 16, new PaletteData(0xF800, 0x07E0, 0x001F));
		// 0x8410 holds 16 in red's 5 bits, 32 in green's 6 bits and 16 in blue's 5 bits.
		rgb565.setPixel(0, 0, 0x8410);
		final BufferedImage awt565 = ImageScaler.toBufferedImage(rgb565);
		assertArrayEquals(new int[] { 16, 32, 16 }, awt565.getRaster().getPixel(0, 0, (int[]) null));
		final BufferedImage ushort565 = new BufferedImage(1, 1, BufferedImage.TYPE_USHORT_565_RGB);
		ushort565.getRaster().setPixel(0, 0, new int[] { 16, 32, 16 });
		assertEquals(0x8410, ImageScaler.toSWTImageData(ushort565).getPixel(0, 0));

		// scaleHQ to 2x1 and getScaledInstance with 2 both yield a 2x1 image from the 4x2 one.
		final ImageData half = ImageScaler.scaleHQ(data, 2, 1);
		assertEquals(2, half.width);
		assertEquals(1, half.height);
		final BufferedImage small = ImageScaler.getScaledInstance(awt, 2);
		assertEquals(2, small.getWidth());
		assertEquals(1, small.getHeight());

		// Samples inside the grey range 0..1 are scaled by that fixed range.
		final float[] minMax = { 0, 1, ImageScaler.NORMALIZE };
		// 0.25 * 65535 = 16383.75 and 0.5 * 65535 = 32767.5 round to 16384 and 32768; minMax then
		// holds the samples' own range.
		assertArrayEquals(new int[] { 16384, 32768 }, grey(copy(minMax, 0.25f, 0.5f)));
		assertEquals(0.25f, minMax[0]);
		assertEquals(0.5f, minMax[1]);
	}

	@Test
	void noDataDetection() {
		final int flags = ImageScaler.NORMALIZE | ImageScaler.DETECT_NO_DATA;
		// A plain ramp has no no-data value: its largest sample is kept.
		float[] minMax = { 0, 1, flags };
		// The ramp 0..3 is stretched over 0..65535, so each step is 65535 / 3 = 21845, and the
		// maximum stays 3.
		assertArrayEquals(new int[] { 0, 21845, 43690, 65535 }, grey(copy(minMax, 0, 1, 2, 3)));
		assertEquals(3f, minMax[1]);
		// A far outlier is no-data: it leaves the range and is drawn as the minimum.
		minMax = new float[] { 0, 1, flags };
		// With 1000 set aside, 10..13 spans the full range just as the ramp above does.
		assertArrayEquals(new int[] { 0, 21845, 43690, 65535, 0 }, grey(copy(minMax, 10, 11, 12, 13, 1000)));
		assertEquals(13f, minMax[1]);
	}

	@Test
	void sourceWithMoreTilesThanTargetIsDrawn() {
		// One column of four rows, 0 0 1 1 from top to bottom.
		final WritableRaster raster = FLOAT_GREY.createCompatibleWritableRaster(1, 4);
		raster.setPixels(0, 0, 1, 4, new float[] { 0, 0, 1, 1 });
		// Two tiles of two rows each.
		final BufferedImage src = new BufferedImage(FLOAT_GREY, raster, false, null) {
			@Override
			public int getNumYTiles() {
				return 2;
			}

			@Override
			public WritableRaster getWritableTile(int tileX, int tileY) {
				// Each tile is a two-row child view of the same raster, moved down by 2 * tileY
				// rows.
				return raster.createWritableChild(0, 2 * tileY, 1, 2, 0, 0, null);
			}
		};
		final BufferedImage dst = new BufferedImage(1, 4, BufferedImage.TYPE_USHORT_GRAY);
		ImageScaler.copy(src, dst, new float[] { 0, 1, ImageScaler.NORMALIZE });
		final int[] grey = grey(dst);
		// Loose bounds show that both tiles reached the target: the top is near 0 and the bottom
		// near 65535.
		assertTrue(grey[0] < 1000 && grey[3] > 64000, java.util.Arrays.toString(grey));
	}

	private static BufferedImage copy(float[] minMax, float... samples) {
		// Builds a one-row float source from the samples and returns what copy gives back; copy
		// updates minMax in place.
		final WritableRaster raster = FLOAT_GREY.createCompatibleWritableRaster(samples.length, 1);
		raster.setPixels(0, 0, samples.length, 1, samples);
		final BufferedImage dst = new BufferedImage(samples.length, 1, BufferedImage.TYPE_USHORT_GRAY);
		return ImageScaler.copy(new BufferedImage(FLOAT_GREY, raster, false, null), dst, minMax);
	}

	private static int[] grey(BufferedImage img) {
		// Reads every sample of the image, row by row, as ints.
		return img.getRaster().getPixels(0, 0, img.getWidth(), img.getHeight(), (int[]) null);
	}
}
