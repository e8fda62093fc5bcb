package com.pb.spectrum.platform.server.config.core.dataflow;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

/**
 * Clean-up run after a dataflow of the type it is registered for has been deleted.
 */
public interface DataflowCleanup {
    /**
     * Receives the definition of the dataflow that has just been deleted.
     */
    void cleanup(DataflowVersionDefinition deletedDataflow);
}
