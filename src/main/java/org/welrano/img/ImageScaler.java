/*
 * Converts images between SWT ImageData, AWT BufferedImage and Swing Icon, and rescales
 * BufferedImages. SWT data reaches AWT through toBufferedImage(ImageData), which builds a matching
 * direct or indexed color model and copies pixels one at a time. The reverse path, toSWTImageData,
 * branches on the color model class and picks a shared SWT palette through getPaletteData; scaleHQ
 * chains both directions around getScaledInstance. copy moves pixels between two BufferedImages,
 * copying raster data when their models match and drawing otherwise, with float samples rescaled
 * first; its minMax array brings flag bits in through index 2 and returns the measured sample
 * range in indexes 0 and 1.
 */
package org.welrano.img;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

import org.welrano.rcp.Activator;
import org.welrano.rcp.Log;
import org.welrano.swt.ImageRegistry;
import org.welrano.util.TextUtilities;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class ImageScaler {
	/**
	 * Flag bit read from minMax[2] in copy: float samples are mapped onto 0..1, or onto 0..65535
	 * when the destination stores unsigned shorts.
	 */
	public static final int NORMALIZE = 1;
	/**
	 * Flag bit read from minMax[2] in copy: an extreme sample far from the rest is treated as a
	 * no-data value and left out of the range.
	 */
	public static final int DETECT_NO_DATA = 2;
	
	/**
	 * Obtained from the plugin activator when the class loads; used only in the failure branch of
	 * copy.
	 */
	private static final Log log = Activator.getDefault().log;
	
	
	/**
	 * Returns false once ALLBITS, ERROR or ABORT is reported, which tells AWT that no further
	 * updates are wanted; while loading is still in progress it returns true.
	 */
	public static ImageObserver AWT_OBSERVER = new ImageObserver() {
		@Override
		public boolean imageUpdate(Image img, int infoflags, int x,
				int y, int width, int height) {
			return (infoflags & (ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)) != 0 ? false : true;
		}
	};
		
	/**
	 * Reads the pixel data out of the SWT image and converts that.
	 */
	public static BufferedImage toBufferedImage(org.eclipse.swt.graphics.Image image) {
		return ImageScaler.toBufferedImage(image.getImageData());
	}
	public static BufferedImage toBufferedImage(ImageData imageData) {
		BufferedImage img = null;
		PaletteData palette = imageData.palette;
		if (palette.isDirect) {
			int depth;
			int mask;
			// SWT stores 24-bit direct pixels in 32-bit ints, so depth 24 becomes a 32-bit model.
			// The mask covers the bits that carry data; any other depth gets mask 0, which rules
			// out alpha.
			switch (imageData.depth) {
				case 16:
					depth = 16;
					mask = 0xFFFF;
					break;
				case 24:
					depth = 32;
					mask = 0xFFFFFFFF;
					break;
				case 32:
					depth = imageData.depth;
					mask = 0xFFFFFFFF;
					break;
				default:
					depth = imageData.depth;
					mask = 0;
			}
			
			ColorModel cm;
			int alphaMask = 0;
					
			if (imageData.alphaData != null) {
				// The alpha band takes whatever bits are left once the color masks are removed.
				// With red 0xFF0000, green 0xFF00, blue 0xFF at depth 32 this gives 0xFF000000;
				// with 565 masks at depth 16 it gives 0, so the three-band loop is used even when
				// alphaData exists.
				alphaMask = mask & ~palette.redMask & ~palette.greenMask & ~palette.blueMask; 
				cm = new DirectColorModel(depth, palette.redMask, palette.greenMask, palette.blueMask, alphaMask);
			} else
				cm = new DirectColorModel(depth, palette.redMask, palette.greenMask, palette.blueMask);
			
			// Not premultiplied, so the color samples written below are stored as they are,
			// independent of alpha.
			img = new BufferedImage(cm, cm.createCompatibleWritableRaster(imageData.width, imageData.height), false, null);
			WritableRaster raster = img.getRaster();
			// SWT gives 8-bit values; a band of fewer bits (5 or 6 at depth 16) takes their top bits.
			int[] bits = cm.getComponentSize();
			if (alphaMask != 0) {
				int rgba[] = new int[4];
				for (int y=0; y<imageData.height;y++) {
					for (int x=0; x<imageData.width;x++) {
						// The direct palette splits the pixel value into 8-bit components using
						// its masks.
						RGB rgb = palette.getRGB(imageData.getPixel(x, y));
						rgba[0]=rgb.red >> (8 - bits[0]);
						rgba[1]=rgb.green >> (8 - bits[1]);
						rgba[2]=rgb.blue >> (8 - bits[2]);
						rgba[3]=imageData.getAlpha(x, y) >> (8 - bits[3]);
						// A 1×1 region takes one sample per band, in red, green, blue, alpha
						// order.
						raster.setPixels(x, y, 1, 1, rgba);
					}
				}
			} else {
				int rgba[] = new int[3];
				for (int y=0; y<imageData.height;y++) {
					for (int x=0; x<imageData.width;x++) {
						RGB rgb = palette.getRGB(imageData.getPixel(x, y));
						rgba[0]=rgb.red >> (8 - bits[0]);
						rgba[1]=rgb.green >> (8 - bits[1]);
						rgba[2]=rgb.blue >> (8 - bits[2]);
						raster.setPixels(x, y, 1, 1, rgba);
					}
				}

			}
			
		} else {
			// Indexed branch: the SWT palette is copied into byte tables. The (byte) cast keeps
			// the low 8 bits, and IndexColorModel reads them back as unsigned values.
			RGB[] rgbs = palette.getRGBs();
			byte r[] = new byte[rgbs.length]; 
			byte g[] = new byte[rgbs.length]; 
			byte b[] = new byte[rgbs.length]; 
			for (int i = 0; i < rgbs.length; i++) {
				RGB rgb = rgbs[i];
				r[i]=(byte)rgb.red;
				g[i]=(byte)rgb.green;
				b[i]=(byte)rgb.blue;
			}
			ColorModel cm;
			// SWT uses -1 for "no transparent index"; any other value makes that palette entry
			// transparent in the AWT model.
			if (imageData.transparentPixel != -1) 
				cm = new IndexColorModel(imageData.depth, rgbs.length, r, g, b, imageData.transparentPixel);
			else
				cm = new IndexColorModel(imageData.depth, rgbs.length, r, g, b);
	
			img = new BufferedImage(cm, cm.createCompatibleWritableRaster(imageData.width, imageData.height), false, null);
			WritableRaster raster = img.getRaster();
			
			int pixelArray[] = new int[1];
			// The palettes match entry for entry, so each index is copied unchanged.
			for (int y=0; y<imageData.height;y++)
				for (int x=0; x<imageData.width;x++) {
					pixelArray[0] = imageData.getPixel(x, y);
					raster.setPixel(x, y,pixelArray);
			}
		}
		return img;
	}
	/**
	 * Paints the icon into an ARGB image and converts that image to SWT data.
	 */
	public static ImageData toSWTImageData(javax.swing.Icon swingIcon) {
		return toSWTImageData(toBufferedImage(swingIcon));
	}
			
	/**
	 * The image has the icon's own size. paintIcon receives a null component, so an icon that
	 * relies on its component cannot paint here.
	 */
	public static BufferedImage toBufferedImage(javax.swing.Icon swingIcon) {
		BufferedImage image = new BufferedImage(swingIcon.getIconWidth(),swingIcon.getIconHeight(),BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
		swingIcon.paintIcon(null, g, 0, 0);
		g.dispose();
	    return image;
	}	
		
	/**
	 * A BufferedImage source goes through copy, which either copies raster data or draws it. Any
	 * other Image is drawn with AWT_OBSERVER.
	 */
	public static BufferedImage toBufferedImage(Image image, int type) {
		BufferedImage buffer = new BufferedImage(image.getWidth(AWT_OBSERVER), image.getHeight(AWT_OBSERVER), type);
		
		if (image instanceof BufferedImage) {
			return copy((BufferedImage)image,buffer);
		} else {			
			Graphics g = buffer.getGraphics();
			g.drawImage(image,0,0,AWT_OBSERVER);
			g.dispose();
		}
		return buffer;
		
	}
	
	/**
	 * The new SWT image belongs to the default display, and the caller must dispose it.
	 */
	public static org.eclipse.swt.graphics.Image toSWTImage(BufferedImage image) {
		return new org.eclipse.swt.graphics.Image(Display.getDefault(),ImageScaler.toSWTImageData(image));
	}
	
	/**
	 * Picks a palette from the component sizes. One or eight components give GREY8. Otherwise the
	 * first component decides: 4 bits give RGB444, 5 bits give RGB555 or RGB565 depending on
	 * green, and 8 bits give RGB888, so {5,6,5} maps to RGB565 and {8,8,8,8} to RGB888. Any other
	 * size throws.
	 */
	private static PaletteData getPaletteData(ColorModel cm) {
		int[] componentSize = cm.getComponentSize();
		switch (componentSize.length) {
		case 1:
		case 8:
			return ImageRegistry.GREY8;
		default:
			switch (componentSize[0]) {
			case 4:
				return ImageRegistry.RGB444;
			case 5:
				return (componentSize[1] == 5)?ImageRegistry.RGB555:ImageRegistry.RGB565;
			case 8:
				return ImageRegistry.RGB888;
			}
		}
		throw new IllegalArgumentException("Unsupported Component size: " + TextUtilities.toString(cm.getComponentSize()));
	}	
	
	
	
	
	/**
	 * Returns the same instance when the type already matches; otherwise it draws into a new
	 * image, which converts the pixels to the requested type.
	 */
	public static BufferedImage toType(BufferedImage img, int type) {
		if (img.getType()==type) return img;
		else {
			BufferedImage buffer = new BufferedImage(img.getWidth(), img.getHeight(), type);
			Graphics g = buffer.getGraphics();
			g.drawImage(img,0,0,AWT_OBSERVER);
			g.dispose();
			return buffer;
		}
	}
	
	public static ImageData toSWTImageData(BufferedImage img) {
		// A 16-bit grey image is reduced to 8-bit grey first, so that its single sample fits the
		// 8-bit GREY8 palette and the image depth matches it.
		if (img.getType() == BufferedImage.TYPE_USHORT_GRAY) img=toType(img,BufferedImage.TYPE_BYTE_GRAY);
		ColorModel colorModel = img.getColorModel();
		if (colorModel instanceof ComponentColorModel) {
			ComponentColorModel cm = (ComponentColorModel)colorModel;
			PaletteData palette = getPaletteData(cm);
			ImageData data = new ImageData(img.getWidth(), img.getHeight(), cm.getPixelSize(), palette);
			WritableRaster raster = img.getRaster();
			int[] pixelArray = new int[1];
			// A single band is a grey level, and it is written straight in as the pixel value.
			if (cm.getComponentSize().length==1) {
				for (int y=0; y<data.height;y++)
					for (int x=0; x<data.width;x++) {
						raster.getPixel(x, y, pixelArray);
						data.setPixel(x, y, pixelArray[0]);
					}
			} else {
				int[] pixelArray4 = new int[4];
				// getPixel fills only as many entries as the raster has bands, so the same
				// four-slot array serves images with and without alpha.
				if (img.getAlphaRaster()!=null) {
					for (int y=0; y<data.height;y++)
						for (int x=0; x<data.width;x++) {
							raster.getPixel(x, y, pixelArray4);
							data.setPixel(x, y, palette.getPixel(new RGB(pixelArray4[0], pixelArray4[1], pixelArray4[2])));
							data.setAlpha(x, y, pixelArray4[3]);
						}
				} else {
					for (int y=0; y<data.height;y++)
						for (int x=0; x<data.width;x++) {
							raster.getPixel(x, y, pixelArray4);
							data.setPixel(x, y, palette.getPixel(new RGB(pixelArray4[0], pixelArray4[1], pixelArray4[2])));
						}
				
				}
				
			}
			return data;
		} else if (img.getColorModel() instanceof DirectColorModel) {
			DirectColorModel cm = (DirectColorModel)img.getColorModel();
			PaletteData palette = getPaletteData(cm);
			// Rounds the pixel size up to whole bytes: 15 gives (15+7)/8 = 2, shifted left by 3 =
			// 16; 24 and 32 stay as they are.
			int pixelSize = (cm.getPixelSize()+7)/8 << 3;
			ImageData data = new ImageData(img.getWidth(), img.getHeight(), pixelSize, palette);
			WritableRaster raster = img.getRaster();
			int[] pixelArray = new int[4];
			// Only TYPE_INT_ARGB counts as having alpha here; any other direct type is written
			// without its alpha.
			boolean alpha = (img.getType() == BufferedImage.TYPE_INT_ARGB);
			if (data.depth == 32) {
				for (int y=0; y<data.height;y++)
					for (int x=0; x<data.width;x++) {
						// getRGB returns the pixel in the default ARGB layout whatever the raster
						// stores, and the palette masks decide which of its bits are read as
						// color. Without alpha every pixel is set to opaque 255.
						int rgb = img.getRGB( x,  y);
						data.setPixel(x, y, rgb);
						if (alpha) 
							data.setAlpha(x, y, rgb >>> 24);
						else data.setAlpha(x, y, 255);
					}	
			} else {
				// Samples of fewer than 8 bits (5 or 6 at depth 16) become the top bits of the
				// 8-bit values that the palette takes.
				int[] bits = cm.getComponentSize();
				for (int y=0; y<data.height;y++)
					for (int x=0; x<data.width;x++) {
						raster.getPixel(x, y, pixelArray);
						// Worked example: a 5-bit red of 31 becomes 31 << 3 = 248, and a 6-bit
						// green of 63 becomes 63 << 2 = 252.
						data.setPixel(x, y, palette.getPixel(new RGB(pixelArray[0] << (8 - bits[0]), pixelArray[1] << (8 - bits[1]), pixelArray[2] << (8 - bits[2]))));
						if (alpha) data.setAlpha(x, y, pixelArray[3]);
					}
			}
			return data;
		} else if (img.getColorModel() instanceof IndexColorModel) {
			IndexColorModel cm = (IndexColorModel)img.getColorModel();
			int size = cm.getMapSize();
			byte[] reds = new byte[size];
			byte[] greens = new byte[size];
			byte[] blues = new byte[size];
			cm.getReds(reds);
			cm.getGreens(greens);
			cm.getBlues(blues);
			RGB[] rgbs = new RGB[size];
			for (int i = 0; i < rgbs.length; i++) {
				rgbs[i] = new RGB(reds[i] & 0xFF, greens[i] & 0xFF, blues[i] & 0xFF);
			}
			PaletteData palette = new PaletteData(rgbs);
			ImageData data = new ImageData(img.getWidth(), img.getHeight(), cm.getPixelSize(), palette);
			// IndexColorModel also reports -1 when there is no transparent index, which matches
			// SWT's meaning of -1.
			data.transparentPixel = cm.getTransparentPixel();
			WritableRaster raster = img.getRaster();
			int[] pixelArray = new int[1];
			for (int y=0; y<data.height;y++)
				for (int x=0; x<data.width;x++) {
					raster.getPixel(x, y, pixelArray);
					data.setPixel(x, y, pixelArray[0]);
				}
			return data;
		}
		// Color models outside these three kinds produce null.
		return null;
	}
	
	public static ImageData scaleHQ(ImageData image, int width, int height) {
		// getScaledInstance returns TYPE_INT_RGB or TYPE_INT_ARGB, so the result goes back through
		// the 32-bit direct branch of toSWTImageData.
		return toSWTImageData(getScaledInstance(toBufferedImage(image), width, height,RenderingHints.VALUE_INTERPOLATION_BICUBIC,true));
	}	
	
	/**
	 * Scales the image down so that it has about {@code maxPixel} pixels,
	 * keeping its aspect ratio. Smaller images are returned unchanged.
	 */
	public static BufferedImage getScaledInstance(
			BufferedImage img, int maxPixel) {
		if (img == null)
			return null;
		int width = img.getWidth();
		int height = img.getHeight();
		int pixel = width * height;
		// Only images with fewer pixels than maxPixel are returned as they are; an exact match is
		// still redrawn at the same size.
		if (pixel < maxPixel) {
			return img;
		}
		// The square root spreads the area ratio evenly over both sides: 2000×1000 = 2,000,000
		// pixels with maxPixel 500,000 gives sqrt(0.25) = 0.5, and so 1000×500.
		double factor = Math.sqrt(((double) maxPixel) / ((double) pixel));

		return getScaledInstance(img, (int) (width * factor),
				(int) (height * factor),
				RenderingHints.VALUE_INTERPOLATION_BILINEAR, false);
	}

	
  /**
   * Convenience method that returns a scaled instance of the
   * provided {@code BufferedImage}.
   *
   * @param img the original image to be scaled
   * @param targetWidth the desired width of the scaled instance,
   *    in pixels
   * @param targetHeight the desired height of the scaled instance,
   *    in pixels
   * @param hint one of the rendering hints that corresponds to
   *    {@code RenderingHints.KEY_INTERPOLATION} (e.g.
   *    {@code RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR},
   *    {@code RenderingHints.VALUE_INTERPOLATION_BILINEAR},
   *    {@code RenderingHints.VALUE_INTERPOLATION_BICUBIC})
   * @param higherQuality if true, this method will use a multi-step
   *    scaling technique that provides higher quality than the usual
   *    one-step technique (only useful in downscaling cases, where
   *    {@code targetWidth} or {@code targetHeight} is
   *    smaller than the original dimensions)
   * @return a scaled version of the original {@code BufferedImage}
   */
  public static BufferedImage getScaledInstance(BufferedImage img,
                                         int targetWidth,
                                         int targetHeight,
                                         Object hint,
                                         boolean higherQuality)
  {
      // Every intermediate image uses this type, so the result is always a new image, even at the
      // original size, and the input is never altered.
      int type = (img.getTransparency() == Transparency.OPAQUE) ?
          BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
      BufferedImage ret = img;
      int w, h;
      // Multi-step technique when downscaling: start with the original size,
      // then halve it in multiple passes with drawImage() until the target
      // size is reached; otherwise scale directly to the target size
      if (higherQuality && targetWidth < img.getWidth()) {
          w = img.getWidth();
      } else {
          w = targetWidth;
      }
      if (higherQuality && targetHeight < img.getHeight()) {
          h = img.getHeight();
      } else {
          h = targetHeight;
      }
      
      // Trace for width 1000 to 300 with higherQuality: 1000 halves to 500, then to 250, which is
      // clamped to 300, so it takes two passes. When upscaling, or without higherQuality, w and h
      // start at the target and a single pass runs.
      do {
          if (higherQuality && w > targetWidth) {
              w /= 2;
              if (w < targetWidth) {
                  w = targetWidth;
              }
          }

          if (higherQuality && h > targetHeight) {
              h /= 2;
              if (h < targetHeight) {
                  h = targetHeight;
              }
          }
          BufferedImage tmp = new BufferedImage(w, h, type);
          Graphics2D g2 = tmp.createGraphics();
          // The quality flag also decides how alpha is blended at each pass.
          g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
        		  (higherQuality)?RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY:RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
            
          g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
          // ret is always a BufferedImage here, so drawing needs no observer.
          g2.drawImage(ret, 0, 0, w, h, null);
          g2.dispose();

          // The next pass scales from this intermediate image and not from the original, which is
          // what gives the stepwise result.
          ret = tmp;
      } while (w != targetWidth || h != targetHeight);

      return ret;
  }

  
  /**
   * Scales by sx and sy, then caps the longer side at maxSize while keeping the ratio; a maxSize
   * of zero or below means no cap. For example, 800×600 at scale 1 with maxSize 400 gives h =
   * 600*400/800 = 300 and w = 400. Null comes back when either side truncates to 0.
   */
  public static BufferedImage getScaledLimitedInstance(BufferedImage img, float sx, float sy, int maxSize, Object hint, boolean higherQuality) {
	  int w = (int)(img.getWidth() * sx);
	  int h = (int)(img.getHeight() * sy);
	  if (maxSize > 0) {
		  if (w > maxSize) {
			  h = (int)((float)h*maxSize / (float)w);
			  w = maxSize;
		  }
		  if (h > maxSize) {
			  w = (int)((float)w*maxSize / (float)h);
			  h = maxSize;
		  }
	  }
	  if (w > 0 && h > 0) return getScaledInstance(img, w, h, hint, higherQuality);
	  else return null;
  }
  
  
  public static BufferedImage copy(BufferedImage src, BufferedImage dst) {
	  // The default range has no third element, so no flags are set.
	  return copy(src,dst,new float[]{0f,1f});
  }
  public static BufferedImage copy(BufferedImage src, BufferedImage dst,float minMax[]) {
	// When sample and color models agree, the raster data is copied directly. Otherwise dst is
	// drawn into, and float sources are first rescaled.
	if (isCompatible(src,dst)) dst.setData(src.getData());
	else {
		boolean normalize = false;
		boolean detectNoData = false;
		if (minMax.length>2) {
			// Flags are held as a float and read through an int cast, so 3f sets both NORMALIZE
			// and DETECT_NO_DATA.
			normalize = (((int)minMax[2] & NORMALIZE) != 0);
			detectNoData = (((int)minMax[2] & DETECT_NO_DATA) != 0);
		}			
		Graphics g = dst.getGraphics();
	
		// These copies are used only to read the data types.
		DataBuffer dst_data=dst.getData().getDataBuffer();
	    DataBuffer src_data=src.getData().getDataBuffer();

	  	try {	
			// float sources are scaled by their sample range
			switch (src_data.getDataType()) {
				case DataBuffer.TYPE_FLOAT: {
                    // get src min/max
                    int  xidx, yidx;
                    float src_min=Float.MAX_VALUE;
                    float src_max=-Float.MAX_VALUE;
                    float src_bgmin=Float.MAX_VALUE;
                    float src_bgmax=-Float.MAX_VALUE;

                    WritableRaster srcRaster;
                    float t[] = null;
                    float sample=0;
                    // Find max and min sample values
                    for(yidx=src.getNumYTiles();
                        --yidx >= 0;){
                        for(xidx=src.getNumXTiles();
                            --xidx >= 0;){
                            srcRaster = src.getWritableTile(xidx, yidx);

                            int w=srcRaster.getWidth();
                            int h=srcRaster.getHeight();
                                  t = new float[w * h *
                                                srcRaster.getNumDataElements()];
                            srcRaster.getDataElements(0, 0, w, h, t);
                            for (int i = 0; i < t.length; i++) {
                              sample=t[i];
                              if (sample < src_min) { src_bgmin = src_min; src_min = sample; }
                            else if (sample < src_bgmin && sample > src_min) src_bgmin = sample;
                        	  if (sample > src_max) { src_bgmax = src_max; src_max = sample; }
                        	  else if (sample > src_bgmax && sample < src_max) src_bgmax = sample;
                            }
                        }
                    }
                    // Stays 0 when neither end stands out.
                    float noDataValue = 0;
                    if (detectNoData) {
                    	// an extreme value far outside the remaining range is taken as no-data value
                    	float bgSpread = src_bgmax-src_bgmin;
                    	// An end counts as no-data when its gap to the next value is larger than
                    	// the spread between the two next values, and the top end is checked
                    	// first. In the example the spread is 1; the top gap is also 1, but the
                    	// bottom gap is 10000, so -9999 becomes the no-data value and min becomes
                    	// 1.
                    	if (src_max-src_bgmax>bgSpread) {
                    		noDataValue = src_max;
                    		src_max = src_bgmax;
                    	} else if (src_bgmin-src_min>bgSpread) {
                    		noDataValue = src_min;
                    		src_min = src_bgmin;
                    	}
                    }
                    float ushortMax = 65535;
                    // Collects the widest range across the color space's components, so it can
                    // replace the measured range below.
                    ColorSpace cs=src.getColorModel().getColorSpace();
                    float csMin=Float.MAX_VALUE;
                    float csMax=-Float.MAX_VALUE;
                    for (int j=cs.getNumComponents();
                         --j >= 0;){
                        csMin=Math.min(csMin,cs.getMinValue(j));
                        csMax=Math.max(csMax,cs.getMaxValue(j));
                    }
                    float min = src_min;
                    float max = src_max;
                    // If the samples fit inside the color space range, that fixed range is used
                    // instead of the measured one. If all samples are equal, spDelta is 0.
                    if (min >= csMin && max <= csMax) {
                      min = csMin;
                      max = csMax;
                    }

                    // The caller gets back the measured range after any no-data trimming, not the
                    // color space range.
                    minMax[0] = src_min;
                    minMax[1] = src_max;

                    float spDelta = max - min;

                	// Fast path for unsigned-short destinations whose tile grid matches: the
                	// scaled samples are written straight into dst. Example with min 0, max 10:
                	// sample 2.5 gives rint(0.25 × 65535) = 16384.
                	if (dst_data.getDataType() == DataBuffer.TYPE_USHORT &&
                            src_data.getDataType() == DataBuffer.TYPE_FLOAT &&
                	    src.getNumXTiles()==dst.getNumXTiles() &&
                	    src.getNumYTiles()==dst.getNumYTiles()) {
                        for (yidx = src.getNumYTiles(); --yidx >= 0; ) {
                            for (xidx = src.getNumXTiles(); --xidx >= 0; ) {
                              WritableRaster src_raster = src.getWritableTile(xidx, yidx);
                              int w = src_raster.getWidth();
                              int h = src_raster.getHeight();
                              // With a single tile, t still holds the data read during the scan,
                              // so it is reused; with more tiles each one is read again.
                              if (t == null || src.getNumXTiles() > 1 || src.getNumYTiles() > 1) {
                                t = new float[w * h * src_raster.getNumDataElements()];
                                src_raster.getDataElements(0, 0, w, h, t);
                              }
                        	WritableRaster dst_raster = dst.getWritableTile(xidx, yidx);
                                if (normalize) {
                                if (detectNoData) for (int i = 0; i < t.length; i++) {
                                  // No-data samples are set to min and scaled with the rest.
                                  if (t[i]==noDataValue) t[i]=min;
                                    t[i] = (float)Math.rint((t[i] - min) / spDelta * ushortMax);
                                }
                                else for (int i = 0; i < t.length; i++) {
                                  t[i] = (float)Math.rint((t[i] - min) / spDelta * ushortMax);
                                }

                              }
                              dst_raster.setPixels(xidx, yidx, w, h, t);
                            }
                          }
                	} else {
                    // Here the samples are normalized in place in src's own tiles, so src is
                    // changed, and drawImage then converts them through the two color models.
                    for (yidx = src.getNumYTiles(); --yidx >= 0; ) {
                        for (xidx = src.getNumXTiles(); --xidx >= 0; ) {
                          WritableRaster src_raster = src.getWritableTile(xidx, yidx);
                          int w = src_raster.getWidth();
                          int h = src_raster.getHeight();
                          if (t == null || src.getNumXTiles() > 1 || src.getNumYTiles() > 1) {
                            t = new float[w * h * src_raster.getNumDataElements()];
                            src_raster.getDataElements(0, 0, w, h, t);
                          }
                            if (normalize) {
                            if (detectNoData) for (int i = 0; i < t.length; i++) {
                              if (t[i]==noDataValue) t[i]=min;
                                t[i] = (t[i] - min) / spDelta;
                            }
                            else for (int i = 0; i < t.length; i++) {
                              t[i] = (t[i] - min) / spDelta;
                            }

                          }
                          src_raster.setDataElements(0, 0, w, h, t);
                        }
                      }
                      g.drawImage(src,0,0,AWT_OBSERVER);
                    }
				}
				break;
              // Any other data type is left to drawImage to convert.
              case DataBuffer.TYPE_UNDEFINED:
			  default: {
				g.drawImage(src,0,0,AWT_OBSERVER);
			  }
            }
        } catch (Throwable t) {
        	// On any failure dst gets a white box with a black border, a message, and the error
        	// icon centered over the source's size.
        	log.warning("Could not copy image (format not supported)",t);
        	g.setColor(Color.WHITE);
        	g.fillRect(0, 0, src.getWidth(), src.getHeight());
        	g.setColor(Color.BLACK);
        	g.drawRect(0, 0, src.getWidth()-1, src.getHeight()-1);
        	BufferedImage error = toBufferedImage(ImageRegistry.getPluginImage(Activator.ID ,"/icons/error_log.gif"));
        	
        	g.drawString("Image Format not supported",4,16);
        	g.drawImage(error,(src.getWidth()-error.getWidth())/2,(src.getHeight()-error.getHeight())/2,AWT_OBSERVER);
        }
	  finally {
		  // Runs on success and on failure, so the Graphics is always released.
		  g.dispose();
	    }
      }
      return dst;
    }

 
  /**
   * Raster data is copied only when the band layout, the presence of alpha, and the color space
   * all match.
   */
  private static boolean isCompatible(BufferedImage src, BufferedImage dst) {
    return (isCompatible(src.getSampleModel(), dst.getSampleModel()) &&
            isCompatible(src.getColorModel(), dst.getColorModel()));
  }

  /**
   * Compares the band count and the bits in each band.
   */
  private static boolean isCompatible(SampleModel srcSM, SampleModel dstSM) {
    if (srcSM.getNumBands() != dstSM.getNumBands()) {
      return false;
    }

    for (int i = 0; i < srcSM.getNumBands(); i++)
      if (srcSM.getSampleSize(i) != dstSM.getSampleSize(i))
        return false;

    return true;
  }

  private static boolean isCompatible(ColorModel srcCM, ColorModel dstCM) {
    return (srcCM.hasAlpha() == dstCM.hasAlpha() &&
            isCompatible(srcCM.getColorSpace(), dstCM.getColorSpace()));
  }

  /**
   * Compares type, component count, and each component's range and name.
   */
  private static boolean isCompatible(ColorSpace srcCS, ColorSpace dstCS) {
    if ((srcCS.getType() != dstCS.getType()) ||
        (srcCS.getNumComponents() != dstCS.getNumComponents()))
      return false;

    for (int i = srcCS.getNumComponents(); --i >= 0; ) {
      if (srcCS.getMaxValue(i) != dstCS.getMaxValue(i))
        return false;
      if (srcCS.getMinValue(i) != dstCS.getMinValue(i))
        return false;
      if (!srcCS.getName(i).equals(dstCS.getName(i)))
        return false;
    }

    return true;
  }
	
}
