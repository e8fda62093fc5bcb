// Stand-in for the host's interface of an activity: its named inputs and outputs, or dynamic ones.
package com.pb.spectrum.platform.server.config.api.processflow;

import java.util.List;

public class ActivityInterface {
    private final boolean dynamicInputs;
    private final boolean dynamicOutputs;
    private final List<ActivityLocationMetadata> inputs;
    private final List<ActivityLocationMetadata> outputs;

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
}
