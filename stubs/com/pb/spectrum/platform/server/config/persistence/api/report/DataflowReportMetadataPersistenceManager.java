// Stand-in for the host's store of dataflow-report lineage entities.
package com.pb.spectrum.platform.server.config.persistence.api.report;

import com.pb.spectrum.api.metadata.report.DataflowReportInfo;
import com.pb.spectrum.platform.server.config.persistence.api.MetadataEntityStore;

public class DataflowReportMetadataPersistenceManager extends MetadataEntityStore<DataflowReportInfo> {
}
