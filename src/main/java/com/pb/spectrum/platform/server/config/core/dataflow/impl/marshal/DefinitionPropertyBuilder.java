/*
 * Collects the name and text of each property element into a map that keeps document order.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.marshal;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the properties of a flow definition: &lt;properties&gt;&lt;property name="k"&gt;v&lt;/property&gt;...
 */
public class DefinitionPropertyBuilder {
    public static final String PROPERTY = "property";
    public static final String NAME = "name";

    public Map<String, String> getProperties(Element propertiesElement) {
        Map<String, String> properties = new LinkedHashMap<>();
        // getElementsByTagName searches all descendants, not just direct children. A repeated name
        // keeps its first position in the LinkedHashMap but takes the value of its last
        // occurrence.
        NodeList nodes = propertiesElement.getElementsByTagName(PROPERTY);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element property = (Element) nodes.item(i);
            properties.put(property.getAttribute(NAME), property.getTextContent());
        }
        return properties;
    }
}
