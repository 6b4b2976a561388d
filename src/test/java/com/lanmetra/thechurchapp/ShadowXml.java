package com.lanmetra.thechurchapp;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * Stands in for the device's native (Expat) parser behind android.util.Xml.parse(String,
 * ContentHandler), which Robolectric does not have: the JDK's SAX parser, namespace-aware as the
 * device's is.
 */
@Implements(Xml.class)
public class ShadowXml {
    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws Exception {
        // A new factory and reader for each call, so no parser state carries from one parse to the
        // next.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(contentHandler);
        // A malformed document makes the parser throw a SAXException, which reaches the caller
        // through the declared Exception.
        reader.parse(new InputSource(new StringReader(xml)));
    }
}
