// Stand-in for the host's XML helper: parses text, readers and streams into DOM documents with the
// JDK parser, and writes a document back as text without an XML declaration (comments are kept).
package com.g1.cdq.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class XMLUtil {
    private XMLUtil() {
    }

    public static Document createDocument() throws ParserConfigurationException {
        return builder().newDocument();
    }

    /** Parses the XML text (not a path). */
    public static Document createDocument(String xmlText) throws ParserConfigurationException, SAXException, IOException {
        return createDocument(new StringReader(xmlText));
    }

    public static Document createDocument(Reader reader) throws ParserConfigurationException, SAXException, IOException {
        return builder().parse(new InputSource(reader));
    }

    public static Document createDocument(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        return builder().parse(in);
    }

    public static String asXML(Node node) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(out));
        return out.toString();
    }

    private static DocumentBuilder builder() throws ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }
}
