// Stand-in for the host's runtime configuration of a stage made from an exposed dataflow: that dataflow.
package com.pb.spectrum.platform.server.config.api.stage;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

public class DataflowStageRegistrationConfiguration {
    private final DataflowVersionDefinition dataflow;

    public DataflowStageRegistrationConfiguration(DataflowVersionDefinition dataflow) {
        this.dataflow = dataflow;
    }
}
