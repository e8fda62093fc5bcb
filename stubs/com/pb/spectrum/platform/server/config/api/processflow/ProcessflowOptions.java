// Stand-in for the host's run options of a process flow: the input and output locations of each
// activity, by activity label.
package com.pb.spectrum.platform.server.config.api.processflow;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProcessflowOptions {
    private final Map<String, List<ActivityInterfaceLocation>> inputs = new LinkedHashMap<>();
    private final Map<String, List<ActivityInterfaceLocation>> outputs = new LinkedHashMap<>();

    public void setInputs(String activityLabel, List<ActivityInterfaceLocation> locations) {
        inputs.put(activityLabel, locations);
    }

    public void setOutputs(String activityLabel, List<ActivityInterfaceLocation> locations) {
        outputs.put(activityLabel, locations);
    }

    public Map<String, List<ActivityInterfaceLocation>> getInputs() {
        return inputs;
    }

    public Map<String, List<ActivityInterfaceLocation>> getOutputs() {
        return outputs;
    }
}
