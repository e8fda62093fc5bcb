package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.g1.cdq.util.XMLUtil;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * DOM helpers shared by the licence marshallers and unmarshallers.
 */
public class MarshallerBase {

    /**
     * Same as parseXML, wrapped for callers that declare only LicenseConfigurationException.
     */
    public static Document createDocument(String xml) throws LicenseConfigurationException {
        try {
            return parseXML(xml);
        } catch (DocumentException e) {
            throw new LicenseConfigurationException(e);
        }
    }

    /**
     * Any failure, including a null xml, comes back as DocumentException.
     */
    public static Document parseXML(String xml) throws DocumentException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new DocumentException("Unable to parse XML", e);
        }
    }

    protected String asXML(Node node) throws DocumentException {
        try {
            return XMLUtil.asXML(node);
        } catch (Exception e) {
            throw new DocumentException("Unable to write XML", e);
        }
    }

    /**
     * For the document root. DOM allows one root element, so a second call on the same document
     * throws DOMException.
     */
    protected Element addElement(Document document, String name) {
        Element element = document.createElement(name);
        document.appendChild(element);
        return element;
    }

    /**
     * A null text gives an empty element.
     */
    protected Element addElement(Element parent, String name, String text) {
        // Created through the parent's own document, so appending it to the parent is allowed.
        Element element = parent.getOwnerDocument().createElement(name);
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }

    /**
     * Adds an info element holding the child elements of the root of the given info XML; a null
     * info adds nothing.
     */
    protected void addInfo(Element parent, String info) throws LicenseMarshallException {
        if (info == null) {
            return;
        }
        try {
            // Added before the info is parsed, so a parse failure leaves an empty info element
            // behind.
            Element infoElement = addElement(parent, "info", null);
            // Only the root's child elements are copied; the root's text, attributes and own name
            // are dropped. For <x><a/>t<b/></x> the info element gets a and b.
            NodeList children = getElements(parseXML(info).getDocumentElement());
            for (int i = 0; i < children.getLength(); i++) {
                // importNode copies from the parsed document. Appending its nodes directly would
                // fail, since they belong to another document.
                infoElement.appendChild(parent.getOwnerDocument().importNode(children.item(i), true));
            }
        } catch (DocumentException e) {
            throw new LicenseMarshallException(e);
        }
    }

    /**
     * The XML of the element's info element, or null when it has none.
     */
    protected String getInfo(Element element) throws DocumentException {
        Element infoElement = getFirstElement(element, "info");
        // The XML has info as its root, which addInfo drops again, so a read then write keeps one
        // info level.
        return infoElement == null ? null : asXML(infoElement);
    }

    /**
     * The child elements of the element, not its text or other nodes.
     */
    protected NodeList getElements(Element parent) {
        return getElements(parent, null);
    }

    /**
     * The child elements of the element with the given name, or all of them for a null name.
     */
    protected NodeList getElements(Element parent, String name) {
        // Copied once, so the list does not follow later changes to the children, unlike a live
        // DOM NodeList.
        List<Node> elements = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Names are compared with getNodeName, which includes any prefix.
            if (node.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(node.getNodeName()))) {
                elements.add(node);
            }
        }
        return new NodeList() {
            public Node item(int index) {
                // An index past the end gives null, so item(0) on no match is null. A negative
                // index throws.
                return index < elements.size() ? elements.get(index) : null;
            }

            public int getLength() {
                return elements.size();
            }
        };
    }

    /**
     * The first child element with the given name, or null.
     */
    protected Element getFirstElement(Element parent, String name) {
        return (Element) getElements(parent, name).item(0);
    }

    /**
     * The text of the first child element with the given name, or null when there is none.
     */
    protected String getElementValue(Element parent, String name) {
        Element element = getFirstElement(parent, name);
        return element == null ? null : element.getTextContent();
    }

    /**
     * The value is trimmed. Only a missing element gives the default; an empty or non-numeric
     * value throws NumberFormatException.
     */
    protected int getElementIntegerValue(Element parent, String name, int defaultValue) {
        String value = getElementValue(parent, name);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
