// Stand-in for the host's maker of the interface of a stage that runs a dataflow: one required input
// port per input of the flow and one required output port per output, named by their labels.
package com.pb.spectrum.platform.server.config.api.stage;

import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

public final class StageInterfaceFactory {
    private StageInterfaceFactory() {
    }

    public static StageInterface make(DataflowVersionDefinition dataflow) {
        StageInterface stageInterface = new StageInterface(dataflow.getInputs().stream().map(i -> new Port(i.getLabel(), false)).toList(),
                dataflow.getOutputs().stream().map(o -> new Port(o.getLabel(), false)).toList());
        stageInterface.setName(dataflow.getName());
        return stageInterface;
    }
}
