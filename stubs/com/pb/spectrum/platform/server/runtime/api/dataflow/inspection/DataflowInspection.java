// Stand-in for the host's request to inspect a dataflow: the dataflow, the input data, and whether
// the client may supply files.
package com.pb.spectrum.platform.server.runtime.api.dataflow.inspection;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import java.util.List;

public class DataflowInspection {
    private final DataflowVersionDefinition dataflow;
    private final List<InspectionInputData> inputData;
    private final boolean clientFileSupported;

    public DataflowInspection(DataflowVersionDefinition dataflow, List<InspectionInputData> inputData, boolean clientFileSupported) {
        this.dataflow = dataflow;
        this.inputData = inputData;
        this.clientFileSupported = clientFileSupported;
    }

    public DataflowVersionDefinition getDataflow() {
        return dataflow;
    }

    public List<InspectionInputData> getInputData() {
        return inputData;
    }

    public boolean isClientFileSupported() {
        return clientFileSupported;
    }
}
