/*
 * Builds an SVG image descriptor for an image file in a plugin bundle. The file's path is resolved
 * inside the named bundle and parsed with Batik's SAX SVG factory, and its style element is then
 * rewritten with the CSS chosen by cssKey. Style replacers are kept per cssKey in a static map, so
 * a CSS file is loaded when its key is first seen and reused after that.
 */
package org.welrano.swt;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.util.XMLResourceDescriptor;
import org.welrano.rcp.Activator;
import org.welrano.rcp.Log;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Point;
import org.w3c.dom.svg.SVGDocument;

public class SVGImageDescriptorFactory {

    private static final Log LOG = Activator.getDefault().log;
    
    /**
     * Keyed by CSS path, and entries are never removed, so each replacer and its loaded CSS text
     * last for the rest of the run.
     */
    private static final Map<String, SVGStyleTagReplacer> STYLE_TAG_REPLACER_MAP = new HashMap<>();
    
    public SVGImageDescriptor createImageDescriptor(String pluginID, String imageKey, Point imageSize, String cssKey) {
        final URL imageURL = Platform.getBundle(pluginID).getEntry(imageKey);
        
        final SVGDocument svgDocument = parseSVGDocument(imageURL);
        // The replacer returns at once on a null document, so a failed parse still yields a
        // descriptor, one that renders the 1x1 placeholder.
        getStyleTagReplacer(cssKey).replace(svgDocument);
        
        return new SVGImageDescriptor(pluginID, imageKey, svgDocument, imageSize);
    }
    
    private SVGStyleTagReplacer getStyleTagReplacer(String cssKey) {
        SVGStyleTagReplacer styleTagReplacer = STYLE_TAG_REPLACER_MAP.get(cssKey);
        
        if (styleTagReplacer == null) {
            styleTagReplacer = new SVGStyleTagReplacer(cssKey);
            STYLE_TAG_REPLACER_MAP.put(cssKey, styleTagReplacer);
        }
        
        return styleTagReplacer;
    }
    
    private static SVGDocument parseSVGDocument(URL svgURL) {
        final String parser = XMLResourceDescriptor.getXMLParserClassName();
        final SAXSVGDocumentFactory documentFactory = new SAXSVGDocumentFactory(parser);
        
        try {
            if (svgURL == null) {
                // A missing bundle entry gives a null URL, and throwing here sends it down the
                // same log-and-return-null path as a failed parse.
                throw new IllegalArgumentException();
            }
            final String uri = svgURL.toString();
            return (SVGDocument) documentFactory.createDocument(uri);
        } catch (IllegalArgumentException | IOException ex) {
            LOG.severeNoDialog(ex);
            return null;
        }
    }
}
