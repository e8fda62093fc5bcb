// Stand-in for the host's store of the data sources of job activities (lineage entities).
package com.pb.spectrum.platform.server.config.persistence.api.processflow;

import com.pb.spectrum.api.metadata.activity.ProcessFlowActivityInfo;
import com.pb.spectrum.platform.server.config.persistence.api.MetadataEntityStore;

public class JobActivityDataSourcePersistenceManager extends MetadataEntityStore<ProcessFlowActivityInfo> {
    public void save(ProcessFlowActivityInfo info) {
        persist(info);
    }
}
