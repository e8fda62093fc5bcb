// Stand-in for the host's interface of an activity: its named inputs and outputs, or dynamic ones, and
// whether it splits, joins or needs configuration.
package com.pb.spectrum.platform.server.config.api.processflow;

import java.util.List;

public class ActivityInterface {
    private boolean dynamicInputs;
    private boolean dynamicOutputs;
    private List<ActivityLocationMetadata> inputs = List.of();
    private List<ActivityLocationMetadata> outputs = List.of();
    private boolean splitCapable;
    private boolean joinCapable;
    private boolean requireConfig;

    public ActivityInterface() {
    }

    public ActivityInterface(boolean dynamicInputs, boolean dynamicOutputs, List<ActivityLocationMetadata> inputs,
                             List<ActivityLocationMetadata> outputs) {
        this.dynamicInputs = dynamicInputs;
        this.dynamicOutputs = dynamicOutputs;
        this.inputs = inputs;
        this.outputs = outputs;
    }

    public boolean isDynamicInputs() {
        return dynamicInputs;
    }

    public boolean isDynamicOutputs() {
        return dynamicOutputs;
    }

    public List<ActivityLocationMetadata> getInputs() {
        return inputs;
    }

    public List<ActivityLocationMetadata> getOutputs() {
        return outputs;
    }

    public void setDynamicInputs(boolean dynamicInputs) {
        this.dynamicInputs = dynamicInputs;
    }

    public void setDynamicOutputs(boolean dynamicOutputs) {
        this.dynamicOutputs = dynamicOutputs;
    }

    public boolean isSplitCapable() {
        return splitCapable;
    }

    public void setSplitCapable(boolean splitCapable) {
        this.splitCapable = splitCapable;
    }

    public void setJoinCapable(boolean joinCapable) {
        this.joinCapable = joinCapable;
    }

    public void setRequireConfig(boolean requireConfig) {
        this.requireConfig = requireConfig;
    }
}
