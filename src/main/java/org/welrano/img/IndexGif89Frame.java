package org.welrano.img;

/**
 * A GIF89 frame whose pixels are already color table indexes, so no color quantization is needed.
 */
public class IndexGif89Frame extends Gif89Frame {

    /**
     * Creates a frame from color table indexes, one byte per pixel,
     * left to right, top to bottom. The pixels are copied.
     */
    public IndexGif89Frame(int theWidth, int theHeight, byte[] pixels) {
        this.theWidth = theWidth;
        this.theHeight = theHeight;
        this.ciPixels = new byte[this.theWidth * this.theHeight];
        // Only width times height bytes are copied; a shorter array makes the copy throw.
        System.arraycopy(pixels, 0, ciPixels, 0, ciPixels.length);

    }

    /**
     * The source handed to the encoder is the index array itself, not a copy.
     */
    @Override
   	Object getPixelSource() {
   		return ciPixels;
   	} 
    
}
