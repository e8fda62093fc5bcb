// Stand-in for the host's transition of a process flow from one activity to the next.
package com.pb.spectrum.platform.server.config.api.processflow;

import java.io.Serializable;

public class ProcessFlowTransitionDefinition implements Serializable {
    private String label;
    private ProcessFlowActivityDefinition fromActivity;
    private ProcessFlowActivityDefinition toActivity;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ProcessFlowActivityDefinition getFromActivity() {
        return fromActivity;
    }

    public void setFromActivity(ProcessFlowActivityDefinition fromActivity) {
        this.fromActivity = fromActivity;
    }

    public ProcessFlowActivityDefinition getToActivity() {
        return toActivity;
    }

    public void setToActivity(ProcessFlowActivityDefinition toActivity) {
        this.toActivity = toActivity;
    }
}
