package com.pb.spectrum.platform.server.config.core.dataflow.exposure;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

/**
 * Told when a dataflow it accepts is exposed (or re-registered at start) and when it is unexposed.
 */
public interface DataflowConfigurationExposureRegistrar {
    /**
     * Decides whether this registrar handles the given definition at all.
     */
    boolean accepts(DataflowVersionDefinition definition);

    /**
     * checkLabels is passed by the caller. A registration that cannot be made throws
     * DataflowConfigurationException.
     */
    void register(DataflowVersionDefinition definition, boolean checkLabels) throws DataflowConfigurationException;

    /**
     * Declares no checked exception, and deleteLabels is chosen by the caller.
     */
    void unregister(DataflowVersionDefinition definition, boolean deleteLabels);
}
