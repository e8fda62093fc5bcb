/*
 * Sets a flow descriptor's exposed flag by asking the injected exposure configuration manager
 * whether the flow's id is exposed for the given type. The manager must be set through the setter
 * before use, because both methods read that one field.
 */
package com.pb.spectrum.platform.server.config.core.exposure;

import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.flow.FlowDescriptor;

public class ExposureUtility {

    private ExposureConfigurationManager exposureConfigurationManager;

    public void setExposureConfigurationManager(ExposureConfigurationManager manager){
        exposureConfigurationManager = manager;
    }

    /**
     * Sets the exposed property of flowDescriptor
     * @param flowDescriptor
     * @param flowType
     */
    public void setPublishStateForFlowDescriptor(FlowDescriptor flowDescriptor, EntityType flowType) throws ExposureConfigurationException{
        // The id and type are passed to the manager unchanged. If the manager throws, the
        // exception propagates and the descriptor's flag is left as it was.
        boolean isExposed = isEntityExposed(flowDescriptor.getId(), flowType);
        flowDescriptor.setExposed(isExposed);
    }

    private boolean isEntityExposed(String id, EntityType entityType) throws ExposureConfigurationException{
        return exposureConfigurationManager.isEntityExposed(id, entityType);
    }
}
