// Stand-in for the stage SDK's interface of a stage: its name, its input and output ports and its options.
package com.g1.dcg.stage.metadata;

import java.util.ArrayList;
import java.util.List;

public class StageInterface extends ValueObject {
    private final List<Port> inputPorts;
    private final List<Port> outputPorts;
    private final List<Option> options = new ArrayList<>();
    private String name;

    public StageInterface() {
        this(new ArrayList<>(), new ArrayList<>());
    }

    public StageInterface(List<Port> inputPorts, List<Port> outputPorts) {
        this.inputPorts = inputPorts;
        this.outputPorts = outputPorts;
    }

    public List<Port> getInputPorts() {
        return inputPorts;
    }

    public List<Port> getOutputPorts() {
        return outputPorts;
    }

    /** The output port of that name, or null. */
    public Port getOutputPort(String name) {
        return outputPorts.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    public List<Option> getOptions() {
        return options;
    }

    public void setName(String name) {
        this.name = name;
    }
}
