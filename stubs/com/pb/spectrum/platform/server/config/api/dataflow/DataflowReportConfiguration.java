// Stand-in for the host's report settings of a dataflow, which name the dataflow they belong to.
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

public class DataflowReportConfiguration implements Serializable {
    private String dataflowDefinitionId;

    public void setDataflowDefinitionId(String dataflowDefinitionId) {
        this.dataflowDefinitionId = dataflowDefinitionId;
    }
}
