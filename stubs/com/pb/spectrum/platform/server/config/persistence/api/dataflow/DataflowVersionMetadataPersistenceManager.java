// Stand-in for the host's store of dataflow-version lineage entities.
package com.pb.spectrum.platform.server.config.persistence.api.dataflow;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInfo;
import com.pb.spectrum.platform.server.config.persistence.api.MetadataEntityStore;

public class DataflowVersionMetadataPersistenceManager extends MetadataEntityStore<DataflowInfo> {
}
