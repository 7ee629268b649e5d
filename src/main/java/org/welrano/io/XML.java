/*
 * Hands each thread its own pair of SAX parsers, one plain and one validating, built from two
 * shared factories set to skip external entities. The static holder is a ThreadLocal whose
 * initialValue builds a fresh XML per thread, so getSAXParser never shares a parser between
 * threads.
 */
package org.welrano.io;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.welrano.rcp.Activator;
import org.welrano.rcp.Log;

/**
 * 
 * ThreadLocal SAXParser
 */
public class XML extends ThreadLocal<XML> {

    private static final Log log = Activator.getDefault().log;
    private static final SAXParserFactory SAX_FACTORY;
    private static final SAXParserFactory SAX_FACTORY_VALIDATING;
    static {
        SAX_FACTORY = SAXParserFactory.newInstance();
        SAX_FACTORY_VALIDATING = SAXParserFactory.newInstance();
        // do not resolve external entities
        try {
            SAX_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
            SAX_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAX_FACTORY_VALIDATING.setFeature("http://xml.org/sax/features/external-general-entities", false);
            SAX_FACTORY_VALIDATING.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            log.severeNoDialog(e);
        }
    }
    /**
     * Declared after the static block so both factories are configured before this constructor
     * creates parsers from them.
     */
    private static final XML SAX_PARSERS = new XML();

    private SAXParser parser;
    private SAXParser validatingParser;

    public XML() {
        try {
            parser = SAX_FACTORY.newSAXParser();
            validatingParser = SAX_FACTORY_VALIDATING.newSAXParser();
        } catch (Throwable e) {
            log.severeNoDialog(e);
        }
    }

    @Override
    protected XML initialValue() {
        // Set before the constructor runs because factory settings take effect when newSAXParser
        // creates the parser.
        SAX_FACTORY_VALIDATING.setValidating(true);
        return new XML();
    }

    /**
     * get current thread {@link SAXParser}
     * 
     * @param validating true for the validating parser
     * @return current thread SAXParser
     */
    public static SAXParser getSAXParser(boolean validating) {
        return validating
            ? SAX_PARSERS.get().validatingParser
            : SAX_PARSERS.get().parser;
    }
}
