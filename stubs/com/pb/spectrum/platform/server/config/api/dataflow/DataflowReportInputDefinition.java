// Stand-in for the host's input of a dataflow's report: its name and the stage that feeds it, if any.
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

public class DataflowReportInputDefinition implements Serializable {
    private final String name;
    private final DataflowStageDefinition dataflowStageDefinition;

    public DataflowReportInputDefinition(String name, DataflowStageDefinition dataflowStageDefinition) {
        this.name = name;
        this.dataflowStageDefinition = dataflowStageDefinition;
    }

    public String getName() {
        return name;
    }

    public DataflowStageDefinition getDataflowStageDefinition() {
        return dataflowStageDefinition;
    }
}
