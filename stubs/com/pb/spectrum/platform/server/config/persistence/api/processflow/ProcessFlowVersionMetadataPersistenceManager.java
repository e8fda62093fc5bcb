// Stand-in for the host's store of process-flow-version lineage entities.
package com.pb.spectrum.platform.server.config.persistence.api.processflow;

import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowInfo;
import com.pb.spectrum.platform.server.config.persistence.api.MetadataEntityStore;

public class ProcessFlowVersionMetadataPersistenceManager extends MetadataEntityStore<ProcessFlowInfo> {
    public void remove(ProcessFlowInfo info) {
        delete(info);
    }
}
