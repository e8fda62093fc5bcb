// Stand-in for the host's XML marshaller base: XPath look-ups relative to a node; a missing node gives
// null or the default.
package com.g1.cdq.util.xml;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractMarshaller {

    protected Node getNode(Node node, String path) throws MarshallerException {
        return (Node) evaluate(node, path, XPathConstants.NODE);
    }

    protected NodeList getNodes(Element element, String path) throws MarshallerException {
        return (NodeList) evaluate(element, path, XPathConstants.NODESET);
    }

    protected String getStringValue(Node node, String path) throws MarshallerException {
        Node found = getNode(node, path);
        return found == null ? null : found.getTextContent();
    }

    protected String getNodeValue(Element element, String path) throws MarshallerException {
        return getStringValue(element, path);
    }

    protected String getNodeValue(Element element, String path, String defaultValue) throws MarshallerException {
        String value = getStringValue(element, path);
        return value == null ? defaultValue : value;
    }

    protected boolean getBooleanValue(Element element, String path, boolean defaultValue) throws MarshallerException {
        String value = getStringValue(element, path);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    protected int getIntValue(Element element, String path, int defaultValue) throws MarshallerException {
        String value = getStringValue(element, path);
        try {
            return value == null || value.isBlank() ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new MarshallerException(e);
        }
    }

    private static Object evaluate(Node node, String path, QName type) throws MarshallerException {
        try {
            return XPathFactory.newInstance().newXPath().evaluate(path, node, type);
        } catch (XPathExpressionException e) {
            throw new MarshallerException(e);
        }
    }
}
