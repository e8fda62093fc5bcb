/*
 * Builds an export document from an imported process flow: a wrapper root recording exposure, then
 * one process-flow element holding the audit fields, the activities with their input and output
 * locations, the transitions by activity id, the properties and the notifications. Elements are
 * made through two helpers: add always attaches the new element, while addText attaches it only
 * when its text is non-null, so a null value leaves no element behind. The location writer is
 * static and package-visible so the options marshaller writes locations the same way.
 */
package com.pb.spectrum.platform.server.config.core.processflow.impl.marshal;

import com.g1.cdq.util.xml.Marshaller;
import com.pb.spectrum.platform.server.config.api.dataflow.NotificationDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityInterfaceLocation;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowTransitionDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.RefActivityLocation;
import com.pb.spectrum.platform.server.config.api.processflow.StreamDataSourceLocation;
import com.pb.spectrum.platform.server.config.api.processflow.TempStreamDataSourceLocation;
import com.pb.spectrum.platform.server.config.core.dataflow.impl.marshal.DefinitionPropertyBuilder;
import com.pb.spectrum.platform.server.config.core.dataflow.impl.marshal.NotificationDefinitionUnmarshaller;
import com.pb.spectrum.platform.server.config.core.processflow.impl.ImportedProcessflow;

import java.util.Date;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes an exported process flow in the shape {@link ImportProcessFlowUnmarshaller} and
 * {@link ProcessFlowUnmarshaller} read: the process flow (id = its name) inside the export wrapper
 * that says whether it is exposed.
 */
public class ProcessFlowMarshaller implements Marshaller<ImportedProcessflow>, ProcessFlowXML, ActivityLocationXML {

    /**
     * The root is appended straight to the document, so the document must not have a root element
     * yet.
     */
    @Override
    public void marshall(ImportedProcessflow importedProcessflow, Document document) {
        ProcessFlowVersionDefinition flow = importedProcessflow.getProcessFlow();
        Element root = add(document, document, IMPORTED_PROCESS_FLOW);
        root.setAttribute(EXPOSED, String.valueOf(importedProcessflow.isExposed()));
        Element element = add(document, root, PROCESS_FLOW);
        element.setAttribute(ID, flow.getName());
        element.setAttribute(SCHEMA_VERSION, "1");
        addText(document, element, CREATED_BY, flow.getCreatedBy());
        // A null date formats to null, and addText then leaves the element out.
        addText(document, element, CREATED_DATE, format(flow.getCreatedDate()));
        addText(document, element, LAST_MODIFIED_BY, flow.getLastModifiedBy());
        addText(document, element, LAST_MODIFIED_DATE, format(flow.getLastModifiedDate()));
        Element activities = add(document, element, ACTIVITIES);
        for (ProcessFlowActivityDefinition activity : flow.getActivities()) {
            Element activityElement = add(document, activities, ACTIVITY);
            activityElement.setAttribute(ID, activity.getActivityId());
            activityElement.setAttribute(NAME, activity.getActivityName());
            activityElement.setAttribute(TYPE, activity.getType());
            activityElement.setAttribute(LABEL, activity.getLabel());
            // Inputs and outputs elements are written even when there are no locations, so the
            // reader finds them with no children.
            addLocations(document, add(document, activityElement, INPUTS), activity.getInputs());
            addLocations(document, add(document, activityElement, OUTPUTS), activity.getOutputs());
        }
        Element transitions = add(document, element, TRANSITIONS);
        for (ProcessFlowTransitionDefinition transition : flow.getTransitions()) {
            Element transitionElement = add(document, transitions, TRANSITION);
            transitionElement.setAttribute(LABEL, transition.getLabel());
            // Ends are written as activity ids, which the transition reader resolves back to the
            // activity objects.
            transitionElement.setAttribute(FROM, transition.getFromActivity().getActivityId());
            transitionElement.setAttribute(TO, transition.getToActivity().getActivityId());
        }
        Element properties = add(document, element, PROPERTIES);
        for (Map.Entry<String, String> property : flow.getProperties().entrySet()) {
            // A property with a null value is not written: the attribute is set on an element
            // addText never attached.
            addText(document, properties, DefinitionPropertyBuilder.PROPERTY, property.getValue())
                    .setAttribute(DefinitionPropertyBuilder.NAME, property.getKey());
        }
        Element notifications = add(document, element, NOTIFICATIONS);
        for (NotificationDefinition notification : flow.getNotifications()) {
            Element notificationElement = add(document, notifications, NOTIFICATION);
            addText(document, notificationElement, NotificationDefinitionUnmarshaller.SUBJECT, notification.getSubjectTemplate());
            addText(document, notificationElement, NotificationDefinitionUnmarshaller.MESSAGE, notification.getMessageTemplate());
            Element destinations = add(document, notificationElement, NotificationDefinitionUnmarshaller.DESTINATIONS);
            // Each destination becomes its own text element; a null destination is left out.
            notification.getDestinations().forEach(d -> addText(document, destinations, NotificationDefinitionUnmarshaller.DESTINATION, d));
        }
    }

    /** Writes locations as ActivityLocationUnmarshaller reads them; one without an id gets one. */
    static void addLocations(Document document, Element parent, ActivityInterfaceLocation[] locations) {
        // A null array is treated as empty.
        for (ActivityInterfaceLocation location : locations == null ? new ActivityInterfaceLocation[0] : locations) {
            // References become ref_location elements; every other location, stream-backed or not,
            // becomes a concrete_location.
            Element element = add(document, parent, location instanceof RefActivityLocation ? REF_LOCATION : CONCRETE_LOCATION);
            element.setAttribute(ID, id(location));
            if (location.getName() != null) {
                element.setAttribute(NAME, location.getName());
            }
            if (location instanceof RefActivityLocation) {
                // The target is written by the same id helper, so it matches the id written for
                // that location; an id-less target gives the same generated id for the same
                // object.
                element.setAttribute(REF_ID, id(((RefActivityLocation) location).getRef()));
            } else if (location.getLocation() instanceof StreamDataSourceLocation) {
                StreamDataSourceLocation stream = (StreamDataSourceLocation) location.getLocation();
                Element streamElement = add(document, element, STREAM_LOCATION);
                // A stream without its own id borrows the location's: location l1 gets stream id
                // l1-stream.
                streamElement.setAttribute(ID, stream.getLocationId() == null ? id(location) + "-stream" : stream.getLocationId());
                // Temp streams are marked temp='true' and carry no URL; other streams get a url
                // child, omitted when the URL is null.
                if (stream instanceof TempStreamDataSourceLocation) {
                    streamElement.setAttribute(TEMP, "true");
                } else {
                    addText(document, streamElement, URL, stream.getUrl());
                }
            }
        }
    }

    private static String id(ActivityInterfaceLocation location) {
        // A location with an id keeps it; one without gets 'location-' followed by its identity
        // hash code in decimal, which stays the same each time it is asked for the same object.
        return location.getLocationId() != null ? location.getLocationId() : "location-" + System.identityHashCode(location);
    }

    private static String format(Date date) {
        if (date == null) {
            return null;
        }
        // DATE_FORMAT is shared by all callers, so formatting is done under its lock, one call at
        // a time.
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(date);
        }
    }

    private static Element add(Document document, org.w3c.dom.Node parent, String name) {
        Element element = document.createElement(name);
        parent.appendChild(element);
        return element;
    }

    private static Element addText(Document document, Element parent, String name, String text) {
        Element element = document.createElement(name);
        if (text != null) {
            element.setTextContent(text);
            parent.appendChild(element);
        }
        // Returned attached or not, so callers may set attributes on it either way.
        return element;
    }
}
