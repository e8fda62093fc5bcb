/*
 * Turns one activity element into a process-flow activity definition. Its id, name, type and label
 * come from the element's attributes. Its inputs and outputs come from the element children of its
 * inputs and outputs elements, each handed in document order to the location unmarshaller given at
 * construction.
 */
package com.pb.spectrum.platform.server.config.core.processflow.impl.marshal;

import com.g1.cdq.util.xml.AbstractMarshaller;
import com.g1.cdq.util.xml.MarshallerException;
import com.g1.cdq.util.xml.Unmarshaller;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityInterfaceLocation;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an activity of a process flow; its locations are read by the location unmarshaller it is
 * given, so that one location object stands for one location id in the document.
 */
public class ActivityUnmarshaller extends AbstractMarshaller implements Unmarshaller<ProcessFlowActivityDefinition>, ProcessFlowXML {
    /**
     * Kept for the unmarshaller's life and used for every input and output of every activity it
     * reads.
     */
    private final ActivityLocationUnmarshaller locationUnmarshaller;

    public ActivityUnmarshaller(ActivityLocationUnmarshaller locationUnmarshaller) {
        this.locationUnmarshaller = locationUnmarshaller;
    }

    @Override
    public ProcessFlowActivityDefinition unmarshall(Node node) throws MarshallerException {
        Element element = (Element) node;
        ProcessFlowActivityDefinition activity = new ProcessFlowActivityDefinition();
        activity.setActivityId(getNodeValue(element, ID_ATTR));
        activity.setActivityName(getNodeValue(element, NAME_ATTR));
        // The '@' prefix selects the attribute named type, the form the marshaller writes.
        activity.setType(getNodeValue(element, "@" + TYPE));
        activity.setLabel(getNodeValue(element, "@" + LABEL));
        activity.setInputs(locations(element, INPUTS));
        activity.setOutputs(locations(element, OUTPUTS));
        return activity;
    }

    private ActivityInterfaceLocation[] locations(Element activity, String name) throws MarshallerException {
        // Selects each element child of the inputs or outputs element; with no children the array
        // has length zero, so setInputs and setOutputs get an empty array rather than null.
        NodeList nodes = getNodes(activity, name + "/*");
        ActivityInterfaceLocation[] locations = new ActivityInterfaceLocation[nodes.getLength()];
        for (int i = 0; i < locations.length; i++) {
            locations[i] = locationUnmarshaller.unmarshall(nodes.item(i));
        }
        return locations;
    }
}
