// Stand-in for the host's dataflow API.
package com.pb.spectrum.platform.server.config.api.dataflow;

import com.pb.spectrum.platform.server.common.validation.ValidationResults;

public interface DataflowConfigurationProvider {
    DataflowVersionDefinition getDataflow(String name) throws DataflowConfigurationException;

    boolean isDataFlowExposed(String name) throws DataflowConfigurationException;

    ValidationResults validateDataflow(DataflowVersionDefinition dataflow);

    void register(DataflowTemplateConfiguration template) throws DataflowConfigurationException;
}
