package org.welrano.swt;

import java.awt.RenderingHints;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.batik.gvt.renderer.ImageRenderer;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.welrano.rcp.Activator;
import org.welrano.rcp.Log;
import org.welrano.threads.Exec;
import org.welrano.threads.ExecDomain;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

/**
 * Provide an image descriptor that contains a SVG document.
 * The zoom level must be specified when requesting the cached image,
 * it will be scaled from its base dimension accordingly (at 100%).
 *
 */
public final class SVGImageDescriptor extends ImageDescriptor {

    /**
     * One transcoder instance is shared by every descriptor, so its width and height hints are
     * global state. They are set just before each transcode, so those two steps must stay
     * together.
     */
    private static final PNGTranscoder PNG_TRANSCODER = new PNGTranscoder() {
        @Override
        protected ImageRenderer createRenderer() {
            // Starts from Batik's default renderer and adds quality-oriented hints on top of its
            // existing hints.
            ImageRenderer r = super.createRenderer();
            final RenderingHints rh = r.getRenderingHints();
            rh.add(new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY));
            rh.add(new RenderingHints(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC));
            rh.add(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
            rh.add(new RenderingHints(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY));
            rh.add(new RenderingHints(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE));
            rh.add(new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY));
            rh.add(new RenderingHints(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE));
            rh.add(new RenderingHints(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON));
            rh.add(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
            r.setRenderingHints(rh);
            return r;
        }
    };
    
    /**
     * Resolved when the class loads, so the plugin activator must already be running.
     */
    private static final Log LOG = Activator.getDefault().log;
    
    /**
     * Returned when there is no document or an error occurred during image generation.
     */
    private static final ImageData IMAGE_DATA_1x1 = new ImageData(1, 1, 32, new PaletteData(0xff00, 0xff0000, 0xff000000));

    private final String pluginId;
    private final String key;

    private final SVGDocument svgDocument;
    private final Point baseDimension;
    private final Point imageSize;

    /**
     * Zero is never a real zoom, so the first request always renders. After that, a repeated zoom
     * returns the cached data without transcoding again.
     */
    private int cachedZoom = 0;
    private ImageData cachedImageData = null;
    
    public SVGImageDescriptor(String pluginId, String key, SVGDocument svgDocument, Point imageSize) {
        super();
        
        this.pluginId = pluginId;
        this.key = key;
        
        this.svgDocument = svgDocument;
        this.imageSize = imageSize;
        
        // Without a document nothing can be rendered. The 1x1 placeholder is cached here because
        // getImageData returns it for every zoom when the document is null.
        if (svgDocument == null) {
            cachedImageData = IMAGE_DATA_1x1;
            baseDimension = new Point(1, 1);
        } else {
            baseDimension = getBaseDimension();
        }
    }
    
    /**
     * Reads width and height from the root element in pixels: a unit is dropped and a fraction
     * rounded, such as "16px" or "16.4" to 16; a missing one is taken from the viewBox.
     */
    private Point getBaseDimension() {
        final Element svgElement = this.svgDocument.getDocumentElement();
        final String[] viewBox = svgElement.getAttribute("viewBox").trim().split("[\\s,]+");
        final String width = svgElement.getAttribute("width"), height = svgElement.getAttribute("height");
        
        final int wImage = Math.round(Float.parseFloat(width.isEmpty() ? viewBox[2] : width.replaceAll("[a-zA-Z]+$", "")));
        final int hImage = Math.round(Float.parseFloat(height.isEmpty() ? viewBox[3] : height.replaceAll("[a-zA-Z]+$", "")));
        return new Point(wImage, hImage);
    }
    
    /**
     * Returns the plugin id where the key is found.
     * 
     * @return The plugin id.
     */
    public String getPluginId() {
        return pluginId;
    }
    
    /**
     * Returns the resource key under which this svg image was looked for.
     * 
     * @return The image key.
     */
    public String getKey() {
        return key;
    }
    
    /**
     * Create an ImageData at the specified zoom, note that
     * this imagedata could be the same as the previous one if it was cached.
     */
    @Override
    public ImageData getImageData(int zoom) {
        // Only the last zoom is cached. Alternating between two zoom levels transcodes on every
        // call.
        if (zoom == cachedZoom || svgDocument == null) {
            return cachedImageData;
        }
        
        boolean scale = zoom != 100;
        int w = baseDimension.x, h = baseDimension.y;
        
        // An explicit size replaces the SVG's own dimensions and is always scaled, even at zoom
        // 100.
        if (imageSize != null) {
            w = imageSize.x;
            h = imageSize.y;
            scale = true;
        }
        
        if (scale) {
            // Integer arithmetic truncates toward zero. For example, 16 at zoom 150 gives 24,
            // while 15 at zoom 150 gives 22, not 22.5.
            w = w * zoom / 100;
            h = h * zoom / 100;
        }
        
        cachedImageData = transcodeSVGToPNG(w, h);
        cachedZoom = zoom;
        return cachedImageData;
    }
    
    private ImageData transcodeSVGToPNG(float w, float h) {
        PNG_TRANSCODER.addTranscodingHint(PNGTranscoder.KEY_WIDTH, w);
        PNG_TRANSCODER.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, h);

        try (ByteArrayOutputStream ostream = new ByteArrayOutputStream()) {
            TranscoderInput input = new TranscoderInput(svgDocument);
            TranscoderOutput output = new TranscoderOutput(ostream);

            // The transcode runs synchronously on the SWT domain, so the output stream is complete
            // when the bytes are read below. A TranscoderException is only logged, and the stream
            // may then be empty.
            ExecDomain.SWT.schedule(() -> {
                try {
                    PNG_TRANSCODER.transcode(input, output);
                } catch (TranscoderException e) {
                    LOG.severeNoDialog(e);
                }
            }, Exec.SYNC);

            ByteArrayInputStream istream = new ByteArrayInputStream(ostream.toByteArray());
            // Decodes the PNG bytes into SWT image data; empty or partial output gives the 1x1
            // placeholder.
            return new ImageData(istream);
        } catch (IOException | SWTException e) {
            LOG.severeNoDialog(e);
            return IMAGE_DATA_1x1;
        }
    }
}
