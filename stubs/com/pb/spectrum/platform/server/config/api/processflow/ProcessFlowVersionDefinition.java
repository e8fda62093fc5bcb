// Stand-in for the host's process-flow definition (one version of a process flow, keyed by its name):
// authors and dates, activities and the transitions between them, properties and notifications.
package com.pb.spectrum.platform.server.config.api.processflow;

import com.pb.spectrum.platform.server.config.api.dataflow.NotificationDefinition;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.versioning.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessFlowVersionDefinition extends Version {
    private List<ProcessFlowActivityDefinition> activities = new ArrayList<>();
    private List<ProcessFlowTransitionDefinition> transitions = new ArrayList<>();
    private Map<String, String> properties = new HashMap<>();
    private List<NotificationDefinition> notifications = new ArrayList<>();

    public ProcessFlowVersionDefinition() {
        super(null, EntityType.ProcessFlow, null);
    }

    /** A process flow is its name. */
    public void setName(String name) {
        setEntityName(name);
    }

    public List<ProcessFlowActivityDefinition> getActivities() {
        return activities;
    }

    public void setActivities(List<ProcessFlowActivityDefinition> activities) {
        this.activities = activities;
    }

    public List<ProcessFlowTransitionDefinition> getTransitions() {
        return transitions;
    }

    public void setTransitions(List<ProcessFlowTransitionDefinition> transitions) {
        this.transitions = transitions;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = new HashMap<>(properties);
    }

    public List<NotificationDefinition> getNotifications() {
        return notifications;
    }

    public void setNotifications(List<NotificationDefinition> notifications) {
        this.notifications = notifications;
    }
}
