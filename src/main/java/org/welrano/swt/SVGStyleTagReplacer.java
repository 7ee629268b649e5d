package org.welrano.swt;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.util.SVGConstants;
import org.welrano.rcp.Activator;
import org.welrano.rcp.Log;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.URIUtil;
import org.osgi.framework.Bundle;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;

public class SVGStyleTagReplacer {

    private static final Log LOG = Activator.getDefault().log;
    
    private static final String TEXT_CSS_TYPE = "text/css";
    
    private final String cssContent;
    
    public SVGStyleTagReplacer(String cssKey) {
        // The CSS is read once per key. A read failure leaves it empty, so an empty style is
        // injected.
        this.cssContent = loadCSSContent(cssKey);
    }
    
    public void replace(SVGDocument document) {
        
        if (document == null) {
            return;
        }
        
        final NodeList styleTags = document.getElementsByTagNameNS(
            SVGDOMImplementation.SVG_NAMESPACE_URI, SVGConstants.SVG_STYLE_TAG);
        
        final Node svgElement = document.getDocumentElement();
        final Element style = document.createElementNS(
            SVGDOMImplementation.SVG_NAMESPACE_URI, SVGConstants.SVG_STYLE_TAG);
        
        style.setAttribute(SVGConstants.SVG_TYPE_ATTRIBUTE, TEXT_CSS_TYPE);
        style.setTextContent(cssContent);
        
        // Only the first existing style element is replaced, wherever it is nested. Any later
        // style elements stay in place.
        if (styleTags.getLength() > 0) {
            styleTags.item(0).getParentNode().replaceChild(style, styleTags.item(0));
        } else {
            svgElement.appendChild(style);
        }
    }
    
    private static String loadCSSContent(String cssKey) {
        final Bundle bundle = Activator.getDefault().getBundle();
        
        try {
            // FileLocator.find returns null when the path is missing from this plugin's bundle.
            final URL entryURL = FileLocator.find(bundle, new Path(cssKey), null);
            if (entryURL == null)
                throw new FileNotFoundException(cssKey);
            final URL fileURL = FileLocator.toFileURL(entryURL);
            
            // toFileURL may extract the entry to a local file so that Files can read it by path;
            // its URL is not escaped, so a path with a space needs URIUtil.
            return Files.readString(Paths.get(URIUtil.toURI(fileURL)));
        } catch (IOException | URISyntaxException ex) {
            LOG.severeNoDialog(ex);
            return "";
        }
    }
}
