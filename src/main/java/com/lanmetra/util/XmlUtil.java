package com.lanmetra.util;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * DOM helpers.
 */
public final class XmlUtil {

    private XmlUtil() {
    }

    /** Parses an XML document from a string; throws when it is not well-formed XML. */
    public static Document parseDocument(String xml) throws Exception {
        // A default factory is not namespace-aware, so prefixed names stay as written.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Parse errors propagate as SAXException, which is why the method declares a broad throws.
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** The node (with its children) as XML text, without an XML declaration; null when it fails. */
    public static String nodeToString(Node node) {
        if (node == null) {
            return null;
        }
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Leaves out the leading <?xml ...?> line, so the text can be placed inside other
            // markup.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            // Serialization failures are logged and reported as null, never thrown.
            Log.e("XmlUtil", "Cannot serialize node: " + e);
            return null;
        }
    }
}
