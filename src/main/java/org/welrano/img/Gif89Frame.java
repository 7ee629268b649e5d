package org.welrano.img;

/**
 * Base of the frames of a GIF89 image: the size of the frame and the color table index of each
 * pixel.
 */
abstract class Gif89Frame {

	/** The width of the frame in pixels. */
	int theWidth;
	/** The height of the frame in pixels. */
	int theHeight;
	/** The color table index of each pixel, left to right, top to bottom. */
	byte[] ciPixels;

	/**
	 * @return the pixels handed to the encoder
	 */
	abstract Object getPixelSource();
}
