/*
 * Fills a NotificationDefinition from a notification node. The subject and message text become
 * templates, and each destination found under destinations is appended in the order returned.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.marshal;

import com.g1.cdq.util.xml.AbstractMarshaller;
import com.g1.cdq.util.xml.MarshallerException;
import com.g1.cdq.util.xml.Unmarshaller;
import com.pb.spectrum.platform.server.config.api.dataflow.NotificationDefinition;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a flow's notification:
 * &lt;notification&gt;&lt;subject/&gt;&lt;message/&gt;&lt;destinations&gt;&lt;destination/&gt;...&lt;/destinations&gt;&lt;/notification&gt;
 */
public class NotificationDefinitionUnmarshaller extends AbstractMarshaller implements Unmarshaller<NotificationDefinition> {
    public static final String SUBJECT = "subject";
    public static final String MESSAGE = "message";
    public static final String DESTINATIONS = "destinations";
    public static final String DESTINATION = "destination";

    @Override
    public NotificationDefinition unmarshall(Node node) throws MarshallerException {
        NotificationDefinition notification = new NotificationDefinition();
        notification.setSubjectTemplate(getStringValue(node, SUBJECT));
        notification.setMessageTemplate(getStringValue(node, MESSAGE));
        // The cast requires the node to be an Element; any other node type throws
        // ClassCastException. If no destinations are found, the list is left as the new definition
        // created it.
        NodeList destinations = getNodes((Element) node, DESTINATIONS + "/" + DESTINATION);
        for (int i = 0; i < destinations.getLength(); i++) {
            notification.getDestinations().add(destinations.item(i).getTextContent());
        }
        return notification;
    }
}
