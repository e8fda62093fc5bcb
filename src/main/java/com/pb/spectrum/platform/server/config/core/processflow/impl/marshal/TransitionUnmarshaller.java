/*
 * Turns a transition element into a transition whose two ends are looked up by the from and to
 * activity ids in a map supplied at construction, so both ends are the same objects as the flow's
 * activities.
 */
package com.pb.spectrum.platform.server.config.core.processflow.impl.marshal;

import com.g1.cdq.util.xml.AbstractMarshaller;
import com.g1.cdq.util.xml.MarshallerException;
import com.g1.cdq.util.xml.Unmarshaller;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowTransitionDefinition;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a transition; its ends are the flow's own activity objects, found by activity id.
 */
public class TransitionUnmarshaller extends AbstractMarshaller implements Unmarshaller<ProcessFlowTransitionDefinition>, ProcessFlowXML {
    /**
     * Keyed by activity id; it must already hold the flow's activities when a transition is read.
     */
    private final Map<String, ProcessFlowActivityDefinition> activities;

    public TransitionUnmarshaller(Map<String, ProcessFlowActivityDefinition> activities) {
        this.activities = activities;
    }

    @Override
    public ProcessFlowTransitionDefinition unmarshall(Node node) throws MarshallerException {
        Element element = (Element) node;
        ProcessFlowTransitionDefinition transition = new ProcessFlowTransitionDefinition();
        transition.setLabel(getNodeValue(element, "@" + LABEL));
        // For example from='a1' yields the activity whose id is a1; an id missing from the map
        // leaves that end null.
        transition.setFromActivity(activities.get(getNodeValue(element, "@" + FROM)));
        transition.setToActivity(activities.get(getNodeValue(element, "@" + TO)));
        return transition;
    }
}
