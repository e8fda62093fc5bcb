// Stand-in for the host's activity of a process flow: its id in the flow, the activity it runs (name
// and type), its label and its input and output locations.
package com.pb.spectrum.platform.server.config.api.processflow;

import java.io.Serializable;

public class ProcessFlowActivityDefinition implements Serializable {
    private String activityId;
    private String activityName;
    private String type;
    private String label;
    private ActivityInterfaceLocation[] inputs = {};
    private ActivityInterfaceLocation[] outputs = {};

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ActivityInterfaceLocation[] getInputs() {
        return inputs;
    }

    public void setInputs(ActivityInterfaceLocation[] inputs) {
        this.inputs = inputs;
    }

    public ActivityInterfaceLocation[] getOutputs() {
        return outputs;
    }

    public void setOutputs(ActivityInterfaceLocation[] outputs) {
        this.outputs = outputs;
    }
}
